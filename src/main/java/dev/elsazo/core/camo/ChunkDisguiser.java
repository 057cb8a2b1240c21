package dev.elsazo.core.camo;

import dev.elsazo.ElsaZo;
import dev.elsazo.core.ClaimCache;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneState;
import dev.elsazo.mixin.ChunkMapAccessor;
import dev.elsazo.mixin.TrackedEntityAccessor;

import it.unimi.dsi.fastutil.shorts.ShortArraySet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayList;
import java.util.EnumSet;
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
 * Decides, per chunk and per viewer, what to send instead of what's there (and
 * reacts when the answer changes underneath a player who's already looking).
 *
 * <p><b>Nothing on the server changes.</b> The disguise is a packet: at send
 * time, a chunk packet is built for this one player and never written into the
 * world.
 */
public final class ChunkDisguiser {
    private ChunkDisguiser() {}

    /**
     * Starts at 0, so the first failure is always logged.
     */
    private static long lastFailureLogTime;

    /**
     * Logs a failure, at most once a minute so a consistent bug doesn't become
     * a flood. The callers carry on sending the real thing.
     */
    static void logDisguiseFailure(String what, RuntimeException ex) {
        long now = System.currentTimeMillis();
        // The interval is strictly longer than 60,000 ms between logged failures; failures in
        // between are dropped silently.
        if (now - lastFailureLogTime > 60_000) {
            lastFailureLogTime = now;
            ElsaZo.LOGGER.error("[camouflage] {} failed; the real thing was sent instead", what, ex);
        }
    }

    /**
     * The cloaking zones overlapping this chunk that are hidden from this
     * player, or an empty list.
     */
    static List<ZoneState> zonesHidingChunkFrom(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        // The list is allocated only when a zone hides the chunk. With none, the shared immutable
        // List.of() is returned, so callers must not add to the result.
        List<ZoneState> hiding = null;
        for (ZoneState zone : ClaimCache.getClaims(level.m_46472_())) {
            if (ClaimCache.overlapsChunk(zone, chunk) && !ClaimCache.isTrusted(player, zone)) {
                if (hiding == null) hiding = new ArrayList<>(2);
                hiding.add(zone);
            }
        }
        return hiding == null ? List.of() : hiding;
    }

