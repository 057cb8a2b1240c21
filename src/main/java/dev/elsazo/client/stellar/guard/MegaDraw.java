package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Shared vertex helpers for volumetric render passes: spheres, discs, rings, rays,
 * crescents and strands, all emitted as quads with position and color.
 */
public final class MegaDraw {
    private MegaDraw() {}

    /** One vertex with position and color. */
    public static void v(VertexConsumer v, Matrix4f m, float x, float y, float z,
                         float r, float g, float b, float a) {
        // Attributes go in as position then color, so the buffer's vertex format must be
        // position-color.
        v.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
    }

    /** Surface color: writes {R,G,B,A} for a unit normal pointing out of the sphere. */
    public interface Surface {
        void color(float nx, float ny, float nz, float[] out);
    }

    /** A latitude/longitude sphere of radius {@code rad} at (cx, cy, cz), colored per normal by {@code s}. */
    public static void sphere(VertexConsumer v, Matrix4f m, float cx, float cy, float cz,
                              float rad, int lat, int lon, Surface s) {
        // c is reused for every Surface call, so each vertex copies its four values out right
        // away.
        float[] c = new float[4];
        float[][] ring0 = null;
        // Rows run from phi = -π/2 to +π/2 inclusive. The lon + 1 columns repeat the first one at
        // 2π to close the seam. lat = 8, lon = 16 gives 9 rows and 8 * 16 * 4 = 512 vertices. A
        // lat or lon of 0 emits no quads.
        for (int i = 0; i <= lat; i++) {
            float phi = (float) (-Math.PI / 2 + Math.PI * i / lat);
            float[][] ring = new float[lon + 1][7];
            for (int j = 0; j <= lon; j++) {
                float th = (float) (2 * Math.PI * j / lon);
                float nx = Mth.m_14089_(phi) * Mth.m_14089_(th);
                float ny = Mth.m_14031_(phi);
                float nz = Mth.m_14089_(phi) * Mth.m_14031_(th);
                s.color(nx, ny, nz, c);
                ring[j] = new float[]{cx + nx * rad, cy + ny * rad, cz + nz * rad, c[0], c[1], c[2], c[3]};
            }
            // The first row has nothing before it, so it only seeds ring0. At the poles all points
            // of a row coincide, so those quads collapse to triangles.
            if (ring0 != null) {
                for (int j = 0; j < lon; j++) {
                    put(v, m, ring0[j]);
                    put(v, m, ring[j]);
                    put(v, m, ring[j + 1]);
                    put(v, m, ring0[j + 1]);
                }
            }
            ring0 = ring;
        }
    }

    private static void put(VertexConsumer v, Matrix4f m, float[] p) {
        v(v, m, p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
    }

    /** Soft radial-gradient disc on the XY plane: colored center, transparent edge. */
    public static void glow(VertexConsumer v, Matrix4f m, float rad,
                            float r, float g, float b, float a) {
        // Each of the 32 slices is a quad with the center emitted twice, which makes a triangle
        // inside a quad buffer. That is 128 vertices per call.
        int n = 32;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (2 * Math.PI * i / n);
            float a1 = (float) (2 * Math.PI * (i + 1) / n);
            v(v, m, 0f, 0f, 0f, r, g, b, a);
            v(v, m, Mth.m_14089_(a0) * rad, Mth.m_14031_(a0) * rad, 0f, r, g, b, 0f);
            v(v, m, Mth.m_14089_(a1) * rad, Mth.m_14031_(a1) * rad, 0f, r, g, b, 0f);
            v(v, m, 0f, 0f, 0f, r, g, b, a);
        }
    }

    /** A flat annulus on the XY plane between {@code r0} and {@code r1}. */
    public static void ring(VertexConsumer v, Matrix4f m, float r0, float r1,
                            float r, float g, float b, float a0, float a1) {
        int n = 48;
        for (int i = 0; i < n; i++) {
            float t0 = (float) (2 * Math.PI * i / n);
            float t1 = (float) (2 * Math.PI * (i + 1) / n);
            v(v, m, Mth.m_14089_(t0) * r0, Mth.m_14031_(t0) * r0, 0f, r, g, b, a0);
            v(v, m, Mth.m_14089_(t0) * r1, Mth.m_14031_(t0) * r1, 0f, r, g, b, a1);
            v(v, m, Mth.m_14089_(t1) * r1, Mth.m_14031_(t1) * r1, 0f, r, g, b, a1);
            v(v, m, Mth.m_14089_(t1) * r0, Mth.m_14031_(t1) * r0, 0f, r, g, b, a0);
        }
    }

