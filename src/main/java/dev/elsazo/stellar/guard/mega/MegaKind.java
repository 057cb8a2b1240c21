/*
 * Lists the boss variants, each with base health, accent and core colours and a boss-bar colour,
 * and turns an ordinal back into a variant.
 */
package dev.elsazo.stellar.guard.mega;

import java.util.Locale;

import net.minecraft.world.BossEvent;

public enum MegaKind {
    SUN(5000.0, 0xFFC53D, 0xFFF3B0, BossEvent.BossBarColor.YELLOW),
    MOON(5000.0, 0xCFE3FF, 0xFFFFFF, BossEvent.BossBarColor.WHITE),
    VOID(10000.0, 0x8A2BE2, 0xE0B8FF, BossEvent.BossBarColor.PURPLE);

    public final double health;
    /** Accent colour, split into channels by r/g/b. */
    public final int color;
    /** Core colour. */
    public final int core;
    public final BossEvent.BossBarColor bar;

    MegaKind(double health, int color, int core, BossEvent.BossBarColor bar) {
        this.health = health;
        this.color = color;
        this.core = core;
        this.bar = bar;
    }

    /**
     * Locale.ROOT keeps the lower-casing fixed; under a Turkish locale the i in VOID would
     * otherwise become a dotless i.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Out-of-range ordinals fall back to SUN, so of(3) or of(-1) gives SUN instead of throwing.
     */
    public static MegaKind of(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : SUN;
    }

    /**
     * Each channel takes one byte of color and scales it to 0–1. For SUN, 0xFFC53D gives r 1.0, g
     * 197/255 ≈ 0.77 and b 61/255 ≈ 0.24.
     */
    public float r() {
        return ((color >> 16) & 0xFF) / 255F;
    }

    public float g() {
        return ((color >> 8) & 0xFF) / 255F;
    }

    public float b() {
        return (color & 0xFF) / 255F;
    }
}
