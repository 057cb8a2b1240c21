// Stand-in for Minecraft's PalettedContainer: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
    public static class Strategy {
    }
}