    /** A horizontal annulus (constant y, XZ plane) with alpha {@code a0} inside and {@code a1} outside. */
    public static void flatRing(VertexConsumer v, Matrix4f m, float y, float r0, float r1,
                                float r, float g, float b, float a0, float a1) {
        int n = 64;
        for (int i = 0; i < n; i++) {
            float t0 = (float) (2 * Math.PI * i / n);
            float t1 = (float) (2 * Math.PI * (i + 1) / n);
            v(v, m, Mth.m_14089_(t0) * r0, y, Mth.m_14031_(t0) * r0, r, g, b, a0);
            v(v, m, Mth.m_14089_(t0) * r1, y, Mth.m_14031_(t0) * r1, r, g, b, a1);
            v(v, m, Mth.m_14089_(t1) * r1, y, Mth.m_14031_(t1) * r1, r, g, b, a1);
            v(v, m, Mth.m_14089_(t1) * r0, y, Mth.m_14031_(t1) * r0, r, g, b, a0);
        }
    }

    /**
     * {@code n} triangular streaks on the XY plane starting at {@code r0}.
     * Lengths vary with a travelling sine and alternate long/short per ray, and the whole
     * pattern is rotated by {@code spin}.
     */
    public static void rays(VertexConsumer v, Matrix4f m, int n, float r0, float len,
                            float width, float spin, float t,
                            float r, float g, float b, float a) {
        for (int i = 0; i < n; i++) {
            float ang = spin + (float) (2 * Math.PI * i / n);
            // The sine factor spans 0.3 to 1.0 of len, and odd rays are scaled by 0.6. Even rays
            // therefore reach 0.3 to 1.0 * len and odd ones 0.18 to 0.6 * len. The i * 2.3 term
            // keeps neighboring rays out of phase.
            float l = len * (0.65f + 0.35f * Mth.m_14031_(t * 0.13f + i * 2.3f))
                    * (i % 2 == 0 ? 1f : 0.6f);
            float cx = Mth.m_14089_(ang);
            float cy = Mth.m_14031_(ang);
            // This offset is perpendicular to the ray, so the base is 2 * width wide and centered
            // on it.
            float px = -cy * width;
            float py = cx * width;
            v(v, m, cx * r0 + px, cy * r0 + py, 0f, r, g, b, a);
            // The tip is emitted twice so each triangular ray fills one quad.
            v(v, m, cx * (r0 + l), cy * (r0 + l), 0f, r, g, b, 0f);
            v(v, m, cx * (r0 + l), cy * (r0 + l), 0f, r, g, b, 0f);
            v(v, m, cx * r0 - px, cy * r0 - py, 0f, r, g, b, a);
        }
    }

