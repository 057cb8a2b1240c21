// Stand-in for Minecraft's BlockPos: real behaviour, written from this mod's calls.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public static final BlockPos ZERO = f_121853_;
    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
    /** containing */
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    /** containing */
    public static BlockPos m_274446_(net.minecraft.world.phys.Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public static BlockPos containing(net.minecraft.world.phys.Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }
    /** asLong */
    public long m_121878_() { return m_121882_(x, y, z); }
    /** asLong */
    public static long m_121882_(int x, int y, int z) { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL); }
    /** of(long) */
    public static BlockPos m_122022_(long v) { return new BlockPos(m_121983_(v), m_122008_(v), m_122015_(v)); }
    /** getX(long) */
    public static int m_121983_(long v) { return (int) (v << 0 >> 38); }
    /** getY(long) */
    public static int m_122008_(long v) { return (int) (v << 52 >> 52); }
    /** getZ(long) */
    public static int m_122015_(long v) { return (int) (v << 26 >> 38); }
    /** offset(long,dx,dy,dz) */
    public static long m_121910_(long v, int dx, int dy, int dz) { return m_121882_(m_121983_(v) + dx, m_122008_(v) + dy, m_122015_(v) + dz); }
    /** offset */
    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz); }
    /** offset */
    public BlockPos m_121955_(Vec3i v) { return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
    /** subtract */
    public BlockPos m_121996_(Vec3i v) { return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_()); }
    /** multiply */
    @Override public BlockPos m_7724_(int f) { return new BlockPos(x * f, y * f, z * f); }
    /** above */
    @Override public BlockPos m_7494_() { return m_121945_(Direction.UP); }
    /** above(n) */
    @Override public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }
    public BlockPos above() { return m_7494_(); }
    public BlockPos below() { return m_7495_(); }
    /** below */
    @Override public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }
    /** below(n) */
    @Override public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    /** north */
    public BlockPos m_122012_() { return m_121945_(Direction.NORTH); }
    /** north(n) */
    public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }
    /** south */
    public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); }
    /** south(n) */
    public BlockPos m_122020_(int n) { return m_5484_(Direction.SOUTH, n); }
    /** west */
    public BlockPos m_122024_() { return m_121945_(Direction.WEST); }
    /** west(n) */
    public BlockPos m_122025_(int n) { return m_5484_(Direction.WEST, n); }
    /** east */
    public BlockPos m_122029_() { return m_121945_(Direction.EAST); }
    /** east(n) */
    public BlockPos m_122030_(int n) { return m_5484_(Direction.EAST, n); }
    /** relative */
    public BlockPos m_121945_(Direction d) { return new BlockPos(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_()); }
    /** relative(dir, n) */
    @Override public BlockPos m_5484_(Direction d, int n) { return n == 0 ? this : new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n); }
    /** immutable */
    public BlockPos m_7949_() { return this; }
    /** mutable */
    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); }
    /** getCenter */
    public net.minecraft.world.phys.Vec3 m_252807_() { return net.minecraft.world.phys.Vec3.m_82512_(this); }
    /** betweenClosed */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) { return m_121976_(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z)); }
    /** betweenClosed */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Builds every position up front as a fresh BlockPos; Minecraft yields them lazily through
        // one reused mutable cursor, so its callers must copy each with immutable() before keeping
        // it.
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        // Here y changes slowest and x fastest; Minecraft's order has x fastest, then y, with z
        // slowest.
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }
    /** betweenClosedStream */
    public static java.util.stream.Stream<BlockPos> m_121990_(BlockPos a, BlockPos b) { return java.util.stream.StreamSupport.stream(m_121940_(a, b).spliterator(), false); }
    /** betweenClosedStream(AABB) */
    public static java.util.stream.Stream<BlockPos> m_121921_(net.minecraft.world.phys.AABB box) { return m_121990_(m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)); }
    /** withinManhattan */
    public static Iterable<BlockPos> m_121925_(BlockPos c, int dx, int dy, int dz) {
        // A fresh list of fresh positions here; Minecraft yields a reused mutable cursor lazily,
        // nearest first.
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (BlockPos p : m_121976_(c.x - dx, c.y - dy, c.z - dz, c.x + dx, c.y + dy, c.z + dz)) out.add(p);
        out.sort(java.util.Comparator.comparingInt(p -> p.m_123333_(c)));
        return out;
    }
    /**
     * Offsetting by zero, or moving zero steps, returns this mutable object itself here, through
     * the inherited BlockPos shortcuts; Minecraft's MutableBlockPos returns an immutable copy from
     * its offset and relative methods.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { super((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        /** set */
        public MutableBlockPos m_122169_(double x, double y, double z) { return m_122178_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        /** set */
        public MutableBlockPos m_122190_(Vec3i v) { return m_122178_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
        /** setWithOffset */
        public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) { return m_122178_(v.m_123341_() + dx, v.m_123342_() + dy, v.m_123343_() + dz); }
        /** setWithOffset */
        public MutableBlockPos m_122159_(Vec3i v, Direction d) { return m_122178_(v.m_123341_() + d.m_122429_(), v.m_123342_() + d.m_122430_(), v.m_123343_() + d.m_122431_()); }
        /** move */
        public MutableBlockPos m_122173_(Direction d) { return m_122184_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
        /** move */
        public MutableBlockPos m_122175_(Direction d, int n) { return m_122184_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
        /** move */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(x + dx, y + dy, z + dz); }
        public MutableBlockPos set(int x, int y, int z) { return m_122178_(x, y, z); }
        /** setX */
        public MutableBlockPos m_142451_(int v) { x = v; return this; }
        /** setY */
        public MutableBlockPos m_142448_(int v) { y = v; return this; }
        /** setZ */
        public MutableBlockPos m_142443_(int v) { z = v; return this; }
        /** immutable */
        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
    public String toShortString() { return m_123344_(); }
}
