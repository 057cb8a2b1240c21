/*
 * Draws the backpack entity as six untextured coloured boxes at a fixed yaw for each entity. Every
 * colour channel is scaled by the sky-light level taken from the packed light value. The boxes are
 * pushed onto one pose level, which is popped before the base renderer runs. addBox emits four
 * vertices for each face and tints each face with a fixed shade factor.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Draws the backpack entity as flat-colored boxes, dimmed by sky light
 * down to a 0.35 floor.
 */
public class BackpackEntityRenderer extends EntityRenderer<dev.elsazo.backpack.BackpackEntity> {
    public BackpackEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // This 0.35 goes into a field of the base renderer and is separate from the brightness
        // floor used in m_7392_.
        this.f_114477_ = 0.35f;
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull dev.elsazo.backpack.BackpackEntity entity) {
        // The boxes are untextured; the block atlas fills the contract.
        return InventoryMenu.f_39692_;
    }

    @Override
    public void m_7392_(@NotNull dev.elsazo.backpack.BackpackEntity entity, float yaw, float pt,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int light) {
        poseStack.m_85836_();
        // Fixed rotation derived from the entity id rather than its yaw.
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) ((entity.m_19879_() * 47) % 360)));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_269166_());
        // Bits 20 to 23 of the packed light hold sky light, and block light is ignored; sky 6
        // gives 0.4, while sky 3 gives 0.2, which is raised to 0.35.
        float b = Math.max(0.35f, (light >> 20 & 0xF) / 15f);
        addBox(vc, pose, -0.30f, 0.00f, -0.18f, 0.30f, 0.62f, 0.18f, 0.42f * b, 0.27f * b, 0.14f * b); // bag
        addBox(vc, pose, -0.31f, 0.42f, -0.19f, 0.31f, 0.66f, 0.19f, 0.33f * b, 0.20f * b, 0.10f * b); // lid
        addBox(vc, pose, -0.20f, 0.08f, 0.18f, 0.20f, 0.34f, 0.26f, 0.36f * b, 0.23f * b, 0.12f * b); // buckle
        addBox(vc, pose, -0.20f, 0.00f, -0.23f, -0.13f, 0.60f, -0.18f, 0.20f * b, 0.13f * b, 0.07f * b); // handle L
        addBox(vc, pose, 0.13f, 0.00f, -0.23f, 0.20f, 0.60f, -0.18f, 0.20f * b, 0.13f * b, 0.07f * b); // handle R
        addBox(vc, pose, -0.04f, 0.36f, 0.19f, 0.04f, 0.46f, 0.21f, 0.85f * b, 0.70f * b, 0.25f * b); // gem core
        poseStack.m_85849_();
        // The base renderer is called after the pop, so its drawing is not rotated with the boxes.
        super.m_7392_(entity, yaw, pt, poseStack, buffer, light);
    }

    /** One flat-colored box; each face gets a fixed shade factor. */
    private static void addBox(VertexConsumer vc, Matrix4f pose,
                               float x0, float y0, float z0, float x1, float y1, float z1,
                               float r, float g, float bl) {
        // Each row holds four corners as x, y, z triples, followed by the face's shade at index
        // 12.
        float[][] faces = {
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 1.0f}, // +z
                {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0.80f}, // -z
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, 0.70f}, // -x
                {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 0.70f}, // +x
                {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 1.10f}, // +y
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0.50f}, // -y
        };
        for (float[] f : faces) {
            float shade = f[12];
            for (int i = 0; i < 4; i++) {
                // Colours are clamped to 1 because the top face's 1.10 shade can push a channel
                // above 1; for example, 0.95 becomes 1.045 and is capped at 1.
                vc.m_252986_(pose, f[i * 3], f[i * 3 + 1], f[i * 3 + 2])
                        .m_85950_(Math.min(1f, r * shade), Math.min(1f, g * shade),
                                Math.min(1f, bl * shade), 1f)
                        .m_5752_();
            }
        }
    }
}