    /**
     * A crescent on the XY plane: the outer rim is a circle of radius {@code rad}, the inner
     * edge is pulled toward a circle shifted by {@code thick} on the negative-x side only.
     */
    public static void crescent(VertexConsumer v, Matrix4f m, float rad, float thick,
                                float r, float g, float b, float a) {
        int n = 40;
        // The inner circle is centered at (thick, 0) with radius rad - 0.3 * thick. At cos = -1
        // the band is therefore 1.3 * thick wide: rad 1 and thick 0.2 put the inner edge at x =
        // -0.74.
        float off = thick;
        for (int i = 0; i < n; i++) {
            float t0 = (float) (2 * Math.PI * i / n);
            float t1 = (float) (2 * Math.PI * (i + 1) / n);
            float ox0 = Mth.m_14089_(t0) * rad;
            float oy0 = Mth.m_14031_(t0) * rad;
            float ox1 = Mth.m_14089_(t1) * rad;
            float oy1 = Mth.m_14031_(t1) * rad;
            float ix0 = off + Mth.m_14089_(t0) * (rad - thick * 0.3f);
            float iy0 = Mth.m_14031_(t0) * (rad - thick * 0.3f);
            float ix1 = off + Mth.m_14089_(t1) * (rad - thick * 0.3f);
            float iy1 = Mth.m_14031_(t1) * (rad - thick * 0.3f);
            // Inner-edge weight: 1 on the negative-x side, 0 toward the positive-x rim.
            float w0 = Mth.m_14036_((Mth.m_14089_(t0) + 0.2f) * -1.2f + 0.35f, 0f, 1f);
            float w1 = Mth.m_14036_((Mth.m_14089_(t1) + 0.2f) * -1.2f + 0.35f, 0f, 1f);
            v(v, m, ix0 * w0 + ox0 * (1 - w0), iy0 * w0 + oy0 * (1 - w0), 0f, r, g, b, a * 0.6f);
            v(v, m, ox0, oy0, 0f, r, g, b, a);
            v(v, m, ox1, oy1, 0f, r, g, b, a);
            v(v, m, ix1 * w1 + ox1 * (1 - w1), iy1 * w1 + oy1 * (1 - w1), 0f, r, g, b, a * 0.6f);
        }
    }

    /**
     * One strand as a cross-ribbon: two perpendicular quads of half-width
     * {@code w} along the direction of travel, so the filament has volume from every view
     * angle instead of vanishing edge-on like a single plane.
     */
    public static void strand(VertexConsumer v, Matrix4f m, float x0, float y0, float z0,
                              float x1, float y1, float z1, float w,
                              float r, float g, float b, float a) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are skipped because len is a divisor below.
        if (len < 1e-4f) return;
        // A vector of length w perpendicular to the travel direction...
        float ux, uy, uz;
        // Crossing with the Y axis degenerates for near-vertical segments, so those cross with the
        // X axis instead. Either way ul is more than 0.43 * len and never zero.
        if (Math.abs(dy) < len * 0.9f) {
            ux = -dz;
            uy = 0f;
            uz = dx;
        } else {
            ux = 0f;
            uy = dz;
            uz = -dy;
        }
        float ul = Mth.m_14116_(ux * ux + uy * uy + uz * uz);
        ux = ux / ul * w;
        uy = uy / ul * w;
        uz = uz / ul * w;
        // ...and the second one, perpendicular to both.
        float vx = (dy * uz - dz * uy) / len;
        float vy = (dz * ux - dx * uz) / len;
        float vz = (dx * uy - dy * ux) / len;
        quad(v, m, x0 - ux, y0 - uy, z0 - uz, x0 + ux, y0 + uy, z0 + uz,
                x1 + ux, y1 + uy, z1 + uz, x1 - ux, y1 - uy, z1 - uz, r, g, b, a);
        quad(v, m, x0 - vx, y0 - vy, z0 - vz, x0 + vx, y0 + vy, z0 + vz,
                x1 + vx, y1 + vy, z1 + vz, x1 - vx, y1 - vy, z1 - vz, r, g, b, a);
    }

    public static void quad(VertexConsumer v, Matrix4f m, float x0, float y0, float z0,
                            float x1, float y1, float z1, float x2, float y2, float z2,
                            float x3, float y3, float z3, float r, float g, float b, float a) {
        v(v, m, x0, y0, z0, r, g, b, a);
        v(v, m, x1, y1, z1, r, g, b, a);
        v(v, m, x2, y2, z2, r, g, b, a);
        v(v, m, x3, y3, z3, r, g, b, a);
    }

    /** Cheap, deterministic sine-sum noise in [0,1]. */
    public static float noise(float x, float y, float z, float t) {
        // The amplitudes 0.25 + 0.15 + 0.10 sum to 0.5, so the result stays within 0.5 ± 0.5.
        return 0.5f
                + 0.25f * Mth.m_14031_(x * 5.1f + t * 0.9f) * Mth.m_14031_(y * 4.3f - t * 0.6f)
                + 0.15f * Mth.m_14031_(z * 7.7f + y * 3.1f + t * 1.3f)
                + 0.10f * Mth.m_14031_((x + z) * 11.0f - t * 2.1f);
    }
}
