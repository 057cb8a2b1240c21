/*
 * Renders a DummyEntity with the player model, a fixed texture and an armor layer, then draws a
 * floating health bar and a label above it. The entity render method and renderDummy lead to the
 * same drawing. renderDummy draws the model through the superclass and, unless the dummy is past
 * the distance cutoff, adds the bar and label inside a pushed pose that faces the camera.
 */
package dev.elsazo.client.stellar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.stellar.DummyEntity;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class TrainingDummyRenderer extends MobRenderer<DummyEntity, PlayerModel<DummyEntity>> {

    private static final ResourceLocation TEXTURE = ResourceLocation
            .withDefaultNamespace("textures/entity/player/wide/steve.png");

    /**
     * Bar size in world units after the pose flip: 1.2 wide and 0.14 tall, centred on the entity.
     */
    private static final float BAR_WIDTH = 1.2F;
    private static final float BAR_TOP = 0.14F;

    public TrainingDummyRenderer(EntityRendererProvider.Context context) {
        // Shadow radius 0.5. The false argument picks the wide-arm player model, matching the wide
        // texture.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        m_115326_(new HumanoidArmorLayer<>(this,
                                          new HumanoidModel<>(
                                                  context.m_174023_(ModelLayers.f_171164_)),
                                          new HumanoidModel<>(
                                                  context.m_174023_(ModelLayers.f_171165_)),
                                          context.m_266367_()));
    }

    /**
     * Every dummy gets the same texture, whatever its state.
     */
    public @NotNull ResourceLocation textureFor(@NotNull DummyEntity dummy) {
        return TEXTURE;
    }

    public void renderDummy(@NotNull DummyEntity dummy, float yaw, float partialTick, @NotNull PoseStack pose,
                            @NotNull MultiBufferSource buffer, int light) {
        // Calls the superclass render directly; calling this.m_7392_ here would loop back into
        // renderDummy.
        super.m_7392_(dummy, yaw, partialTick, pose, buffer, light);
        // When the value m_114471_ returns for the dummy exceeds 1024, only the model is drawn and
        // the bar and label are skipped.
        if (this.f_114476_.m_114471_(dummy) > 1024.0D) {
            return;
        }

        float health = dummy.m_21223_();
        float max = dummy.m_21233_();
        float absorption = dummy.m_6103_();
        // Health share clamped to 0..1. For example, 15 of 20 gives 0.75, so the red fill runs
        // from -0.6 to 0.3.
        float fraction = Math.max(0F, Math.min(1F, health / max));

        pose.m_85836_();
        // Anchors the bar 0.65 above the dummy's height, then turns it with the camera's rotation.
        // The -1 scale flips X and Y, so positive bar Y runs downward from the anchor.
        pose.m_252880_(0F, dummy.m_20206_() + 0.65F, 0F);
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_85841_(-1F, -1F, 1F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_269166_());

        float left = -BAR_WIDTH / 2F;
        float right = BAR_WIDTH / 2F;

        // Dark backing quad extends 0.02 beyond the bar on every side and is drawn first so the
        // fills sit on it.
        drawQuad(consumer, matrix, left - 0.02F, 0F - 0.02F, right + 0.02F, BAR_TOP + 0.02F,
                 0.05F, 0.05F, 0.05F, 0.85F);

        drawQuad(consumer, matrix, left, 0F, left + BAR_WIDTH * fraction, BAR_TOP, 0.85F, 0.12F,
                 0.12F, 1F);
        if (absorption > 0F) {
            // Absorption is drawn as a thin strip under the main bar, from 0.03 to 0.08 below its
            // lower edge. It is capped at a full width, so 30 absorption on 20 max still spans
            // 1.2.
            float absorptionFraction = Math.min(1F, absorption / max);
            drawQuad(consumer, matrix, left, BAR_TOP + 0.03F, left + BAR_WIDTH * absorptionFraction,
                     BAR_TOP + 0.08F, 0.95F, 0.75F, 0.15F, 1F);
        }

        // A nested pose keeps the text scale from touching the bar matrix; the inner pop restores
        // it before the outer pop.
        pose.m_85836_();
        pose.m_252880_(0F, -0.06F, -0.01F);
        // At 0.025 scale the text baseline at -12 lands at -0.06 + (-12 * 0.025) = -0.36, which
        // the earlier flip places 0.36 above the anchor.
        pose.m_85841_(0.025F, 0.025F, 0.025F);
        Matrix4f textMatrix = pose.m_85850_().m_252922_();
        int darkened = 0x50 << 24;
        // Reads as the translated name, two spaces, health to one decimal, and max as a whole
        // number, e.g. "15.5 / 20" after the name.
        String text = String.format(Locale.US, "%s  %.1f / %.0f",
                                    Component.m_237115_("entity.elsazo.training_dummy").getString(),
                                    health, max);
        float textX = -m_114481_().m_92895_(text) / 2F;
        // The same text is drawn twice at one spot: first in SEE_THROUGH mode with a faint black
        // backing (alpha 0x50), then in NORMAL mode with no backing, both at full brightness light
        // 0xF000F0.
        this.m_114481_()
            .m_271703_(text, textX, -12F, 0xFFFFFF, false, textMatrix, buffer, Font.DisplayMode.SEE_THROUGH,
                       darkened, 0xF000F0);
        this.m_114481_()
            .m_271703_(text, textX, -12F, 0xFFFFFF, false, textMatrix, buffer, Font.DisplayMode.NORMAL, 0,
                       0xF000F0);
        pose.m_85849_();

        pose.m_85849_();
    }

    /**
     * Emits the rectangle twice, the second time with the corners in reverse order, so the quad
     * exists in both windings and shows from either side.
     */
    private static void drawQuad(VertexConsumer consumer, Matrix4f matrix, float minX, float minY,
                                 float maxX, float maxY, float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, minX, minY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, minX, maxY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, maxX, maxY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, maxX, minY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, maxX, minY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, maxX, maxY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, minX, maxY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, minX, minY, 0F).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Entity rendering enters through here and always goes to renderDummy, which adds the bar and
     * label on top of the model.
     */
    @Override
    public void m_7392_(@NotNull DummyEntity dummy, float yaw, float partialTick, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffer, int light) {
        renderDummy(dummy, yaw, partialTick, pose, buffer, light);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull DummyEntity dummy) {
        return textureFor(dummy);
    }
}
