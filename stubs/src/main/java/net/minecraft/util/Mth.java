// Stand-in for Minecraft's Mth: plain, written from this mod's calls.
package net.minecraft.util;

/**
 * Unlike Minecraft, whose sine and cosine read a lookup table, these call Math.sin and Math.cos
 * directly, so results can differ slightly.
 */
public class Mth {
    public static final float f_14274_ = (float) Math.PI / 180f;
    public static final float DEG_TO_RAD = f_14274_;
    public static final float RAD_TO_DEG = 180f / (float) Math.PI;
    public static final float f_144830_ = (float) Math.PI;
    /** sin */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    /** cos */
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    /** sqrt */
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    /** floor */
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** lfloor */
    public static long m_14134_(double v) { return (long) Math.floor(v); }
    /** ceil */
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    /** ceil */
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    /** clamp */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** abs */
    public static float m_14154_(float v) { return Math.abs(v); }
    /** abs */
    public static int m_14040_(int v) { return Math.abs(v); }
    /** wrapDegrees */
    public static float m_14177_(float v) { float f = v % 360f; if (f >= 180f) f -= 360f; if (f < -180f) f += 360f; return f; }
    /** wrapDegrees */
    public static double m_14175_(double v) { double f = v % 360.0; if (f >= 180.0) f -= 360.0; if (f < -180.0) f += 360.0; return f; }
    public static double wrapDegrees(double v) { return m_14175_(v); }
    /** lerp */
    public static float m_14179_(float d, float a, float b) { return a + d * (b - a); }
    /** lerp */
    public static double m_14139_(double d, double a, double b) { return a + d * (b - a); }
    /** rotlerp */
    public static float m_14148_(float a, float b, float d) { return a + d * m_14177_(b - a); }
    /** rotLerp */
    public static float m_14189_(float d, float a, float b) { return a + d * m_14177_(b - a); }
    /** atan2 */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    /** square */
    public static double m_144952_(double v) { return v * v; }
    /** frac */
    public static double m_14185_(double v) { return v - Math.floor(v); }
    /** hsvToRgb */
    public static int m_14169_(float h, float s, float v) {
        return java.awt.Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
    }
    /** nextInt */
    public static int m_216271_(net.minecraft.util.RandomSource r, int min, int max) { return min >= max ? min : r.m_188503_(max - min + 1) + min; }
    /** nextFloat */
    public static float m_216283_(net.minecraft.util.RandomSource r, float min, float max) { return min >= max ? min : r.m_188501_() * (max - min) + min; }
    /** nextDouble */
    public static double m_216263_(net.minecraft.util.RandomSource r, double min, double max) { return min >= max ? min : r.m_188500_() * (max - min) + min; }
}
