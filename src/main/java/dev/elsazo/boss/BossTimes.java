package dev.elsazo.boss;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import dev.elsazo.CommonConfig;

/**
 * Computes when the boss events come. Every deadline is a real epoch timestamp
 * in milliseconds; calendar dates are only derived from it.
 */
public final class BossTimes {

    private BossTimes() {}

    /**
     * Also the grace window: an event due at most this long ago still opens.
     */
    public static final long HOUR_MILLIS = 3_600_000L;

    /**
     * The time zone the schedule is read in, from the config; an invalid zone
     * falls back to America/Chicago.
     */
    public static ZoneId getZone() {
        // ZoneId.of throws a RuntimeException for an unknown or malformed id.
        try {
            return ZoneId.of(CommonConfig.bossTimeZone.get());
        } catch (RuntimeException e) {
            return ZoneId.of("America/Chicago");
        }
    }

    /** Days between two events of this type, from the config. */
    public static int getResetHour(BossType type) {
        // Returns a number of days, not an hour.
        return type == BossType.STELLARITE
                ? CommonConfig.stellariteDays.get()
                : CommonConfig.celestiumDays.get();
    }

    static LocalDate toDate(long epochMillis, ZoneId zone) {
        return Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate();
    }

    static long toMillis(LocalDate date, int hour, ZoneId zone) {
        // A time inside a daylight-saving gap moves forward: 02:00 on a spring-forward day becomes
        // 03:00.
        return date.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli();
    }

    /** Sets the first schedule, once per save. */
    public static void initSchedule(BossSaveData data, long now) {
        // Runs once per save. Later changes to the start hour or day counts only apply from the
        // next rescheduling.
        if (data.initialized) return;
        final ZoneId zone = getZone();
        final LocalDate today = toDate(now, zone);
        final int startHour = CommonConfig.bossStartHour.get();
        // With 3 days and start hour 20, the first event is today's date plus 3 at 20:00 local
        // time.
        data.stellariteNext = toMillis(today.plusDays(getResetHour(BossType.STELLARITE)), startHour, zone);
        data.celestiumNext = toMillis(today.plusDays(getResetHour(BossType.CELESTIUM)), startHour, zone);
        data.initialized = true;
        // Runs only after both deadlines are set, since it compares their dates.
        alignReset(data);
        data.m_77762_();
    }

    public static void scheduleNext(BossSaveData data, BossType type, long from) {
        final ZoneId zone = getZone();
        // Counts from the previous deadline's date, not from now, so the cadence holds even if an
        // event opens late.
        final LocalDate date = toDate(from, zone).plusDays(getResetHour(type));
        data.setNextTime(type, toMillis(date, CommonConfig.bossStartHour.get(), zone));
        alignReset(data);
    }

    public static void rescheduleNextDay(BossSaveData data, BossType type, long previous) {
        final ZoneId zone = getZone();
        LocalDate date = toDate(previous, zone).plusDays(1);
        final long now = System.currentTimeMillis();
        while (toMillis(date, CommonConfig.bossStartHour.get(), zone) < now) date = date.plusDays(1);
        data.setNextTime(type, toMillis(date, CommonConfig.bossStartHour.get(), zone));
        alignReset(data);
    }

    /** When both events fall on the same day, Stellarite moves to its own configured hour. */
    public static void alignReset(BossSaveData data) {
        final ZoneId zone = getZone();
        final LocalDate stellariteDate = toDate(data.stellariteNext, zone);
        // Events on different days are left as they are.
        if (!stellariteDate.equals(toDate(data.celestiumNext, zone))) return;
        final long aligned = toMillis(stellariteDate,
                CommonConfig.sameDayStellariteHour.get(), zone);
        if (data.stellariteNext != aligned) {
            data.setNextTime(BossType.STELLARITE, aligned);
        }
    }


    /**
     * Both arrays are index-aligned, and bit i in the warning masks means index i, so an int mask
     * holds at most 32 entries.
     */
    public static final long[] WARN_INTERVALS = {86_400_000L, HOUR_MILLIS, 600_000L, 60_000L};
    public static final String[] WARN_LABELS = {"24h", "1h", "10m", "1m"};

    /** The warnings already covered if a hunt is started this far away. */
    public static int warningMask(long remaining) {
        int mask = 0;
        for (int i = 0; i < WARN_INTERVALS.length; i++) {
            // The 5 s margin keeps a warning that is exactly due: a start 3 600 000 ms away is
            // above the 3 595 000 ms threshold, so the 1h warning is still sent.
            if (remaining < WARN_INTERVALS[i] - 5_000L) mask |= 1 << i;
        }
        return mask;
    }
}
