// Stand-in for Minecraft's LightChunkGetter: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

/** Hands chunks to a light engine. */
public interface LightChunkGetter {
    /** getChunkForLighting */
    @Nullable
    LightChunk m_6196_(int x, int z);

    /** getLevel */
    BlockGetter m_7653_();
}
