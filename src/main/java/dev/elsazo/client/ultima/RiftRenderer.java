package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

import dev.elsazo.ultima.rift.RiftEntity;

/**
 * Draws the rift as procedural quads: a dark core along its axis, a violet glow
 * around it, and flickering forks branching off. No texture is needed.
 */
public class RiftRenderer extends EntityRenderer<RiftEntity> {
    /** Beam height in blocks. */
    private static final float length = 3f;
    /** Segments along the beam. */
    private static final int segments = 24;

    // violet glow colour
    private static final float colorRed = 0.62f, colorGreen = 0.16f, colorBlue = 1.0f;

    public RiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0f;
    }

    /** No texture is used; the block atlas stands in. */
    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull RiftEntity entity) {
        return InventoryMenu.f_39692_;
    }

    /** Smooth 0–1 ease used to fade the beam in and out. */
    private static float smoothstep(float x) {
        // Inputs are clamped, so anything outside 0..1 gives 0 or 1; for example, x = 0.25 gives
        // 0.15625.
        float t = Math.max(0f, Math.min(1f, x));
        return t * t * (3f - 2f * t);
    }

    @Override
    public void m_7392_(@NotNull RiftEntity entity, float entityYaw, float partialTicks,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffers, int packedLight) {
        float t = entity.f_19797_ + partialTicks;
        // At t = 94 the fade-out gives smoothstep(6/12) = 0.5; from t = 100 on it gives 0.
        float life = 100f;

        // fade in over the first 5 ticks, out over the last 12
        float alpha = t < 5f  ? smoothstep(t / 5f)
                    : t > life - 12f ? smoothstep((life - t) / 12f)
                                     : 1f;
        // Below 0.01 nothing is drawn, which also covers t at or past life.
        if (alpha <= 0.01f) {
            return;
        }

        poseStack.m_85836_();

        // turn the flat rift with the entity's yaw
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        double time = entity.m_9236_().m_46467_() + partialTicks;

        // the beam profile: half widths along the length, with a slow sway
        float[] maxR = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            float y = (float) i / segments;
            float sway = 0.08f * (float) Math.sin(time * 1.7 + i * 1.3) * (float) Math.sin(Math.PI * y);
            // The sin(πy) factor makes the radius 0 at both ends, so the beam tapers to points and
            // the sway leaves the tips still. At the middle the radius is 0.85 * alpha plus sway.
            maxR[i] = alpha * ((float) Math.pow(Math.sin(Math.PI * y), 0.8) * 0.85f + sway);
        }

        // dark core along the axis
        VertexConsumer shadow = buffers.m_6299_(RenderType.m_269166_());
        // maxR already carries alpha, so the core thins as it fades even though its own alpha
        // stays 0.97.
        drawBeam(shadow, pose, maxR, 1.0f, 0f, 0f, 0.01f, 0.97f);

        // violet column: an inner body ringed by a wide halo
        VertexConsumer add = buffers.m_6299_(RenderType.m_110502_());
        // Drawn after the core, at 1.45 and 2.3 times its width.
        drawBeam(add, pose, maxR, 1.45f, colorRed, colorGreen, colorBlue, 0.35f * alpha);
        drawBeam(add, pose, maxR, 2.3f,  colorRed, colorGreen, colorBlue, 0.10f * alpha);

        // jagged forks branching off the rift
        Random rng = new Random((long) (time / 2.0) * 31L + entity.m_19879_());
        // The seed changes only every 2 units of time and includes the entity's id, so forks hold
        // for two ticks and differ between rifts; for example, time 41.5 gives 20 * 31 + id.
        for (int b = 0; b < 5; b++) {
            // start falls in 2..22, so forks never leave from the tapered tips.
            int start = 2 + rng.nextInt(segments - 3);
            float bx = (rng.nextBoolean() ? 1f : -1f) * maxR[start];
            float by = length * start / segments;
            float px = bx, py = by;

            for (int step = 0; step < 4; step++) {
                // Each step moves 0.2 to 0.55 further out on the starting side, with up to 0.3 of
                // vertical jitter either way.
                float nx = px + Math.signum(bx) * (0.2f + rng.nextFloat() * 0.35f);
                float ny = py + (rng.nextFloat() - 0.5f) * 0.6f;

                drawLine(add, pose, px, py, nx, ny, 0.035f, 0.95f, 0.85f, 1.0f, 0.9f * alpha); // hot core
                drawLine(add, pose, px, py, nx, ny, 0.12f, colorRed, colorGreen, colorBlue, 0.30f * alpha); // hazy aura

                px = nx;
                py = ny;
            }
        }

        poseStack.m_85849_();
        // Called after the pose is popped, so it sees the caller's unrotated pose.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    /**
     * Draws the beam profile as a flat strip of trapezoids, its width scaled by {@code scale}.
     */
    private static void drawBeam(VertexConsumer consumer, Matrix4f pose, float[] maxR,
                                 float scale, float r, float g, float b, float alpha) {
        // maxR needs segments + 1 entries; neighbouring trapezoids share an edge, so the strip has
        // no gaps.
        for (int i = 0; i < segments; i++) {
            float y0 = length * i / segments;
            float y1 = length * (i + 1) / segments;
            float w0 = maxR[i] * scale;
            float w1 = maxR[i + 1] * scale;
            // one trapezoid per segment
            drawQuad(consumer, pose, -w0, y0, w0, y0, w1, y1, -w1, y1, r, g, b, alpha);
        }
    }

    /**
     * Band of the given half-width along the line (x0,y0)→(x1,y1); skipped if the line has no length.
     */
    private static void drawLine(VertexConsumer consumer, Matrix4f pose, float x0, float y0, float x1, float y1,
                                 float width, float r, float g, float b, float alpha) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-4f) {
            return;
        }
        // (px, py) is the unit normal times width, so the band is 2 * width across; a horizontal
        // line gives (0, width).
        float px = -dy / len * width;
        float py = dx / len * width;
        drawQuad(consumer, pose, x0 - px, y0 - py, x0 + px, y0 + py, x1 + px, y1 + py, x1 - px, y1 - py, r, g, b, alpha);
    }

    /**
     * Emits a quad in both windings so it shows from either side.
     */
    private static void drawQuad(VertexConsumer consumer, Matrix4f pose,
                                 float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
                                 float r, float g, float b, float alpha) {
        consumer.m_252986_(pose, x0, y0, 0f).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(pose, x1, y1, 0f).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(pose, x2, y2, 0f).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(pose, x3, y3, 0f).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(pose, x3, y3, 0f).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(pose, x2, y2, 0f).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(pose, x1, y1, 0f).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(pose, x0, y0, 0f).m_85950_(r, g, b, alpha).m_5752_();
    }

}