    /**
     * Which of the chunk's 256 columns are inside one of the zones, indexed
     * {@code z * 16 + x}.
     */
    static boolean[] computeColumnMask(ChunkPos chunk, List<ZoneState> zones) {
        boolean[] mask = new boolean[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // A column counts as covered when its centre (+0.5 on x and z) is in range of any
                // zone; a column covered by several zones is simply set again.
                double px = chunk.m_45604_() + x + 0.5;
                double pz = chunk.m_45605_() + z + 0.5;
                for (ZoneState zone : zones) {
                    if (ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, px, pz)) {
                        mask[z * 16 + x] = true;
                    }
                }
            }
        }
        return mask;
    }

    /** The chunk packet actually sent to this player: the chunk with the cloaked
     *  zones swapped in. The real chunk is never touched. */
    @Nullable
    public static Packet<?> disguisedChunkPacket(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        // A null return anywhere here means the caller sends the real chunk.
        if (!ClaimCache.hasClaims()) return null;
        try {
            List<ZoneState> hiding = zonesHidingChunkFrom(player, level, chunk);
            if (hiding.isEmpty()) return null;
            LevelChunk real = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
            // A chunk that isn't loaded gets no disguise.
            if (real == null) return null;

            boolean[] mask = computeColumnMask(chunk, hiding);
            LevelChunk disguised = buildDisguisedChunk(level, real, hiding, mask);

            // The light is taken from the disguised sections, not the real ones.
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(disguised,
                new DisguiseLightEngine(level, chunk, disguised.m_7103_(), mask), null, null);
            // Zones are marked as viewed only after the packet was built without throwing.
            for (ZoneState zone : hiding) CamouflageEvents.setViewed(player, zone, true);
            return packet;
        } catch (RuntimeException ex) {
            logDisguiseFailure("disguising chunk " + chunk, ex);
            return null;
        }
    }

    /** Builds the fake chunk: the captured land for the cloaked columns, the
     *  real thing for everything else. Never written into the live chunk; the
     *  real chunk's block entities are kept only outside the cloaked columns. */
    @SuppressWarnings("unchecked")
    static LevelChunk buildDisguisedChunk(ServerLevel level, LevelChunk real, List<ZoneState> hiding, boolean[] mask) {
        ChunkPos chunk = real.m_7697_();

        // The fake sections for each column, if any.
        PalettedContainer<BlockState>[][] fakes = new PalettedContainer[256][];
        // Where zones overlap, the last zone in the list that has a disguise for this chunk wins
        // the column.
        for (ZoneState zone : hiding) {
            CamoCache.Disguise disguise = CamoCache.getDisguise(zone);
            PalettedContainer<BlockState>[] palettes = disguise == null ? null : disguise.getPalettes(chunk);
            // A zone with no stored disguise for this chunk leaves its columns showing the real
            // blocks. Its block entities are still withheld below, because that filter uses the
            // mask alone.
            if (palettes == null) continue;
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                if (mask[z * 16 + x]
                        && ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize,
                            chunk.m_45604_() + x + 0.5, chunk.m_45605_() + z + 0.5)) {
                    fakes[z * 16 + x] = palettes;
                }
            }
        }

        // One section per real section, with the fakes laid over it.
        LevelChunkSection[] sections = real.m_7103_();
        LevelChunkSection[] out = new LevelChunkSection[sections.length];
        for (int h = 0; h < sections.length; h++) {
            out[h] = disguiseSection(sections[h], fakes, h);
        }

        // The chunk is only ever handed to packets and maps. Its sections may be the live ones, so
        // it must never be written to.
        LevelChunk disguised = new LevelChunk(level, chunk, UpgradeData.f_63320_, new LevelChunkTicks<>(),
            new LevelChunkTicks<>(), 0L, out, null, null);
        // The heightmaps are computed from the disguised sections, so the packet's heightmaps
        // match the fake blocks.
        Heightmap.m_64256_(disguised, EnumSet.of(Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.WORLD_SURFACE));
        for (BlockEntity blockEntity : real.m_62954_().values()) {
            BlockPos pos = blockEntity.m_58899_();
            if (!mask[(pos.m_123343_() & 15) * 16 + (pos.m_123341_() & 15)]) {
                // The live block entity objects themselves go into the copy's map.
                disguised.m_62954_().put(pos.m_7949_(), blockEntity);
            }
        }
        return disguised;
    }

    /**
     * A disguised section, or the live one itself where no fake block differs
     * from it.
     *
     * @param fakes per column, the disguise's sections, or null where the
     *        column shows the real thing
     * @param h the section index
     */
    private static LevelChunkSection disguiseSection(LevelChunkSection live,
            PalettedContainer<BlockState>[][] fakes, int h) {
        PalettedContainer<BlockState> liveStates = live.m_63019_();
        boolean anyFake = false;
        // The scan stops at the first differing block. Only columns with a fake are compared, so a
        // fully real section is returned unchanged.
        for (int c = 0; c < 256 && !anyFake; c++) {
            PalettedContainer<BlockState>[] case_ = fakes[c];
            // A disguise with fewer sections than the live chunk shows the real blocks above its
            // top section.
            if (case_ == null || h >= case_.length) continue;
            // Column c maps to x = c & 15 and z = c >> 4; for example, c = 37 gives x = 5, z = 2.
            for (int y = 0; y < 16; y++) if (case_[h].m_63087_(c & 15, y, c >> 4) != liveStates.m_63087_(c & 15, y, c >> 4)) { anyFake = true; break; }
        }
        if (!anyFake) return live;

        PalettedContainer<BlockState> states = new PalettedContainer<>(
            Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            PalettedContainer<BlockState>[] case_ = fakes[z * 16 + x];
            states.m_63127_(x, y, z, case_ != null && h < case_.length
                ? case_[h].m_63087_(x, y, z) : liveStates.m_63087_(x, y, z));
        }
        // Everything except the block states comes from the live section.
        return new LevelChunkSection(states, live.m_187996_());
    }

    /** What a block shows someone the zone is hidden from: the disguise's block
     * where the disguise holds this position, the real state otherwise. */
    public static BlockState shownBlockState(ServerLevel level, ZoneState zone, BlockPos pos,
            BlockState real) {
        CamoCache.Disguise disguise = CamoCache.getDisguise(zone);
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] palettes =
            disguise == null ? null : disguise.getPalettes(new ChunkPos(pos));
        // The arithmetic shift rounds down, so y = -1 falls in section -1, not 0, before the
        // offset is subtracted.
        int h = (pos.m_123342_() >> 4) - level.m_151560_();
        return palettes != null && h >= 0 && h < palettes.length
            ? palettes[h].m_63087_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15) : real;
    }

    /** The chunk as this player may see it, for drawing a map: the disguised
     *  copy where zones hide it from them, the chunk itself otherwise. */
    public static LevelChunk disguisedChunkFor(ServerPlayer player, ServerLevel level, LevelChunk chunk) {
        try {
            List<ZoneState> hiding = zonesHidingChunkFrom(player, level, chunk.m_7697_());
            return hiding.isEmpty() ? chunk
                : buildDisguisedChunk(level, chunk, hiding, computeColumnMask(chunk.m_7697_(), hiding));
        } catch (RuntimeException ex) {
            logDisguiseFailure("disguising a map", ex);
            return chunk;
        }
    }

    public static boolean filterChunkChange(ChunkPos chunk, List<ServerPlayer> tracking, Packet<?> packet) {
        // A false return leaves sending the packet to the caller. A true return means every
        // tracking player has already been sent what they may see.
        if (!ClaimCache.hasClaims() || tracking.isEmpty()) return false;
        try { return sendFilteredChange(chunk, tracking, packet); }
        catch (RuntimeException ex) {
            logDisguiseFailure("filtering a change in chunk " + chunk, ex);
            // On failure the caller sends the original packet to everyone.
            return false; // no suppression: better seen than frozen
        }
    }

    private static boolean sendFilteredChange(ChunkPos chunk, List<ServerPlayer> tracking, Packet<?> packet) {
        // Nothing in the chunk is covered: the packet goes out untouched.
        ServerLevel level = tracking.get(0).m_284548_();
        boolean any = false;
        for (ZoneState zone : ClaimCache.getClaims(level.m_46472_())) any |= ClaimCache.overlapsChunk(zone, chunk);
        // When no zone touches the chunk, the caller sends the packet as usual.
        if (!any) return false;
        for (ServerPlayer player : tracking) {
            List<ZoneState> hiding = zonesHidingChunkFrom(player, level, chunk);
            Packet<?> filtered = hiding.isEmpty()
                ? packet : filterPacket(player, level, chunk, packet, computeColumnMask(chunk, hiding));
            // A null result means this player is sent nothing for this change.
            if (filtered != null) player.f_8906_.m_9829_(filtered);
        }
        return true;
    }

    /** Rewrites one packet for one viewer: the real packet where it may show
     *  through, a filtered section update otherwise, or {@code null} to drop it. */
    @Nullable
    private static Packet<?> filterPacket(ServerPlayer player, ServerLevel level, ChunkPos chunk,
            Packet<?> packet, boolean[] columns) {
        if (packet instanceof ClientboundBlockUpdatePacket bu) {
            return isColumnHidden(columns, bu.m_131749_()) ? null : packet;
        }
        if (packet instanceof ClientboundBlockEntityDataPacket be) {
            return isColumnHidden(columns, be.m_131704_()) ? null : packet;
        }
        if (packet instanceof ClientboundSectionBlocksUpdatePacket us) {
            ShortSet surviving = new ShortArraySet();
            BlockPos[] any = new BlockPos[1];
            boolean[] dropped = new boolean[1];
            us.m_132992_((pos, state) -> {
                // All positions in a section update lie in one section, so the first one is enough
                // to rebuild it.
                if (any[0] == null) any[0] = pos.m_7949_();
                if (isColumnHidden(columns, pos)) dropped[0] = true;
                else surviving.add(SectionPos.m_123218_(pos));
            });
            if (!dropped[0]) return packet;
            // When every change falls in a cloaked column, the packet is dropped.
            if (surviving.isEmpty() || any[0] == null) return null; // every change in it is cloaked
            SectionPos section = SectionPos.m_123199_(any[0]);
            LevelChunk real = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
            if (real == null) return null;
            // The surviving positions are re-read from the live chunk now, not copied from the
            // packet.
            return new ClientboundSectionBlocksUpdatePacket(section, surviving,
                real.m_183278_(level.m_151566_(section.m_123206_())));
        }
        if (packet instanceof ClientboundLightUpdatePacket) {
            boolean whole = true;
            for (boolean b : columns) whole &= b;
            // When every column is cloaked, no real light can show, so the update is dropped.
            if (whole) return null;
            LevelChunk real = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
            if (real == null) return null;
            // Light taken from the disguised chunk, as in the chunk packet.
            LevelChunk disguised = buildDisguisedChunk(level, real, zonesHidingChunkFrom(player, level, chunk), columns);
            return new ClientboundLightUpdatePacket(chunk,
                new DisguiseLightEngine(level, chunk, disguised.m_7103_(), columns), null, null);
        }
        // Any other packet type passes unchanged.
        return packet;
    }

    private static boolean isColumnHidden(boolean[] columns, BlockPos pos) {
        return columns[(pos.m_123343_() & 15) * 16 + (pos.m_123341_() & 15)];
    }

    /** Re-sends the chunks within one zone's range to this player, and
     *  re-checks the entities standing in them. */
    static void resendAroundZone(ServerPlayer player, ServerLevel level, ZoneState zone) {
        // Math.max keeps a zone size of zero or less at 1. The shift binds after the addition, so
        // (x - range) >> 4 floors, even for negatives; for example, x = 100 with range 8 covers
        // chunks 5 to 6.
        int range = ZoneGeometry.halfRange(Math.max(zone.zoneSize, 1));
        resendChunkRange(player, level,
            zone.pos.m_123341_() - range >> 4, zone.pos.m_123343_() - range >> 4,
            zone.pos.m_123341_() + range >> 4, zone.pos.m_123343_() + range >> 4);
    }

    /** Re-sends every loaded chunk this player is tracking in the range (chunk
     *  coordinates, both corners included), and has the tracker re-check every
     *  other entity inside it for this player. */
    static void resendChunkRange(ServerPlayer player, ServerLevel level,
            int cx0, int cz0, int cx1, int cz1) {
        ChunkMap chunkMap = level.m_7726_().f_8325_;
        for (int cz = cz0; cz <= cz1; cz++) for (int cx = cx0; cx <= cx1; cx++) {
            ChunkPos pos = new ChunkPos(cx, cz);
            LevelChunk real = level.m_7726_().m_7131_(cx, cz);
            // Only loaded chunks that this player is tracking are re-sent.
            if (real == null || !chunkMap.m_183262_(pos, false).contains(player)) continue;
            Packet<?> catchUp = disguisedChunkPacket(player, level, pos);
            // When nothing hides the chunk any more, the real chunk is sent, replacing any
            // disguise the player still has.
            player.f_8906_.m_9829_(catchUp != null ? catchUp
                : new ClientboundLevelChunkWithLightPacket(real, level.m_5518_(), null, null));
        }
        for (Object tracked : ((ChunkMapAccessor) chunkMap).elsazo$entityMap().values()) {
            TrackedEntityAccessor accessor = (TrackedEntityAccessor) tracked;
            Entity entity = accessor.elsazo$entity();
            // The bounds are in block coordinates, and the far edge (cx1 + 1) * 16 is exclusive.
            if (entity == player
                    || entity.m_20185_() < cx0 * 16 || entity.m_20185_() >= (cx1 + 1) * 16
                    || entity.m_20189_() < cz0 * 16 || entity.m_20189_() >= (cz1 + 1) * 16) continue;
            accessor.elsazo$updatePlayer(player);
        }
    }
}
