package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.stellar.guard.mega.GuardWisp;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Renders {@link GuardWisp} as an opaque black sphere with glowing rings that
 * fade in and out over its lifetime.
 */
public class GuardAuraRenderer extends EntityRenderer<GuardWisp> {

    public GuardAuraRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0f;
    }

    @NotNull
    @Override
    public ResourceLocation m_5478_(@NotNull GuardWisp entity) {
        return InventoryMenu.f_39692_;
    }

    /** Never frustum-culled. */
    @Override
    public boolean m_5523_(@NotNull GuardWisp wisp, @NotNull Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public void m_7392_(@NotNull GuardWisp wisp, float yaw, float partial,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource buf, int light) {
        float t = wisp.f_19797_ + partial;
        // grow in over the first second, shrink out over the last second of its 20s life.
        float env = Mth.m_14036_(t / 20.0f, 0.0f, 1.0f)
                  * Mth.m_14036_((400.0f - t) / 20.0f, 0.0f, 1.0f);
        float ball = 1.2f * env;
        // A radius under 0.02 means the envelope is below about 1.7%, which also covers ages
        // before 0 and after 400 ticks, when env clamps to 0.
        if (ball < 0.02f) {
            return;
        }

        VertexConsumer solid = buf.m_6299_(GlowRenderType.BODY_TYPE);
        // raise the aura above the entity's origin.
        float lift = 1.2f;

        // the core: an opaque black sphere.
        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, lift, 0.0f);
        // The colour callback ignores its inputs and always writes a near-black opaque colour.
        ShapeDrawer.drawSphere(solid, poseStack.m_85850_().m_252922_(), 0.0f, 0.0f, 0.0f, ball, 14, 20,
                (cr, cg, cb, c) -> { c[0] = 0.0f; c[1] = 0.0f; c[2] = 0.01f; c[3] = 1.0f; });
        // fetched only once the sphere is written: getting it ends the solid batch.
        VertexConsumer additive = buf.m_6299_(GlowRenderType.GLOW_TYPE);
        // The nested push keeps the tilt and spin to the two flat rings; the outer push still
        // holds the lift for the camera-facing parts.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(68.0f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(t * 7.0f));
        Matrix4f m = poseStack.m_85850_().m_252922_();
        ShapeDrawer.drawFlatRing(additive, m, 0.0f, ball * 1.15f, ball * 2.0f, 1.0f, 0.5f, 0.95f, 0.8f * env, 0.3f * env);
        ShapeDrawer.drawFlatRing(additive, m, 0.0f, ball * 2.0f, ball * 3.4f, 0.6f, 0.2f, 1.0f, 0.3f * env, 0.0f);
        poseStack.m_85849_();

        // camera-facing ring and disc.
        poseStack.m_252781_(this.f_114476_.m_253208_());
        Matrix4f bb = poseStack.m_85850_().m_252922_();
        // the ring's outer radius breathes with a sine wave.
        float beat = Mth.m_14031_(t * 1.7f);
        // The outer radius varies by ±6%, with a period of about 3.7 ticks (2π / 1.7).
        float breathe = 1.0f + 0.06f * beat;
        ShapeDrawer.drawRing(additive, bb, ball * 1.0f, ball * 1.3f * breathe, 0.95f, 0.7f, 1.0f, 0.9f * env, 0.0f);
        ShapeDrawer.drawDisc(additive, bb, ball * 4.5f, 0.4f, 0.1f, 0.8f, 0.18f * env);
        // This pop closes the first push and undoes the lift; pushes and pops must stay balanced.
        poseStack.m_85849_();
    }
}
