// Stand-in for Minecraft's ChunkGenerator: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    /** getBaseHeight: the stand-in generates no terrain, so every column is at the bottom */
    public int m_214096_(int x, int z, Heightmap.Types type, ServerLevel level, RandomState random) {
        return level.m_141937_();
    }
}
