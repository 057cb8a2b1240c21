package dev.elsazo.core;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import dev.elsazo.CommonConfig;
import dev.elsazo.data.ZoneGeometry;

/** Placement restrictions for claims: overworld-only and spawn / End-island /
 * stronghold no-claim radii, all taken from the config. */
public final class ClaimRestrictions {

    private ClaimRestrictions() {}

    /** @return the rejection reason, or {@code null} if the position is valid.
     * Tests use the claim's half-range footprint, not just the block. */
    @Nullable
    public static Component checkRestriction(ServerLevel level, BlockPos pos, int zoneSize) {
        int half = ZoneGeometry.halfRange(zoneSize);
        // Checked first, so any other dimension is rejected before any radius test runs.
        if (CommonConfig.overworldOnly.get()
                && !level.m_46472_().equals(Level.f_46428_)) {
            return Component.m_237115_("message.elsazo.claim.overworld_only");
        }
        if (level.m_46472_().equals(Level.f_46428_)) {
            int radius = CommonConfig.spawnNoClaimRadius.get();
            BlockPos spawn = level.m_220360_();
            // A radius of 0 or below turns the spawn check off.
            if (radius > 0 && overlapsSquare(pos, half, spawn.m_123341_(), spawn.m_123343_(), radius)) {
                return Component.m_237110_("message.elsazo.claim.spawn", radius);
            }
            // The search radius (in chunks) covers the footprint plus the exclusion distance.
            int strongholdRadius = CommonConfig.strongholdNoClaimDistance.get();
            if (strongholdRadius > 0) {
                // For example, half 8 and radius 100 give 108 / 16 + 4 = 10 chunks.
                BlockPos stronghold = level.m_215011_(
                        StructureTags.f_215882_, pos,
                        (half + strongholdRadius) / 16 + 4, false);
                // If no stronghold is found, the position passes. A distance exactly equal to the
                // radius also passes.
                if (stronghold != null && distanceToSquare(pos, half,
                        stronghold.m_123341_(), stronghold.m_123343_()) < strongholdRadius) {
                    return Component.m_237110_("message.elsazo.claim.stronghold", strongholdRadius);
                }
            }
        } else if (level.m_46472_().equals(Level.f_46430_)) {
            int radius = CommonConfig.endIslandNoClaimRadius.get();
            // The End exclusion square is centred on the origin, not on a spawn point.
            if (radius > 0 && overlapsSquare(pos, half, 0, 0, radius)) {
                return Component.m_237110_("message.elsazo.claim.end_island", radius);
            }
        }
        return null;
    }

    /** Does the footprint square intersect a square of the reference radius
     * around (x0, z0)? */
    private static boolean overlapsSquare(BlockPos pos, int half, int x0, int z0, int reference) {
        // The footprint spans pos - half to pos + half + 1, so the far block counts at full width;
        // x=10 with half 4 covers 6 to 15. Touching edges count as overlap.
        return pos.m_123341_() - half <= x0 + reference && pos.m_123341_() + half + 1 >= x0 - reference
                && pos.m_123343_() - half <= z0 + reference && pos.m_123343_() + half + 1 >= z0 - reference;
    }

    /** Distance from (x0, z0) to the footprint square (0 if inside). */
    private static double distanceToSquare(BlockPos pos, int half, int x0, int z0) {
        // Per axis, the gap is 0 while x0 lies within the footprint. With x=10, half 4 and x0=20,
        // the result is max(0, 20 - 15) = 5.
        int dx = Math.max(Math.max(pos.m_123341_() - half - x0, 0), x0 - (pos.m_123341_() + half + 1));
        int dz = Math.max(Math.max(pos.m_123343_() - half - z0, 0), z0 - (pos.m_123343_() + half + 1));
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }
}
