// Stand-in for Minecraft's HitResult: plain, written from this mod's calls.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type {
        ;
    }
}
