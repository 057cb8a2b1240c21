// Stand-in for Minecraft's FoodData: plain, written from this mod's calls.
package net.minecraft.world.food;

public class FoodData {
}
