// Stand-in for Minecraft's RecipeType: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
}
