// Stand-in for Minecraft's ChunkPos: real behaviour, written from this mod's calls.
package net.minecraft.world.level;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;
    public final int x;
    public final int z;
    public ChunkPos(int x, int z) { this.f_45578_ = this.x = x; this.f_45579_ = this.z = z; }
    public ChunkPos(net.minecraft.core.BlockPos p) { this(p.m_123341_() >> 4, p.m_123343_() >> 4); }
    public ChunkPos(long v) { this((int) v, (int) (v >> 32)); }
    /** asLong */
    public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    /** toLong */
    public long m_45588_() { return m_45589_(x, z); }
    /** getX(long) */
    public static int m_45592_(long v) { return (int) (v & 0xFFFFFFFFL); }
    /** getZ(long) */
    public static int m_45602_(long v) { return (int) (v >>> 32 & 0xFFFFFFFFL); }
    /** getMinBlockX */
    public int m_45604_() { return x << 4; }
    /** getMinBlockZ */
    public int m_45605_() { return z << 4; }
    /** getMaxBlockX */
    public int m_45608_() { return (x << 4) + 15; }
    /** getMaxBlockZ */
    public int m_45609_() { return (z << 4) + 15; }
    /** getMiddleBlockX */
    public int m_151390_() { return (x << 4) + 7; }
    /** getMiddleBlockZ */
    public int m_151393_() { return (z << 4) + 7; }
    /** getWorldPosition */
    public net.minecraft.core.BlockPos m_45615_() { return new net.minecraft.core.BlockPos(m_45604_(), 0, m_45605_()); }
    /** getBlockAt */
    public net.minecraft.core.BlockPos m_151384_(int dx, int y, int dz) { return new net.minecraft.core.BlockPos(m_45604_() + dx, y, m_45605_() + dz); }
    /** getMiddleBlockPosition */
    public net.minecraft.core.BlockPos m_151394_(int y) { return new net.minecraft.core.BlockPos(m_151390_(), y, m_151393_()); }
    /** getChessboardDistance */
    public int m_45594_(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }
    /** rangeClosed */
    public static java.util.stream.Stream<ChunkPos> m_45596_(ChunkPos a, ChunkPos b) {
        // z varies fastest here, starting from the smaller corner. Minecraft starts at a, steps
        // toward b with x varying fastest, and yields lazily, so the order differs.
        java.util.List<ChunkPos> out = new java.util.ArrayList<>();
        for (int i = Math.min(a.x, b.x); i <= Math.max(a.x, b.x); i++) for (int j = Math.min(a.z, b.z); j <= Math.max(a.z, b.z); j++) out.add(new ChunkPos(i, j));
        return out.stream();
    }
    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    @Override public int hashCode() { return 1664525 * x + 1013904223 ^ 1664525 * (z ^ -559038737) + 1013904223; }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
