package dev.elsazo.stellar.guard;

/**
 * Guard stats per tier.
 */
public enum GuardTier {
    PLAIN(20.0, 0.25, 12.0, 40, 0x62E6FF, 300),
    STELLARITE(100.0, 0.35, 24.0, 20, 0xDFF6FF, 0),
    CELESTIUM(1000.0, 0.475, 72.0, 8, 0, 0);

    /** Multiplier applied to a guard's range while in sentry stance. */
    public static final double SENTRY_RANGE_BONUS = 1.5;

    /** Maximum mob scan reach. */
    public static final double MOB_SCAN_CAP = 24.0;

    public final double health, speed, range;
    public final int cooldown, beamColor, respawnSeconds;

    private GuardTier(double health, double speed, double range, int cooldown, int beamColor, int respawnSeconds) {
        this.health = health;
        this.speed = speed;
        this.range = range;
        this.cooldown = cooldown;
        this.beamColor = beamColor;
        this.respawnSeconds = respawnSeconds;
    }

    /**
     * Zero or negative arms give PLAIN, exactly one gives STELLARITE, and two or more give
     * CELESTIUM.
     */
    public static GuardTier of(int armsCount) {
        return armsCount >= 2 ? CELESTIUM : armsCount == 1 ? STELLARITE : PLAIN;
    }

    /** Navigation speed, quadratic in the tier's speed. */
    public double routeSpeed() {
        // PLAIN: 1.7248 * 0.25 * 0.25 = 0.1078. STELLARITE: 0.2113. CELESTIUM: 1.7248 * 0.475 *
        // 0.475 ≈ 0.3892.
        return 1.7248 * speed * speed;
    }

    /** Every tier above PLAIN counts as smart. */
    public boolean smart() { return this != PLAIN; }
}
