// Stand-in for Minecraft's CraftingBookCategory: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;
}
