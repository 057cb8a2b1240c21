package dev.elsazo.boss;

import dev.elsazo.CommonConfig;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Summon scheduling for the guardians, in the configured time zone. */
public final class BossSchedule {

    /** Grace period for a late summons: one hour. */
    public static final long LATE_GRACE_MS = 60L * 60 * 1000;

    private BossSchedule() {}

    /** The configured timezone; falls back to Central if the id is junk. */
    public static ZoneId zone() {
        try {
            return ZoneId.of(CommonConfig.bossTimeZone.get());
        } catch (RuntimeException e) {
            // ZoneId.of throws for an unknown or malformed id, and also for null, so any bad
            // config value lands on this default.
            return ZoneId.of("America/Chicago");
        }
    }

    /** Days between this guardian's summons. */
    public static int days(BossKind k) {
        return k == BossKind.STELLARITE
                ? CommonConfig.stellariteDays.get()
                : CommonConfig.celestiumDays.get();
    }

    /** The calendar date a moment falls on, in the given zone. */
    static LocalDate date(long ms, ZoneId z) {
        return Instant.ofEpochMilli(ms).atZone(z).toLocalDate();
    }

    /** That date at the given hour, as epoch millis. */
    static long at(LocalDate d, int hour, ZoneId z) {
        return d.atTime(hour, 0).atZone(z).toInstant().toEpochMilli();
    }

    /**
     * One-time setup: each guardian is scheduled its cycle length in
     * days from today, at the configured hour.
     */
    public static void init(BossState st, long now) {
        // The scheduled flag makes this a one-time step. Later calls leave existing times alone
        // even if the config changes.
        if (st.scheduled) return;
        ZoneId z = zone();
        LocalDate today = date(now, z);
        int hour = CommonConfig.bossStartHour.get();
        st.nextStellarite = at(today.plusDays(days(BossKind.STELLARITE)), hour, z);
        st.nextCelestium = at(today.plusDays(days(BossKind.CELESTIUM)), hour, z);
        st.scheduled = true;
        sameDay(st);
        st.m_77762_();
    }

    /**
     * Move ONE guardian onto its steady cadence from the day it was
     * scheduled for; the other guardian's schedule is left alone.
     */
    public static void advance(BossState st, BossKind k, long scheduledFor) {
        ZoneId z = zone();
        // The next date counts from the day it was scheduled, not from now, so a late summons does
        // not shift the cadence. Example: scheduled for day 10 with a 7-day cycle gives day 17 at
        // the configured hour.
        st.setNext(k, at(date(scheduledFor, z).plusDays(days(k)), CommonConfig.bossStartHour.get(), z));
        sameDay(st);
    }

    /**
     * Reschedules the same guardian to the first day after
     * {@code scheduledFor} whose summon time has not already passed.
     */
    public static void nextDay(BossState st, BossKind k, long scheduledFor) {
        ZoneId z = zone();
        LocalDate d = date(scheduledFor, z).plusDays(1);
        long now = System.currentTimeMillis();
        while (at(d, CommonConfig.bossStartHour.get(), z) < now) d = d.plusDays(1);
        st.setNext(k, at(d, CommonConfig.bossStartHour.get(), z));
        sameDay(st);
    }

    /**
     * If both guardians land on the same date, Stellarite is moved to
     * its configured same-day hour.
     */
    public static void sameDay(BossState st) {
        ZoneId z = zone();
        LocalDate s = date(st.nextStellarite, z);
        if (s.equals(date(st.nextCelestium, z))) {
            // Only Stellarite moves. Every schedule change ends with this call, so the two
            // guardians are never left sharing a date at different hours.
            long later = at(s, CommonConfig.sameDayStellariteHour.get(), z);
            if (st.nextStellarite != later) {
                st.setNext(BossKind.STELLARITE, later);
            }
        }
    }

    // ===== warnings =====

    /** Pre-summon warning lead times and their message keys. */
    public static final long[] WARN_MS = {86_400_000L, 3_600_000L, 600_000L, 60_000L};
    /**
     * Parallel to WARN_MS: the same index gives the same warning.
     */
    public static final String[] WARN_KEYS = {"24h", "1h", "10m", "1m"};

    /**
     * One bit per {@link #WARN_MS} entry whose lead time, less 5 seconds,
     * is more than the time left.
     */
    public static int warningsPast(long msLeft) {
        int bits = 0;
        for (int i = 0; i < WARN_MS.length; i++) {
            // The 5-second margin lets a check that runs slightly early still count. Example: 90
            // minutes left sets only bit 0 (24h), giving 1.
            if (msLeft < WARN_MS[i] - 5_000) bits |= 1 << i;
        }
        return bits;
    }
}
