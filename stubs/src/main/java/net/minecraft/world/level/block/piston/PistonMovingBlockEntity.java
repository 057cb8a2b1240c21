// Stand-in for Minecraft's PistonMovingBlockEntity: plain, written from this mod's calls.
package net.minecraft.world.level.block.piston;

public class PistonMovingBlockEntity {
}
