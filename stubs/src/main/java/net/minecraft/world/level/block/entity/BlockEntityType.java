// Stand-in for Minecraft's BlockEntityType: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    public static class Builder {
    }
}
