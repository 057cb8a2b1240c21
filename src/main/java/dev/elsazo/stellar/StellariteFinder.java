/*
 * Locates stellarite in two ways. find samples the chunk generator's ocean-floor height on a
 * 32-block grid in square rings outward and accepts heights inside a fixed band. scan reads real
 * blocks in loaded chunks and keeps the nearest ore. where turns a result into a chat line with a
 * clickable teleport. No state is kept between calls, and both finders return null when nothing
 * qualifies.
 */
package dev.elsazo.stellar;

import dev.elsazo.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/**
 * Prospecting for stellarite: a cheap heightmap estimate over a large radius, and
 * an exact block scan of loaded chunks.
 */
public final class StellariteFinder {
    private static final int STEP = 32;            // probe spacing, blocks
    /**
     * The band bounds are inclusive, so a probe at exactly 136 or 158 is accepted.
     */
    private static final int LOW = 136;            // lowest accepted ocean-floor height
    private static final int HIGH = 158;           // highest accepted ocean-floor height

    private StellariteFinder() {
    }

    /**
     * Nearest probed cell whose ocean floor lies inside the band, searched in
     * outward square rings from the given position.
     */
    @Nullable
    public static BlockPos find(ServerLevel level, BlockPos from, int radius) {
        ChunkGenerator gen = level.m_7726_().m_8481_();
        RandomState rs = level.m_7726_().m_214994_();
        // Ring k sits k*STEP blocks out, so a radius of 100 probes rings 0 to 3. Ring 0 is the
        // start position alone.
        for (int ring = 0; ring * STEP <= radius; ring++) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int i = -ring; i <= ring; i++) {
                for (int j = -ring; j <= ring; j++) {
                    // Interior cells were probed by earlier rings, so only the 8*k edge cells of
                    // ring k are sampled.
                    if (Math.max(Math.abs(i), Math.abs(j)) != ring) continue;  // ring edge only
                    int x = from.m_123341_() + i * STEP;
                    int z = from.m_123343_() + j * STEP;
                    // The height comes from the chunk generator, not from placed blocks.
                    int h = gen.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, rs);
                    if (h < LOW || h > HIGH) continue;
                    // Distance is measured at from's own y, so only the horizontal offset decides
                    // the nearest cell.
                    double d = from.m_123331_(new BlockPos(x, from.m_123342_(), z));
                    if (d < bestD) {
                        bestD = d;
                        best = new BlockPos(x, h, z);
                    }
                }
            }
            // The first ring with any match ends the search. A ring corner can lie farther away
            // than an edge cell of the next ring: a ring 3 corner is about 136 blocks away, while
            // a ring 4 edge midpoint is 128.
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Exact scan of the loaded chunks around the position: the nearest actual ore
     * block within the ore's height band (y 130..155), or null.
     */
    @Nullable
    public static BlockPos scan(ServerLevel level, BlockPos from, int chunks) {
        net.minecraft.world.level.ChunkPos c0 = new net.minecraft.world.level.ChunkPos(from);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Covers a square of 2*chunks+1 chunks per side, so chunks 2 scans 25 chunks.
        for (int cx = c0.f_45578_ - chunks; cx <= c0.f_45578_ + chunks; cx++) {
            for (int cz = c0.f_45579_ - chunks; cz <= c0.f_45579_ + chunks; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Chunks that are not loaded are skipped rather than generated.
                if (chunk == null) continue;
                // 26 layers of 256 columns, which is 6656 block reads per chunk.
                for (int y = 130; y <= 155; y++) {
                    for (int x = 0; x < 16; x++)
                        for (int z = 0; z < 16; z++) {
                            m.m_122178_(cx * 16 + x, y, cz * 16 + z);
                            if (!chunk.m_8055_(m).m_60713_(ModBlocks.STELLARITE_ORE.get())) continue;
                            double d = from.m_123331_(m);
                            // Strict less-than keeps the first ore found on ties, in cx, cz, y, x,
                            // z order.
                            if (d < bestD) {
                                bestD = d;
                                // best must not alias m, which moves on every iteration.
                                best = m.m_7949_();
                            }
                        }
                }
            }
        }
        return best;
    }

    /** Chat line with the coordinates, horizontal distance and a clickable teleport command. */
    public static net.minecraft.network.chat.MutableComponent where(
            BlockPos at, BlockPos from, int standY) {
        // Height is ignored because at is moved to from's y before measuring, and the cast
        // truncates, so 12.9 shows as 12.
        int dist = (int) Math.sqrt(from.m_123331_(
                new BlockPos(at.m_123341_(), from.m_123342_(), at.m_123343_())));
        // standY is used instead of at's y, so the caller chooses where the player stands.
        String tp = "/tp @s " + at.m_123341_() + " " + standY + " " + at.m_123343_();
        // The line reads x, y, z and the distance, followed by a [teleport] label that runs tp
        // when clicked and shows the command on hover.
        return net.minecraft.network.chat.Component.m_237113_(
                        at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_()
                                + " (" + dist + " blocks) ")
                .m_7220_(net.minecraft.network.chat.Component.m_237113_("[teleport]")
                        .m_130948_(net.minecraft.network.chat.Style.f_131099_
                                .m_131140_(net.minecraft.ChatFormatting.AQUA)
                                .m_131162_(true)
                                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, tp))
                                .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                        net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                        net.minecraft.network.chat.Component.m_237113_(tp)))));
    }
}
