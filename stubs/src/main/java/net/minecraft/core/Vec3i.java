// Stand-in for Minecraft's Vec3i: real behaviour, written from this mod's calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() { return x; }
    /** getY */
    public int m_123342_() { return y; }
    /** getZ */
    public int m_123343_() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        // Integer.compare keeps the sign right for any pair, while Minecraft subtracts
        // coordinates, which overflows for values more than Integer.MAX_VALUE apart; both order by
        // y, then z, then x.
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    /** offset */
    public Vec3i m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    /** above */
    public Vec3i m_7494_() { return m_6630_(1); }
    /** above(n) */
    public Vec3i m_6630_(int n) { return m_5484_(Direction.UP, n); }
    /** below */
    public Vec3i m_7495_() { return m_6625_(1); }
    /** below(n) */
    public Vec3i m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    /** relative(dir, n) */
    public Vec3i m_5484_(Direction d, int n) { return n == 0 ? this : new Vec3i(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n); }
    /** multiply */
    public Vec3i m_7724_(int f) { return new Vec3i(x * f, y * f, z * f); }
    /** distSqr */
    public double m_123331_(Vec3i o) { double a = x - o.x, b = y - o.y, c = z - o.z; return a * a + b * b + c * c; }
    /** distToCenterSqr */
    public double m_203193_(net.minecraft.world.phys.Vec3 v) { double a = x + 0.5 - v.f_82479_, b = y + 0.5 - v.f_82480_, c = z + 0.5 - v.f_82481_; return a * a + b * b + c * c; }
    /** distToLowCornerSqr */
    public double m_203198_(double px, double py, double pz) { double a = x - px, b = y - py, c = z - pz; return a * a + b * b + c * c; }
    /** closerThan */
    public boolean m_123314_(Vec3i o, double d) { return m_123331_(o) < d * d; }
    /** distManhattan */
    public int m_123333_(Vec3i o) { return Math.abs(o.x - x) + Math.abs(o.y - y) + Math.abs(o.z - z); }
    /** get(axis) */
    public int m_123304_(Direction.Axis axis) { return axis.m_7863_(x, y, z); }
    /** cross */
    public Vec3i m_123324_(Vec3i o) { return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    /** toShortString */
    public String m_123344_() { return x + ", " + y + ", " + z; }
}
