/*
 * Static helpers write coloured quads into a VertexConsumer, four vertices per primitive, all
 * through putVertex. Triangles are made by repeating one vertex of the quad. The disc, ring, spike
 * and flare shapes lie in the z = 0 plane and are placed by the matrix, drawFlatRing lies at a
 * given y, and drawSphere colours each point through a ColorFunction.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class ShapeDrawer {

    /**
     * Receives the unit direction of a sphere point and must fill all four slots of out with RGBA,
     * because drawSphere reuses one array and any slot left unwritten keeps the previous point's
     * value.
     */
    public interface ColorFunction {
        void color(float nx, float ny, float nz, float[] out);
    }

    private ShapeDrawer() {}

    public static void putVertex(VertexConsumer c, Matrix4f m, float x, float y, float z, float r, float g, float b, float a) {
        c.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Builds rings of points from phi -pi/2 up to pi/2 and joins each ring to the one before it
     * with quads. For example, stacks 2 and slices 4 give 3 rings of 5 points, which make 8 quads
     * and 32 vertices.
     */
    public static void drawSphere(VertexConsumer c, Matrix4f m, float cx, float cy, float cz, float radius, int stacks, int slices, ColorFunction cf) {
        float[] rgba = new float[4];
        float[][] prev = null;
        for (int s = 0; s <= stacks; s++) {
            float phi = (float) (-Math.PI / 2 + Math.PI * s / stacks);
            // Each ring has slices + 1 points; the last one, at theta 2pi, repeats the first and
            // closes the seam without wrapping the index.
            float[][] cur = new float[slices + 1][7];
            for (int sl = 0; sl <= slices; sl++) {
                float theta = (float) (Math.PI * 2 * sl / slices);
                float nx = Mth.m_14089_(phi) * Mth.m_14089_(theta);
                float ny = Mth.m_14031_(phi);
                float nz = Mth.m_14089_(phi) * Mth.m_14031_(theta);
                cf.color(nx, ny, nz, rgba);
                cur[sl] = new float[]{cx + nx * radius, cy + ny * radius, cz + nz * radius, rgba[0], rgba[1], rgba[2], rgba[3]};
            }
            // The first ring has nothing before it, so quads begin with the second ring.
            if (prev != null) {
                for (int sl = 0; sl < slices; sl++) {
                    putVertexArray(c, m, prev[sl]); putVertexArray(c, m, cur[sl]); putVertexArray(c, m, cur[sl + 1]); putVertexArray(c, m, prev[sl + 1]);
                }
            }
            prev = cur;
        }
    }

    private static void putVertexArray(VertexConsumer c, Matrix4f m, float[] v) {
        putVertex(c, m, v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
    }

    /**
     * Draws 32 wedges, each a quad with the centre given twice, fading from alpha a at the centre
     * to 0 at the rim.
     */
    public static void drawDisc(VertexConsumer c, Matrix4f m, float radius, float r, float g, float b, float a) {
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2 * i / segments);
            float a1 = (float) (Math.PI * 2 * (i + 1) / segments);
            putVertex(c, m, 0f, 0f, 0f, r, g, b, a);
            putVertex(c, m, Mth.m_14089_(a0) * radius, Mth.m_14031_(a0) * radius, 0f, r, g, b, 0f);
            putVertex(c, m, Mth.m_14089_(a1) * radius, Mth.m_14031_(a1) * radius, 0f, r, g, b, 0f);
            putVertex(c, m, 0f, 0f, 0f, r, g, b, a);
        }
    }

    public static void drawRing(VertexConsumer c, Matrix4f m, float innerR, float outerR, float r, float g, float b, float innerA, float outerA) {
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2 * i / segments);
            float a1 = (float) (Math.PI * 2 * (i + 1) / segments);
            putVertex(c, m, Mth.m_14089_(a0) * innerR, Mth.m_14031_(a0) * innerR, 0f, r, g, b, innerA);
            putVertex(c, m, Mth.m_14089_(a0) * outerR, Mth.m_14031_(a0) * outerR, 0f, r, g, b, outerA);
            putVertex(c, m, Mth.m_14089_(a1) * outerR, Mth.m_14031_(a1) * outerR, 0f, r, g, b, outerA);
            putVertex(c, m, Mth.m_14089_(a1) * innerR, Mth.m_14031_(a1) * innerR, 0f, r, g, b, innerA);
        }
    }

    /**
     * Uses the same banding as drawRing, but with 64 segments and laid out in x and z at height y.
     */
    public static void drawFlatRing(VertexConsumer c, Matrix4f m, float y, float innerR, float outerR, float r, float g, float b, float innerA, float outerA) {
        int segments = 64;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2 * i / segments);
            float a1 = (float) (Math.PI * 2 * (i + 1) / segments);
            putVertex(c, m, Mth.m_14089_(a0) * innerR, y, Mth.m_14031_(a0) * innerR, r, g, b, innerA);
            putVertex(c, m, Mth.m_14089_(a0) * outerR, y, Mth.m_14031_(a0) * outerR, r, g, b, outerA);
            putVertex(c, m, Mth.m_14089_(a1) * outerR, y, Mth.m_14031_(a1) * outerR, r, g, b, outerA);
            putVertex(c, m, Mth.m_14089_(a1) * innerR, y, Mth.m_14031_(a1) * innerR, r, g, b, innerA);
        }
    }

    /**
     * Spikes are spaced evenly starting from rotY, each a quad with its tip given twice. The
     * values named x and z go into the x and y slots, with z set to 0.
     */
    public static void drawSpikes(VertexConsumer c, Matrix4f m, int count, float baseRadius, float len, float width, float rotY, float time, float r, float g, float b, float rootA) {
        for (int i = 0; i < count; i++) {
            float baseAng = rotY + (float) (Math.PI * 2 * i / count);
            // The length swings between 0.65 and 1.0 of len, each spike on its own phase, and odd
            // spikes are cut to 0.6 of that. With len 2 and the sine at 0, even spikes reach 1.3
            // and odd ones 0.78.
            float wobble = len * (0.65f + 0.35f * Mth.m_14031_(time * 0.13f + i * 2.3f)) * (i % 2 == 0 ? 1f : 0.6f);
            float dirX = Mth.m_14089_(baseAng);
            float dirZ = Mth.m_14031_(baseAng);
            float nx = -dirZ * width;
            float nz = dirX * width;
            float innerX = dirX * baseRadius;
            float innerZ = dirZ * baseRadius;
            float outerX = dirX * (baseRadius + wobble);
            float outerZ = dirZ * (baseRadius + wobble);
            putVertex(c, m, innerX + nx, innerZ + nz, 0f, r, g, b, rootA);
            putVertex(c, m, outerX, outerZ, 0f, r, g, b, 0f);
            putVertex(c, m, outerX, outerZ, 0f, r, g, b, 0f);
            putVertex(c, m, innerX - nx, innerZ - nz, 0f, r, g, b, rootA);
        }
    }

    /**
     * The outer edge is the full circle at alpha a. The inner edge, at 0.6 * a, is pulled toward a
     * circle of radius - 0.3 * innerOffset that is shifted by innerOffset along x.
     */
    public static void drawFlare(VertexConsumer c, Matrix4f m, float radius, float innerOffset, float r, float g, float b, float a) {
        int segments = 40;
        float ox = innerOffset;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2 * i / segments);
            float a1 = (float) (Math.PI * 2 * (i + 1) / segments);
            float x0 = Mth.m_14089_(a0) * radius;
            float z0 = Mth.m_14031_(a0) * radius;
            float x1 = Mth.m_14089_(a1) * radius;
            float z1 = Mth.m_14031_(a1) * radius;
            float ix0 = ox + Mth.m_14089_(a0) * (radius - innerOffset * 0.3f);
            float iz0 = Mth.m_14031_(a0) * (radius - innerOffset * 0.3f);
            float ix1 = ox + Mth.m_14089_(a1) * (radius - innerOffset * 0.3f);
            float iz1 = Mth.m_14031_(a1) * (radius - innerOffset * 0.3f);
            // Sets how far the inner edge moves. Where the first Mth function of the angle is 1,
            // the value is -1.09 and clamps to 0, so the band has no width; where it is -1, the
            // value is 1.31 and clamps to 1, giving the full band.
            float t0 = Mth.m_14036_((Mth.m_14089_(a0) + 0.2f) * -1.2f + 0.35f, 0f, 1f);
            float t1 = Mth.m_14036_((Mth.m_14089_(a1) + 0.2f) * -1.2f + 0.35f, 0f, 1f);
            putVertex(c, m, ix0 * t0 + x0 * (1 - t0), iz0 * t0 + z0 * (1 - t0), 0f, r, g, b, a * 0.6f);
            putVertex(c, m, x0, z0, 0f, r, g, b, a);
            putVertex(c, m, x1, z1, 0f, r, g, b, a);
            putVertex(c, m, ix1 * t1 + x1 * (1 - t1), iz1 * t1 + z1 * (1 - t1), 0f, r, g, b, a * 0.6f);
        }
    }

    /**
     * Draws two quads of half-width width along the segment, crossed at a right angle.
     */
    public static void drawBillboardQuad(VertexConsumer c, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1, float width, float r, float g, float b, float a) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // A segment this short would give a zero side vector, and the normalisation below would
        // then divide by zero.
        if (len < 1.0e-4f) return;
        float ax;
        float ay;
        float az;
        // pick a side vector that is not parallel to the segment
        if (Math.abs(dy) < len * 0.9f) {
            // Both choices are perpendicular to the segment, but for a vertical segment such as
            // (0,1,0) the first would be zero, so that case takes the second.
            ax = -dz; ay = 0; az = dx;
        } else {
            ax = 0; ay = dz; az = -dy;
        }
        float nLen = Mth.m_14116_(ax * ax + ay * ay + az * az);
        ax = ax / nLen * width;
        ay = ay / nLen * width;
        az = az / nLen * width;
        // second side vector perpendicular to both, for a crossed pair of quads
        float cx = (dy * az - dz * ay) / len;
        float cy = (dz * ax - dx * az) / len;
        float cz = (dx * ay - dy * ax) / len;
        // Dividing the cross product by len gives it length width, since both inputs are
        // perpendicular. The first four vertices form one quad and the last four form the other.
        putVertex(c, m, x0 - ax, y0 - ay, z0 - az, r, g, b, a);
        putVertex(c, m, x0 + ax, y0 + ay, z0 + az, r, g, b, a);
        putVertex(c, m, x1 + ax, y1 + ay, z1 + az, r, g, b, a);
        putVertex(c, m, x1 - ax, y1 - ay, z1 - az, r, g, b, a);
        putVertex(c, m, x0 - cx, y0 - cy, z0 - cz, r, g, b, a);
        putVertex(c, m, x0 + cx, y0 + cy, z0 + cz, r, g, b, a);
        putVertex(c, m, x1 + cx, y1 + cy, z1 + cz, r, g, b, a);
        putVertex(c, m, x1 - cx, y1 - cy, z1 - cz, r, g, b, a);
    }

    public static void drawQuad(VertexConsumer c, Matrix4f m, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float r, float g, float b, float a) {
        putVertex(c, m, ax, ay, az, r, g, b, a);
        putVertex(c, m, bx, by, bz, r, g, b, a);
        putVertex(c, m, cx, cy, cz, r, g, b, a);
        putVertex(c, m, dx, dy, dz, r, g, b, a);
    }

    /**
     * The weights 0.25, 0.15 and 0.1 add up to 0.5, so as long as each factor stays within -1 to
     * 1, the result stays within 0 to 1.
     */
    public static float noise(float x, float y, float z, float t) {
        return 0.5f + 0.25f * Mth.m_14031_(x * 5.1f + t * 0.9f) * Mth.m_14031_(y * 4.3f - t * 0.6f)
                + 0.15f * Mth.m_14031_(z * 7.7f + y * 3.1f + t * 1.3f) + 0.1f * Mth.m_14031_((x + z) * 11f - t * 2.1f);
    }
}
