// Stand-in for Minecraft's BlockPlaceContext: plain, written from this mod's calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
