// Stand-in for Minecraft's MapItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class MapItem {
}
