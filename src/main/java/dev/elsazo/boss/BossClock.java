package dev.elsazo.boss;

import dev.elsazo.CommonConfig;
import dev.elsazo.ElsaZo;
import dev.elsazo.core.TransientState;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The boss event schedule: broadcasts the pre-warnings and opens each event
 * when its time comes, moving the date on when it cannot run.
 */
public final class BossClock {
    private BossClock() {}

    /** Whether the realm for this boss is built. */
    static boolean built(BossKind k) {
        return true;
    }

    /** Bosses force-started by startIn that have not opened yet. Not
     *  persisted. */
    private static final Set<BossKind> FORCED =
            TransientState.track(EnumSet.noneOf(BossKind.class));

    static void tick(MinecraftServer server) {
        BossState state = BossState.get(server);
        long now = System.currentTimeMillis();
        BossSchedule.init(state, now);
        for (BossKind k : BossKind.values()) {
            boolean forced = FORCED.contains(k);
            // A forced start runs even with boss events disabled.
            if (!forced && !CommonConfig.bossEventsEnabled.get()) continue;
            long at = state.next(k);
            long left = at - now;
            // bosses other than stellarite need a celestial gate to run;
            // a boss that cannot run is not announced
            boolean runs = built(k)
                    && (k == BossKind.STELLARITE || state.anyCelestialGate());
            if (runs && left > 0) {
                int bits = state.warned(k);
                for (int i = 0; i < BossSchedule.WARN_MS.length; i++) {
                    // Bit i of warned records that warning i was sent for this slot. Every
                    // threshold crossed since the last tick is announced in the same tick, each
                    // only once.
                    if (left <= BossSchedule.WARN_MS[i] && (bits & (1 << i)) == 0) {
                        bits |= 1 << i;
                        server.getPlayerList().broadcastSystemMessage(
                                Component.translatable(RealmEvent.k(k,
                                                "message.elsazo.boss.warn." + BossSchedule.WARN_KEYS[i]),
                                        RealmEvent.bossName(k)).withStyle(ChatFormatting.GOLD), false);
                    }
                }
                // Saved only when a bit changed.
                if (bits != state.warned(k)) state.setWarned(k, bits);
            }
            if (left <= 0) {
                // another event is running: wait, but move to the next day
                // once more than an hour overdue
                if (RealmEvent.active() != null) {
                    // 3 600 000 ms is one hour. This overdue check applies to forced starts too.
                    if (-left > 3600000L) BossSchedule.nextDay(state, k, at);
                    continue;
                }
                // The forced exemption is used up by this one attempt, whether or not the event
                // opens.
                FORCED.remove(k);
                // a forced start is never skipped as overdue
                if (!forced && -left > 3600000L) {
                    ElsaZo.LOGGER.info("[bosses] the {} event was due while the server was down - moved to the next day",
                            k.key());
                    BossSchedule.nextDay(state, k, at);
                } else if (!runs) {
                    // not runnable: skip this slot
                    BossSchedule.advance(state, k, at);
                } else if (RealmEvent.open(server, k, at) == null) {
                    // the event refused to open: skip this slot
                    BossSchedule.advance(state, k, at);
                }
            }
        }
    }

    /** Schedule the boss to start the given number of seconds from now. */
    public static void startIn(MinecraftServer server, BossKind k, int seconds) {
        BossState state = BossState.get(server);
        // Multiplying by 1000L in long arithmetic keeps large second counts from overflowing int.
        long at = System.currentTimeMillis() + seconds * 1000L;
        state.setNext(k, at);
        state.setWarned(k, BossSchedule.warningsPast(seconds * 1000L));
        // exempt this start from the overdue skip
        FORCED.add(k);
    }

}
