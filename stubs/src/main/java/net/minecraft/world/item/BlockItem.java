// Stand-in for Minecraft's BlockItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class BlockItem {
}
