// Stand-in for Minecraft's Vec3: real behaviour, written from this mod's calls.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    public static final Vec3 ZERO = f_82478_;
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    public final double x;
    public final double y;
    public final double z;
    public Vec3(double x, double y, double z) { this.f_82479_ = this.x = x; this.f_82480_ = this.y = y; this.f_82481_ = this.z = z; }
    public Vec3(org.joml.Vector3f v) { this(v.x(), v.y(), v.z()); }
    /** atLowerCornerOf */
    public static Vec3 m_82528_(net.minecraft.core.Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
    /** atCenterOf */
    public static Vec3 m_82512_(net.minecraft.core.Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }
    /** atBottomCenterOf */
    public static Vec3 m_82539_(net.minecraft.core.Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }
    /** upFromBottomCenterOf */
    public static Vec3 m_82514_(net.minecraft.core.Vec3i p, double dy) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + dy, p.m_123343_() + 0.5); }
    /** directionFromRotation */
    public static Vec3 m_82498_(float xRot, float yRot) {
        // Uses exact Math.cos and Math.sin, as do the rotations below, while Minecraft's Vec3 goes
        // through Mth's sine lookup table, so results can differ slightly in the last digits.
        float f = (float) Math.cos(-yRot * 0.017453292f - (float) Math.PI), g = (float) Math.sin(-yRot * 0.017453292f - (float) Math.PI);
        float h = (float) -Math.cos(-xRot * 0.017453292f), i = (float) Math.sin(-xRot * 0.017453292f);
        return new Vec3(g * h, i, f * h);
    }
    /** add */
    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(this.x + x, this.y + y, this.z + z); }
    /** add */
    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.x, v.y, v.z); }
    public Vec3 add(Vec3 v) { return m_82549_(v); }
    public Vec3 add(double x, double y, double z) { return m_82520_(x, y, z); }
    /** subtract */
    public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }
    /** subtract */
    public Vec3 m_82546_(Vec3 v) { return m_82520_(-v.x, -v.y, -v.z); }
    public Vec3 subtract(Vec3 v) { return m_82546_(v); }
    /** vectorTo */
    public Vec3 m_82505_(Vec3 v) { return v.m_82546_(this); }
    /** scale */
    public Vec3 m_82490_(double f) { return new Vec3(x * f, y * f, z * f); }
    public Vec3 scale(double f) { return m_82490_(f); }
    /** multiply */
    public Vec3 m_82542_(double a, double b, double c) { return new Vec3(x * a, y * b, z * c); }
    /** multiply */
    public Vec3 m_82559_(Vec3 v) { return m_82542_(v.x, v.y, v.z); }
    /** reverse */
    public Vec3 m_82548_() { return m_82490_(-1.0); }
    /** normalize */
    public Vec3 m_82541_() { double d = Math.sqrt(x * x + y * y + z * z); return d < 1.0E-4 ? f_82478_ : new Vec3(x / d, y / d, z / d); }
    public Vec3 normalize() { return m_82541_(); }
    /** dot */
    public double m_82526_(Vec3 v) { return x * v.x + y * v.y + z * v.z; }
    /** cross */
    public Vec3 m_82537_(Vec3 v) { return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
    /** length */
    public double m_82553_() { return Math.sqrt(m_82556_()); }
    public double length() { return m_82553_(); }
    /** lengthSqr */
    public double m_82556_() { return x * x + y * y + z * z; }
    public double lengthSqr() { return m_82556_(); }
    /** horizontalDistance */
    public double m_165924_() { return Math.sqrt(x * x + z * z); }
    /** horizontalDistanceSqr */
    public double m_165925_() { return x * x + z * z; }
    /** distanceTo */
    public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); }
    public double distanceTo(Vec3 v) { return m_82554_(v); }
    /** distanceToSqr */
    public double m_82557_(Vec3 v) { return m_82531_(v.x, v.y, v.z); }
    public double distanceToSqr(Vec3 v) { return m_82557_(v); }
    /** distanceToSqr */
    public double m_82531_(double x, double y, double z) { double a = this.x - x, b = this.y - y, c = this.z - z; return a * a + b * b + c * c; }
    /** lerp */
    public Vec3 m_165921_(Vec3 to, double delta) { return new Vec3(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta); }
    /** xRot */
    public Vec3 m_82496_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x, y * c + z * s, z * c - y * s); }
    /** yRot */
    public Vec3 m_82524_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + z * s, y, z * c - x * s); }
    /** zRot */
    public Vec3 m_82535_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + y * s, y * c - x * s, z); }
    /** closerThan */
    public boolean m_82509_(Vec3 p, double d) { return m_82557_(p) < d * d; }
    /** get(axis) */
    public double m_82507_(net.minecraft.core.Direction.Axis axis) { return axis.m_6150_(x, y, z); }
    /** with */
    public Vec3 m_193103_(net.minecraft.core.Direction.Axis axis, double v) { return new Vec3(axis == net.minecraft.core.Direction.Axis.X ? v : x, axis == net.minecraft.core.Direction.Axis.Y ? v : y, axis == net.minecraft.core.Direction.Axis.Z ? v : z); }
    /** toVector3f */
    public org.joml.Vector3f m_252839_() { return new org.joml.Vector3f((float) x, (float) y, (float) z); }
    /** x() */
    public double m_7096_() { return x; }
    /** y() */
    public double m_7098_() { return y; }
    /** z() */
    public double m_7094_() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
    public Vec3 multiply(double a, double b, double c) { return m_82542_(a, b, c); }
}
