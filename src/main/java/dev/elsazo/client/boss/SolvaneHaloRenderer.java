package dev.elsazo.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import dev.elsazo.boss.solvane.SolvaneProjectile;
import dev.elsazo.client.stellar.guard.GlowRenderType;
import dev.elsazo.client.stellar.guard.ShapeDrawer;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Renders the {@link SolvaneProjectile} as a glowing bolt: two additive
 * billboard quads stretched along its travel direction and a pair of
 * camera-facing discs at its head.
 */
public class SolvaneHaloRenderer extends EntityRenderer<SolvaneProjectile> {
    public SolvaneHaloRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(@NotNull SolvaneProjectile entity, float entityYaw, float partialTicks,
                        @NotNull PoseStack stack, @NotNull MultiBufferSource bufferSource, int packedLight) {
        // Smoothed orientation along the travel direction.
        float yaw = Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_()) * 0.017453292F;
        float pitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_()) * 0.017453292F;
        float dx = Mth.m_14031_(yaw) * Mth.m_14089_(pitch);
        float dy = Mth.m_14031_(pitch);
        float dz = Mth.m_14089_(yaw) * Mth.m_14089_(pitch);

        // All four shapes go into this one glow buffer.
        VertexConsumer glow = bufferSource.m_6299_(GlowRenderType.GLOW_TYPE);
        // Taken before the push below, so the two quads use the entity's own frame with no camera
        // rotation.
        Matrix4f pose = stack.m_85850_().m_252922_();

        // Pulse swings 0.15 either side of 0.85, so it stays between 0.70 and 1.00.
        float pulse = 0.85F + 0.15F * Mth.m_14031_((entity.f_19797_ + partialTicks) * 1.3F);

        // The bolt's tail reaches back along the travel direction, its head sits slightly ahead.
        float flareLead = 2.6F;
        float flarePullBack = 0.9F;

        // The outer quad runs from 2.6 back to 0.9 ahead along the direction, 3.5 in total.
        ShapeDrawer.drawBillboardQuad(glow, pose,
                -dx * flareLead, -dy * flareLead, -dz * flareLead,
                 dx * flarePullBack, dy * flarePullBack, dz * flarePullBack,
                 0.240F * pulse, 0.62F, 0.32F, 1.0F, 0.85F);
        // The inner quad's tail is 80% as long (2.6 × 0.8 = 2.08) but shares the same head point
        // at 0.9.
        ShapeDrawer.drawBillboardQuad(glow, pose,
                -dx * flareLead * 0.80F, -dy * flareLead * 0.80F, -dz * flareLead * 0.80F,
                 dx * flarePullBack, dy * flarePullBack, dz * flarePullBack,
                 0.080F, 1.0F, 1.0F, 1.0F, 1.0F);

        // Camera-facing discs at the bolt's head. Pop the pose so the local
        // rotation doesn't leak into other draws.
        stack.m_85836_();
        // Moves to the same head point the quads end at, so the discs cap the bolt.
        stack.m_252880_(dx * flarePullBack, dy * flarePullBack, dz * flarePullBack);
        // The camera rotation is applied only inside this push, so the discs face the viewer while
        // the quads above do not.
        stack.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
        ShapeDrawer.drawDisc(glow, stack.m_85850_().m_252922_(), 0.90F * pulse, 0.75F, 0.50F, 1.0F, 0.80F);
        ShapeDrawer.drawDisc(glow, stack.m_85850_().m_252922_(), 0.35F, 1.0F, 1.0F, 1.0F, 0.90F);
        // Must pair with the push above, or the disc translation and rotation stay on the stack
        // for later draws.
        stack.m_85849_();

        // Runs after the pop, so it sees the unmodified pose.
        super.m_7392_(entity, entityYaw, partialTicks, stack, bufferSource, packedLight);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull SolvaneProjectile entity) {
        // Required by the entity-renderer contract even though we draw manually.
        return TextureAtlas.f_118259_;
    }
}
