/*
 * Draws the Solvane boss as SolvaneModel scaled by scale with a glow overlay layer, then paints a
 * camera-facing halo of rings and spikes through ShapeDrawer after the model. isBlinking ties the
 * pieces together: on the same ticks it hides the overlay and makes m_7546_ jitter the model. Halo
 * colour follows the eclipse and tithing flags, and isCloned lowers the halo's alpha.
 */
package dev.elsazo.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.client.stellar.guard.GlowRenderType;
import dev.elsazo.client.stellar.guard.ShapeDrawer;

import org.jetbrains.annotations.NotNull;

/**
 * Solvane's boss renderer:
 *
 *   - The model is scaled up and gets an emissive glow layer that flickers
 *     off while the boss is unstable.
 *   - {@link #m_7523_} applies only the body yaw.
 *   - Eclipse and Tithing phases tint the halo drawn around the boss.
 *   - The halo (rings and spikes) is drawn as additive camera-facing
 *     shapes at chest height.
 */
public class SolvaneRenderer extends MobRenderer<SolvaneEntity, SolvaneModel<SolvaneEntity>> {
    private static final ResourceLocation texture =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/solvane.png");
    /** Self-glow texture for the emissive overlay. */
    private static final ResourceLocation glowTexture =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/solvane_glow.png");

    /**
     * Applied on all three axes in m_7546_, and the jitter translation made after it is multiplied
     * by it as well.
     */
    static final float scale = 4F;

    public SolvaneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SolvaneModel<>(SolvaneModel.createBodyLayer().m_171564_()), 3.4f);
        this.m_115326_(new EyesLayer<>(this) {
            @Override
            public void m_6494_(@NotNull PoseStack stack, @NotNull MultiBufferSource bufferSource, int packedLight,
                                @NotNull SolvaneEntity entity, float limbSwing, float limbSwingAmount, float partialTicks,
                                float ageInTicks, float netHeadYaw, float headPitch) {
                // Returning before the super call skips the whole overlay for this frame, which
                // produces the flicker.
                if (isBlinking(entity)) return;
                super.m_6494_(stack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                        partialTicks, ageInTicks, netHeadYaw, headPitch);
            }

            @Override
            @NotNull
            public RenderType m_5708_() {
                return RenderType.m_110488_(glowTexture);
            }
        });
    }

    /** True while the glow layer flickers off; the model also jitters then. */
    static boolean isBlinking(SolvaneEntity entity) {
        // (f_19797_ + 7 × m_19879_) mod 37 below 2 holds on 2 of every 37 ticks, e.g. sums 74 and
        // 75 blink and 76 does not; the id term staggers the windows between entities. Entities
        // that are not cloned never blink.
        return entity.isCloned() && (entity.f_19797_ + entity.m_19879_() * 7) % 37 < 2;
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull SolvaneEntity entity) {
        return texture;
    }

    @Override
    protected void m_7546_(@NotNull SolvaneEntity entity, PoseStack stack, float partialTickTime) {
        stack.m_85841_(scale, scale, scale);
        if (isBlinking(entity)) {
            // Sine and cosine at rates 3.1 and 2.3 shake x and z by up to 0.02, which after the 4×
            // scale is 0.08 in the unscaled frame; y is left alone.
            stack.m_85837_(0.02 * Mth.m_14031_(entity.f_19797_ * 3.1f), 0, 0.02 * Mth.m_14089_(entity.f_19797_ * 2.3f));
        }
    }

    /**
     * The turn is 180 minus the yaw in degrees, e.g. a yaw of 30 gives 150.
     */
    @Override
    protected void m_7523_(@NotNull SolvaneEntity entity, PoseStack poseStack,
                           float ageInTicks, float rotationYaw, float partialTicks) {
        // Only the body yaw; the vanilla death and sleeping rotations are skipped.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180 - rotationYaw));
    }

    @Override
    public void m_7392_(@NotNull SolvaneEntity entity, float entityYaw, float partialTicks,
                        @NotNull PoseStack stack, @NotNull MultiBufferSource bufferSource, int packedLight) {
        super.m_7392_(entity, entityYaw, partialTicks, stack, bufferSource, packedLight);
        renderEffects(entity, entityYaw, partialTicks, stack, bufferSource, packedLight);
    }

    private void renderEffects(SolvaneEntity entity, float entityYaw, float partialTicks,
                               PoseStack stack, MultiBufferSource bufferSource, int packedLight) {
        float t = entity.f_19797_ + partialTicks;
        boolean eclipse = entity.isEclipse();
        boolean tithing = entity.isTithing();

        // Eclipse is tested first, so it wins when both flags hold: eclipse gives (1, 0.25, 0.20),
        // tithing alone (1, 0.18, 0.30), neither (0.62, 0.32, 1).
        float gR = eclipse ? 1.0f : (tithing ? 1.0f : 0.62f);
        float gG = eclipse ? 0.25f : (tithing ? 0.18f : 0.32f);
        float gB = eclipse ? 0.20f : (tithing ? 0.30f : 1.0f);

        // Cloned entities get 70% of the halo alpha, e.g. the ring's 0.30 becomes 0.21 and the
        // spikes' 0.22 becomes 0.154.
        float prism = entity.isCloned() ? 0.7f : 1f;

        // Halo position at chest height.
        stack.m_85836_();
        // Lifts the halo to 60% of the entity height, e.g. 4.8 for a height of 8; this comes
        // before the camera rotation so the lift stays vertical.
        stack.m_85837_(0, entity.m_20206_() * 0.60, 0);
        stack.m_252781_(Minecraft.m_91087_().f_91063_
                .m_109153_().m_253121_());

        VertexConsumer glowBuffer = bufferSource.m_6299_(GlowRenderType.GLOW_TYPE);

        // --- Tinted firmament ring. ---
        float spread = 10f + 0.8f * Mth.m_14031_(t * 0.06f);
        // spread swings between 9.2 and 10.8 with t; at 10 this ring is given 4.5 and 10.5 and the
        // rim below 9.5 and 10, so the rim follows the ring's outer edge.
        ShapeDrawer.drawRing(glowBuffer, stack.m_85850_().m_252922_(), spread * 0.45f, spread * 1.05f,
                gR, gG, gB, 0.30f * prism, 0f);

        // Radiating spikes.
        ShapeDrawer.drawSpikes(glowBuffer, stack.m_85850_().m_252922_(), 16, spread * 0.5f, 11f, 0.3f,
                -t * 0.003f, t, 1f,
                eclipse ? 0.5f : 0.85f, eclipse ? 0.35f : 0.5f, 0.22f * prism);

        // Thin bright rim.
        ShapeDrawer.drawRing(glowBuffer, stack.m_85850_().m_252922_(), spread * 0.95f, spread * 1.0f,
                1.0f, 0.85f, 0.55f, 0.0f, 0.30f * prism);

        // Pops the pose pushed before the lift, so the translation and camera rotation stay out of
        // later draws.
        stack.m_85849_();
    }

}
