// Stand-in for Minecraft's EnderChestBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class EnderChestBlock {
}
