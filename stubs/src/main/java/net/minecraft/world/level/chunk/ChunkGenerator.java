// Stand-in for Minecraft's ChunkGenerator: the stand-in world's terrain is its blocks, so a column's base height is the level's.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    /** getBaseHeight: the level's height of the column for the type asked */
    public int m_214096_(int x, int z, Heightmap.Types type, ServerLevel level, RandomState random) {
        return level.m_6924_(type, x, z);
    }
}
