// Stand-in for Minecraft's ProtoChunk: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/** A chunk being generated: it starts as all air. */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, BlockGetter heightAccessor, Registry<Biome> biomes,
                      @Nullable Object blendingData) {
        super(pos, heightAccessor.m_151560_(), airSections(heightAccessor.m_151559_()));
    }
}
