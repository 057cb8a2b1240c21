// Stand-in for Minecraft's Biomes: plain, written from this mod's calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
