/*
 * Keeps a client-side list of bolts queued by addBolt and draws them once per frame at the
 * AFTER_TRANSLUCENT_BLOCKS stage, first dropping expired ones. Drawing makes two batches over the
 * same list. The first is a dark backing pass for bolts whose packet colour is 0, which is ended
 * first. The second is a glow pass in which drawBolt layers beams, a jittered strand and a flash.
 * All geometry goes through drawBeam and drawQuad, using the camera-relative matrix built in
 * onRenderLevel.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

import dev.elsazo.stellar.guard.SyncPacket;

/**
 * Draws the short-lived bolts between two points that the server syncs.
 * Each bolt lives for its packet's duration in ticks and fades out over the
 * last 70% of its life.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class GuardEffectRenderer {

    /**
     * Pairs a packet with the m_46467_ value at queue time; age is measured from this stamp, so
     * expiry and fade both count in that clock's units.
     */
    private record Bolt(SyncPacket packet, long startTick) {}

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a bolt added mid-frame doesn't disturb the
     * draw loops or removeIf.
     */
    private static final List<Bolt> bolts = new CopyOnWriteArrayList<>();

    private GuardEffectRenderer() {}

    /** Queues a bolt, stamped with the current game time. */
    public static void addBolt(SyncPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // With f_91073_ null there is no clock to stamp against, so the packet is dropped, not
        // queued.
        if (mc.f_91073_ != null) {
            bolts.add(new Bolt(packet, mc.f_91073_.m_46467_()));
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so without the stage check each bolt would be drawn
        // several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || bolts.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        float partialTick = event.getPartialTick();
        // A bolt stays while its age is at most ticks: with ticks 20 it is drawn through age 20,
        // where fade reaches 0, and removed at age 21.
        bolts.removeIf(bolt -> now - bolt.startTick() > bolt.packet().ticks());

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        ps.m_85836_();
        // Translating by the negated camera position lets the packet's world coordinates go in
        // unchanged and end up camera-relative.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f mat = ps.m_85850_().m_252922_();

        // Uncoloured bolts get a dark backing beam before the glowing pass.
        VertexConsumer backing = buffer.m_6299_(RenderType.m_269166_());
        for (Bolt bolt : bolts) {
            SyncPacket packet = bolt.packet();
            if (packet.color() == 0) {
                // partialTick smooths motion between ticks: ticks 20, age 13, partialTick 0.5
                // gives 13.5/20 = 0.675, clamped so it never passes 1.
                float progress = Math.min(1.0f, (now - bolt.startTick() + partialTick) / packet.ticks());
                // Fade holds at 1 for the first 30% of life, then falls quadratically: at progress
                // 0.675, (0.675-0.3)/0.7 ≈ 0.536, so fade ≈ 0.464² ≈ 0.215. drawBolt uses the same
                // curve, so both passes fade together.
                float fade = progress < 0.3f ? 1.0f : (float) Math.pow(1.0f - (progress - 0.3f) / 0.7f, 2.0);
                drawBeam(backing, mat, (float) packet.x1(), (float) packet.y1(), (float) packet.z1(),
                        (float) packet.x2(), (float) packet.y2(), (float) packet.z2(),
                        0.07f, 0.02f, 0.0f, 0.05f, 0.95f * fade);
            }
        }
        // Ending the backing batch before the glow buffer is requested draws these beams first,
        // beneath the glow.
        buffer.m_109912_(RenderType.m_269166_());

        VertexConsumer glow = buffer.m_6299_(RenderType.m_110502_());
        for (Bolt bolt : bolts) {
            drawBolt(glow, mat, bolt, Math.min(1.0f, (now - bolt.startTick() + partialTick) / bolt.packet().ticks()));
        }
        ps.m_85849_();
        buffer.m_109912_(RenderType.m_110502_());
    }

    /**
     * One bolt at the given life progress (0..1): layered beams, a jagged
     * white strand and a small flash of three crossed quads at the target.
     */
    private static void drawBolt(VertexConsumer b, Matrix4f m, Bolt bolt, float progress) {
        SyncPacket packet = bolt.packet();
        // Colour 0 falls back to the fixed 0x7B2CBF; channels are then split out, e.g. 0x3366FF
        // gives r 0.2, g 0.4, bl 1.0.
        int color = packet.color() == 0 ? 0x7B2CBF : packet.color();
        float r = (color >> 16 & 0xFF) / 255.0f;
        float g = (color >> 8 & 0xFF) / 255.0f;
        float bl = (color & 0xFF) / 255.0f;
        float fade = progress < 0.3f ? 1.0f : (float) Math.pow(1.0f - (progress - 0.3f) / 0.7f, 2.0);
        float x1 = (float) packet.x1();
        float y1 = (float) packet.y1();
        float z1 = (float) packet.z1();
        float x2 = (float) packet.x2();
        float y2 = (float) packet.y2();
        float z2 = (float) packet.z2();
        // Only coloured bolts get this thin white core, since uncoloured ones had the dark
        // backing; the two wider beams after it are halos at falling alpha.
        if (packet.color() != 0) {
            drawBeam(b, m, x1, y1, z1, x2, y2, z2, 0.05f, 1.0f, 1.0f, 1.0f, 0.95f * fade);
        }
        drawBeam(b, m, x1, y1, z1, x2, y2, z2, 0.16f, r, g, bl, 0.45f * fade);
        drawBeam(b, m, x1, y1, z1, x2, y2, z2, 0.32f, r, g, bl, 0.12f * fade);

        // Jagged strand: the end of each segment is jittered, reseeded as the bolt ages.
        Random random = new Random(bolt.startTick() * 7L + (long) (x1 * 3.0f + z2 * 5.0f) + (long) (progress * 12.0f));
        int segments = 6;
        for (int i = 0; i < segments; i++) {
            float t0 = (float) i / segments;
            float t1 = (float) (i + 1) / segments;
            // Each segment starts on the straight line and ends up to 0.175 off it per axis, so
            // segments don't join exactly and the last one misses the target.
            drawBeam(b, m, x1 + (x2 - x1) * t0, y1 + (y2 - y1) * t0, z1 + (z2 - z1) * t0,
                    x1 + (x2 - x1) * t1 + (random.nextFloat() - 0.5f) * 0.35f,
                    y1 + (y2 - y1) * t1 + (random.nextFloat() - 0.5f) * 0.35f,
                    z1 + (z2 - z1) * t1 + (random.nextFloat() - 0.5f) * 0.35f, 0.03f, 1.0f, 1.0f, 1.0f, 0.6f * fade);
        }

        // The half-size shrinks with fade from 0.45 to 0.1, so the flash fades by alpha but keeps
        // some size.
        float flash = 0.35f * fade + 0.1f;
        drawQuad(b, m, x2 - flash, y2, z2 - flash, x2 + flash, y2, z2 + flash, x2 + flash, y2 + 0.02f, z2 + flash,
                x2 - flash, y2 + 0.02f, z2 - flash, r, g, bl, 0.5f * fade);
        drawQuad(b, m, x2 - flash, y2 - flash, z2, x2 + flash, y2 - flash, z2, x2 + flash, y2 + flash, z2,
                x2 - flash, y2 + flash, z2, r, g, bl, 0.35f * fade);
        drawQuad(b, m, x2, y2 - flash, z2 - flash, x2, y2 - flash, z2 + flash, x2, y2 + flash, z2 + flash,
                x2, y2 + flash, z2 - flash, r, g, bl, 0.35f * fade);
    }

    /** A beam of the given half-width as two crossed quads (along X and along Z). */
    private static void drawBeam(VertexConsumer b, Matrix4f m, float x1, float y1, float z1, float x2, float y2,
            float z2, float width, float r, float g, float bl, float a) {
        drawQuad(b, m, x1 - width, y1, z1, x1 + width, y1, z1, x2 + width, y2, z2, x2 - width, y2, z2, r, g, bl, a);
        drawQuad(b, m, x1, y1, z1 - width, x1, y1, z1 + width, x2, y2, z2 + width, x2, y2, z2 - width, r, g, bl, a);
    }

    /** A double-sided quad: the four corners, then the same corners in reverse. */
    private static void drawQuad(VertexConsumer b, Matrix4f m, float ax, float ay, float az, float bx, float by,
            float bz, float cx, float cy, float cz, float dx, float dy, float dz, float r, float g, float bl,
            float a) {
        // Emitting the corners forward then backward gives both windings, so the quad is visible
        // from either side.
        b.m_252986_(m, ax, ay, az).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, bx, by, bz).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, cx, cy, cz).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, dx, dy, dz).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, dx, dy, dz).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, cx, cy, cz).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, bx, by, bz).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, ax, ay, az).m_85950_(r, g, bl, a).m_5752_();
    }
}
