/*
 * Draws the training dummy as a player-shaped model with a fixed skin and an armor layer, then
 * adds a floating health bar and a name label above it. The render method first lets the parent
 * draw the body. Beyond 32 blocks it returns early; otherwise it pushes a camera-facing pose and
 * draws flat colored quads through the static quad helper. The dummy's hp, max and absorb values
 * set the bar widths and the label text, and each pose push is popped before returning.
 */
package dev.elsazo.client.stellar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.stellar.TrainingDummy;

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

/**
 * Maniquí con skin de jugador (Steve) y su armadura, más una barra de vida propia
 * con la absorción debajo.
 */
public class DummyRenderer extends MobRenderer<TrainingDummy, PlayerModel<TrainingDummy>> {

    /**
     * Returned for every dummy, so all dummies share one texture.
     */
    private static final ResourceLocation SKIN =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    // Barra (tamaño en el mundo); se dibuja hasta 32 bloques de distancia.
    private static final float BAR_W = 1.2f;
    private static final float BAR_H = 0.14f;

    public DummyRenderer(EntityRendererProvider.Context ctx) {
        // The third argument is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.5f);
        // Armadura: la dummy viste las piezas que se le pongan encima.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_)),
                ctx.m_266367_()));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull TrainingDummy dummy) {
        return SKIN;
    }

    @Override
    public void m_7392_(@NotNull TrainingDummy dummy, float yaw, float partialTick,
                       @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light) {
        // Body and armor are drawn before the range check, so only the bar and label vanish past
        // 32 blocks.
        super.m_7392_(dummy, yaw, partialTick, pose, buffers, light);
        // Compared with 1024, the square of 32, so this is a squared distance and no root is
        // needed.
        if (this.f_114476_.m_114471_(dummy) > 32.0 * 32.0) return;

        float hp = dummy.m_21223_();
        float max = dummy.m_21233_();
        float absorb = dummy.m_6103_();
        // Clamped to 0..1 so the red bar stays inside the background; hp 5 with max 20 gives 0.25,
        // a red width of 0.3.
        float frac = Math.max(0f, Math.min(1f, hp / max));

        pose.m_85836_();
        // Lifted 0.65 above the dummy's height; the rotation then turns the bar toward the camera
        // and the negative scale mirrors x and y.
        pose.m_252880_(0, dummy.m_20206_() + 0.65f, 0);
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_85841_(-1f, -1f, 1f);
        // Taken after the transforms, so the quad coordinates below are in bar units.
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer v = buffers.m_6299_(RenderType.m_269166_());

        // Fondo oscuro.
        float x0 = -BAR_W / 2f, x1 = BAR_W / 2f, y0 = 0f, y1 = BAR_H;
        // The background extends 0.02 beyond the bar on every side.
        quad(v, m, x0 - 0.02f, y0 - 0.02f, x1 + 0.02f, y1 + 0.02f, 0.05f, 0.05f, 0.05f, 0.85f);
        // Vida (rojo) + absorción (oro).
        quad(v, m, x0, y0, x0 + BAR_W * frac, y1, 0.85f, 0.12f, 0.12f, 1f);
        if (absorb > 0f) {
            // Measured against max, not hp; absorb 4 with max 20 gives 0.2, a strip 0.24 wide and
            // 0.05 tall that starts 0.03 past the red bar.
            float af = Math.min(1f, absorb / max);
            quad(v, m, x0, y1 + 0.03f, x0 + BAR_W * af, y1 + 0.08f, 0.95f, 0.75f, 0.15f, 1f);
        }

        // Etiqueta con nombre y vida numérica en texto.
        pose.m_85836_();
        pose.m_252880_(0, -0.06f, -0.01f);
        // At this scale the y offset of -12 passed below becomes -0.3 in bar units.
        pose.m_85841_(0.025f, 0.025f, 0.025f);
        Matrix4f tm = pose.m_85850_().m_252922_();
        // Locale.US keeps a period as the decimal separator, e.g. "Name  12.5 / 20".
        String text = String.format(Locale.US, "%s  %.1f / %.0f",
                Component.m_237115_("entity.elsazo.training_dummy").getString(), hp, max);
        // Used to center the text at -w/2.
        float w = (float) this.m_114481_().m_92895_(text);
        // The first pass draws through walls with a translucent backing, and the second, normal
        // pass puts opaque text over it; both use a fixed light value instead of the dummy's.
        this.m_114481_().m_271703_(text, -w / 2f, -12, 0xFFFFFF, false, tm, buffers,
                Font.DisplayMode.SEE_THROUGH, 0x50000000, 0xF000F0);
        this.m_114481_().m_271703_(text, -w / 2f, -12, 0xFFFFFF, false, tm, buffers,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
        // Closes the label pose; the next pop closes the bar pose, keeping the stack balanced for
        // later renders.
        pose.m_85849_();

        pose.m_85849_();
    }

    /**
     * Emits each rectangle twice with opposite vertex order, eight vertices in all, so one face
     * always points toward the viewer.
     */
    private static void quad(VertexConsumer v, Matrix4f m, float x0, float y0, float x1, float y1,
                             float r, float g, float b, float a) {
        v.m_252986_(m, x0, y0, 0f).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y1, 0f).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, 0f).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y0, 0f).m_85950_(r, g, b, a).m_5752_();
        // two-sided para que se vea sea cual sea la vuelta de los quads
        v.m_252986_(m, x1, y0, 0f).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, 0f).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y1, 0f).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y0, 0f).m_85950_(r, g, b, a).m_5752_();
    }
}
