// Stand-in for Minecraft's Blocks: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class Blocks {
}
