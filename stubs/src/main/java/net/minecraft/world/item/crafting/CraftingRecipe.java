// Stand-in for Minecraft's CraftingRecipe: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;

public interface CraftingRecipe extends Recipe<CraftingContainer> {
}
