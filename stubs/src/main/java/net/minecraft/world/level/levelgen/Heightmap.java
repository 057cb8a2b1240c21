// Stand-in for Minecraft's Heightmap: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        ;
    }
}
