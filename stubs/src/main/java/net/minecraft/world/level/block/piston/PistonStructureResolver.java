// Stand-in for Minecraft's PistonStructureResolver: plain, written from this mod's calls.
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
