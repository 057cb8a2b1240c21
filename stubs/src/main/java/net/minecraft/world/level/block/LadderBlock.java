// Stand-in for Minecraft's LadderBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class LadderBlock {
}
