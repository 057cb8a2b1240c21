// Stand-in for Minecraft's TagKey: plain, written from this mod's calls.
package net.minecraft.tags;

public class TagKey<T> {
}
