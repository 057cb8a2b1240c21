// Stand-in for Minecraft's Biome: plain, written from this mod's calls.
package net.minecraft.world.level.biome;

public class Biome {
}
