// Stand-in for Minecraft's DataLayer: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class DataLayer {
}
