// Stand-in for Minecraft's HorizontalDirectionalBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class HorizontalDirectionalBlock {
}
