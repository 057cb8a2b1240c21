// Stand-in for Minecraft's SpawnEggItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class SpawnEggItem {
}
