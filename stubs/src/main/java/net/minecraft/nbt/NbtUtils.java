// Stand-in for Minecraft's NbtUtils: plain, written from this mod's calls.
package net.minecraft.nbt;

public class NbtUtils {
}
