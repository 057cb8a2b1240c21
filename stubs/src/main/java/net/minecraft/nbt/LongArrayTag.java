// Stand-in for Minecraft's LongArrayTag: plain, written from this mod's calls.
package net.minecraft.nbt;

public class LongArrayTag {
}
