// Stand-in for Minecraft's BlockEntity: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
