/*
 * Draws guard golems with the iron-golem renderer, changing per golem the texture by tier, the
 * scale and f_114477_. The overridden m_7392_ and m_7546_ only forward to renderGuard and
 * applyScale. renderGuard reaches the parent through super.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.IronGolemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;

import org.jetbrains.annotations.NotNull;

import dev.elsazo.stellar.guard.SentryGolem;

/**
 * Renderer for the guard golem: the iron-golem model with a texture chosen
 * by the guard's tier. Small guards are drawn at 0.4 scale with a smaller
 * shadow.
 */
public class GuardGolemRenderer extends IronGolemRenderer {
    private static final ResourceLocation normalTexture =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/guard.png");
    private static final ResourceLocation stellariteTexture =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/guard_stellarite.png");
    private static final ResourceLocation celestiumTexture =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/guard_celestium.png");

    public GuardGolemRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Whether the golem is a small guard. */
    private static boolean isSpecial(IronGolem golem) {
        return golem instanceof SentryGolem sentry && sentry.isSmall();
    }

    public void renderGuard(@NotNull IronGolem golem, float entityYaw, float partialTicks,
                            @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // The field sits on the renderer instance, so it is set on every call; setting it only for
        // small guards would leave 0.3 for the next normal one.
        f_114477_ = isSpecial(golem) ? 0.3f : 0.7f;
        // Calling m_7392_ without super would re-enter the override and recurse until the stack
        // overflows.
        super.m_7392_(golem, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    protected void applyScale(@NotNull IronGolem golem, @NotNull PoseStack poseStack, float partialTickTime) {
        // m_7546_ forwards here without calling its parent, so golems that aren't small get no
        // scaling in this step.
        if (isSpecial(golem)) {
            float f = 0.4f;
            poseStack.m_85841_(f, f, f);
        }
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull IronGolem golem) {
        int tier = golem instanceof SentryGolem sentry ? sentry.getTierId() : 0;
        // Non-sentry golems count as tier 0; 1 picks stellarite, any tier of 2 or more celestium,
        // and 0 or negative the normal texture.
        return tier >= 2 ? celestiumTexture : tier == 1 ? stellariteTexture : normalTexture;
    }

    // The overrides take the renderer's entity type and route to the golem-typed methods.
    @Override
    public void m_7392_(@NotNull IronGolem golem, float entityYaw, float partialTicks,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        renderGuard(golem, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected void m_7546_(@NotNull IronGolem golem, @NotNull PoseStack poseStack, float partialTickTime) {
        applyScale(golem, poseStack, partialTickTime);
    }
}
