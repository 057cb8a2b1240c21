/*
 * Draws each mega guard as a cross-fade between two looks driven by one visibility value from
 * appearFactor. That value scales the shared GuardModel body, with glow and swirl passes from
 * GlowLayer. Its complement fades a per-kind Sun, Moon or Void shape, built from ShapeDrawer
 * spheres, discs, rings, spikes and flares. The per-kind textures are picked by the kind's
 * ordinal. m_7392_ stores a per-entity scale that m_7546_ later applies. Each helper balances its
 * own m_85836_ and m_85849_ calls, and the caller's pose is left raised to the shape centre while
 * the helpers run.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardType;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Renderer for the mega guards: the shared guard body model is scaled and
 * cross-faded against per-kind shapes (Sun, Moon, Void) drawn from
 * billboarded additive and emissive geometry.
 */
public class MegaRenderer extends LivingEntityRenderer<MegaBossEntity, GuardModel> {

    /**
     * Three-entry texture tables indexed by the kind's ordinal, so their sun, moon, void order
     * must follow the declaration order of MegaGuardType.
     */
    private static final ResourceLocation[] bodyTextures = {
            texturePath("mega_sun"), texturePath("mega_moon"), texturePath("mega_void")};
    private static final ResourceLocation[] glowTextures = {
            texturePath("mega_sun_glow"), texturePath("mega_moon_glow"), texturePath("mega_void_glow")};
    private static final ResourceLocation[] swirlTextures = {
            texturePath("mega_swirl_sun"), texturePath("mega_swirl_moon"), texturePath("mega_swirl_void")};

    /**
     * For example, "mega_sun" becomes elsazo:textures/entity/mega_sun.png.
     */
    private static ResourceLocation texturePath(String file) {
        return ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/" + file + ".png");
    }

    /**
     * Second pass over the same body model: a glow texture, then a scrolling swirl texture, both
     * selected by the guard's kind.
     */
    private static final class GlowLayer extends RenderLayer<MegaBossEntity, GuardModel> {
        GlowLayer(RenderLayerParent<MegaBossEntity, GuardModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight,
                           @NotNull MegaBossEntity mega, float limbSwing, float limbSwingAmount,
                           float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // The ordinal indexes the three-entry tables, so it must stay in 0..2.
            int kind = mega.getKind().ordinal();
            // Fullbright glow texture, then a scrolling swirl overlay tinted per kind.
            VertexConsumer glow = bufferSource.m_6299_(RenderType.m_110488_(glowTextures[kind]));
            // Drawn with full white tint and alpha, so the glow texture's own colours show
            // unchanged.
            m_117386_().m_7695_(poseStack, glow, 15728880, OverlayTexture.f_118083_,
                    1.0f, 1.0f, 1.0f, 1.0f);

            // Texture offsets wrap into 0..1 by the remainder. At ageInTicks 500, flowU is 1.5 % 1
            // = 0.5 and flowV is 0.85, so U repeats about every 333 ticks and V about every 588.
            float flowU = (ageInTicks * 0.003f) % 1.0f;
            float flowV = (ageInTicks * 0.0017f) % 1.0f;
            // Kind index 2, the last table entry, gets a brighter 0.8 tint on the swirl, and the
            // others get 0.45.
            float flowTint = kind == 2 ? 0.8f : 0.45f;
            VertexConsumer swirl = bufferSource.m_6299_(RenderType.m_110436_(swirlTextures[kind], flowU, flowV));
            m_117386_().m_7695_(poseStack, swirl, 15728880, OverlayTexture.f_118083_,
                    flowTint, flowTint, flowTint, 1.0f);
        }
    }

    /**
     * Written in m_7392_ just before the model pass and read by m_7546_, so it must be set before
     * the super call for each entity drawn.
     */
    private float scale = 2.0f;

