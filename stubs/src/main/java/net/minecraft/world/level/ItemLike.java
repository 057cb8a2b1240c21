// Stand-in for Minecraft's ItemLike: plain, written from this mod's calls.
package net.minecraft.world.level;

public class ItemLike {
}
