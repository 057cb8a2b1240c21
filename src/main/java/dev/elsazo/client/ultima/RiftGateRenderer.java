/*
 * Draws a rift gate entity as flat, double-sided coloured quads in the entity's own space, turned
 * by its yaw. The opening is a lens made of stacked trapezoids whose row half-widths are worked
 * out once per frame and shared by the dark fill, two glow layers and the rim bolts. Its size
 * follows an open factor taken from the gate's age, so a gate past 100 ticks draws nothing.
 */
package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.ultima.rift.RiftGateEntity;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/** The Rift gate: a dark lens-shaped opening with a purple glow around it and
 *  short lightning bolts flicking off its rim. It eases open and eases shut
 *  over its lifetime. */
public class RiftGateRenderer extends EntityRenderer<RiftGateEntity> {

    // Lens height in blocks and the number of rows it is built from.
    private static final float H = 3.0f; private static final int ROWS = 24;

    public RiftGateRenderer(EntityRendererProvider.Context ctx) {
        super(ctx); this.f_114477_ = 0f;
    }

    @Override @NotNull public ResourceLocation m_5478_(@NotNull RiftGateEntity e) {
        return InventoryMenu.f_39692_;
    }

    /**
     * Clamps t to 0..1, then applies a smoothstep ease: t = 0.5 gives 0.5, and t = 0.25 gives
     * 0.0625 × 2.5 = 0.15625, so motion starts and ends slowly.
     */
    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t)); return t * t * (3f - 2f * t);
    }

    private static final float VR = 0.62f, VG = 0.16f, VB = 1.0f; // rift purple

    @Override
    public void m_7392_(@NotNull RiftGateEntity gate, float yaw, float pt,
                              @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light) {
        // The lifetime is fixed here at 100 ticks. Age 2.5 gives smooth(0.5) = 0.5 while opening,
        // and age 94 gives smooth(6/12) = 0.5 while closing. Past 100 the ratio is negative,
        // clamps to 0, and the check below returns.
        float age = gate.f_19797_ + pt, life = 100f;
        float open = age < 5f ? smooth(age / 5f)
                : age > life - 12f ? smooth((life - age) / 12f) : 1f;
        if (open <= 0.01f) return;
        pose.m_85836_();
        // Turns the lens by the negated yaw so the flat shape faces along the gate's heading. The
        // matching pop comes after the bolts.
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-gate.m_146908_()));
        Matrix4f m = pose.m_85850_().m_252922_();
        double time = gate.m_9236_().m_46467_() + pt;

        // Lens row half-widths: a sine bulge with a slight time-based shiver.
        float[] half = new float[ROWS + 1];
        // sin(πf) is 0 at both tips, so the lens pinches shut at the bottom and top. At the middle
        // row (i = 12) the base half-width is 0.85 plus up to ±0.08 of shiver. Everything is
        // scaled by open.
        for (int i = 0; i <= ROWS; i++) {
            float f = i / (float) ROWS;
            float jit = 0.08f * (float) Math.sin(time * 1.7 + i * 1.3) * (float) Math.sin(Math.PI * f);
            half[i] = open * ((float) Math.pow(Math.sin(Math.PI * f), 0.8) * 0.85f + jit);
        }

        // Near-black lens fill, then two wider, fainter purple glow layers.
        VertexConsumer dark = buffers.m_6299_(RenderType.m_269166_());
        // Uses scale 1 and near-opaque alpha, with no open factor, because the widths are already
        // scaled by open.
        lens(dark, m, half, 1.0f, 0, 0, 0.01f, 0.97f);
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
        // The glow layers reuse the same half-widths but spread them 1.45× and 2.30×. Their alpha
        // fades with open.
        lens(glow, m, half, 1.45f, VR, VG, VB, 0.35f * open);
        lens(glow, m, half, 2.30f, VR, VG, VB, 0.10f * open);

        // Lightning off the rim. The seed changes every 2 ticks, so the bolts
        // flicker into new shapes.
        java.util.Random rng = new java.util.Random((long) (time / 2) * 31 + gate.m_19879_());
        for (int k = 0; k < 5; k++) {
            // nextInt(21) + 2 gives rows 2 to 22, which keeps the bolts off the pinched tips.
            // There the half-width is near zero and signum(x) could be 0.
            int i = 2 + rng.nextInt(ROWS - 3);
            float y = H * i / ROWS;
            float x = (rng.nextBoolean() ? 1 : -1) * half[i];
            float px = x, py = y;
            for (int s = 0; s < 4; s++) {
                // Each step moves 0.20 to 0.55 away from the centre on the side the bolt started.
                // It also wanders up to ±0.3 vertically.
                float nx = px + Math.signum(x) * (0.20f + rng.nextFloat() * 0.35f);
                float ny = py + (rng.nextFloat() - 0.5f) * 0.6f;
                // The thin core and the wide bloom share one path, so the bloom always surrounds
                // its core.
                seg(glow, m, px, py, nx, ny, 0.035f, 0.95f, 0.85f, 1f, 0.9f * open); // white-hot core
                seg(glow, m, px, py, nx, ny, 0.12f, VR, VG, VB, 0.30f * open);       // purple bloom
                px = nx; py = ny;
            }
        }
        pose.m_85849_();
        super.m_7392_(gate, yaw, pt, pose, buffers, light);
    }

    /**
     * Builds ROWS trapezoids from y = 0 up to H. Each one joins row i's half-width to row i+1's,
     * so neighbouring rows share an edge.
     */
    private static void lens(VertexConsumer v, Matrix4f m, float[] half, float scale,
                             float r, float g, float b, float a) {
        for (int i = 0; i < ROWS; i++) {
            float y0 = H * i / ROWS, y1 = H * (i + 1) / ROWS;
            float w0 = half[i] * scale, w1 = half[i + 1] * scale;
            quad(v, m, -w0, y0, w0, y0, w1, y1, -w1, y1, r, g, b, a);
        }
    }

    private static void seg(VertexConsumer v, Matrix4f m, float x0, float y0,
                            float x1, float y1, float w, float r, float g, float b, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-4f) return;
        // (-dy, dx)/len is the unit perpendicular, scaled to half-width w. A segment from (0,0) to
        // (1,0) gives a quad spanning y = -w to +w.
        float nx = -dy / len * w, ny = dx / len * w;
        quad(v, m, x0 - nx, y0 - ny, x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, r, g, b, a);
    }

    // Emits the quad with both windings so it shows from either side.
    private static void quad(VertexConsumer v, Matrix4f m, float x0, float y0,
                             float x1, float y1, float x2, float y2, float x3, float y3,
                             float r, float g, float b, float a) {
        v.m_252986_(m, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x3, y3, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x3, y3, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
    }
}