    public MegaRenderer(EntityRendererProvider.Context context) {
        // The model is baked from ModelLayers.f_171192_ through the context, and 0.0f is passed as
        // the remaining constructor argument.
        super(context, new GuardModel(context.m_174023_(ModelLayers.f_171192_)), 0.0f);
        // GlowLayer gets this renderer as its parent, so its passes draw the same model the body
        // uses.
        m_115326_(new GlowLayer(this));
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull MegaBossEntity mega) {
        // Body texture for the guard's kind, from the same ordinal indexing as the layer textures.
        return bodyTextures[mega.getKind().ordinal()];
    }

    /**
     * Body model visibility: eases in over 24 ticks after a change into the
     * secondary form, and out after a change back.
     */
    static float appearFactor(MegaBossEntity mega, float partialTicks) {
        // Ticks since lastChangeTick, smoothed by partialTicks, mapped onto 0..1 over 24 ticks and
        // clamped there, so long after a change t stays at 1.
        float t = Mth.m_14036_((mega.f_19797_ - mega.lastChangeTick + partialTicks) / 24f, 0f, 1f);
        // Smoothstep easing. At 6 ticks t is 0.25 and eased is 0.0625 × 2.5 ≈ 0.156. At 12 ticks t
        // is 0.5 and eased is 0.5.
        float eased = t * t * (3f - 2f * t);
        return mega.isSecondaryForm() ? eased : 1f - eased;
    }

