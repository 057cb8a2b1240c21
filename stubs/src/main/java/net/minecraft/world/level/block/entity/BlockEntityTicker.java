// Stand-in for Minecraft's BlockEntityTicker: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityTicker<T> {
}
