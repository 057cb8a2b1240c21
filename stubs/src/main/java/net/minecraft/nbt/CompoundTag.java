// Stand-in for Minecraft's CompoundTag: plain, written from this mod's calls.
package net.minecraft.nbt;

public class CompoundTag {
}