    @Override
    public void m_7392_(@NotNull MegaBossEntity mega, float entityYaw, float partialTicks, @NotNull PoseStack poseStack,
            @NotNull MultiBufferSource bufferSource, int packedLight) {
        // a is the body model's visibility, and 1 - a below is the per-kind shape's, so the two
        // looks always sum to one.
        float a = appearFactor(mega, partialTicks);
        float age = mega.f_19797_ + partialTicks;
        // Passes below 0.02 visibility are skipped outright rather than drawn nearly transparent.
        if (a > 0.02f) {
            // Shrinks with visibility down to 20%. At a = 1 the scale is 2.0 (2.2 for VOID), and
            // at a = 0.5 it is 2.0 × 0.6 = 1.2.
            scale = (mega.getKind() == MegaGuardType.VOID ? 2.2f : 2.0f) * (0.2f + 0.8f * a);
            super.m_7392_(mega, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        }

        // The shapes are centred partway up the body, higher in the secondary form.
        poseStack.m_85836_();
        // This pose entry stays open while every shape helper and overlay runs, and it is closed
        // at the end of the method.
        poseStack.m_252880_(0f, mega.m_20206_() * (mega.isSecondaryForm() ? 0.62f : 0.5f), 0f);

        // Both buffers are fetched once and shared by every shape helper this frame.
        VertexConsumer glow = bufferSource.m_6299_(GlowRenderType.GLOW_TYPE);
        VertexConsumer emissive = bufferSource.m_6299_(GlowRenderType.BODY_TYPE);
        // Cross-fade example: at a = 0.3 the kind's body shape draws at 0.7 and its secondary
        // shape at 0.3, and when either is under 0.02 its call is skipped.
        float out = 1f - a;
        switch (mega.getKind()) {
            case SUN:
                if (out > 0.02f) renderSunBody(mega, poseStack, glow, emissive, out, age);
                if (a > 0.02f) renderSunHalo(mega, poseStack, glow, a, age);
                break;
            case MOON:
                if (out > 0.02f) renderMoonBody(mega, poseStack, glow, emissive, out, age, partialTicks);
                if (a > 0.02f) renderMoonRings(mega, poseStack, glow, emissive, a, age);
                break;
            case VOID:
                if (out > 0.02f) renderVoidBody(poseStack, glow, emissive, out, age);
                if (a > 0.02f) renderVoidRift(mega, poseStack, glow, emissive, a, age);
                break;
        }

        // Pulsing violet aura while empowered.
        if (mega.isEmpowered()) {
            // faceCamera opens a pose entry that the m_85849_ call at the end of this block
            // closes.
            faceCamera(poseStack);
            // p swings between 0.7 and 1.0, so the aura disc radius varies from 5.6 to 8 (7.7 to
            // 11 for VOID).
            float p = 0.85f + 0.15f * Mth.m_14031_(age * 0.07f);
            ShapeDrawer.drawDisc(glow, poseStack.m_85850_().m_252922_(),
                    (mega.getKind() == MegaGuardType.VOID ? 11f : 8f) * p, 0.55f, 0.2f, 1f, 0.22f);
            ShapeDrawer.drawRing(glow, poseStack.m_85850_().m_252922_(), 5.2f * p, 5.6f * p,
                    0.75f, 0.45f, 1f, 0.5f, 0f);
            poseStack.m_85849_();
        }
        // Active special: a disc in the kind's color around the core.
        if (mega.isSpecialActive()) {
            faceCamera(poseStack);
            float breathe = 0.35f;
            // Radius breathes between 5 and 7 at a fixed 0.35 alpha, coloured from the kind's r, g
            // and b.
            ShapeDrawer.drawDisc(glow, poseStack.m_85850_().m_252922_(),
                    6f + Mth.m_14031_(age * 0.3f), mega.getKind().r(), mega.getKind().g(), mega.getKind().b(),
                    breathe);
            poseStack.m_85849_();
        }

        // Closes the entry opened before the shape centre was raised, keeping the caller's pose
        // stack balanced.
        poseStack.m_85849_();
    }

    /**
     * Opens a pose entry and rotates it by the dispatcher's m_253208_ rotation. Every caller must
     * close it with m_85849_.
     */
    private void faceCamera(PoseStack poseStack) {
        poseStack.m_85836_();
        poseStack.m_252781_(this.f_114476_.m_253208_());
    }

    /**
     * Unit vector from the guard's position raised by yOffset toward the point read from
     * f_114476_. If the difference is shorter than the 1e-6 threshold it returns +Z, so lighting
     * still gets a unit vector.
     */
    private Vec3 cameraDirection(MegaBossEntity mega, float yOffset) {
        Vec3 eye = this.f_114476_.f_114358_.m_90583_();
        Vec3 center = mega.m_20182_().m_82520_(0, yOffset, 0);
        Vec3 dir = eye.m_82546_(center);
        return dir.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
    }

    // --- Sun: a noise-mottled sphere lit from the camera side, framed by a
    // layered corona, rotating plume spines and prominence arcs. ---
    private void renderSunBody(MegaBossEntity mega, PoseStack poseStack, VertexConsumer glow,
            VertexConsumer emissive, float a, float age) {
        // Shrinks as it fades out: at a = 1 the radius is 5.0, and at a = 0.5 it is 5 × 0.675 =
        // 3.375. The corona, spines and arcs all scale from this radius.
        float radius = 5.0f * (0.35f + 0.65f * a);
        Vec3 camDir = cameraDirection(mega, mega.m_20206_() * 0.5f);
        float lx = (float) camDir.f_82479_;
        float ly = (float) camDir.f_82480_;
        float lz = (float) camDir.f_82481_;
        // Time offset fed to the noise, so the mottling moves as age grows.
        float drift = age * 0.05f;
        ShapeDrawer.drawSphere(emissive, poseStack.m_85850_().m_252922_(), 0, 0, 0, radius, 22, 32,
                (dx, dy, dz, out) -> {
                    float n = ShapeDrawer.noise(dx * 1.6f, dy * 1.6f, dz * 1.6f, drift);
                    // Unlit sides keep 0.55 brightness, and the side facing camDir reaches 1.0.
                    float lit = 0.55f + 0.45f * Math.max(0f, dx * lx + dy * ly + dz * lz);
                    // Only noise above 0.72 flares. At n = 0.845 flare is 0.5, and from n = 0.97
                    // it is fully on, pushing green and blue toward white.
                    float flare = Mth.m_14036_((n - 0.72f) * 4f, 0f, 1f);
                    out[0] = lit;
                    out[1] = lit * (0.42f + 0.36f * n + 0.2f * flare);
                    out[2] = lit * (0.05f + 0.1f * n + 0.55f * flare);
                    out[3] = a;
                });

        faceCamera(poseStack);
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // Layered corona, hot inside fading toward distant ember.
        ShapeDrawer.drawDisc(glow, m, radius * 1.35f, 1f, 0.9f, 0.55f, 0.6f * a);
        ShapeDrawer.drawDisc(glow, m, radius * 2.6f, 1f, 0.62f, 0.15f, 0.32f * a);
        ShapeDrawer.drawDisc(glow, m, radius * 5.5f, 1f, 0.5f, 0.08f, 0.12f * a);
        // Sparse rotating plume spines.
        ShapeDrawer.drawSpikes(glow, m, 24, radius * 0.98f, radius * 1.7f, radius * 0.07f,
                age * 0.004f, age, 1f, 0.82f, 0.35f, 0.55f * a);
        ShapeDrawer.drawSpikes(glow, m, 16, radius * 0.98f, radius * 2.6f, radius * 0.04f,
                -age * 0.0025f + 0.3f, age * 0.7f, 1f, 0.6f, 0.2f, 0.35f * a);
        // Four prominence arcs arching off the limb.
        for (int arc = 0; arc < 4; arc++) {
            // Arc starts are spaced 1.71 radians apart and creep around with age.
            float base = arc * 1.71f + age * 0.006f;
            // Angular extent stays between 0.24 and 0.40 radians, and each arc is phase-shifted by
            // its index.
            float span = 0.32f + 0.08f * Mth.m_14031_(age * 0.05f + arc);
            float height = radius * (0.25f + 0.12f * Mth.m_14031_(age * 0.07f + arc * 2));
            float px = 0, py = 0;
            // Eleven points give ten segments. Each segment joins the previous point, held in px
            // and py, to the current one, so the first point only seeds them.
            for (int s = 0; s <= 10; s++) {
                float t = s / 10.0f;
                float ang = base + span * t;
                // sin(πt) is 0 at both ends and 1 at t = 0.5, so the arc leaves and rejoins the
                // sphere radius and peaks at radius + height in the middle.
                float arch = radius + height * Mth.m_14031_(t * 3.1415927f);
                float x = Mth.m_14089_(ang) * arch;
                float y = Mth.m_14031_(ang) * arch;
                if (s > 0) {
                    ShapeDrawer.drawBillboardQuad(glow, m, px, py, 0.01f, x, y, 0.01f,
                            radius * 0.035f, 1f, 0.45f, 0.1f, 0.6f * a);
                }
                px = x;
                py = y;
            }
        }
        // Closes the entry opened by faceCamera above.
        poseStack.m_85849_();
    }

    // Glow discs with a pulsing ring, then a spiked ring set behind the body.
    private void renderSunHalo(MegaBossEntity mega, PoseStack poseStack, VertexConsumer glow,
            float a, float age) {
        faceCamera(poseStack);
        Matrix4f m = poseStack.m_85850_().m_252922_();
        ShapeDrawer.drawDisc(glow, m, 4.0f, 1f, 0.8f, 0.4f, 0.28f * a);
        ShapeDrawer.drawDisc(glow, m, 8.0f, 1f, 0.55f, 0.12f, 0.16f * a);
        // The ring's alpha pulses between 0.18 and 0.30, times a.
        ShapeDrawer.drawRing(glow, m, 7.5f, 8.0f, 1f, 0.5f, 0.1f, 0,
                (0.18f + 0.12f * (0.5f + 0.5f * Mth.m_14031_(age * 0.15f))) * a);
        // Closes the faceCamera entry before the spiked ring builds its own transform.
        poseStack.m_85849_();

        // Spiked ring behind the body, slowly turning.
        poseStack.m_85836_();
        poseStack.m_252880_(0f, mega.m_20206_() * 0.33f, 0f);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // Applied after the camera rotation, so the 0.6 offset runs along the facing direction
        // whatever angle the guard is viewed from.
        poseStack.m_252880_(0f, 0f, -0.6f);
        Matrix4f spot = poseStack.m_85850_().m_252922_();
        ShapeDrawer.drawRing(glow, spot, 1.15f, 1.35f, 1f, 0.9f, 0.5f, 0.7f * a, 0.2f * a);
        // Two spike sets turn in opposite directions at different rates, and the second reaches
        // farther out from radius 1.3.
        ShapeDrawer.drawSpikes(glow, spot, 28, 1.3f, 2.4f, 0.09f, age * 0.01f, age, 1f, 0.8f, 0.3f, 0.6f * a);
        ShapeDrawer.drawSpikes(glow, spot, 14, 1.3f, 3.4f, 0.05f, -age * 0.006f, age * 1.3f, 1f, 0.95f, 0.6f, 0.35f * a);
        poseStack.m_85849_();
    }

    // --- Moon: a cratered sphere lit from a nearby Sun guard's direction, with
    // glow discs, a ring about the limb and a turning flare. ---
    private void renderMoonBody(MegaBossEntity mega, PoseStack poseStack, VertexConsumer glow,
            VertexConsumer emissive, float a, float age, float partialTicks) {
        // At a = 1 the radius is 3.5, and at a = 0.5 it is about 2.36.
        float radius = 3.5f * (0.35f + 0.65f * a);
        // Light comes from a nearby Sun guard in its primary form, else from
        // the camera side.
        Vec3 lightDir = null;
        // Searches the guard's bounding box grown by 90. This guard is a Moon, so it never matches
        // itself, and the loop stops at the first match.
        for (MegaBossEntity other : mega.m_9236_().m_45976_(MegaBossEntity.class, mega.m_20191_().m_82400_(90.0))) {
            if (other.getKind() == MegaGuardType.SUN && !other.isSecondaryForm()) {
                lightDir = other.m_20318_(partialTicks).m_82546_(mega.m_20318_(partialTicks)).m_82541_();
                break;
            }
        }
        // Camera-side fallback, measured from half the guard's height as for the Sun.
        Vec3 to = lightDir != null ? lightDir : cameraDirection(mega, mega.m_20206_() * 0.5f);
        float lx = (float) to.f_82479_;
        float ly = (float) to.f_82480_;
        float lz = (float) to.f_82481_;
        ShapeDrawer.drawSphere(emissive, poseStack.m_85850_().m_252922_(), 0, 0, 0, radius, 20, 30,
                (dx, dy, dz, out) -> {
                    // Noise under 0.42 darkens a patch to 62%, and a second, finer noise above 0.8
                    // adds 80% specks. Both use a fixed 0 time, so the pattern does not drift.
                    float crater = ShapeDrawer.noise(dx * 2.4f + 3, dy * 2.4f, dz * 2.4f - 1, 0f) < 0.42f ? 0.62f : 1f;
                    float speck = ShapeDrawer.noise(dx * 7f, dy * 7f, dz * 7f, 0f) > 0.8f ? 0.8f : 1f;
                    // The dark side keeps 0.12 before the crater and speck factors. With lit 0 the
                    // colour is 0.03, 0.04, 0.08, and fully lit faces lean blue.
                    float lit = (0.12f + 0.88f * Math.max(0f, dx * lx + dy * ly + dz * lz)) * crater * speck;
                    out[0] = 0.03f + 0.86f * lit;
                    out[1] = 0.04f + 0.89f * lit;
                    out[2] = 0.08f + 0.97f * lit;
                    out[3] = a;
                });

        faceCamera(poseStack);
        Matrix4f m = poseStack.m_85850_().m_252922_();
        ShapeDrawer.drawDisc(glow, m, radius * 1.7f, 0.8f, 0.88f, 1f, 0.32f * a);
        ShapeDrawer.drawDisc(glow, m, radius * 4.0f, 0.55f, 0.65f, 1f, 0.12f * a);
        // Ring about the limb.
        ShapeDrawer.drawRing(glow, m, radius * 1.45f, radius * 1.55f, 0.9f, 0.95f, 1f, 0.45f * a, 0);
        // Slowly turning flare.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(age * 0.6f));
        ShapeDrawer.drawFlare(glow, poseStack.m_85850_().m_252922_(), radius * 2.1f, radius * 0.5f,
                0.85f, 0.92f, 1f, 0.3f * a);
        // Closes the faceCamera entry, which also discards the flare's rotation.
        poseStack.m_85849_();
    }

    // Glow discs, three moonlets on tilted orbits, and a swaying flare set
    // behind the body.
    private void renderMoonRings(MegaBossEntity mega, PoseStack poseStack, VertexConsumer glow,
            VertexConsumer emissive, float a, float age) {
        faceCamera(poseStack);
        Matrix4f m = poseStack.m_85850_().m_252922_();
        ShapeDrawer.drawDisc(glow, m, 3.5f, 0.85f, 0.9f, 1f, 0.22f * a);
        ShapeDrawer.drawDisc(glow, m, 7.0f, 0.55f, 0.65f, 1f, 0.12f * a);
        poseStack.m_85849_();

        // Each moonlet on its own tilted orbit (25°, 65°, 105°).
        for (int ring = 0; ring < 3; ring++) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(25 + ring * 40));
            // Orbit speeds are 2.2, 2.9 and 3.6° per tick, and the 120° phases spread the moonlets
            // evenly.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(age * (2.2f + ring * 0.7f) + ring * 120));
            // Orbit radius 3.3, measured in the tilted and spun frame.
            poseStack.m_252880_(3.3f, 0f, 0f);
            // Moonlet lit from above, with a small glow.
            ShapeDrawer.drawSphere(emissive, poseStack.m_85850_().m_252922_(), 0, 0, 0, 0.32f, 8, 12,
                    (dx, dy, dz, out) -> {
                        float lit = 0.5f + 0.5f * Math.max(0f, dy);
                        out[0] = 0.85f * lit;
                        out[1] = 0.9f * lit;
                        out[2] = lit;
                        out[3] = a;
                    });
            // Rotation after the translation keeps the glow disc centred on the moonlet while
            // facing the camera.
            poseStack.m_252781_(this.f_114476_.m_253208_());
            ShapeDrawer.drawDisc(glow, poseStack.m_85850_().m_252922_(), 0.9f, 0.8f, 0.9f, 1f, 0.4f * a);
            poseStack.m_85849_();
        }

