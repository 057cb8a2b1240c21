package dev.elsazo.core;

import java.util.List;

import net.minecraft.core.BlockPos;

import dev.elsazo.data.ZoneGeometry;

/** Lock-free list of zone snapshots, replaced wholesale; {@code version}
 * identifies the current snapshot. */
public final class ZoneIndex {

    /** Snapshot of one claim zone. */
    public record ClaimZone(
            int centerX, int centerZ, int radius, int extent,
            boolean enabled, boolean allowsUse, boolean allowsAttack) {}

    /**
     * Writers replace the list rather than mutate it; each reader takes one reference per call.
     */
    public static volatile List<ClaimZone> zones = List.of();
    /**
     * Starts at -1 until a snapshot is installed.
     */
    public static volatile long version = -1L;

    private ZoneIndex() {}

    /** First zone whose range covers the column, or null. */
    public static ClaimZone zoneAt(double x, double z) {
        // The enabled flag is not consulted here; the first covering zone in list order answers.
        for (ClaimZone zone : zones) {
            if (ZoneGeometry.isInRangeAt(
                    new BlockPos(zone.centerX, 0, zone.centerZ), zone.radius, x, z)) {
                return zone;
            }
        }
        return null;
    }

    /** True when an attack-restricting zone covers the column. */
    public static boolean isRestricted(double x, double z) {
        ClaimZone zone = zoneAt(x, z);
        // A column no zone covers is never restricted.
        return zone != null && !zone.allowsAttack;
    }

    /** True when a use-restricting zone covers the column. */
    public static boolean isLocked(double x, double z) {
        ClaimZone zone = zoneAt(x, z);
        return zone != null && !zone.allowsUse;
    }
}
