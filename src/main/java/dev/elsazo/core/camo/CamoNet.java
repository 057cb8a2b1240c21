package dev.elsazo.core.camo;

import dev.elsazo.ElsaZo;
import dev.elsazo.core.Camouflage;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.mixin.ChunkMapAccessor;
import dev.elsazo.mixin.TrackedEntityAccessor;

import it.unimi.dsi.fastutil.shorts.ShortArraySet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.ticks.LevelChunkTicks;

import org.jetbrains.annotations.Nullable;

/**
 * Sends players who are not insiders of an active camouflaged core a disguised view of the
 * chunks its zone covers: full chunks, live block changes, light updates and maps. Nothing
 * on the server is changed; only the outgoing data is.
 */
public final class CamoNet {

    private CamoNet() {
    }

    private static long lastWarn;

    /**
     * Logs a failed disguise at most once a minute; the caller sends the real data instead.
     */
    static void warn(String what, RuntimeException e) {
        long t = System.currentTimeMillis();
        // The first failure is always logged, since lastWarn starts at zero. Later ones are
        // dropped until 60 s have passed.
        if (t - lastWarn > 60_000) {
            lastWarn = t;
            ElsaZo.LOGGER.error("[camouflage] {} failed; the real thing was sent instead", what, e);
        }
    }

    /**
     * The active cores in this level whose zone overlaps the chunk and of which this player
     * is not an insider; empty if there are none.
     */
    static List<CoreRecord> hiddenOver(ServerPlayer p, ServerLevel level, ChunkPos pos) {
        List<CoreRecord> out = null;
        for (CoreRecord c : Camouflage.activeIn(level.m_46472_())) {
            if (Camouflage.overlaps(c, pos) && !Camouflage.insider(p, c)) {
                // The list is only allocated once a match is found, since most chunks have none.
                if (out == null) out = new ArrayList<>(2);
                out.add(c);
            }
        }
        // Returns an immutable empty list, so callers must not add to the result.
        return out == null ? List.of() : out;
    }

