package dev.elsazo.boss;

import java.util.EnumSet;
import java.util.Set;

import dev.elsazo.ElsaZo;
import dev.elsazo.CommonConfig;
import dev.elsazo.core.TrackedCollections;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The realm boss events: watches each event's deadline, sends the countdown
 * warnings and opens the realm when the time has come.
 */
public final class BossEvents {

    // Events started by hand; these run even when the scheduled events are disabled.
    private static final Set<BossType> activeBosses = TrackedCollections.registerCollection(EnumSet.noneOf(BossType.class));

    private BossEvents() {}

    static boolean isActive(BossType type) { return true; }

    /**
     * Deadlines are epoch milliseconds compared with the wall clock, so a deadline that passed
     * during downtime is seen on the first tick after start.
     */
    static void tick(MinecraftServer server) {
        final BossSaveData data = BossSaveData.get(server);
        final long now = System.currentTimeMillis();
        BossTimes.initSchedule(data, now);

        for (BossType type : BossType.values()) {
            final boolean live = activeBosses.contains(type);
            // Only hand-started events get past this when scheduled events are turned off in the
            // config.
            if (!live && !CommonConfig.bossEventsEnabled.get()) continue;

            final long next = data.getNextTime(type);
            final long remaining = next - now;
            // Celestium counts as open only once Stellarite has been cleared.
            final boolean open = isActive(type)
                    && (type == BossType.STELLARITE || data.isStellariteCleared());

            // Countdown warnings; the mask marks the ones already sent.
            if (open && remaining > 0) {
                int warnings = data.getWarnings(type);
                for (int i = 0; i < BossTimes.WARN_INTERVALS.length; i++) {
                    // Bit i is set the first time remaining drops to WARN_INTERVALS[i] or below.
                    // After a long gap several fire in one tick: 50 s left sends all four unless
                    // their bits are already set.
                    if (remaining <= BossTimes.WARN_INTERVALS[i] && (warnings & (1 << i)) == 0) {
                        warnings |= 1 << i;
                        server.m_6846_().m_240416_(
                                Component.m_237110_(
                                        RealmBoss.keyFor(type, "message.elsazo.boss.warn." + BossTimes.WARN_LABELS[i]),
                                        RealmBoss.getShortName(type)).m_130940_(ChatFormatting.GOLD),
                                false);
                    }
                }
                // Saved only when a new bit was set.
                if (warnings != data.getWarnings(type)) {
                    data.setWarnings(type, warnings);
                }
            }

            if (remaining > 0) continue;

            if (RealmBoss.getCurrent() != null) {
                // Another boss event is running: nothing opens now, but a clock
                // overdue by more than an hour is moved on.
                if (-remaining > BossTimes.HOUR_MILLIS) {
                    BossTimes.rescheduleNextDay(data, type, next);
                }
                continue;
            }

            // The hand-start flag is cleared before opening, so a failed open falls back to the
            // normal schedule.
            activeBosses.remove(type);
            // A hand-started event, or one at most an hour overdue, opens now. Anything later was
            // missed while the server was down.
            if (live || -remaining <= BossTimes.HOUR_MILLIS) {
                // Not open, or the realm could not be opened: schedule the next one.
                if (!open || RealmBoss.open(server, type, next) == null) {
                    BossTimes.scheduleNext(data, type, next);
                }
            } else {
                ElsaZo.LOGGER.info("[bosses] the {} event was due while the server was down - moved to the next day",
                        type.key());
                BossTimes.rescheduleNextDay(data, type, next);
            }
        }
    }

    /** Starts the event of this type in the given number of seconds. */
    public static void schedule(MinecraftServer server, BossType type, int seconds) {
        final BossSaveData data = BossSaveData.get(server);
        // The long literal makes the multiplication long, so a large second count cannot overflow
        // int.
        data.setNextTime(type, System.currentTimeMillis() + seconds * 1000L);
        // Pre-marks warnings whose interval has already passed, so a 30 second countdown does not
        // announce the 24h, 1h or 10m warnings.
        data.setWarnings(type, BossTimes.warningMask(seconds * 1000L));
        activeBosses.add(type);
    }
}
