/*
 * Draws the guard anchor entirely from procedural quads. It builds a four-sided tapering spire, a
 * spinning glow ring with six spokes at its base, a camera-facing flare and disc above it, and a
 * sagging chain of alternating links out to the owner. getHitCount feeds one value, h, which tints
 * the solid shapes and the flare and drives a flicker factor, fire, that scales each glow draw's
 * alpha. Solid shapes go to the body consumer and translucent ones to the glow consumer.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.stellar.guard.mega.GuardAnchor;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class MegaGuardRenderer extends EntityRenderer<GuardAnchor> {
    private static final float ARCH_HEIGHT = 1.3F;

    public MegaGuardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.2F;
    }

    /** No own texture; the anchor is drawn from procedural geometry. */
    @Override @NotNull
    public ResourceLocation m_5478_(@NotNull GuardAnchor entity) {
        return InventoryMenu.f_39692_;
    }

    /** Always rendered, regardless of the frustum. */
    @Override
    public boolean m_5523_(@NotNull GuardAnchor anchor, @NotNull Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public void m_7392_(@NotNull GuardAnchor anchor, float yaw, float partial,
                        @NotNull PoseStack poseStack,
                        @NotNull MultiBufferSource buf, int light) {
        int ticks = anchor.f_19797_;
        float t = ticks + partial;
        // h is 0 with no hits and 1.0 at three. While h is above zero, fire oscillates between 0.5
        // and 1.0 at frequency 1.5 + 2h; with no hits it stays 1.
        float h = anchor.getHitCount() / 3.0f;
        float fire = h > 0.0f ? 0.75f + 0.25f * Mth.m_14031_(t * (1.5f + h * 2.0f)) : 1.0f;
        // The colour shifts from pale blue-white toward red as h grows: h 0 gives (0.82, 0.86,
        // 0.95) and h 1 gives (1.0, 0.51, 0.50).
        float cr = 0.82f + 0.18f * h, cg = 0.86f - 0.35f * h, cb = 0.95f - 0.45f * h;

        VertexConsumer body = buf.m_6299_(GlowRenderType.BODY_TYPE);
        VertexConsumer glow = buf.m_6299_(GlowRenderType.GLOW_TYPE);
        // Taken before any push, so the spire is drawn in the anchor's own space; the chain later
        // uses the same top-of-stack matrix after the pops.
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        float archR = 0.22f, tube = 0.05f, archH = ARCH_HEIGHT;
        int ribs = 4;
        for (int i = 0; i < ribs; i++) {
            // Corners sit at 45°, 135°, 225° and 315°. Each quad joins two neighbours at radius
            // 0.22 at the base to the same angles at radius 0.05 on top, and lum (0.4 to 1.0)
            // shades each face differently.
            float a0 = i * 1.5707964f + 0.7853982f;
            float a1 = a0 + 1.5707964f;
            float lum = 0.7f + 0.3f * Mth.m_14089_(a0 + 0.8f);
            float r = cr * lum, g = cg * lum, bl = cb * lum;
            ShapeDrawer.drawQuad(body, pose,
                    Mth.m_14089_(a0) * archR, 0.0f, Mth.m_14031_(a0) * archR,
                    Mth.m_14089_(a1) * archR, 0.0f, Mth.m_14031_(a1) * archR,
                    Mth.m_14089_(a1) * tube,  archH, Mth.m_14031_(a1) * tube,
                    Mth.m_14089_(a0) * tube,  archH, Mth.m_14031_(a0) * tube,
                    r, g, bl, 1.0f);
        }

        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, 0.03f, 0.0f);
        // The angle grows 2 degrees per tick, so the ring and the six spokes turn together, 0.03
        // above the spire base.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(t * 2.0f));
        Matrix4f spin = poseStack.m_85850_().m_252922_();
        ShapeDrawer.drawFlatRing(glow, spin, 0.0f, 0.55f, 0.68f, 0.80f, 0.88f, 1.00f, 0.60f * fire, 0.6f * fire);
        for (int i = 0; i < 6; i++) {
            // Spokes run every 60 degrees, from radius 0.30 out to 0.62.
            float a = i * 3.1415927f / 3.0f;
            ShapeDrawer.drawBillboardQuad(glow, spin,
                    Mth.m_14089_(a) * 0.30f, 0.0f, Mth.m_14031_(a) * 0.30f,
                    Mth.m_14089_(a) * 0.62f, 0.0f, Mth.m_14031_(a) * 0.62f,
                    0.025f, 0.85f, 0.9f, 1.0f, 0.50f * fire);
        }
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The camera-facing pair sits 0.25 above the spire top, tilted -35 degrees. The flare also
        // dims with h: 0.45 at full fire and h 1.
        poseStack.m_252880_(0.0f, archH + 0.25f, 0.0f);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-35.0f));
        ShapeDrawer.drawFlare(glow, poseStack.m_85850_().m_252922_(), 0.28f, 0.10f, cr, cg, cb, 0.9f * fire * (1.0f - 0.5f * h));
        ShapeDrawer.drawDisc(glow, poseStack.m_85850_().m_252922_(), 0.6f, 0.75f, 0.85f, 1.0f, 0.35f * fire);
        poseStack.m_85849_();

        Entity owner = anchor.m_9236_().m_6815_(anchor.getOwnerId());
        if (owner != null) {
            Vec3 from = anchor.m_20318_(partial);
            // The aim point is 0.55 of the owner's m_20206_ above its position. It is made
            // relative to the anchor to match the anchor-space pose, and the chain starts at the
            // spire top.
            Vec3 to = owner.m_20318_(partial).m_82520_(0.0, owner.m_20206_() * 0.55, 0.0).m_82546_(from);
            Vec3 origin = new Vec3(0.0, archH, 0.0);
            drawArc(body, glow, poseStack.m_85850_().m_252922_(), origin, to, cr, cg, cb, fire);
        }
    }

    private static void drawArc(VertexConsumer body, VertexConsumer glow, Matrix4f pose,
                                Vec3 from, Vec3 to, float cr, float cg, float cb, float fire) {
        double length = to.m_82546_(from).m_82553_();
        if (length < 0.3) return;
        // About one segment per 0.3 units, with at least two. Length 3.0 gives 10 segments and a
        // sag of 0.36, and the sag caps at 1.2 from length 10 on; anything under 0.3 was already
        // skipped.
        int segments = Math.max(2, (int) (length / 0.3));
        double sag = Math.min(1.2, 0.12 * length);
        Vec3[] pts = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double frac = (double) i / segments;
            Vec3 point = from.m_82549_(to.m_82546_(from).m_82490_(frac));
            // 4·frac·(1 − frac) is 0 at both ends and 1 at the middle, so the chain dips by
            // exactly sag at its centre.
            point = point.m_82520_(0.0, -sag * 4.0 * frac * (1.0 - frac), 0.0);
            pts[i] = point;
        }

        for (int i = 0; i < segments; i++) {
            Vec3 mid = pts[i].m_82549_(pts[i + 1]).m_82490_(0.5);
            Vec3 forward = pts[i + 1].m_82546_(pts[i]).m_82541_();
            // A helper axis nearly parallel to forward would make the cross product degenerate, so
            // a steep segment switches to the other axis.
            Vec3 sideBase = Math.abs(forward.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 right = forward.m_82537_(sideBase).m_82541_();
            Vec3 up = forward.m_82537_(right).m_82541_();
            Vec3 perpA = right.m_82490_(0.085);
            Vec3 perpB = up.m_82490_(0.085);
            Vec3 topFull = perpA, rightHalf = perpB;
            // Even links spread along right and odd links along up, so neighbouring links are
            // turned 90 degrees; odd links are also dimmed to 0.82.
            Vec3 half = (i % 2 == 0) ? topFull : rightHalf;
            Vec3 alongHalf = forward.m_82490_(0.19);
            // The four points form a diamond 0.38 long and 0.17 wide around the segment midpoint,
            // outlined by four thin strips.
            Vec3 top = mid.m_82549_(alongHalf);
            Vec3 right2 = mid.m_82546_(half);
            Vec3 bottom = mid.m_82546_(alongHalf);
            Vec3 left = mid.m_82549_(half);
            float lum = (i % 2 == 0) ? 1.00f : 0.82f;
            drawSegment(body, pose, top,    right2, cr * lum, cg * lum, cb * lum);
            drawSegment(body, pose, right2, bottom, cr * lum, cg * lum, cb * lum);
            drawSegment(body, pose, bottom, left,   cr * lum, cg * lum, cb * lum);
            drawSegment(body, pose, left,   top,    cr * lum, cg * lum, cb * lum);
        }

        // Each whole segment also gets a wider, faint glow strip whose alpha follows fire.
        for (int i = 0; i < segments; i++) {
            ShapeDrawer.drawBillboardQuad(glow, pose,
                    (float) pts[i].f_82479_,     (float) pts[i].f_82480_,     (float) pts[i].f_82481_,
                    (float) pts[i + 1].f_82479_, (float) pts[i + 1].f_82480_, (float) pts[i + 1].f_82481_,
                    0.12f, 0.7f, 0.82f, 1.0f, 0.28f * fire);
        }
    }

    /**
     * Each link edge is a 0.03-wide opaque strip on the body consumer.
     */
    private static void drawSegment(VertexConsumer body, Matrix4f pose, Vec3 from, Vec3 to,
                                    float cr, float cg, float cb) {
        ShapeDrawer.drawBillboardQuad(body, pose,
                (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                (float) to.f_82479_,   (float) to.f_82480_,   (float) to.f_82481_,
                0.03f, cr, cg, cb, 1.0f);
    }
}
