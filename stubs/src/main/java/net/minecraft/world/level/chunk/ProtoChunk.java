// Stand-in for Minecraft's ProtoChunk: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A chunk being generated: it starts as all air. */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, BlockGetter heightAccessor, Registry<Biome> biomes,
                      @Nullable Object blendingData) {
        super(pos, heightAccessor.m_151560_(), airSections(heightAccessor.m_151559_()));
    }

    private static LevelChunkSection[] airSections(int count) {
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            // Biome containers hold null here, where Minecraft fills a new section's biomes with
            // the registry's plains entry.
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<BlockState>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_),
                    new PalettedContainer<Holder<Biome>>(null, null, PalettedContainer.Strategy.f_188138_));
        }
        return sections;
    }
}
