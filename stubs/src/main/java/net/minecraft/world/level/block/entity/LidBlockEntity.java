// Stand-in for Minecraft's LidBlockEntity: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public interface LidBlockEntity {
}
