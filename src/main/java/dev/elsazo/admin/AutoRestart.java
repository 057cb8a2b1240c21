package dev.elsazo.admin;

import dev.elsazo.ElsaZo;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.mining.MiningWorld;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stops a dedicated server at a scheduled weekly time, with red countdown warnings first. The
 * schedule comes from the common config.
 */
@Mod.EventBusSubscriber(modid = ElsaZo.MODID)
public final class AutoRestart {
    private AutoRestart() {}

    /**
     * These defaults hold until the common config loads.
     */
    public static boolean enabled = true;
    public static DayOfWeek restartDay = DayOfWeek.SUNDAY;
    public static LocalTime restartTime = LocalTime.of(4, 0);
    /** Whether the Mining World is wiped before the scheduled stop. */
    public static boolean wipeMiningOnRestart = true;

    /** Countdown announcements, seconds before the restart. */
    private static final long[] warnIntervals = {600, 300, 60};
    /**
     * -1 means not scheduled yet. Long.MAX_VALUE, set after the stop, keeps it from firing again
     * until resetSchedule.
     */
    private static long nextRestartMillis = -1;
    /**
     * MAX_VALUE makes every warning threshold count as not yet crossed.
     */
    private static long lastRemainingSeconds = Long.MAX_VALUE;

    /** Clears the cached schedule; the next tick re-reads the schedule from the config. */
    public static void resetSchedule() {
        nextRestartMillis = -1;
        lastRemainingSeconds = Long.MAX_VALUE;
    }

    /** The restart moment strictly after {@code fromMillis}, on the configured weekly schedule. */
    static long computeNextRestart(long fromMillis) {
        // Uses the server's default time zone. nextOrSame keeps today when today is the restart
        // day, and the isAfter check then adds a week once that moment has passed. With 04:00
        // Sunday: Sunday 03:00 gives the same day; Sunday 05:00 gives the next Sunday.
        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(fromMillis), ZoneId.systemDefault());
        ZonedDateTime next = now.with(TemporalAdjusters.nextOrSame(restartDay))
                .with(restartTime).truncatedTo(ChronoUnit.MINUTES);
        if (!next.isAfter(now)) next = next.plusWeeks(1);
        return next.toInstant().toEpochMilli();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        MinecraftServer server = e.getServer();
        // Checks once every 20 ticks, at the end of the tick.
        if (e.phase != TickEvent.Phase.END || server.m_129921_() % 20 != 0 || !enabled) return;
        if (!server.m_6982_()) return;     // dedicated servers only

        long now = System.currentTimeMillis();
        if (nextRestartMillis < 0) {
            // Schedule from a minute after now.
            nextRestartMillis = computeNextRestart(now + 60_000L);
            lastRemainingSeconds = Long.MAX_VALUE;
        }
        // Rounds up, so 1 ms left counts as 1 s, and 0 is reached only at or after the restart
        // moment.
        long remaining = (nextRestartMillis - now + 999) / 1000;

        long crossed = -1;
        for (long interval : warnIntervals) {
            // Only the smallest threshold crossed on a check is announced, once. It stays quiet
            // in the last 10 s, where the per-second countdown takes over. interval / 60 gives
            // 10, 5 and 1 minutes.
            if (lastRemainingSeconds > interval && remaining <= interval && remaining > 10) {
                crossed = interval;
            }
        }
        if (crossed > 0) {
            broadcast(server, Component.m_237110_("message.elsazo.restart.warn", crossed / 60));
        }
        // The inequality stops a repeat when two checks land in the same rounded second.
        if (remaining <= 10 && remaining > 0 && remaining != lastRemainingSeconds) {
            broadcast(server, Component.m_237110_("message.elsazo.restart.seconds", remaining));
        }
        // Must come after both checks, which compare against the previous value.
        lastRemainingSeconds = remaining;

        if (remaining <= 0) {
            if (wipeMiningOnRestart) MiningWorld.scheduleReset(server);
            ZoneManager.get(server).log("auto restart: server stopped on schedule"
                    + (wipeMiningOnRestart ? " (Mining World wiped at start)" : ""));
            server.m_6846_().m_240416_(
                    Component.m_237115_("message.elsazo.restart.now").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), false);
            // Set before the stop call so any later tick cannot run this branch again.
            nextRestartMillis = Long.MAX_VALUE;      // fire once
            server.m_7570_(false);
        }
    }

    private static void broadcast(MinecraftServer server, Component message) {
        MutableComponent styled = message.m_6881_().m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
        server.m_6846_().m_240416_(styled, false);
        server.m_6846_().m_240416_(styled, true);   // action bar
    }
}
