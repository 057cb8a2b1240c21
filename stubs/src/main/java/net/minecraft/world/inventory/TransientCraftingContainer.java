// Stand-in for Minecraft's TransientCraftingContainer: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class TransientCraftingContainer {
}
