// Stand-in for Minecraft's ListTag: plain, written from this mod's calls.
package net.minecraft.nbt;

public class ListTag {
}
