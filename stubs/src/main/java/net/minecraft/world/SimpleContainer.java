// Stand-in for Minecraft's SimpleContainer: plain, written from this mod's calls.
package net.minecraft.world;

public class SimpleContainer {
}
