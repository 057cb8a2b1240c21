package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.stellar.guard.mega.EventHorizonEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Draws the event horizon: an opaque black sphere, a tilted rotating accretion disc,
 * and a camera-facing ring with a wide glow. Fully hand-built, no model resources.
 */
public class EventHorizonRenderer extends EntityRenderer<EventHorizonEntity> {

    public EventHorizonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0f; // no shadow
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull EventHorizonEntity e) {
        return InventoryMenu.f_39692_;
    }

    @Override
    public void m_7392_(@NotNull EventHorizonEntity e, float yaw, float pt, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light) {
        float age = e.f_19797_ + pt;
        // Opens over the first 20 ticks and closes over the 20 ticks before age 400.
        float open = Mth.m_14036_(age / 20f, 0f, 1f) * Mth.m_14036_((400f - age) / 20f, 0f, 1f);
        // For example, age 10 gives open 0.5 and radius 0.6. The radius stays at 1.2 from age 20
        // to 380 and is 0 from age 400 on.
        float rad = 1.2f * open;
        // Nothing is drawn once the radius is under 0.02, which covers every age from 400 on.
        if (rad < 0.02f) return;
        VertexConsumer body = buffers.m_6299_(MegaRenderTypes.BODY);

        // The event horizon: a black sphere.
        pose.m_85836_();
        // This push is only popped at the end, so the disc, ring and glow are all centred on the
        // sphere 1.2 up.
        pose.m_252880_(0, 1.2f, 0);
        MegaDraw.sphere(body, pose.m_85850_().m_252922_(), 0, 0, 0, rad, 14, 20,
                (nx, ny, nz, c) -> {
                    // Every vertex gets the same near-black and the normal is ignored, so the
                    // sphere has no shading.
                    c[0] = 0f; c[1] = 0f; c[2] = 0.01f; c[3] = 1f;
                });
        // Fetched only once the sphere is written: getting it ends the body batch.
        VertexConsumer glow = buffers.m_6299_(MegaRenderTypes.GLOW);

        // Accretion disc - tilted, rotating rings.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(68f));
        // The disc is tilted 68 degrees, then spun 7 degrees per tick in its own plane.
        pose.m_252781_(Axis.f_252403_.m_252977_(age * 7f));
        Matrix4f d = pose.m_85850_().m_252922_();
        MegaDraw.flatRing(glow, d, 0, rad * 1.15f, rad * 2.0f, 1.0f, 0.5f, 0.95f, 0.8f * open, 0.3f * open);
        MegaDraw.flatRing(glow, d, 0, rad * 2.0f, rad * 3.4f, 0.6f, 0.2f, 1.0f, 0.3f * open, 0f);
        pose.m_85849_();

        // Camera-facing ring around the sphere, plus a wide glow.
        pose.m_252781_(this.f_114476_.m_253208_());
        Matrix4f b = pose.m_85850_().m_252922_();
        // The ring's outer edge pulses by plus or minus 6%.
        float shiver = 1.0f + 0.06f * Mth.m_14031_(age * 1.7f);
        MegaDraw.ring(glow, b, rad * 1.00f, rad * 1.30f * shiver, 0.95f, 0.7f, 1.0f, 0.9f * open, 0f);
        MegaDraw.glow(glow, b, rad * 4.5f, 0.4f, 0.1f, 0.8f, 0.18f * open);
        pose.m_85849_();
    }

    @Override
    public boolean m_5523_(@NotNull EventHorizonEntity e, @NotNull Frustum cull, double x, double y, double z) {
        return true;
    }
}
