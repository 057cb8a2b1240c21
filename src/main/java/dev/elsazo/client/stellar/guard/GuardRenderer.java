/*
 * Draws guard entities with the iron golem model under the renderer's own texture and size rules.
 * Every render entry point funnels into render, which sets the shadow radius from the mini flag
 * before handing off to the parent render. The parent's scale hook routes into scale, which
 * shrinks mini guards. The texture choice reads the guard tier.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elsazo.stellar.guard.GuardEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.IronGolemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;

import org.jetbrains.annotations.NotNull;

/**
 * Renders guards with the iron golem model, using a skin chosen by tier.
 * Mini guards are drawn at reduced scale with a smaller shadow.
 */
public class GuardRenderer extends IronGolemRenderer {

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/guard.png");
    private static final ResourceLocation SKIN_STELLARITE =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/guard_stellarite.png");
    private static final ResourceLocation SKIN_CELESTIUM =
            ResourceLocation.fromNamespaceAndPath("elsazo", "textures/entity/guard_celestium.png");

    public GuardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    public void render(@NotNull IronGolem golem, float yaw, float partialTick, @NotNull PoseStack pose,
                       @NotNull MultiBufferSource buffers, int light) {
        // One renderer instance serves every guard, so the radius is reset on each call instead of
        // carrying over from the previous entity.
        this.f_114477_ = isMini(golem) ? 0.3f : 0.7f; // smaller shadow for mini guards
        super.m_7392_(golem, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Mini guards are drawn at 0.4 scale.
     */
    protected void scale(@NotNull IronGolem golem, @NotNull PoseStack pose, float partialTick) {
        if (isMini(golem)) {
            // Uniform scale: the golem model is drawn at 0.4 on all three axes.
            float s = 0.4f;
            pose.m_85841_(s, s, s);
        }
    }

    private static boolean isMini(IronGolem golem) {
        // Golems that aren't GuardEntity count as full size.
        return golem instanceof GuardEntity g && g.isMini();
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull IronGolem golem) {
        // Golems that aren't guards are treated as tier 0.
        int tier = golem instanceof GuardEntity g ? g.tier() : 0;
        // Tier 2 and above share the top skin, tier 1 has its own, and 0 or below uses the base
        // skin.
        return tier >= 2 ? SKIN_CELESTIUM : tier == 1 ? SKIN_STELLARITE : SKIN;
    }

    @Override
    public void m_7392_(@NotNull Mob mob, float yaw, float partialTick, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light) {
        // Each overload below routes to render, so the shadow update runs whichever signature is
        // called.
        render((IronGolem) mob, yaw, partialTick, pose, buffers, light);
    }

    protected void m_7546_(@NotNull LivingEntity entity, @NotNull PoseStack pose, float partialTick) {
        // The parent's scaling hook, forwarded to scale.
        scale((IronGolem) entity, pose, partialTick);
    }

    public void m_7392_(@NotNull LivingEntity entity, float yaw, float partialTick, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light) {
        render((IronGolem) entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public void m_7392_(@NotNull Entity entity, float yaw, float partialTick, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light) {
        render((IronGolem) entity, yaw, partialTick, pose, buffers, light);
    }
}
