// Stand-in for Minecraft's Items: plain, written from this mod's calls.
package net.minecraft.world.item;

public class Items {
}
