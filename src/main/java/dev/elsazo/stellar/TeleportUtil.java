/*
 * Holds two position searches and a chat link builder. findNearestOceanFloor asks the chunk
 * generator for OCEAN_FLOOR_WG heights on a coarse grid and returns the first ring that has a
 * column in a height band. findNearestCelestiumBlock scans the chunks the chunk source returns
 * within a square of chunks for stellarite ore, but only between StellarFeature's placement
 * heights. createTeleportLink turns a result into clickable text that runs a /tp command.
 */
package dev.elsazo.stellar;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

import dev.elsazo.registry.BlockRegistry;

/**
 * Location searches around a position and a clickable teleport link for the result.
 */
public final class TeleportUtil {

    /**
     * Candidate columns are 32 blocks apart.
     */
    private static final int SEARCH_STEP = 32;
    /** Inclusive height band a generated {@code OCEAN_FLOOR_WG} column must fall in. */
    private static final int OCEAN_MIN_Y = 136;
    private static final int OCEAN_MAX_Y = 158;

    private TeleportUtil() {}

    /**
     * Searches square rings of columns spaced {@code SEARCH_STEP} apart around {@code origin}, out to
     * {@code radius} blocks, using the generator's {@code OCEAN_FLOOR_WG} height. Returns the nearest
     * column of the first ring with a height inside the band, at that height, or {@code null} if none.
     */
    public static @Nullable BlockPos findNearestOceanFloor(ServerLevel level, BlockPos origin, int radius) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        RandomState noise = level.m_7726_().m_214994_();
        // Ring r holds the grid cells at Chebyshev distance r. With radius 100 the rings are 0 to
        // 3, at offsets 0, 32, 64 and 96 blocks. Ring 0 is the origin column itself.
        for (int ring = 0; ring * SEARCH_STEP <= radius; ring++) {
            BlockPos best = null;
            double bestDistSq = Double.MAX_VALUE;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // The full square is looped over but only its border is kept, since inner
                    // cells were tested by earlier rings. This gives 8r cells for r above 0.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = origin.m_123341_() + dx * SEARCH_STEP;
                    int z = origin.m_123343_() + dz * SEARCH_STEP;
                    int surfaceY = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, noise);
                    if (surfaceY < OCEAN_MIN_Y || surfaceY > OCEAN_MAX_Y) continue;
                    // Distance is measured at the origin's Y, so the candidate's height does not
                    // affect the choice. Strict < keeps the first cell found on ties.
                    double distSq = origin.m_123331_(new BlockPos(x, origin.m_123342_(), z));
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq;
                        best = new BlockPos(x, surfaceY, z);
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Finds the nearest stellarite ore block in loaded chunks within {@code radius} chunks of {@code origin}.
     */
    public static @Nullable BlockPos findNearestCelestiumBlock(ServerLevel level, BlockPos origin, int radius) {
        ChunkPos center = new ChunkPos(origin);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // This visits (2 * radius + 1) squared chunks. Each one is read over 26 layers times 256
        // columns, which is 6656 positions.
        for (int cx = center.f_45578_ - radius; cx <= center.f_45578_ + radius; cx++) {
            for (int cz = center.f_45579_ - radius; cz <= center.f_45579_ + radius; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Chunks that the chunk source returns as null are skipped without being scanned.
                if (chunk == null) continue;
                for (int y = StellarFeature.MIN_PLACE_Y; y <= StellarFeature.MAX_PLACE_Y; y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            pos.m_122178_(cx * 16 + x, y, cz * 16 + z);
                            if (chunk.m_8055_(pos).m_60713_(BlockRegistry.stellariteOreBlock.get())) {
                                // Unlike the ocean search, this is full 3D squared distance.
                                double d = origin.m_123331_(pos);
                                if (d < bestDist) {
                                    bestDist = d;
                                    // pos is reused and moved on every step, so best takes
                                    // pos.m_7949_() rather than pos itself.
                                    best = pos.m_7949_();
                                }
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    public static MutableComponent createTeleportLink(BlockPos target, BlockPos playerPos, int tpY) {
        // The distance is horizontal only and truncated. For example, a player at (0, 64, 0) and a
        // target at (30, 140, 40) give sqrt(900 + 1600) = 50.
        int dist = (int) Math.sqrt(playerPos.m_123331_(new BlockPos(target.m_123341_(), playerPos.m_123342_(), target.m_123343_())));
        // The command uses tpY, while the displayed text shows target's own Y, so the two can
        // differ.
        String command = "/tp @s " + target.m_123341_() + " " + tpY + " " + target.m_123343_();
        // The result reads like "x, y, z (dist blocks) [teleport]". Only the bracketed part is
        // clickable, and hovering over it shows the command.
        return Component.m_237113_(target.m_123341_() + ", " + target.m_123342_() + ", " + target.m_123343_() + " (" + dist + " blocks) ")
                .m_7220_(Component.m_237113_("[teleport]").m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command)))));
    }
}
