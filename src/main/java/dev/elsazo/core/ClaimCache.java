package dev.elsazo.core;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.core.camo.CamoCache;
import dev.elsazo.core.camo.CamouflageEvents;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneState;

/**
 * Snapshot of the claims by dimension, read by hot paths without locking.
 * The whole map is swapped in via {@link #setClaims}.
 */
public final class ClaimCache {
    // Replaced wholesale (never mutated in place): readers on the hot path need no lock.
    private static volatile Map<ResourceKey<Level>, List<ZoneState>> claimsByDimension = Map.of();

    private ClaimCache() {}

    /**
     * All four conditions are required: camouflage on, ward tier 3 or more, not cooling down, and
     * hp above 0.
     */
    public static boolean isActive(ZoneState zone, long worldTicks) {
        return zone.camo && zone.wardTier >= 3
                && !WardGuard.isCoolingDown(zone, worldTicks)
                && zone.wardHp > 0;
    }

    /** Active and the zone currently has a disguise in the camouflage cache. */
    public static boolean isCamouflagedAt(ZoneState zone, long worldTicks) {
        return isActive(zone, worldTicks) && CamoCache.hasDisguise(zone);
    }

    /** The owner, an ally of the zone, or a player in cleaning mode. */
    public static boolean isTrusted(ServerPlayer player, ZoneState zone) {
        UUID playerUuid = PlayerIdentity.getPlayerUuid(player);
        // Cleaning mode counts as trusted, so such players never get a claim from findClaimAt.
        return playerUuid.equals(zone.ownerId) || zone.getAlly(playerUuid) != null
                || CleaningMode.isCleaningActive(player);
    }

    public static boolean hasClaims() {
        // True once any dimension has an entry, even if its list is empty.
        return !claimsByDimension.isEmpty();
    }

    /** Installs the claim set in one step. */
    public static void setClaims(Map<ResourceKey<Level>, List<ZoneState>> claims) {
        // The map is stored as given, not copied. It must not be changed after this call, since
        // readers use it without a lock.
        claimsByDimension = claims;
    }

    public static List<ZoneState> getClaims(ResourceKey<Level> dimension) {
        // A dimension with no entry gives an empty list, never null.
        return claimsByDimension.getOrDefault(dimension, List.of());
    }

    /**
     * First claim in the dimension whose range covers the position and by which
     * {@code player} is not trusted, or {@code null}.
     */
    public static @Nullable ZoneState findClaimAt(ServerPlayer player, ResourceKey<Level> dimension,
                                                   double x, double z) {
        // The volatile field is read once, so the loop sees one snapshot even if setClaims runs
        // meanwhile.
        List<ZoneState> claims = claimsByDimension.get(dimension);
        if (claims == null) return null;
        // When claims overlap, list order decides which one is returned.
        for (ZoneState claim : claims) {
            if (ZoneGeometry.isInRangeAt(claim.pos, claim.zoneSize, x, z)
                    && !isTrusted(player, claim)) return claim;
        }
        return null;
    }

    /** True if the zone's square overlaps the chunk's block range. */
    public static boolean overlapsChunk(ZoneState zone, ChunkPos chunkPos) {
        int half = ZoneGeometry.halfRange(zone.zoneSize);
        // Both ends are inclusive, so a zone edge lying exactly on a chunk border counts as
        // overlapping.
        return chunkPos.m_45608_() >= zone.pos.m_123341_() - half
                && chunkPos.m_45604_() <= zone.pos.m_123341_() + half
                && chunkPos.m_45609_() >= zone.pos.m_123343_() - half
                && chunkPos.m_45605_() <= zone.pos.m_123343_() + half;
    }

    /**
     * Rebuild or discard the zone's camouflage chunk cache as its enablement changed,
     * then refresh who-sees-what against the new state.
     */
    public static void refreshCamouflage(MinecraftServer server, ZoneState zone) {
        if (zone.camo) {
            // When enabled, views are rechecked only after the async build finishes. When
            // disabled, the cache is dropped and views are rechecked at once.
            CamoCache.buildAsync(server, zone,
                    () -> CamouflageEvents.checkViews(server));
        } else {
            CamoCache.invalidate(server, CamoCache.keyFor(zone));
            CamouflageEvents.checkViews(server);
        }
    }
}
