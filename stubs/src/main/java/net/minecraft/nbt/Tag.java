// Stand-in for Minecraft's Tag: plain, written from this mod's calls.
package net.minecraft.nbt;

public class Tag {
}
