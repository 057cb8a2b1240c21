// Stand-in for Minecraft's CraftingContainer: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public interface CraftingContainer {
}
