// Stand-in for Minecraft's Container: plain, written from this mod's calls.
package net.minecraft.world;

public class Container {
}
