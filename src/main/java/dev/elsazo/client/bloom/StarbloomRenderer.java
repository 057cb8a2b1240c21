/*
 * Draws a Starbloom's light effects each frame from its level and the game clock, using quads
 * placed through the pose stack. The render method picks the level and builds a time value with a
 * per-block phase offset. It then derives a tint from the level's particle colour and draws the
 * centre sparkle, the orbiters and, at the top level, the halo. Each push/pop pair keeps one
 * element's transforms from leaking into the next. drawQuad emits each quad through drawVertex
 * with both windings so it shows from either side.
 */
package dev.elsazo.client.bloom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.bloom.StarbloomBlock;
import dev.elsazo.bloom.StarbloomBlockEntity;
import dev.elsazo.bloom.StarbloomLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the Starbloom's glow: a camera-facing sparkle above the block, orbiting sparkles from
 * level 4 on, and a slowly rotating halo at level 10.
 */
public class StarbloomRenderer implements BlockEntityRenderer<StarbloomBlockEntity> {

    private static final ResourceLocation SPARKLE_TEXTURE = ResourceLocation.fromNamespaceAndPath("elsazo", "textures/block/starbloom_sparkle.png");
    private static final ResourceLocation HALO_TEXTURE = ResourceLocation.fromNamespaceAndPath("elsazo", "textures/block/starbloom_halo.png");

    public StarbloomRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public boolean m_5932_(@NotNull StarbloomBlockEntity blockEntity) {
        return false;
    }

    @Override
    public void m_6922_(StarbloomBlockEntity blockEntity, float partialTick, @NotNull PoseStack poseStack,
            @NotNull MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.m_58900_();
        // The block state's LEVEL property is used when present; the block entity's own level is
        // the fallback.
        int level = state.m_61138_(StarbloomBlock.LEVEL) ? state.m_61143_(StarbloomBlock.LEVEL) : blockEntity.getStarLevel();
        // Offset by block position so neighbouring blooms shimmer out of phase.
        float time = (blockEntity.m_58904_() == null ? 0L : blockEntity.m_58904_().m_46467_()) + partialTick
                + (blockEntity.m_58899_().hashCode() & 0x7F);

        // Each channel is mapped from 0..255 into 0.55..1.0, so a zero channel still gives 0.55
        // and the sparkle is never fully dark; for example, a channel of 128 gives 0.55 + 0.45 ×
        // 128/255 ≈ 0.78.
        int color = StarbloomLevel.getParticleColor(level);
        float r = 0.55f + 0.45f * ((color >> 16) & 0xFF) / 255f;
        float g = 0.55f + 0.45f * ((color >> 8) & 0xFF) / 255f;
        float b = 0.55f + 0.45f * (color & 0xFF) / 255f;
        // Height of the sparkles above the block's base; levels 4 and up sit 0.06 higher.
        double base = level <= 3 ? 0.80 : 0.86;

        VertexConsumer sparkle = bufferSource.m_6299_(RenderType.m_110488_(SPARKLE_TEXTURE));
        // Half-width of the quad: it grows 0.025 per level and pulses by a factor between 0.70 and
        // 1.0 about every 78 ticks; for example, level 10 gives 0.55, pulsing between 0.385 and
        // 0.55.
        float size = (0.30f + 0.025f * level) * (0.85f + 0.15f * (float) Math.sin(time * 0.08));

        // The centre sparkle — always present, billboarded so it always faces the camera.
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, base, 0.5);
        poseStack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        // After facing the camera, the quad spins in its own plane by time × 0.6 degrees.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(time * 0.6f));
        drawQuad(poseStack, sparkle, size, r, g, b, 1f);
        poseStack.m_85849_();

        // Orbiting sparkles: two from level 4, three from level 7, four at level 10.
        int orbiters = level >= 10 ? 4 : level >= 7 ? 3 : level >= 4 ? 2 : 0;
        for (int i = 0; i < orbiters; i++) {
            // Orbiters are spaced evenly by 2π / orbiters and advance 0.05 radians per tick, one
            // lap about every 126 ticks; the radius wobbles between 0.26 and 0.34.
            double angle = time * 0.05 + i * Math.PI * 2.0 / orbiters;
            double radius = 0.30 + 0.04 * Math.sin(time * 0.07 + i);
            poseStack.m_85836_();
            // Each orbiter's vertical bob uses a phase of i × 1.7, so the orbiters do not rise and
            // fall together.
            poseStack.m_85837_(
                    0.5 + Math.cos(angle) * radius,
                    base + 0.05 * Math.sin(time * 0.11 + i * 1.7),
                    0.5 + Math.sin(angle) * radius);
            poseStack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
            drawQuad(poseStack, sparkle, 0.07f, r, g, b, 1f);
            poseStack.m_85849_();
        }

        // The halo at the top level — flat and slowly rotating.
        if (level >= 10) {
            // The halo takes its own buffer and render type, separate from the sparkle buffer.
            VertexConsumer halo = bufferSource.m_6299_(RenderType.m_234338_(HALO_TEXTURE));
            poseStack.m_85836_();
            poseStack.m_85837_(0.5, 1.05 + 0.02 * Math.sin(time * 0.06), 0.5);
            // Order matters here: the 90° turn about X lays the quad flat, then the turn before it
            // spins that flat quad about the vertical axis.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(time * 0.8f));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
            drawQuad(poseStack, halo, 0.30f, 1f, 1f, 1f, 1f);
            poseStack.m_85849_();
        }
    }

    private static void drawQuad(PoseStack poseStack, VertexConsumer buffer, float size, float r, float g, float b, float a) {
        // Both matrices come from the current pose, so the caller's translations and rotations
        // place the quad.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Vertices lie at ± size around the origin, so size is half the side length; the first
        // four trace the face one way and the last four repeat the corners in reverse, giving a
        // back face so the quad is seen from both sides.
        drawVertex(buffer, matrix, normal, -size, -size, r, g, b, a, 0f, 1f);
        drawVertex(buffer, matrix, normal, size, -size, r, g, b, a, 1f, 1f);
        drawVertex(buffer, matrix, normal, size, size, r, g, b, a, 1f, 0f);
        drawVertex(buffer, matrix, normal, -size, size, r, g, b, a, 0f, 0f);
        drawVertex(buffer, matrix, normal, -size, size, r, g, b, a, 0f, 0f);
        drawVertex(buffer, matrix, normal, size, size, r, g, b, a, 1f, 0f);
        drawVertex(buffer, matrix, normal, size, -size, r, g, b, a, 1f, 1f);
        drawVertex(buffer, matrix, normal, -size, -size, r, g, b, a, 0f, 1f);
    }

    private static void drawVertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, float x, float y,
                                    float r, float g, float b, float a, float u, float v) {
        // Uses a fixed overlay and a fixed light value rather than the packedLight and
        // packedOverlay passed to the render method, so light at the block does not change the
        // glow; the normal is +Z in the quad's local space.
        buffer.m_252986_(matrix, x, y, 0f).m_85950_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(normal, 0f, 0f, 1f).m_5752_();
    }
}
