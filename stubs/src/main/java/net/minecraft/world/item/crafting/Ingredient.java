// Stand-in for Minecraft's Ingredient: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
