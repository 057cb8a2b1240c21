package dev.elsazo.core;

import dev.elsazo.CommonConfig;
import dev.elsazo.data.ZoneMath;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a claim may be PLACED at all: the optional overworld-only rule and the no-claim distances
 * around the world spawn, strongholds and the End's central island.
 */
public final class ClaimRules {

    private ClaimRules() {}

    /** Why a claim may not be placed here, or null when it may. */
    @Nullable
    public static Component refusal(ServerLevel level, BlockPos centre, int zoneSize) {
        int half = ZoneMath.halfExtent(zoneSize);
        // With this option on, any other dimension is refused before any distance rule is checked.
        if (CommonConfig.overworldOnly.get() && !level.m_46472_().equals(Level.f_46428_)) {
            return Component.m_237115_("message.elsazo.claim.overworld_only");
        }
        if (level.m_46472_().equals(Level.f_46428_)) {
            int spawn = CommonConfig.spawnNoClaimRadius.get();
            BlockPos sp = level.m_220360_();
            // A value of 0 or less turns the rule off.
            if (spawn > 0 && squareOverlaps(centre, half, sp.m_123341_(), sp.m_123343_(), spawn)) {
                return Component.m_237110_("message.elsazo.claim.spawn", spawn);
            }
            int stronghold = CommonConfig.strongholdNoClaimDistance.get();
            if (stronghold > 0) {
                // (half + stronghold) / 16 + 4: for example, half 32 and stronghold 500 give 37.
                BlockPos fort = level.m_215011_(StructureTags.f_215882_, centre, (half + stronghold) / 16 + 4, false);
                // Distance is measured from the claim's rim, so a large claim can be refused even
                // when its centre is far from the fort.
                if (fort != null && distance(centre, half, fort.m_123341_(), fort.m_123343_()) < stronghold) {
                    return Component.m_237110_("message.elsazo.claim.stronghold", stronghold);
                }
            }
        } else if (level.m_46472_().equals(Level.f_46430_)) {
            int island = CommonConfig.endIslandNoClaimRadius.get();
            if (island > 0 && squareOverlaps(centre, half, 0, 0, island)) {
                return Component.m_237110_("message.elsazo.claim.end_island", island);
            }
        }
        return null;
    }

    /** Does the claim square overlap the square of the given radius around a point? */
    private static boolean squareOverlaps(BlockPos a, int aHalf, int cx, int cz, int radius) {
        // The claim spans centre-half to centre+half+1. For example, centre 100 with half 8 covers
        // 92 to 109.
        return a.m_123341_() - aHalf <= cx + radius && a.m_123341_() + aHalf + 1 >= cx - radius
                && a.m_123343_() - aHalf <= cz + radius && a.m_123343_() + aHalf + 1 >= cz - radius;
    }

    /** Distance from a claim square's rim to a point (0 when inside it). */
    private static double distance(BlockPos a, int aHalf, int px, int pz) {
        // This is the per-axis gap, or 0 within the span. For example, span 92 to 109 and px 120
        // give 11.
        double dx = Math.max(Math.max(a.m_123341_() - aHalf - px, 0), px - (a.m_123341_() + aHalf + 1));
        double dz = Math.max(Math.max(a.m_123343_() - aHalf - pz, 0), pz - (a.m_123343_() + aHalf + 1));
        return Math.sqrt(dx * dx + dz * dz);
    }
}
