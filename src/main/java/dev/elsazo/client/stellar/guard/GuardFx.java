/*
 * Keeps a client-side list of beams announced by GuardBeamPacket and redraws each one every frame
 * until its tick lifetime has passed. receive stamps each packet with the world's game time.
 * onRenderLevel drops expired beams, computes each beam's progress t from that start time and the
 * partial tick, and draws in world space offset by the camera. All geometry is thin crossed quads
 * built by strand and quad.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.stellar.guard.GuardBeamPacket;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client side of the guard beams: a glowing core with jagged forks and a star at the
 * struck point. Beams with color 0 also get a dark seam drawn underneath.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class GuardFx {

    /**
     * start is the game time at arrival, used for age and for seeding the jitter.
     */
    private record Beam(GuardBeamPacket packet, long start) {}
    /**
     * Copy-on-write, so rendering iterates a snapshot and a beam added mid-frame can't break the
     * loop.
     */
    private static final List<Beam> ACTIVE = new CopyOnWriteArrayList<>();

    private GuardFx() {}

    public static void receive(GuardBeamPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets that arrive while there is no level are dropped.
        if (mc.f_91073_ != null) {
            ACTIVE.add(new Beam(pkt, mc.f_91073_.m_46467_()));
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage; beams draw only after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Game time drives expiry: a 10-tick beam that started at 100 is kept through 110 and
        // dropped at 111.
        long gt = mc.f_91073_.m_46467_();
        float pt = event.getPartialTick();

        // Two passes: the dark seam first, then the light over it.
        ACTIVE.removeIf(b -> gt - b.start > b.packet.ticks());
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // Beam coordinates are world positions; shifting by minus the camera position matches the
        // camera-relative pose of this stage.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        VertexConsumer dark = buffers.m_6299_(RenderType.m_269166_());
        for (Beam b : ACTIVE) {
            if (b.packet.color() != 0) continue;
            // Progress over the lifetime, capped at 1: 5 ticks into a 10-tick beam with partial
            // tick 0 gives 0.5.
            float t = Math.min(1f, (gt - b.start + pt) / b.packet.ticks());
            // Same fade as the light pass, so the seam vanishes with its beam: t 0.5 gives (1 -
            // 0.2/0.7)^2, about 0.51.
            float fade = t < 0.3f ? 1f : (float) Math.pow(1f - (t - 0.3f) / 0.7f, 2);
            strand(dark, m, (float) b.packet.x0(), (float) b.packet.y0(), (float) b.packet.z0(),
                    (float) b.packet.x1(), (float) b.packet.y1(), (float) b.packet.z1(),
                    0.07f, 0.02f, 0f, 0.05f, 0.95f * fade);
        }
        // Flushed right away so the dark seam is already drawn when the light pass goes over it.
        buffers.m_109912_(RenderType.m_269166_());

        VertexConsumer v = buffers.m_6299_(RenderType.m_110502_());
        for (Beam b : ACTIVE) {
            float t = Math.min(1f, (gt - b.start + pt) / b.packet.ticks());
            beam(v, m, b, t);
        }
        // Popped before the final flush; the vertices were transformed when written.
        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());
    }

    private static void beam(VertexConsumer v, Matrix4f m, Beam b, float t) {
        GuardBeamPacket p = b.packet;
        // Color 0 marks the seam variant and uses a fixed fallback color; other values are packed
        // 0xRRGGBB.
        int c = p.color() == 0 ? 0x7B2CBF : p.color();
        // For example, 0xFF8000 unpacks to r 1, g about 0.50, b 0.
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, bl = (c & 0xFF) / 255f;
        // Full brightness for the first 30% of the lifetime, then fades out.
        float flash = t < 0.3f ? 1f : (float) Math.pow(1f - (t - 0.3f) / 0.7f, 2);
        float x0 = (float) p.x0(), y0 = (float) p.y0(), z0 = (float) p.z0();
        float x1 = (float) p.x1(), y1 = (float) p.y1(), z1 = (float) p.z1();

        // White core only for colored beams.
        if (p.color() != 0) {
            strand(v, m, x0, y0, z0, x1, y1, z1, 0.05f, 1f, 1f, 1f, 0.95f * flash);
        }
        // Two wider, fainter sheaths around the line soften its edge.
        strand(v, m, x0, y0, z0, x1, y1, z1, 0.16f, r, g, bl, 0.45f * flash);
        strand(v, m, x0, y0, z0, x1, y1, z1, 0.32f, r, g, bl, 0.12f * flash);

        // Jagged segments along the beam, re-seeded as t changes.
        Random rng = new Random(b.start * 7L + (long) (x0 * 3 + z1 * 5) + (long) (t * 12));
        int segs = 6;
        for (int i = 0; i < segs; i++) {
            float f0 = (float) i / segs, f1 = (float) (i + 1) / segs;
            // Each segment starts on the straight beam and ends up to 0.175 off on each axis, so
            // the pieces read as forks rather than a connected line.
            float jx = (rng.nextFloat() - 0.5f) * 0.35f;
            float jy = (rng.nextFloat() - 0.5f) * 0.35f;
            float jz = (rng.nextFloat() - 0.5f) * 0.35f;
            strand(v, m,
                    x0 + (x1 - x0) * f0, y0 + (y1 - y0) * f0, z0 + (z1 - z0) * f0,
                    x0 + (x1 - x0) * f1 + jx, y0 + (y1 - y0) * f1 + jy, z0 + (z1 - z0) * f1 + jz,
                    0.03f, 1f, 1f, 1f, 0.6f * flash);
        }

        // The star at the struck point: three crossed quads.
        float s = 0.35f * flash + 0.1f;
        // Size shrinks from 0.45 at full flash to 0.1 at the end. The first quad is a thin
        // diagonal sliver lying nearly flat; the other two stand in the XY and ZY planes.
        quad(v, m, x1 - s, y1, z1 - s, x1 + s, y1, z1 + s, x1 + s, y1 + 0.02f, z1 + s, x1 - s, y1 + 0.02f, z1 - s,
                r, g, bl, 0.5f * flash);
        quad(v, m, x1 - s, y1 - s, z1, x1 + s, y1 - s, z1, x1 + s, y1 + s, z1, x1 - s, y1 + s, z1,
                r, g, bl, 0.35f * flash);
        quad(v, m, x1, y1 - s, z1 - s, x1, y1 - s, z1 + s, x1, y1 + s, z1 + s, x1, y1 + s, z1 - s,
                r, g, bl, 0.35f * flash);
    }

    private static void strand(VertexConsumer v, Matrix4f m,
                               float x0, float y0, float z0, float x1, float y1, float z1,
                               float w, float r, float g, float b, float a) {
        // Width is offset along world X in one quad and world Z in the other, not across the
        // beam's own direction.
        quad(v, m, x0 - w, y0, z0, x0 + w, y0, z0, x1 + w, y1, z1, x1 - w, y1, z1, r, g, b, a);
        quad(v, m, x0, y0, z0 - w, x0, y0, z0 + w, x1, y1, z1 + w, x1, y1, z1 - w, r, g, b, a);
    }

    private static void quad(VertexConsumer v, Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a) {
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        // Each quad goes out a second time with reversed winding, so it shows from both sides
        // whatever the face culling.
        v.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
    }
}
