// Stand-in for Minecraft's Registry: plain, written from this mod's calls.
package net.minecraft.core;

public class Registry<T> {
}
