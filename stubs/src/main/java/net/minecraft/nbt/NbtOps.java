// Stand-in for Minecraft's NbtOps: plain, written from this mod's calls.
package net.minecraft.nbt;

public class NbtOps {
}
