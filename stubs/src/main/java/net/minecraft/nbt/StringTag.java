// Stand-in for Minecraft's StringTag: plain, written from this mod's calls.
package net.minecraft.nbt;

public class StringTag {
}
