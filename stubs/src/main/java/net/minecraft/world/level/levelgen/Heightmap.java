// Stand-in for Minecraft's Heightmap: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /** primeHeightmaps: the stand-in chunks keep no heightmaps */
    public static void m_64256_(net.minecraft.world.level.chunk.ChunkAccess chunk, java.util.Set<Types> types) {
    }

    public enum Types {
        WORLD_SURFACE_WG,
        WORLD_SURFACE,
        OCEAN_FLOOR_WG,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
