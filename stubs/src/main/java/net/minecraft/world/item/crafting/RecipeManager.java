// Stand-in for Minecraft's RecipeManager: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