        // Swaying flare above and behind the body.
        poseStack.m_85836_();
        poseStack.m_252880_(0f, mega.m_20206_() * 0.33f, 0f);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_252880_(0f, 0f, -0.6f);
        // Sways between -38° and -22° about Axis.f_252403_.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-30f + 8f * Mth.m_14031_(age * 0.03f)));
        ShapeDrawer.drawFlare(glow, poseStack.m_85850_().m_252922_(), 1.9f, 0.55f, 0.9f, 0.95f, 1f, 0.7f * a);
        ShapeDrawer.drawDisc(glow, poseStack.m_85850_().m_252922_(), 2.4f, 0.8f, 0.88f, 1f, 0.25f * a);
        poseStack.m_85849_();
    }

    // --- Void: a faint near-black sphere, a tilted turning ring and a
    // camera-facing rim. ---
    private void renderVoidBody(PoseStack poseStack, VertexConsumer glow, VertexConsumer emissive,
            float a, float age) {
        // Fixed size: unlike the Sun and Moon, only alpha fades with a here.
        float radius = 0.6f;
        ShapeDrawer.drawSphere(emissive, poseStack.m_85850_().m_252922_(), 0, 0, 0, radius, 10, 14,
                (dx, dy, dz, out) -> {
                    out[0] = 0.02f;
                    out[1] = 0.0f;
                    out[2] = 0.04f;
                    out[3] = 0.35f * a;
                });

        // Thin accretion ring, ~70°, slowly turning.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(70.0f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(age * 3.0f));
        // Spans 0.78 to 1.56, just outside the sphere.
        ShapeDrawer.drawFlatRing(glow, poseStack.m_85850_().m_252922_(),
                0, radius * 1.3f, radius * 2.6f, 0.55f, 0.2f, 0.9f, 0.14f * a, 0);
        poseStack.m_85849_();

        faceCamera(poseStack);
        // Spans 0.612 to 0.78, meeting the inner edge of the turning ring.
        ShapeDrawer.drawRing(glow, poseStack.m_85850_().m_252922_(), radius * 1.02f, radius * 1.3f,
                0.8f, 0.5f, 1f, 0.22f * a, 0);
        poseStack.m_85849_();
    }

    private void renderVoidRift(MegaBossEntity mega, PoseStack poseStack, VertexConsumer glow,
            VertexConsumer emissive, float a, float age) {
        // Near-black core sphere.
        ShapeDrawer.drawSphere(emissive, poseStack.m_85850_().m_252922_(), 0, 0, 0, 1.1f * a, 14, 20,
                (dx, dy, dz, out) -> {
                    out[0] = 0.0f;
                    out[1] = 0.0f;
                    out[2] = 0.01f;
                    out[3] = 1.0f;
                });

        // Three concentric accretion bands on one tilted, turning plane,
        // bright inside fading outward.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(72.0f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(age * 2.5f));
        Matrix4f rm = poseStack.m_85850_().m_252922_();
        // Bands meet edge to edge at 2.4 and 4.2, and their alphas drop with each band outward.
        ShapeDrawer.drawFlatRing(glow, rm, 0, 1.25f, 2.4f, 1.0f, 0.55f, 0.9f, 0.75f * a, 0.35f * a);
        ShapeDrawer.drawFlatRing(glow, rm, 0, 2.4f, 4.2f, 0.7f, 0.25f, 1.0f, 0.35f * a, 0.12f * a);
        ShapeDrawer.drawFlatRing(glow, rm, 0, 4.2f, 6.5f, 0.35f, 0.1f, 0.8f, 0.12f * a, 0);
        poseStack.m_85849_();

        // Camera-facing rim ring and a wide violet glow.
        faceCamera(poseStack);
        Matrix4f face = poseStack.m_85850_().m_252922_();
        ShapeDrawer.drawRing(glow, face, 1.1f, 1.45f, 0.95f, 0.7f, 1f, 0.85f * a, 0);
        ShapeDrawer.drawDisc(glow, face, 9.0f, 0.4f, 0.1f, 0.8f, 0.14f * a);
        poseStack.m_85849_();

        // Three orbs circling the rift, bright and spiked while the void shield
        // is up, faintly pulsing otherwise.
        boolean shielded = mega.isVoidShield();
        for (int i = 0; i < 3; i++) {
            poseStack.m_85836_();
            // Tilts are -20°, 10° and 40°, and every orb circles at 4.5° per tick at radius 3.7.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-20 + i * 30));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 4.5f + i * 120));
            poseStack.m_252880_(3.7f, 0f, 0f);
            poseStack.m_252781_(this.f_114476_.m_253208_());
            Matrix4f om = poseStack.m_85850_().m_252922_();
            if (shielded) {
                ShapeDrawer.drawDisc(glow, om, 1.3f, 0.95f, 0.85f, 1f, 0.9f * a);
                ShapeDrawer.drawSpikes(glow, om, 8, 0.15f, 1.1f, 0.06f, age * 0.05f, age,
                        1f, 0.95f, 1f, 0.8f * a);
            } else {
                ShapeDrawer.drawDisc(glow, om, 0.5f, 0.6f, 0.3f, 0.9f,
                        0.2f * a * (0.5f + 0.5f * Mth.m_14031_(age * 0.8f + i)));
            }
            poseStack.m_85849_();
        }
    }

    @Override
    protected boolean m_6512_(@NotNull MegaBossEntity entity) {
        // Returns false for every guard, regardless of state.
        return false;
    }

    @Override
    protected void m_7546_(@NotNull MegaBossEntity entity, @NotNull PoseStack poseStack, float partialTicks) {
        // Uses the value stored in m_7392_ for this entity.
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    protected void m_7523_(@NotNull MegaBossEntity entity, @NotNull PoseStack poseStack,
            float ageInTicks, float rotationYaw, float partialTicks) {
        // Rotates by 180° minus rotationYaw about Axis.f_252436_. A yaw of 0 gives a 180° turn.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - rotationYaw));
    }
}
