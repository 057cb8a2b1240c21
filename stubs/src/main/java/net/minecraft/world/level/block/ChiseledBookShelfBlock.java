// Stand-in for Minecraft's ChiseledBookShelfBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class ChiseledBookShelfBlock {
}
