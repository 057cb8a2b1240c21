/*
 * Draws the Seraphiel boss as a textured model scaled up 3.3 times, with an eyes layer using a
 * separate glow texture and a camera-facing glow of discs, spikes and a ring at chest height. The
 * render override returns early while the entity is shielded. Otherwise it draws the model through
 * the superclass, then pushes a pose, offsets and rotates it, draws the glow shapes into the
 * GlowRenderType buffer and pops the pose. Being enraged changes only the halo and spike colours.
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

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.client.stellar.guard.GlowRenderType;
import dev.elsazo.client.stellar.guard.ShapeDrawer;

public class SeraphielRenderer extends MobRenderer<SeraphielEntity, SeraphielModel<SeraphielEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/seraphiel.png");
    private static final ResourceLocation GLOW_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/seraphiel_glow.png");

    /** Visual mass multiplier; keeps the hitbox untouched. */
    static final float SCALE = 3.3f;

    public SeraphielRenderer(EntityRendererProvider.Context ctx) {
        // The model comes from SeraphielModel's own body layer definition, and 3.0f is the shadow
        // radius passed to MobRenderer.
        super(ctx, new SeraphielModel<>(SeraphielModel.createBodyLayer().m_171564_()), 3.0f);
        // Fullbright glowing eyes via the glow texture.
        this.m_115326_(new EyesLayer<SeraphielEntity, SeraphielModel<SeraphielEntity>>(this) {
            @Override
            public @NotNull RenderType m_5708_() {
                return RenderType.m_110488_(GLOW_TEXTURE);
            }
        });
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull SeraphielEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(@NotNull SeraphielEntity entity, PoseStack poseStack, float partialTick) {
        // Scaling here affects only the drawn model, so SCALE can change without touching
        // collision.
        poseStack.m_85841_(SCALE, SCALE, SCALE);
    }

    @Override
    protected void m_7523_(@NotNull SeraphielEntity entity, PoseStack poseStack,
                           float ageInTicks, float rotationYaw, float partialTicks) {
        // Flipped by 180° against the body yaw so the model faces its direction of travel.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
    }

    @Override
    public void m_7392_(@NotNull SeraphielEntity entity, float entityYaw, float partialTicks,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // Not drawn at all while shielded.
        if (entity.isShielded()) return;

        // The model and eyes layer are drawn first; the glow below is layered on top afterwards.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);

        // Adding partialTicks to the tick count keeps the pulse and spin smooth between ticks.
        float ticks = entity.f_19797_ + partialTicks;
        boolean enraged = entity.isEnraged();

        // Glow at her heart: face-on halo + spokes + ring. These are turned to face
        // the camera, so they're visible from every angle.
        poseStack.m_85836_();
        // Lifts the glow to 62% of the entity height.
        poseStack.m_85837_(0.0, entity.m_20206_() * 0.62, 0.0);
        // Applies the camera's rotation so the flat shapes always face the viewer.
        poseStack.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
        VertexConsumer glow = buffer.m_6299_(GlowRenderType.GLOW_TYPE);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // The radius pulses between 7.9 and 9.1 around 8.5, so the core (0.45r) is about 3.8 at
        // rest.
        float r = 8.5f + 0.6f * Mth.m_14031_(ticks * 0.07f);
        // Halo disc, recoloured when enraged.
        ShapeDrawer.drawDisc(glow, pose, r, 1.0f,
                enraged ? 0.35f : 0.82f, enraged ? 0.25f : 0.45f, enraged ? 0.5f : 0.34f);
        // Brighter core.
        ShapeDrawer.drawDisc(glow, pose, r * 0.45f, 1.0f, 0.95f, 0.8f, 0.35f);
        // Spinning star-spikes.
        ShapeDrawer.drawSpikes(glow, pose, 20, 2.0f, 10.0f, 0.25f,
                ticks * 0.004f, ticks, 1.0f,
                enraged ? 0.5f : 0.9f, enraged ? 0.4f : 0.6f, 0.24f);
        // Outer orbit ring.
        ShapeDrawer.drawRing(glow, pose, r * 0.9f, r * 0.95f, 1.0f, 0.9f, 0.6f, 0.0f, 0.25f);
        // Pops the pose pushed before the glow, so the offset and camera rotation do not carry
        // over to later drawing.
        poseStack.m_85849_();
    }
}
