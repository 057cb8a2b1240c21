// Stand-in for Minecraft's PistonBaseBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock {
}
