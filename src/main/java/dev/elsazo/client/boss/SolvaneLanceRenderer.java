/*
 * Draws the lance entity as glow geometry in the GLOW render type rather than as a textured model,
 * aligned with its interpolated facing. A unit direction built from the smoothed yaw and pitch
 * places two strands from behind the entity to ahead of it, and a camera-facing glow marks the
 * tip.
 */
package dev.elsazo.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.boss.solvane.SolvaneLanceEntity;
import dev.elsazo.client.stellar.guard.MegaDraw;
import dev.elsazo.client.stellar.guard.MegaRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/** Solvane's lance in flight: a line of violet light. */
public class SolvaneLanceRenderer extends EntityRenderer<SolvaneLanceEntity> {
    public SolvaneLanceRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(@NotNull SolvaneLanceEntity lance, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light) {
        // Yaw is blended with the angle-aware lerp, so a turn across plus or minus 180 degrees
        // takes the short way. Pitch uses a plain lerp, and both angles are converted to radians.
        float yr = Mth.m_14189_(partialTick, lance.f_19859_, lance.m_146908_()) * ((float) Math.PI / 180F);
        float pr = Mth.m_14179_(partialTick, lance.f_19860_, lance.m_146909_()) * ((float) Math.PI / 180F);
        // These form a unit vector, so yaw 0 and pitch 0 give (0, 0, 1), and tail and head act as
        // lengths in blocks: 2.6 behind the entity and 0.9 ahead of it.
        float dx = Mth.m_14031_(yr) * Mth.m_14089_(pr);
        float dy = Mth.m_14031_(pr);
        float dz = Mth.m_14089_(yr) * Mth.m_14089_(pr);

        VertexConsumer cons = buffers.m_6299_(MegaRenderTypes.GLOW);
        Matrix4f mat = pose.m_85850_().m_252922_();
        float tail = 2.6F, head = 0.9F;
        // The pulse swings between 0.70 and 1.00, driven by the tick count plus the partial tick,
        // so the shaft width and glow size change smoothly between ticks.
        float pulse = 0.85F + 0.15F * Mth.m_14031_((lance.f_19797_ + partialTick) * 1.3F);

        // The shaft: violet body, white core.
        MegaDraw.strand(cons, mat,
                -dx * tail, -dy * tail, -dz * tail, dx * head, dy * head, dz * head,
                0.24F * pulse, 0.62F, 0.32F, 1.0F, 0.85F);
        // The white core starts at 80% of the tail, 2.08 behind the entity, so the violet shaft
        // extends past the core's rear end.
        MegaDraw.strand(cons, mat,
                -dx * tail * 0.8F, -dy * tail * 0.8F, -dz * tail * 0.8F, dx * head, dy * head, dz * head,
                0.08F, 1.0F, 1.0F, 1.0F, 1.0F);

        // The head: a bright point, billboarded toward the camera.
        pose.m_85836_();
        pose.m_252880_(dx * head, dy * head, dz * head);
        // Moves the origin to the tip and applies the camera rotation so the flat glow quads face
        // the viewer. The push before and the pop after restore the matrix before the base
        // renderer runs.
        pose.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
        MegaDraw.glow(cons, pose.m_85850_().m_252922_(), 0.9F * pulse, 0.75F, 0.5F, 1.0F, 0.8F);
        MegaDraw.glow(cons, pose.m_85850_().m_252922_(), 0.35F, 1.0F, 1.0F, 1.0F, 0.9F);
        pose.m_85849_();

        super.m_7392_(lance, yaw, partialTick, pose, buffers, light);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull SolvaneLanceEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
