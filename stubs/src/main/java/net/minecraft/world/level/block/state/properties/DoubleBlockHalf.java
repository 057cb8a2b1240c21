// Stand-in for Minecraft's DoubleBlockHalf: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
