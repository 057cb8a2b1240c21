// Stand-in for Minecraft's NonNullList: plain, written from this mod's calls.
package net.minecraft.core;

public class NonNullList<T> {
}
