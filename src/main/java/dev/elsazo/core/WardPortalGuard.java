/*
 * Decides whether a portal block inside an active ward may be used, relying on onTravel to record
 * which entity travelled between dimensions and on which server tick. canEnterPortal only uses
 * that record when the current tick equals the recorded one; on any other tick it checks trust
 * with a null id. The first covering active ward that does not trust the traveller refuses the
 * portal, and a tracked player is sent an error message.
 */
package dev.elsazo.core;

import java.util.UUID;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Portal guard for wards.
 *
 * Remembers the entity that most recently travelled between dimensions. A portal position
 * inside an active ward may only be used when that traveller (on the same server tick) is
 * trusted by the ward; a blocked player is told why.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class WardPortalGuard {

    private WardPortalGuard() {}

    private static @Nullable ServerPlayer trackedPlayer;
    private static @Nullable UUID trackedPlayerId;
    /**
     * Starts at -1, so no real tick count matches until onTravel has run.
     */
    private static int lastTravelTick = -1;

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity().m_20194_() == null) {
            return;
        }
        lastTravelTick = event.getEntity().m_20194_().m_129921_();
        if (event.getEntity() instanceof ServerPlayer player) {
            trackedPlayer = player;
            trackedPlayerId = PlayerIdentity.getPlayerUuid(player);
        } else {
            // Clearing on non-player travel keeps a later same-tick check from using a player
            // recorded earlier.
            trackedPlayer = null;
            trackedPlayerId = null;
        }
    }

    public static boolean canEnterPortal(ServerLevel origin, BlockPos pos) {
        long gameTime = ZoneManager.get(origin.m_7654_()).now();
        UUID trackedId = origin.m_7654_().m_129921_() == lastTravelTick ? trackedPlayerId : null;

        // Zones are looked up around the centre of the block, hence the 0.5 offsets.
        for (ZoneState zone : ZoneManager.get(origin.m_7654_()).zonesNear(origin.m_46472_(), pos.m_123341_() + 0.5,
                pos.m_123343_() + 0.5)) {
            if (!zone.dimension.equals(origin.m_46472_()) || !WardGuard.isWardActive(zone, gameTime)) {
                continue;
            }
            if (!zone.isWithinZone(pos)) {
                continue;
            }
            if (!WardGuard.isTrustedBy(zone, trackedId)) {
                // Without a tracked player no message is sent, but the portal is still refused.
                if (trackedId != null && trackedPlayer != null) {
                    MessageThrottle.sendError(trackedPlayer, Component.m_237115_("message.elsazo.ward.portal_blocked"));
                }
                return false;
            }
        }
        return true;
    }
}
