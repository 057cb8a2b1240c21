// Stand-in for Minecraft's LevelChunkSection: real behaviour, written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** One 16-block-high section of a chunk: its block states and biomes. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    /** getBlockState */
    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x, y, z);
    }

    /** setBlockState */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        return states.m_63127_(x, y, z, state);
    }

    /** getStates */
    public PalettedContainer<BlockState> m_63019_() {
        return states;
    }

    /** getBiomes */
    public PalettedContainer<Holder<Biome>> m_187996_() {
        return biomes;
    }

    /** maybeHas */
    public boolean m_63002_(Predicate<BlockState> predicate) {
        // Scans every stored state, where Minecraft checks only the palette, which can still hold
        // states no longer placed; this stub keeps no block counts either.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (predicate.test(states.m_63087_(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return !m_63002_(state -> state != null && !state.m_60795_());
    }
}
