// Stand-in for Minecraft's LeavesBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class LeavesBlock {
}
