// Stand-in for Minecraft's MenuType: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class MenuType<T> {
}
