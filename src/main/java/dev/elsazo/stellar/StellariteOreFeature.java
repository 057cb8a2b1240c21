package dev.elsazo.stellar;

import dev.elsazo.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Stellarite ore: a small vein placed just below the rock surface of a column
 * whose ocean floor lies within the ore's height band.
 */
public class StellariteOreFeature extends Feature<NoneFeatureConfiguration> {
    public static final int MIN_Y = 130;
    public static final int MAX_Y = 155;
    /** Maximum depth of the first ore block below the column's rock surface. */
    public static final int MAX_DEPTH = 3;

    private static final int TRIES = 64;
    private static final int SOIL = 24;    // max blocks walked down looking for rock

    /** Percent chance that a chunk gets a vein at all. */
    public static int CHANCE = 90;

    public StellariteOreFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource rng = ctx.m_225041_();
        if (rng.m_188503_(100) >= CHANCE) return false;

        // snap to the corner of this chunk
        int baseX = ctx.m_159777_().m_123341_() & ~15;
        int baseZ = ctx.m_159777_().m_123343_() & ~15;

        for (int t = 0; t < TRIES; t++) {
            int x = baseX + rng.m_188503_(16);
            int z = baseZ + rng.m_188503_(16);

            int surface = rockSurface(level, x, z);
            if (surface < 0) continue;
            // The depth d must lie in 1..MAX_DEPTH, with surface-d inside MIN_Y..MAX_Y. Surface
            // 157 gives d 2..3, so y is 154..155. Surface 131 gives y 130. Surface 160 makes lo 5
            // > hi 3, so the column is skipped.
            int lo = Math.max(1, surface - MAX_Y);
            int hi = Math.min(MAX_DEPTH, surface - MIN_Y);
            if (lo > hi) continue;                      // no valid depth in this column
            int y = surface - (lo + rng.m_188503_(hi - lo + 1));
            BlockPos first = new BlockPos(x, y, z);
            if (!isRock(level.m_8055_(first))) continue;
            vein(level, rng, first, surface);
            // Stops at the first placement, so a chunk gets at most one vein.
            return true;
        }
        return false;
    }

    /**
     * Walks down from the ocean-floor heightmap to the first rock block, skipping
     * whatever sits on the seabed. Returns -1 if the column is too low or no rock
     * is found within the walking limit.
     */
    private static int rockSurface(WorldGenLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        // The loop below stops above MIN_Y, so any returned surface is at least MIN_Y+1. A depth-1
        // block then never falls below MIN_Y.
        if (top < MIN_Y + 1) return -1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top, z);
        // Walks at most SOIL+1 blocks and never reaches MIN_Y itself.
        for (int walked = 0; walked <= SOIL && cursor.m_123342_() > MIN_Y; walked++) {
            if (isRock(level.m_8055_(cursor))) return cursor.m_123342_();
            cursor.m_122173_(net.minecraft.core.Direction.DOWN);
        }
        return -1;      // no rock within the walking limit
    }

    /** 1/2/3 blocks, smaller veins more often. */
    private static void vein(WorldGenLevel level, RandomSource rng, BlockPos first, int surface) {
        int roll = rng.m_188503_(100);
        // Gives size 1 half the time, size 2 40% and size 3 10%.
        int size = roll < 50 ? 1 : roll < 90 ? 2 : 3;
        BlockState ore = ModBlocks.STELLARITE_ORE.get().m_49966_();
        // The first block was checked by the caller. Only the extra blocks are tested here.
        level.m_7731_(first, ore, 2);
        BlockPos last = first;
        for (int i = 1; i < size; i++) {
            // Each extra block grows from the last placed one, with up to 6 tries. If all tries
            // fail, the vein simply ends smaller.
            for (int attempt = 0; attempt < 6; attempt++) {
                BlockPos next = last.m_121945_(net.minecraft.core.Direction.m_235672_(rng));
                // Extra blocks stay inside the band and strictly below the rock surface.
                if (next.m_123342_() < MIN_Y || next.m_123342_() > MAX_Y
                        || next.m_123342_() > surface - 1) continue;
                if (!isRock(level.m_8055_(next))) continue;
                level.m_7731_(next, ore, 2);
                last = next;
                break;
            }
        }
    }

    /** Stone-like blocks the ore may replace, judged by block tags. */
    private static boolean isRock(BlockState state) {
        return state.m_204336_(net.minecraft.tags.BlockTags.f_144266_)
                || state.m_204336_(net.minecraft.tags.BlockTags.f_144267_)
                || state.m_204336_(net.minecraft.tags.BlockTags.f_13061_);
    }
}
