// Stand-in for Minecraft's Block: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class Block {
}
