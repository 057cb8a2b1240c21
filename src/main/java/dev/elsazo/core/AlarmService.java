/*
 * Every 20 ticks, scans each core with an alarm tier above zero and finds the players in its
 * dimension who trip it (not spectators, not the owner, not an ally) and stand inside its zone.
 * New arrivals are recorded per owner in INSIDE, and the owner, if online, gets a chat alert and a
 * sound. From tier 2 on, the owner is also pinged again with direction and distance while the
 * intruder stays. Both maps are registered with TransientState, and LAST_TRACK is keyed by
 * intruder alone, so one ping time is shared across all cores.
 */
package dev.elsazo.core;

import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;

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

/**
 * Tripwires and trackers: only the owner is told when an outsider is inside the zone. Tier 1 sends a
 * bare warning in the owner's chat; from tier 2 on, the tracker reports compass direction and distance,
 * repeated while the intruder stays inside.
 */
public final class AlarmService {

  private AlarmService() {
  }

  private static final int SCAN_INTERVAL = 20;
  private static final int TRACKER_REPEAT = 600;

  private static final Map<UUID, Set<UUID>> INSIDE = TransientState.track(new HashMap<>()); // owner to intruders inside
  private static final Map<UUID, Long> LAST_TRACK = TransientState.track(new HashMap<>());  // intruder to the time of their last ping

  /**
   * Returns 0 when the owner has no recorded set yet.
   */
  public static int intrudersInside(UUID owner) {
    Set<UUID> set = INSIDE.get(owner);
    return set == null ? 0 : set.size();
  }

  public static void tick(MinecraftServer server, long now) {
    // Since scans run only on multiples of 20, the siren check below, which needs a multiple of
    // 40, falls on every second scan.
    if (now % SCAN_INTERVAL != 0) return;
    EmcRegistry registry = EmcRegistry.get(server);
    for (CoreRecord core : registry.allCores()) {
      if (core.alarmTier <= 0) continue;
      ServerLevel level = server.m_129880_(core.dimension);
      if (level == null) continue;

      Set<UUID> inside = INSIDE.computeIfAbsent(core.owner, x -> new HashSet<>());
      Set<UUID> seen = new HashSet<>();
      for (ServerPlayer p : level.m_6907_()) {
        if (!trips(core, p) || !ZoneMath.contains(core.pos, core.zoneSize, p.m_20185_(), p.m_20189_())) continue;
        seen.add(p.m_20148_());
        boolean entered = inside.add(p.m_20148_());
        Long last = LAST_TRACK.get(p.m_20148_());
        // For example, with a last ping at tick 1000, a scan at tick 1600 gives 600 ≥ 600, so a
        // tier-2 core repeats the report.
        boolean repeat = core.alarmTier >= 2 && (last == null || now - last >= TRACKER_REPEAT);
        if (entered || repeat) {
          notifyOwner(server, core, p, entered);
          LAST_TRACK.put(p.m_20148_(), now);
        }
      }
      // Drops players not seen in this scan, so someone who leaves and comes back counts as
      // entering again.
      inside.retainAll(seen);

      // Siren at the core while anyone is inside, if the core has the alarm sound enabled.
      if (core.alarmSound && !inside.isEmpty() && now % 40L == 0L) {
        // The pitch alternates every 40 ticks: at tick 80, 80/40 = 2 is even, so the pitch is
        // high; at tick 120 it is low.
        boolean hi = (now / 40L) % 2L == 0L;
        level.m_5594_(null, core.pos, SoundEvents.f_12216_.m_203334_(), SoundSource.BLOCKS,
                2.5f, hi ? 0.6f : 0.5f);
        level.m_5594_(null, core.pos, SoundEvents.f_11699_, SoundSource.BLOCKS,
                1.5f, hi ? 0.55f : 0.5f);
      }
    }
  }

  private static void notifyOwner(MinecraftServer server, CoreRecord core, ServerPlayer intruder, boolean entered) {
    ServerPlayer owner = Identity.find(server, core.owner);
    if (owner == null) return; // owner offline

    Component msg;
    if (core.alarmTier >= 2) {
      double dx = intruder.m_20185_() - (core.pos.m_123341_() + 0.5);
      double dz = intruder.m_20189_() - (core.pos.m_123343_() + 0.5);
      // Horizontal distance from the core block's centre; for example, dx = 3 and dz = -4 round to
      // 5.
      int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
      msg = Component.m_237110_(entered ? "message.elsazo.alarm.tracker_enter"
              : "message.elsazo.alarm.tracker_update", compass(dx, dz), dist)
              .m_130940_(ChatFormatting.RED);
    } else {
      // Tier 1 only says that someone is inside, without any position.
      msg = Component.m_237115_("message.elsazo.alarm.tripline")
              .m_130940_(ChatFormatting.RED);
    }
    owner.m_213846_(msg);
    if (entered) {
      owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12216_.m_203334_(), SoundSource.PLAYERS, 1.0f, 0.5f);
    }
  }

  public static boolean trips(CoreRecord core, ServerPlayer p) {
    // Spectators never trip the alarm, whoever they are.
    if (p.f_8941_.m_9290_() == GameType.SPECTATOR) return false;
    UUID me = Identity.uuid(p);
    return !me.equals(core.owner) && core.ally(me) == null;
  }

  public static String compass(double dx, double dz) {
    double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north
    String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    // Shifting by 22.5 centres each 45° sector on its direction. For example, dx = -10, dz = 0
    // gives -90°, then (270 + 22.5) / 45 = 6.5, which floors to 6, "W".
    int idx = (int) Math.floor((((angle % 360) + 360) + 22.5) % 360 / 45.0);
    return dirs[idx % 8];
  }
}
