/*
 * Builds a fixed lighting snapshot for one chunk of a disguise. The constructor fills two
 * per-section maps: sky light is traced down each of the 256 columns through the given sections,
 * and block light starts from the level's block layer and is zeroed in columns flagged in hidden.
 * The overridden lookup answers both layers from those maps, and its update hooks do nothing, so
 * the values never change after construction.
 */
package dev.elsazo.core.camo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Light for a disguised chunk: sky light is computed from the sections of the
 * disguise, block light is copied from the server and cleared in hidden columns.
 */
final class FakeLight extends LevelLightEngine {

    /**
     * Keyed by the section index sy that the constructor loops over; a section outside that range
     * has no entry.
     */
    private final Map<Integer, DataLayer> sky = new HashMap<>();
    private final Map<Integer, DataLayer> block = new HashMap<>();

    FakeLight(ServerLevel level, ChunkPos pos, LevelChunkSection[] sections, boolean[] hidden) {
        // The chunk getter returns null for every coordinate; it hands out no chunks.
        super(new LightChunkGetter() {
            @Override @Nullable public LightChunk m_6196_(int x, int z) { return null; }
            @Override @NotNull public BlockGetter m_7653_() { return level; }
        }, false, false);

        int minSec = m_164447_();
        int maxSec = m_164448_();
        int firstBlockSection = level.m_151560_();

        // Block light starts as a copy of what the server computed; the sky is rebuilt here.
        LayerLightEventListener realBlock = level.m_5518_().m_75814_(LightLayer.BLOCK);
        // Every section index in this range gets an entry in both maps, so the column pass below
        // can use them without a null check.
        for (int sy = minSec; sy < maxSec; sy++) {
            sky.put(sy, new DataLayer());
            DataLayer b = realBlock.m_8079_(SectionPos.m_123196_(pos, sy));
            block.put(sy, b == null ? new DataLayer() : b.m_62569_());
        }

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Light is held per column, not per section, so the value leaving one section's
                // bottom is what enters the section below.
                int light = 15; // open sky over this column
                for (int sy = maxSec - 1; sy >= minSec; sy--) {
                    // Maps the section index to a slot in sections; a slot outside the array gives
                    // null, and a null section leaves light unchanged.
                    int idx = sy - firstBlockSection;
                    LevelChunkSection sec = idx >= 0 && idx < sections.length ? sections[idx] : null;
                    DataLayer s = sky.get(sy);
                    for (int ly = 15; ly >= 0; ly--) {
                        // Sky light drops by each block's opacity on the way down;
                        // a fully opaque block stops it.
                        if (sec != null) {
                            BlockState st = sec.m_62982_(x, ly, z);
                            int op = st.m_60739_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
                            // For example, starting at 15, a block of opacity 1 leaves 14 and one
                            // of opacity 3 below it leaves 11; once light reaches 0 it stays 0
                            // down the rest of the column.
                            light = op >= 15 ? 0 : Math.max(0, light - op);
                        }

                        s.m_62564_(x, ly, z, light);
                        // hidden is indexed by (z << 4) | x, so it needs at least 256 entries; x =
                        // 3, z = 2 reads slot 35. Only block light is cleared here.
                        if (hidden[(z << 4) | x]) block.get(sy).m_62564_(x, ly, z, 0);
                    }
                }
            }
        }
    }

    @Override
    @NotNull
    public LayerLightEventListener m_75814_(@NotNull LightLayer type) {
        // Any type other than SKY gets the block map.
        Map<Integer, DataLayer> layers = type == LightLayer.SKY ? sky : block;
        return new LayerLightEventListener() {
            @Override @Nullable public DataLayer m_8079_(@NotNull SectionPos pos) {
                return layers.get(pos.m_123206_());
            }

            @Override public int m_7768_(@NotNull BlockPos pos) {
                // A position whose section has no entry reads as 0 light.
                DataLayer d = layers.get(SectionPos.m_123171_(pos.m_123342_()));
                return d == null ? 0 : d.m_62560_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
            }

            // The update and queue hooks are empty and report no pending work, so the maps stay as
            // the constructor built them.
            @Override public void m_7174_(@NotNull BlockPos pos) { }
            @Override public boolean m_75808_() { return false; }
            @Override public int m_9323_() { return 0; }
            @Override public void m_6191_(@NotNull SectionPos pos, boolean empty) { }
            @Override public void m_9335_(@NotNull ChunkPos pos, boolean on) { }
            @Override public void m_142519_(@NotNull ChunkPos pos) { }
        };
    }
}
