// Stand-in for Minecraft's WorldGenLevel: plain, written from this mod's calls.
package net.minecraft.world.level;

public class WorldGenLevel {
}
