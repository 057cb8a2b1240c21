// Stand-in for Minecraft's NbtIo: plain, written from this mod's calls.
package net.minecraft.nbt;

public class NbtIo {
}
