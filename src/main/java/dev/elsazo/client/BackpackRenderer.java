/*
 * Draws a backpack entity as six untextured, solid-coloured boxes, with no texture sampling. The
 * render method saves the pose, turns the model about the vertical axis by an angle taken from the
 * entity id, and scales every colour by a light factor. It then calls box once per part, restores
 * the pose and hands on to the parent render. box writes four corners for each of the six faces
 * and multiplies the colour by a per-face brightness factor.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.backpack.BackpackEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class BackpackRenderer extends EntityRenderer<BackpackEntity> {
    public BackpackRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.35f;
    }

    @Override @NotNull
    public ResourceLocation m_5478_(@NotNull BackpackEntity e) { return InventoryMenu.f_39692_; }

    @Override
    public void m_7392_(@NotNull BackpackEntity e, float yaw, float pt, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // The angle is (id × 47) mod 360, so each entity keeps a fixed yaw; id 5 gives 235
        // degrees.
        pose.m_252781_(Axis.f_252436_.m_252977_((e.m_19879_() * 47) % 360));
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        // Plain coloured cubes, shaded by the packed sky light so it stays readable in the dark.
        VertexConsumer v = buffers.m_6299_(RenderType.m_269166_());
        // Bits 20–23 of the packed light value are read as 0–15 and divided by 15; 15 gives 1.0,
        // while 3 gives 0.2, which is raised to the 0.35 floor so the model never goes fully
        // black.
        float s = Math.max(0.35f, ((light >> 20) & 15) / 15.0f);
        float lr = 0.42f * s, lg = 0.27f * s, lb = 0.14f * s;            // leather
        float dr = 0.33f * s, dg = 0.20f * s, db = 0.10f * s;            // shaded rim
        float sr = 0.20f * s, sg = 0.13f * s, sb = 0.07f * s;            // straps
        float mr = 0.36f * s, mg = 0.23f * s, mb = 0.12f * s;            // pocket
        float br = 0.85f * s, bg = 0.70f * s, bb = 0.25f * s;            // brass buckle

        box(v, m, -0.30f, 0.00f, -0.18f, 0.30f, 0.62f, 0.18f, lr, lg, lb);   // main body
        box(v, m, -0.31f, 0.42f, -0.19f, 0.31f, 0.66f, 0.19f, dr, dg, db);   // flap lid
        box(v, m, -0.20f, 0.08f,  0.18f, 0.20f, 0.34f, 0.26f, mr, mg, mb);   // front pocket
        box(v, m, -0.20f, 0.00f, -0.23f, -0.13f, 0.60f, -0.18f, sr, sg, sb); // left strap
        box(v, m,  0.13f, 0.00f, -0.23f, 0.20f, 0.60f, -0.18f, sr, sg, sb);  // right strap
        box(v, m, -0.04f, 0.36f,  0.19f, 0.04f, 0.46f,  0.21f, br, bg, bb);  // buckle
        // The pose is popped before the parent call so the parent's drawing is not turned by this
        // entity's yaw.
        pose.m_85849_();
        super.m_7392_(e, yaw, pt, pose, buffers, light);
    }

    /** Opaque box with baked face shading (top bright, sides mid, bottom dark). */
    private static void box(VertexConsumer v, org.joml.Matrix4f m,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float r, float g, float b) {
        // Each row lists four corners as x, y, z triples, then the face's brightness factor at
        // index 12.
        float[][] f = {
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 1.00f},  // front  +Z
                {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0.80f},  // back   -Z
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, 0.70f},  // left   -X
                {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 0.70f},  // right  +X
                {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 1.10f},  // top    +Y
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0.50f},  // bottom -Y
        };
        for (float[] q : f) {
            float k = q[12];
            for (int i = 0; i < 4; i++) {
                // Colours are capped at 1 because the top face's 1.10 factor can push a channel
                // past full brightness.
                v.m_252986_(m, q[i * 3], q[i * 3 + 1], q[i * 3 + 2])
                        .m_85950_(Math.min(1f, r * k), Math.min(1f, g * k), Math.min(1f, b * k), 1f)
                        .m_5752_();
            }
        }
    }
}
