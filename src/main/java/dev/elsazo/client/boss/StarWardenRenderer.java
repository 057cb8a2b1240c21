/*
 * Renders SeraphielBoss with StarWardenModel and its base texture, scaled uniformly by 1.4, plus a
 * glow overlay from a second texture that, unlike Solvane's, is never switched off.
 */
package dev.elsazo.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

import dev.elsazo.boss.seraphiel.SeraphielBoss;

import org.jetbrains.annotations.NotNull;

/**
 * Star Warden renderer: the {@link StarWardenModel} scaled up, with an
 * emissive glow layer.
 */
public class StarWardenRenderer extends MobRenderer<SeraphielBoss, StarWardenModel<SeraphielBoss>> {
    private static final ResourceLocation texture =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/star_warden.png");
    /** Self-glow texture for the emissive overlay. */
    private static final ResourceLocation glowTexture =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/star_warden_glow.png");

    public StarWardenRenderer(EntityRendererProvider.Context ctx) {
        // The model is baked once from createBodyLayer; 0.5 is the shadow radius passed to
        // MobRenderer.
        super(ctx, new StarWardenModel<>(StarWardenModel.createBodyLayer().m_171564_()), 0.5f);
        this.m_115326_(new EyesLayer<>(this) {
            @Override
            @NotNull
            public RenderType m_5708_() {
                // Builds the overlay's render type from glowTexture, so the layer samples the glow
                // image rather than texture.
                return RenderType.m_110488_(glowTexture);
            }
        });
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull SeraphielBoss boss) {
        return texture;
    }

    @Override
    protected void m_7546_(@NotNull SeraphielBoss boss, PoseStack stack, float partialTickTime) {
        // One factor on all three axes keeps the proportions, so the wings and ring grow by 1.4
        // along with the body.
        float s = 1.4f;
        stack.m_85841_(s, s, s);
    }

}
