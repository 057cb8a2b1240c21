// Stand-in for Minecraft's ItemStack: plain, written from this mod's calls.
package net.minecraft.world.item;

public class ItemStack {
}
