// Stand-in for Minecraft's RandomSource: plain, written from this mod's calls.
package net.minecraft.util;

/**
 * Unlike Minecraft, where nextInt(min, max) leaves out max and throws when min is not below max,
 * m_216332_ here includes max and has no such check.
 */
public interface RandomSource {
    java.util.Random random();

    /** create */
    static RandomSource m_216327_() { return m_216335_(System.nanoTime() ^ Thread.currentThread().getId()); }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        java.util.Random r = new java.util.Random(seed);
        return () -> r;
    }

    static RandomSource create() { return m_216327_(); }

    /** nextInt */
    default int m_188502_() { return random().nextInt(); }
    /** nextInt(bound) */
    default int m_188503_(int bound) { return random().nextInt(bound); }
    /** nextIntBetweenInclusive */
    default int m_216339_(int min, int max) { return min + random().nextInt(max - min + 1); }
    /** nextInt(min, max) */
    default int m_216332_(int min, int max) { return min + random().nextInt(max - min + 1); }
    /** nextLong */
    default long m_188505_() { return random().nextLong(); }
    /** nextBoolean */
    default boolean m_188499_() { return random().nextBoolean(); }
    /** nextFloat */
    default float m_188501_() { return random().nextFloat(); }
    /** nextDouble */
    default double m_188500_() { return random().nextDouble(); }
    default double nextDouble() { return random().nextDouble(); }
    default int nextInt(int bound) { return random().nextInt(bound); }
    default float nextFloat() { return random().nextFloat(); }
    /** nextGaussian */
    default double m_188583_() { return random().nextGaussian(); }
    /** triangle */
    default double m_216328_(double mid, double dev) { return mid + dev * (m_188500_() - m_188500_()); }
    /** setSeed */
    default void m_188584_(long seed) { random().setSeed(seed); }
}
