/*
 * Draws the entity each frame from coloured quads built in code, with no model. renderUltima turns
 * one time value into animation phases, rotates and bobs the pose, captures a single matrix and
 * emits every quad through addQuad into two vertex consumers. The body, hood and arms go to the
 * first; the eyes, hand beams and six trailing wisps go to the one from RenderType.m_110502_().
 * segmentHeight shapes the jagged lower edge, and m_7392_ forwards to renderUltima, which ends by
 * calling the superclass version.
 */
package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.ultima.SoulWisp;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Procedural renderer for the Ultima entity. All quads are rotated by the
 * entity's interpolated yaw.
 */
public class UltimaEntityRenderer extends EntityRenderer<SoulWisp> {
    private static final float RED = 0.62F;
    private static final float GREEN = 0.16F;
    private static final float BLUE = 1.0F;
    /**
     * Number of quads in the lower ring, so each spans 2π/18 (20 degrees); keeping it even lets
     * segmentHeight's odd/even heights still alternate where the ring wraps from 17 back to 0.
     */
    private static final int SEGMENTS = 18;

    public UltimaEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @NotNull
    public ResourceLocation blockAtlasLocation(@NotNull SoulWisp wisp) {
        return InventoryMenu.f_39692_;
    }

    public void renderUltima(@NotNull SoulWisp wisp, float entityYaw, float partialTick,
                             @NotNull PoseStack stack, @NotNull MultiBufferSource source, int packedLight) {
        // Every animation term below derives from this, and adding partialTick keeps the motion
        // smooth between whole values of f_19797_.
        float time = wisp.f_19797_ + partialTick;
        stack.m_85836_();
        stack.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partialTick, wisp.f_19859_, wisp.m_146908_())));
        stack.m_252880_(0.0F, 0.25F * Mth.m_14031_(time * 0.12F), 0.0F);

        // Taken once after the rotation and vertical bob, so every quad in this method shares that
        // one transform.
        Matrix4f matrix = stack.m_85850_().m_252922_();
        VertexConsumer consumer = source.m_6299_(RenderType.m_269166_());

        float waist = 2.65F;
        float topRadius = 0.5F;
        float bottomRadius = 1.05F;
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / SEGMENTS);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / SEGMENTS);
            // Neighbouring segments share an edge, so segment i's right edge and segment i+1's
            // left edge both use segmentHeight((i + 1) % SEGMENTS).
            float rib0 = segmentHeight(i, time);
            // For the last segment, i = 17, this wraps to index 0, so the ring closes onto segment
            // 0's left edge.
            float rib1 = segmentHeight((i + 1) % SEGMENTS, time);
            // Negative m_14089_ values are clamped to zero, so only segments where it is
            // non-negative get their bottom z pulled back, by up to 0.35 times that value.
            float skirt0 = Mth.m_14089_(a0) < 0.0F ? 0.0F : 0.35F * Mth.m_14089_(a0);
            float skirt1 = Mth.m_14089_(a1) < 0.0F ? 0.0F : 0.35F * Mth.m_14089_(a1);
            addQuad(consumer, matrix,
                    topRadius * Mth.m_14031_(a0), waist, topRadius * Mth.m_14089_(a0),
                    topRadius * Mth.m_14031_(a1), waist, topRadius * Mth.m_14089_(a1),
                    bottomRadius * Mth.m_14031_(a1), rib1, bottomRadius * Mth.m_14089_(a1) - skirt1,
                    bottomRadius * Mth.m_14031_(a0), rib0, bottomRadius * Mth.m_14089_(a0) - skirt0,
                    0.02F, 0.0F, 0.03F, 0.93F);
        }

        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / SEGMENTS);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / SEGMENTS);
            // The last two vertices are identical, so each hood quad collapses to a triangle
            // meeting at the tip (0, 3.55, 0.25).
            addQuad(consumer, matrix,
                    0.55F * Mth.m_14031_(a0), 2.55F, 0.55F * Mth.m_14089_(a0) + 0.05F,
                    0.55F * Mth.m_14031_(a1), 2.55F, 0.55F * Mth.m_14089_(a1) + 0.05F,
                    0.0F, 3.55F, 0.25F,
                    0.0F, 3.55F, 0.25F,
                    0.03F, 0.0F, 0.04F, 0.96F);
        }

        // Multiplied by side below, so the two arms swing in opposite directions.
        float arm = Mth.m_14031_(time * 0.18F) * 0.15F;
        for (int side : new int[] {-1, 1}) {
            float shoulder = side * 0.5F;
            addQuad(consumer, matrix, shoulder - 0.12F, 2.4F, 0.1F, shoulder + 0.12F, 2.4F, 0.1F,
                    shoulder * 1.1F + 0.1F, 1.9F + arm * side, 1.35F,
                    shoulder * 1.1F - 0.1F, 1.9F + arm * side, 1.35F,
                    0.02F, 0.0F, 0.03F, 0.9F);
            // This quad varies in y at a fixed x, while the one above varies in x at a fixed y, so
            // the two form perpendicular planes along the same arm.
            addQuad(consumer, matrix, shoulder, 2.52F, 0.1F, shoulder, 2.28F, 0.1F,
                    shoulder * 1.1F, 1.8F + arm * side, 1.35F,
                    shoulder * 1.1F, 2.0F + arm * side, 1.35F,
                    0.02F, 0.0F, 0.03F, 0.9F);
        }

        VertexConsumer emissive = source.m_6299_(RenderType.m_110502_());
        // Dims the eyes for the first 3 of every 90 time units; for example time 181.5 gives 181.5
        // % 90 = 1.5, so alpha drops to 0.15.
        float eyeAlpha = time % 90.0F < 3.0F ? 0.15F : 1.0F;
        for (int side : new int[] {-1, 1}) {
            float eyeX = side * 0.15F;
            addQuad(emissive, matrix,
                    eyeX - 0.07F, 2.86F, 0.47F,
                    eyeX + 0.07F, 2.86F, 0.47F,
                    eyeX + 0.07F, 2.95F, 0.47F,
                    eyeX - 0.07F, 2.95F, 0.47F,
                    0.95F, 0.85F, 1.0F, eyeAlpha);
            // Wider glow just behind the eye (z 0.46 against 0.47), tinted with the shared colour
            // and fading along with eyeAlpha.
            addQuad(emissive, matrix,
                    eyeX - 0.2F, 2.8F, 0.46F,
                    eyeX + 0.2F, 2.8F, 0.46F,
                    eyeX + 0.2F, 3.01F, 0.46F,
                    eyeX - 0.2F, 3.01F, 0.46F,
                    RED, GREEN, BLUE, 0.45F * eyeAlpha);
        }

        for (int side : new int[] {-1, 1}) {
            // 0.55 equals shoulder * 1.1, and the start height and z 1.35 match the arm ends, so
            // the three beams per side leave each hand and follow its swing.
            float beamBase = side * 0.55F;
            for (int split = -1; split <= 1; split++) {
                float x = beamBase + split * 0.07F;
                float y = 1.95F + arm * side;
                addQuad(emissive, matrix,
                        x - 0.015F, y, 1.35F,
                        x + 0.015F, y, 1.35F,
                        x + split * 0.05F + 0.01F, y - 0.35F, 1.6F,
                        x + split * 0.05F - 0.01F, y - 0.35F, 1.6F,
                        0.85F, 0.8F, 0.95F, 0.8F);
            }
        }

        for (int i = 0; i < 6; i++) {
            float theta = (float) (Math.PI * 2.0 * i / 6.0) + time * 0.03F;
            float x = Mth.m_14031_(theta) * 0.8F;
            float z = Mth.m_14089_(theta) * 0.8F - 0.3F;
            // Adding i offsets each wisp's phase, so the six lengths do not change in step.
            float bob = 0.9F + 0.4F * Mth.m_14031_(time * 0.2F + i);
            addQuad(emissive, matrix,
                    x - 0.06F, 0.35F, z,
                    x + 0.06F, 0.35F, z,
                    x + 0.02F + Mth.m_14031_(time * 0.3F + i) * 0.2F, 0.35F - bob, z - 0.3F,
                    x - 0.02F + Mth.m_14031_(time * 0.3F + i) * 0.2F, 0.35F - bob, z - 0.3F,
                    RED, GREEN, BLUE, 0.3F);
        }

        stack.m_85849_();
        // Calls the superclass method directly rather than this class's m_7392_ override, so the
        // override's forwarding into renderUltima does not recurse.
        super.m_7392_(wisp, entityYaw, partialTick, stack, source, packedLight);
    }

    private static float segmentHeight(int index, float time) {
        // Even indices start at 0.05 and odd ones at 0.35, giving alternating short and long ribs;
        // the 0.18 term adds motion whose phase steps 1.3 per index.
        return 0.05F + ((index & 1) == 0 ? 0.0F : 0.3F) + 0.18F * Mth.m_14031_(time * 0.25F + index * 1.3F);
    }

    private static void addQuad(
            VertexConsumer consumer, Matrix4f matrix,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float r, float g, float b, float alpha) {
        // Emits the four corners and then the same four in reverse order, so each quad is written
        // with both windings and has a face pointing each way.
        consumer.m_252986_(matrix, x0, y0, z0).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, alpha).m_5752_();
        consumer.m_252986_(matrix, x0, y0, z0).m_85950_(r, g, b, alpha).m_5752_();
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull SoulWisp entity) {
        return this.blockAtlasLocation(entity);
    }

    @Override
    public void m_7392_(@NotNull SoulWisp entity, float entityYaw, float partialTick,
                        @NotNull PoseStack stack, @NotNull MultiBufferSource source, int packedLight) {
        this.renderUltima(entity, entityYaw, partialTick, stack, source, packedLight);
    }
}
