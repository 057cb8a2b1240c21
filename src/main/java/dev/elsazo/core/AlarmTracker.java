/*
 * Once per second, scans every zone with a positive alarm tier for players who are not spectators,
 * not the owner and not allies, and alerts the online owner about those inside the zone's range. A
 * per-owner set records who was inside at the last scan. It is trimmed to this scan's occupants,
 * so entering is detected by set insertion. A per-player timestamp map, shared across all zones,
 * throttles the repeating tier-2 tracker alerts. Both maps are static, so state persists between
 * tick calls.
 */
package dev.elsazo.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

/** Alarm-claim logic: detecting intruders and sending alerts. */
public final class AlarmTracker {

    /** Intruder scan runs once per second. */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /** Minimum ticks between repeated tracker alerts for the same player. */
    private static final int COOLDOWN_TICKS = 600;

    // Owner id -> players currently inside that owner's alarm zone.
    private static final Map<UUID, Set<UUID>> alertedPlayers = TrackedCollections.registerMap(new HashMap<>());
    // Player id -> game time of the last alert about that player.
    private static final Map<UUID, Long> lastAlertTimes = TrackedCollections.registerMap(new HashMap<>());

    private AlarmTracker() {}

    /**
     * Reports the size of the owner's set from the latest scan, or 0 if no scan has created one
     * yet.
     */
    public static int countAlertedPlayers(UUID ownerUuid) {
        Set<UUID> visitors = alertedPlayers.get(ownerUuid);
        return visitors == null ? 0 : visitors.size();
    }

    public static void tick(MinecraftServer server, long gameTime) {
        // Scans only on ticks divisible by 20; for example, gameTime 40 scans and 41 returns at
        // once.
        if (gameTime % CHECK_INTERVAL_TICKS != 0) return;

        for (ZoneState zone : ZoneManager.get(server).allZones()) {
            if (zone.alarmTier <= 0) continue;

            ServerLevel level = server.m_129880_(zone.dimension);
            if (level == null) continue;

            // This set persists between scans, while presentNow holds only this scan's occupants.
            Set<UUID> alerted = alertedPlayers.computeIfAbsent(
                    zone.ownerId, k -> new HashSet<>());
            Set<UUID> presentNow = new HashSet<>();

            for (ServerPlayer player : level.m_6907_()) {
                if (!shouldAlert(zone, player)) continue;
                if (ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, player.m_20185_(), player.m_20189_())) {
                    presentNow.add(player.m_20148_());
                    // add returns true only when the player was not in the set, that is, on the
                    // first scan after entering.
                    boolean isNewVisitor = alerted.add(player.m_20148_());
                    // Tier 1 (tripline) fires once per entry; tier 2+ (tracker) also
                    // repeats while the intruder stays, at most once per cooldown.
                    Long lastAlert = lastAlertTimes.get(player.m_20148_());
                    // For example, with the last alert at 1000, gameTime 1600 gives 600 and the
                    // cooldown has expired, while 1580 gives 580 and it has not.
                    boolean cooldownExpired = lastAlert == null || gameTime - lastAlert >= COOLDOWN_TICKS;
                    boolean shouldAlert = isNewVisitor || (
                            zone.alarmTier >= 2 && cooldownExpired);
                    if (shouldAlert) {
                        sendAlarm(server, zone, player, isNewVisitor);
                        lastAlertTimes.put(player.m_20148_(), gameTime);
                    }
                }
            }
            // Removes players who left, so a later re-entry counts as a new visitor again.
            alerted.retainAll(presentNow);

            // Audible alarm: an alternating two-tone pulse every two seconds
            // while intruders remain in the zone.
            if (zone.alarmSound && !alerted.isEmpty() && gameTime % 40 == 0) {
                // gameTime 80 gives 2, which is even, so the pitch is high; 120 gives 3, so it is
                // low, alternating every 40 ticks.
                boolean high = (gameTime / 40) % 2 == 0;
                level.m_5594_(null, zone.pos, SoundEvents.f_12216_.m_203334_(), SoundSource.BLOCKS,
                        2.5f, high ? 0.6f : 0.5f);
                level.m_5594_(null, zone.pos, SoundEvents.f_11699_, SoundSource.BLOCKS,
                        1.5f, high ? 0.55f : 0.5f);
            }
        }
    }

    /**
     * If the owner is not found, nothing is sent, but the caller still records the alert time.
     */
    private static void sendAlarm(MinecraftServer server, ZoneState zone, ServerPlayer intruder, boolean newVisitor) {
        ServerPlayer owner = PlayerIdentity.findPlayer(server, zone.ownerId);
        if (owner == null) return;

        Component message;
        if (zone.alarmTier >= 2) {
            // Offsets are measured from the block centre. For example, dx 3 and dz -4 give a
            // distance of 5, in direction NE.
            double dx = intruder.m_20185_() - (zone.pos.m_123341_() + 0.5);
            double dz = intruder.m_20189_() - (zone.pos.m_123343_() + 0.5);
            int distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            String direction = compassDirection(dx, dz);
            message = Component.m_237110_(newVisitor
                            ? "message.elsazo.alarm.tracker_enter"
                            : "message.elsazo.alarm.tracker_update",
                    direction, distance)
                    .m_130940_(ChatFormatting.RED);
        } else {
            message = Component.m_237115_("message.elsazo.alarm.tripline").m_130940_(ChatFormatting.RED);
        }
        owner.m_213846_(message);

        // The chime plays only on entry, not on tracker repeats.
        if (newVisitor) {
            owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12216_.m_203334_(),
                    SoundSource.PLAYERS, 1f, 0.5f);
        }
    }

    public static boolean shouldAlert(ZoneState zone, ServerPlayer player) {
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) return false;
        UUID playerUuid = PlayerIdentity.getPlayerUuid(player);
        if (playerUuid.equals(zone.ownerId)) return false;
        return zone.getAlly(playerUuid) == null;
    }

    /** Eight-point compass sector of the offset (dx, dz), with north towards negative z. */
    public static String compassDirection(double dx, double dz) {
        // Measures the angle clockwise from negative z, so dx 1 and dz 0 give 90 degrees (E).
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        String[] sectors = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The 22.5 offset centres each 45-degree sector on its point. For example, -30 degrees
        // gives 352.5, divided by 45 is 7.83, floored to 7, which is NW.
        return sectors[(int) Math.floor(((degrees % 360) + 360 + 22.5) % 360 / 45.0) % 8];
    }
}
