// Stand-in for Minecraft's RecipeSerializer: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
