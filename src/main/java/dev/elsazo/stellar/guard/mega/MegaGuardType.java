/*
 * Fixed set of guard variants, each carrying a health value, a packed 0xRRGGBB main color, a
 * second packed int and a boss bar color. of() turns a stored index back into a variant, and r(),
 * g() and b() split the main color into 0–1 floats.
 */
package dev.elsazo.stellar.guard.mega;

import java.util.Locale;

import net.minecraft.world.BossEvent;

public enum MegaGuardType {
    SUN(5000, 0xFFC53D, 0xFFF3B0, BossEvent.BossBarColor.YELLOW),
    MOON(5000, 0xCFE3FF, 0xFFFFFF, BossEvent.BossBarColor.WHITE),
    VOID(10000, 0x8A2BE2, 0xE0B8FF, BossEvent.BossBarColor.PURPLE);

    public final double health;
    public final int color;
    public final int core;
    public final BossEvent.BossBarColor bar;

    MegaGuardType(double health, int color, int core, BossEvent.BossBarColor bar) {
        this.health = health; this.color = color; this.core = core; this.bar = bar;
    }
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Any index outside 0..2, such as -1 or 7, falls back to SUN instead of throwing.
     */
    public static MegaGuardType of(int i) {
        return (i >= 0 && i < values().length) ? values()[i] : SUN;
    }

    public float r() {
        return ((color >> 16) & 0xFF) / 255f;
    }

    public float g() {
        return ((color >> 8) & 0xFF) / 255f;
    }

    public float b() {
        return (color & 0xFF) / 255f;
    }
}
