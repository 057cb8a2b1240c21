// Stand-in for Minecraft's BlockBehaviour: plain, written from this mod's calls.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class Properties {
    }
}
