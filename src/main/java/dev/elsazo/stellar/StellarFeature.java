/*
 * A world-generation feature that places small blobs of stellarite ore a few blocks below the
 * surface, only within Y 130 to 155. For each chunk it first rolls spawnChance. It then tries up
 * to 64 random columns inside that chunk. For each column it scans down for the highest support
 * block and picks a spawn Y one to three blocks beneath it. On the first valid spot it grows a
 * one-to-three block blob by a random walk through support blocks.
 */
package dev.elsazo.stellar;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import dev.elsazo.registry.BlockRegistry;

public class StellarFeature extends Feature<NoneFeatureConfiguration> {

    /** Lowest placement Y, inclusive. */
    public static final int MIN_PLACE_Y = 130;
    /** Highest placement Y, inclusive. */
    public static final int MAX_PLACE_Y = 155;
    /** Largest depth below the surface and largest blob size. */
    public static final int MAX_SPAN = 3;

    /**
     * This is the maximum number of random columns tried per chunk before giving up.
     */
    private static final int ATTEMPTS = 64;
    /**
     * This is how many blocks below the heightmap top findSurfaceY may scan, 25 positions counting
     * the start.
     */
    private static final int SEARCH_DEPTH = 24;
    /** Percent chance per chunk that placement is attempted. */
    public static int spawnChance = 90;

    public StellarFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // The roll is 0 to 99, so with spawnChance 90 the rolls 0 to 89 go ahead. A value of 0
        // never places and 100 always tries.
        if (!(random.m_188503_(100) < spawnChance)) return false;

        // Clearing the low four bits moves the position to the chunk's minimum corner, for example
        // 37 becomes 32 and -5 becomes -16, so every attempt stays inside this chunk.
        int originX = context.m_159777_().m_123341_() & ~15;
        int originZ = context.m_159777_().m_123343_() & ~15;
        for (int i = 0; i < ATTEMPTS; i++) {
            int x = originX + random.m_188503_(16);
            int z = originZ + random.m_188503_(16);
            int surface = findSurfaceY(level, x, z);
            if (surface < 0) continue;
            // Example with surface 157: maxSpan is min(3, 27) = 3 and minSpan is max(1, 2) = 2, so
            // spawnY is 155 or 154. With surface 131 both spans are 1, giving 130. With surface
            // 159, minSpan 4 is greater than 3 and the column is skipped.
            int maxSpan = Math.min(MAX_SPAN, surface - MIN_PLACE_Y);
            int minSpan = Math.max(1, surface - MAX_PLACE_Y);
            if (minSpan > maxSpan) continue;
            int spawnY = surface - (minSpan + random.m_188503_(maxSpan - minSpan + 1));
            BlockPos spawnPos = new BlockPos(x, spawnY, z);
            // The chosen spawn block itself must be host rock, otherwise this attempt is wasted
            // and the next column is tried.
            if (!isSupportBlock(level.m_8055_(spawnPos))) continue;
            placeBlob(level, random, spawnPos, surface);
            // Only one blob is placed per chunk, because the method returns after the first
            // success.
            return true;
        }
        return false;
    }

    private static int findSurfaceY(WorldGenLevel level, int x, int z) {
        // The heightmap gives the Y above the top block, so subtracting 1 yields the top block.
        // Tops of 130 or lower are rejected at once.
        int top = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        if (top < MIN_PLACE_Y + 1) return -1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        // The scan stops at SEARCH_DEPTH steps or when it reaches MIN_PLACE_Y, so any surface
        // returned is above 130.
        for (int step = 0; step <= SEARCH_DEPTH && pos.m_123342_() > MIN_PLACE_Y; step++) {
            if (isSupportBlock(level.m_8055_(pos))) return pos.m_123342_();
            pos.m_122173_(Direction.DOWN);
        }
        return -1;
    }

    private static void placeBlob(WorldGenLevel level, RandomSource random, BlockPos start, int surfaceY) {
        int roll = random.m_188503_(100);
        // The size distribution is 50% one block, 40% two blocks and 10% three blocks.
        int size = roll < 50 ? 1 : roll < 90 ? 2 : MAX_SPAN;
        BlockState ore = BlockRegistry.stellariteOreBlock.get().m_49966_();
        // Flag 2 sends the block change to clients without triggering neighbour updates.
        level.m_7731_(start, ore, 2);
        BlockPos cursor = start;
        for (int i = 1; i < size; i++) {
            // Each extra block gets up to six random directions to try. If all six fail, that
            // block is dropped and the next one starts again from the same cursor, so blobs can
            // end up smaller than size.
            for (int attempt = 0; attempt < 6; attempt++) {
                BlockPos next = cursor.m_121945_(Direction.m_235672_(random));
                // A grown block must stay inside the placement band, stay strictly below the found
                // surface, and replace only host rock.
                if (next.m_123342_() < MIN_PLACE_Y || next.m_123342_() > MAX_PLACE_Y
                        || next.m_123342_() > surfaceY - 1 || !isSupportBlock(level.m_8055_(next))) continue;
                level.m_7731_(next, ore, 2);
                cursor = next;
                break;
            }
        }
    }

    /**
     * A block counts as host rock if it carries any of these three block tags. The surface search,
     * the spawn check and the blob growth all share this test.
     */
    private static boolean isSupportBlock(BlockState state) {
        return state.m_204336_(BlockTags.f_144266_)
                || state.m_204336_(BlockTags.f_144267_)
                || state.m_204336_(BlockTags.f_13061_);
    }
}
