// Stand-in for Minecraft's MovingPistonBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock {
}