    /**
     * Which of the chunk's columns lie inside one of the zones, indexed {@code z * 16 + x}.
     */
    static boolean[] columns(ChunkPos pos, List<CoreRecord> zones) {
        boolean[] hidden = new boolean[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = pos.m_45604_() + x;
                int wz = pos.m_45605_() + z;
                for (CoreRecord c : zones) {
                    // A column counts as hidden when its centre lies in a zone. For column 3, that
                    // is 3.5 past the chunk's first block.
                    if (ZoneMath.contains(c.pos, c.zoneSize, wx + 0.5, wz + 0.5)) {
                        hidden[z * 16 + x] = true;
                    }
                }
            }
        }
        return hidden;
    }

    /**
     * The full-chunk packet this viewer should receive, or {@code null} - meaning the caller
     * sends the real chunk untouched.
     */
    @Nullable
    public static Packet<?> chunkFor(ServerPlayer p, ServerLevel level, ChunkPos pos) {
        if (!Camouflage.anyActive()) return null;
        try {
            List<CoreRecord> zones = hiddenOver(p, level, pos);
            if (zones.isEmpty()) return null;
            LevelChunk real = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (real == null) return null;

            boolean[] hidden = columns(pos, zones);
            LevelChunk fake = disguise(level, real, zones, hidden);

            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    fake, new FakeLight(level, pos, fake.m_7103_(), hidden), null, null);

            // Record that this player was sent the disguised view of each zone.
            for (CoreRecord c : zones) CamoTracker.sent(p, c, true);
            return packet;
        } catch (RuntimeException e) {
            warn("disguising chunk " + pos, e);
            return null;
        }
    }

    /**
     * A copy of the chunk as a stranger sees it: hidden columns take their blocks from the
     * zone's fake terrain, heightmaps are recomputed from the result, and block entities in
     * hidden columns are left out.
     */
    static LevelChunk disguise(ServerLevel level, LevelChunk real, List<CoreRecord> zones, boolean[] hidden) {
        ChunkPos pos = real.m_7697_();
        // Per column, the fake terrain sections that replace it, if any.
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[][] from = new PalettedContainer[256][];
        for (CoreRecord c : zones) {
            CamoTerrain.Terrain t = CamoTerrain.get(c);
            PalettedContainer<BlockState>[] fake = t == null ? null : t.states(pos);
            if (fake == null) continue;
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                // When two zones cover the same column, the zone later in the list wins. A hidden
                // column whose zone has no terrain keeps its real blocks but still loses its block
                // entities.
                if (hidden[z * 16 + x]
                        && ZoneMath.contains(c.pos, c.zoneSize, pos.m_45604_() + x + 0.5, pos.m_45605_() + z + 0.5)) {
                    from[z * 16 + x] = fake;
                }
            }
        }

        LevelChunkSection[] realSecs = real.m_7103_();
        LevelChunkSection[] out = new LevelChunkSection[realSecs.length];
        for (int i = 0; i < realSecs.length; i++) {
            out[i] = section(realSecs[i], from, i);
        }

        LevelChunk fake = new LevelChunk(level, pos, UpgradeData.f_63320_, new LevelChunkTicks(), new LevelChunkTicks(),
                0L, out, null, null);
        Heightmap.m_64256_(fake, EnumSet.of(Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.WORLD_SURFACE));

        // Only block entities outside the hidden columns are carried over.
        for (BlockEntity be : real.m_62954_().values()) {
            BlockPos bp = be.m_58899_();
            // Masking with 0xF also works for negative coordinates: x = -1 gives column 15.
            if (!hidden[(bp.m_123343_() & 0xF) * 16 + (bp.m_123341_() & 0xF)]) {
                fake.m_62954_().put(bp.m_7949_(), be);
            }
        }
        return fake;
    }

    /**
     * The real section when no fake column differs from it; otherwise a new section with the
     * fake states in the hidden columns and the real ones elsewhere.
     */
    private static LevelChunkSection section(LevelChunkSection real, PalettedContainer<BlockState>[][] from, int i) {
        PalettedContainer<BlockState> states = real.m_63019_();
        boolean differs = false;
        all:
        for (int col = 0; col < 256; col++) {
            PalettedContainer<BlockState>[] fake = from[col];
            // A terrain with fewer sections than the chunk leaves the higher sections real.
            if (fake == null || i >= fake.length) continue;
            for (int y = 0; y < 16; y++) {
                // Only the zone's own columns are compared. `col & 0xF` is x and `col >> 4` is z,
                // matching `z * 16 + x`.
                if (fake[i].m_63087_(col & 0xF, y, col >> 4) != states.m_63087_(col & 0xF, y, col >> 4)) {
                    differs = true;
                    break all;
                }
            }
        }
        // The real section instance is returned as is, not copied, so the result must not be
        // modified.
        if (!differs) return real;
        PalettedContainer<BlockState> merged = new PalettedContainer<>(
                Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            PalettedContainer<BlockState>[] fake = from[z * 16 + x];
            merged.m_63127_(x, y, z, fake != null && i < fake.length
                    ? fake[i].m_63087_(x, y, z)
                    : states.m_63087_(x, y, z));
        }
        return new LevelChunkSection(merged, real.m_187996_());
    }

    /**
     * The block a stranger is shown at this position, read from the core's fake terrain. A
     * section the terrain does not cover answers the real block.
     */
    public static BlockState fakeState(ServerLevel level, CoreRecord c, BlockPos pos, BlockState real) {
        CamoTerrain.Terrain t = CamoTerrain.get(c);
        PalettedContainer<BlockState>[] secs = t == null ? null : t.states(new ChunkPos(pos));
        // Converts the block's section to an index from the level's lowest section. Positions
        // below or above the terrain get the real state.
        int i = (pos.m_123342_() >> 4) - level.m_151560_();
        return secs == null || i < 0 || i >= secs.length
                ? real
                : secs[i].m_63087_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    /**
     * The chunk a map held by this player should be drawn from: disguised when a zone hides
     * it from them, the real chunk otherwise or if disguising fails.
     */
    public static LevelChunk mapChunk(ServerPlayer p, ServerLevel level, LevelChunk real) {
        try {
            // Unlike chunkFor, this does not check first whether any core is active.
            List<CoreRecord> zones = hiddenOver(p, level, real.m_7697_());
            return zones.isEmpty() ? real
                    : disguise(level, real, zones, columns(real.m_7697_(), zones));
        } catch (RuntimeException e) {
            warn("disguising a map", e);
            return real;
        }
    }

    /**
     * Live changes in a chunk, judged per viewer. When an active zone overlaps the chunk,
     * each player is sent the packet as is, a filtered copy, or nothing.
     *
     * @return {@code true} when the packet was sent here per viewer; {@code false} when the
     *         caller should send it as usual.
     */
    public static boolean broadcast(ChunkPos pos, List<ServerPlayer> players, Packet<?> packet) {
        if (!Camouflage.anyActive() || players.isEmpty()) return false;
        try {
            return broadcastNow(pos, players, packet);
        } catch (RuntimeException e) {
            warn("filtering a change in chunk " + pos, e);
            return false;
        }
    }

    private static boolean broadcastNow(ChunkPos pos, List<ServerPlayer> players, Packet<?> packet) {
        // The level is taken from the first player, so all players are expected to share one
        // level. `broadcast` already returns early for an empty list.
        ServerLevel level = players.get(0).m_284548_();
        boolean any = false;
        for (CoreRecord c : Camouflage.activeIn(level.m_46472_())) {
            any |= Camouflage.overlaps(c, pos);
        }
        if (!any) return false;

        for (ServerPlayer p : players) {
            List<CoreRecord> zones = hiddenOver(p, level, pos);
            // Players who are insiders, or who have no zone over this chunk, get the original
            // packet untouched.
            Packet<?> send = zones.isEmpty() ? packet : filtered(p, level, pos, packet, columns(pos, zones));
            if (send != null) p.f_8906_.m_9829_(send);
        }
        // Returning true tells the caller each player has already been served, so the packet must
        // not be sent again.
        return true;
    }

    /** The packet as a viewer with hidden columns in this chunk should get it, or
     * {@code null} when nothing of it may be sent. */
    @Nullable
    private static Packet<?> filtered(ServerPlayer p, ServerLevel level, ChunkPos pos, Packet<?> packet, boolean[] hidden) {
        if (packet instanceof ClientboundBlockUpdatePacket u) {
            return inside(hidden, u.m_131749_()) ? null : packet;
        }
        if (packet instanceof ClientboundBlockEntityDataPacket be) {
            return inside(hidden, be.m_131704_()) ? null : packet;
        }
        if (packet instanceof ClientboundSectionBlocksUpdatePacket s) {
            ShortSet keep = new ShortArraySet();
            // The rebuilt packet is addressed by the section of the first block reported.
            final net.minecraft.core.BlockPos[] first = new net.minecraft.core.BlockPos[1];
            final boolean[] dropped = new boolean[1];
            // The one-element arrays let the lambda below record state, since captured locals must
            // be effectively final.
            s.m_132992_((bp, st) -> {
                if (first[0] == null) first[0] = bp.m_7949_();
                if (inside(hidden, bp)) {
                    dropped[0] = true;
                } else {
                    // Collects the in-section position of each block that stays visible. The
                    // rebuilt packet lists only these.
                    keep.add(net.minecraft.core.SectionPos.m_123218_(bp));
                }
            });
            // If no block was dropped, the original packet goes out unchanged. If every block was
            // dropped, nothing is sent.
            if (!dropped[0]) return packet;
            if (keep.isEmpty() || first[0] == null) return null;
            net.minecraft.core.SectionPos sp = net.minecraft.core.SectionPos.m_123199_(first[0]);
            LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            // The rebuilt packet is built from the loaded chunk at send time. If the chunk is no
            // longer loaded, nothing is sent.
            return chunk == null ? null : new ClientboundSectionBlocksUpdatePacket(
                    sp, keep, chunk.m_183278_(level.m_151566_(sp.m_123206_())));
        }
        if (packet instanceof ClientboundLightUpdatePacket) {
            // A fully hidden chunk gets no light update; otherwise light is rebuilt from the
            // disguised sections.
            boolean all = true;
            // Light is dropped only when all 256 columns are hidden.
            for (boolean h : hidden) all &= h;
            if (all) return null;
            LevelChunk real = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (real == null) return null;
            LevelChunk fake = disguise(level, real, hiddenOver(p, level, pos), hidden);
            return new ClientboundLightUpdatePacket(pos, new FakeLight(level, pos, fake.m_7103_(), hidden), null, null);
        }
        return packet;
    }

    private static boolean inside(boolean[] hidden, BlockPos pos) {
        return hidden[(pos.m_123343_() & 15) * 16 + (pos.m_123341_() & 15)];
    }

    /**
     * Re-sends to this player every chunk the core's zone touches.
     */
    static void resend(ServerPlayer p, ServerLevel level, CoreRecord c) {
        // The zone size is floored at 1 before its half extent is taken.
        int h = ZoneMath.halfExtent(Math.max(c.zoneSize, 1));
        // An arithmetic shift floors toward negative infinity: -1 >> 4 is -1, whereas -1 / 16
        // would give 0.
        int x0 = (c.pos.m_123341_() - h) >> 4;
        int z0 = (c.pos.m_123343_() - h) >> 4;
        int x1 = (c.pos.m_123341_() + h) >> 4;
        int z1 = (c.pos.m_123343_() + h) >> 4;

        resendArea(p, level, x0, z0, x1, z1);
    }

    /**
     * Re-sends every loaded chunk in the area that this player is tracking, and refreshes
     * this player's view of tracked entities standing in it.
     */
    static void resendArea(ServerPlayer p, ServerLevel level, int x0, int z0, int x1, int z1) {
        net.minecraft.server.level.ChunkMap chunkMap = level.m_7726_().f_8325_;

        // Both ranges are inclusive.
        for (int cz = z0; cz <= z1; cz++) {
            for (int cx = x0; cx <= x1; cx++) {
                ChunkPos pos = new ChunkPos(cx, cz);
                LevelChunk real = level.m_7726_().m_7131_(cx, cz);
                // A chunk is sent only to a player already among its viewers, so no new chunks are
                // pushed.
                if (real != null && chunkMap.m_183262_(pos, false).contains(p)) {
                    // Without a disguise for this player the real chunk is sent.
                    Packet<?> fake = chunkFor(p, level, pos);
                    p.f_8906_.m_9829_(fake != null ? fake : new ClientboundLevelChunkWithLightPacket(real, level.m_5518_(), null, null));
                }
            }
        }

        for (Iterator<?> iterator = ((ChunkMapAccessor) chunkMap).elsazo$entityMap().values().iterator(); iterator.hasNext();) {
            TrackedEntityAccessor t = (TrackedEntityAccessor) iterator.next();
            Entity e = t.elsazo$entity();
            // Bounds are in blocks, with the upper edge exclusive. For x0 = 2 and x1 = 3 this
            // keeps 32 <= x < 64. The player's own entity is skipped.
            if (e != p && e.m_20185_() >= x0 * 16 && e.m_20185_() < (x1 + 1) * 16
                    && e.m_20189_() >= z0 * 16 && e.m_20189_() < (z1 + 1) * 16) {
                t.elsazo$updatePlayer(p);
            }
        }
    }

}
