// Stand-in for Minecraft's ShapedRecipe: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
}
