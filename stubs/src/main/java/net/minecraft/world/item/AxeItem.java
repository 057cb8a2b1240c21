// Stand-in for Minecraft's AxeItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class AxeItem {
}
