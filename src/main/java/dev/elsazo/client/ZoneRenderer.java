package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.data.ZoneMath;
import dev.elsazo.network.WardHitPacket;
import dev.elsazo.network.WardListPacket;
import dev.elsazo.network.ZoneListPacket;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws two things:
 *
 * <ul>
 *   <li>Zones as line boxes over the full build height, with a label above each.</li>
 *   <li>Wards as translucent walls with tier markings — see {@link #renderWards}.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class ZoneRenderer {
    private ZoneRenderer() {}

    /** Vertical spacing of the horizontal rings on zone outlines. */
    private static final int RING_STEP = 8;

    /**
     * These lists are only replaced whole, never changed in place here. A render pass iterates the
     * list it read at the start.
     */
    private static volatile List<ZoneListPacket.Zone> zones = List.of();
    private static volatile List<WardListPacket.Ward> wards = List.of();

    /**
     * A hit on a ward wall. {@code face} is 0 north, 1 east, 2 south, 3 west; {@code s0} is
     * the hit's position along the box perimeter, faces laid end to end in that order.
     */
    private record Hit(float x, float y, float z, int tier,
                       float x0, float x1, float z0, float z1,
                       int face, float s0, long tick, long seed) {

        /**
         * Only the x extent is read. The footprint is square because hit() builds x and z from the
         * same half extent, so every face has this length. For example, half extent 2 gives x0 = c
         * - 2, x1 = c + 3 and a length of 5.
         */
        float faceLen()  { return x1 - x0; } // square footprint: same along every face
        float perimeter(){ return 4f * faceLen(); }

        /** Shortest distance around the perimeter from this hit to coordinate {@code s}. */
        float along(float s) {
            float p = perimeter();
            // The abs keeps d non-negative, and % folds any s past one lap back into the loop.
            float d = Math.abs(s - s0) % p;
            // This takes the shorter way round the loop. For example, with p = 20, s0 = 1 and s =
            // 19, d is 18 and the result is 2.
            return Math.min(d, p - d);
        }

        /** World x/z of a point {@code u} blocks along face {@code f}. */
        float px(int f, float u) {
            // Faces run N, E, S, W, and u = 0 on each face is where the previous face ended:
            // (x0,z0), (x1,z0), (x1,z1), (x0,z1). s0 in hit() and u0 in renderHit() rely on this
            // direction.
            return switch (f) {
                case 0 -> x0 + u; case 1 -> x1; case 2 -> x1 - u; default -> x0; };
        }
        float pz(int f, float u) {
            return switch (f) {
                case 0 -> z0; case 1 -> z0 + u; case 2 -> z1; default -> z1 - u; };
        }
    }

    /**
     * hit() adds to this list while the render pass iterates and prunes it. Iteration works on a
     * snapshot, so neither side sees a half-done change.
     */
    private static final List<Hit> HITS = new CopyOnWriteArrayList<>();

    /** Wall colours of tiers 1-3; index 0 is unused. */
    private static final int[] WARD_COLORS = {
        0, 0x62E6FF, 0x3D7BFF, 0xA86CF0
    };

    /** Wall colour of a tier-4 (supreme) ward. */
    private static final int WARD_4_COLOR = 0x7A34F0;
    /** Marking colour of a supreme ward. */
    private static final float GOLD_R = 1.00f, GOLD_G = 0.83f, GOLD_B = 0.40f;
    /** Distance from the camera within which stars are drawn. */
    private static final double STAR_REACH = 40;
    /** Game time of the last hum. */
    private static long lastHum;

    /** The rings around a hit expand for this many ticks. */
    private static final int RIPPLE_TICKS = 50;
    private static final float RIPPLE_RADIUS = 26f;
    private static final int RING_SEGMENTS = 72;

    /** The struck face flashes white for this many ticks. */
    private static final int FLASH_TICKS = 14;
    /** All faces glow in the tier colour for this many ticks. */
    private static final int BLEED_TICKS = 40;
    /** The shockwave sweeps the walls for this many ticks. */
    private static final int SHOCK_TICKS = 80;
    private static final float SHOCK_THICKNESS = 2.6f;

    /** Width of the strips the shockwave is drawn in. */
    private static final float STRIP = 2.0f;
    /** Lifetime of the cracks. */
    private static final int CRACK_TICKS = 100;
    /** Cracks per hit. */
    private static final int CRACKS = 8;
    /** Hits are dropped after this many ticks. */
    private static final int TOTAL_TICKS = 100;

    /** Walls farther than this from the camera are skipped. */
    private static final double WARD_RENDER_DISTANCE = 128.0;

    /**
     * The markings sit just off the fill's plane so they do not share its depth.
     */
    private static final float OFF = 0.03f; // offset of the doubled faces off each wall plane

    public static void receive(ZoneListPacket pkt) {
        zones = pkt.zones();
    }

    public static void receiveWards(WardListPacket pkt) {
        wards = pkt.wards();
    }

    /** Start the effects of a ward hit. */
    public static void hit(WardHitPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        int h = ZoneMath.halfExtent(pkt.size());
        // The + 1 makes the far edge cover the whole block at centre + h, so the box is 2h + 1
        // blocks wide.
        float x0 = pkt.centreX() - h, x1 = pkt.centreX() + h + 1;
        float z0 = pkt.centreZ() - h, z1 = pkt.centreZ() + h + 1;
        float len = x1 - x0;

        // Identify the face that was struck and the hit position along the perimeter.
        int face; float s0;
        if (pkt.axisX()) {
            // A tie, with the hit equally near both walls, goes to west. The north test below does
            // the same.
            boolean west = Math.abs(pkt.x() - x0) <= Math.abs(pkt.x() - x1);
            face = west ? 3 : 1;
            // East is measured from z0, starting at len. West is measured back from z1, starting
            // at 3 * len, to match pz(). For example, with len 5, a west hit at z0 + 1 gives s0 =
            // 15 + 4 = 19.
            s0 = west ? 3 * len + (z1 - pkt.z()) : len + (pkt.z() - z0);
        } else {
            boolean north = Math.abs(pkt.z() - z0) <= Math.abs(pkt.z() - z1);
            face = north ? 0 : 2;
            s0 = north ? pkt.x() - x0 : 2 * len + (x1 - pkt.x());
        }
        // The seed and tick are fixed here, so every effect of this hit is a pure function of age.
        HITS.add(new Hit(pkt.x(), pkt.y(), pkt.z(), pkt.tier(), x0, x1, z0, z1, face, s0,
                mc.f_91073_.m_46467_(), mc.f_91073_.f_46441_.m_188505_()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so drawing at any other stage would draw the same
        // geometry again in one frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // Wards are drawn even when there are no zones.
        renderWards(mc, pose, cam, buffers);

        if (zones.isEmpty()) return;

        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        int minY = mc.f_91073_.m_141937_();
        int maxY = mc.f_91073_.m_151558_();

        pose.m_85836_();
        // Moving by minus the camera position lets world coordinates be passed straight to the
        // vertex calls.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        for (ZoneListPacket.Zone z : zones) {
            int h = ZoneMath.halfExtent(z.size());
            double x0 = z.centreX() - h, x1 = z.centreX() + h + 1;
            double z0 = z.centreZ() - h, z1 = z.centreZ() + h + 1;
            float r = ((z.color() >> 16) & 0xFF) / 255f;
            float g = ((z.color() >> 8) & 0xFF) / 255f;
            float b = (z.color() & 0xFF) / 255f;

            // The boundary over the full build height.
            LevelRenderer.m_109608_(pose, lines, x0, minY, z0, x1, maxY, z1, r, g, b, 1f);

            // Horizontal rings every RING_STEP blocks.
            for (int y = minY + RING_STEP; y < maxY; y += RING_STEP) {
                // A box 0.001 high shows as a flat ring.
                LevelRenderer.m_109608_(pose, lines, x0, y, z0, x1, y + 0.001, z1, r, g, b, 0.75f);
            }
        }

        pose.m_85849_();
        // The line batch is ended here, before the text pass writes to the same buffers.
        buffers.m_109912_(RenderType.m_110504_());

        // Labels in a see-through text pass.
        Font font = mc.f_91062_;
        for (ZoneListPacket.Zone z : zones) {
            double lx = z.centreX() + 0.5, lz = z.centreZ() + 0.5;
            // The label height comes from the local player, not the zone, so labels move up and
            // down with the player.
            double ly = mc.f_91074_.m_20188_() + 1.0;

            // Grow the label with distance to keep it readable across the zone.
            double dist = Math.sqrt((lx - cam.f_82479_) * (lx - cam.f_82479_) + (lz - cam.f_82481_) * (lz - cam.f_82481_));
            // Base scale is 0.025f.
            float scale = 0.025f * (float) Math.max(1.0, dist / 8.0);

            pose.m_85836_();
            pose.m_85837_(lx - cam.f_82479_, ly - cam.f_82480_, lz - cam.f_82481_);
            // Billboard the text so it faces the camera
            pose.m_252781_(camera.m_253121_());
            // Negative X and Y scale so the text reads the right way round
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f m = pose.m_85850_().m_252922_();
            String text = z.label();
            float w = font.m_92895_(text);
            font.m_271703_(text, -w / 2f, 0, z.color(), false, m, buffers,
                    Font.DisplayMode.SEE_THROUGH, 0x60000000, 15728880);
            pose.m_85849_();
        }
        buffers.m_109911_();
    }

    /**
     * Draws wards as translucent walls with tier markings, plus the effects of recent hits.
     * Markings are drawn just either side of the wall plane.
     */
    private static void renderWards(Minecraft mc, PoseStack pose, Vec3 cam,
                                    MultiBufferSource.BufferSource buffers) {
        if (wards.isEmpty() && HITS.isEmpty()) return;
        VertexConsumer quads = buffers.m_6299_(RenderType.m_110502_());
        int minY = mc.f_91073_.m_141937_();
        int maxY = mc.f_91073_.m_151558_();
        // The pulse runs from 0.09 to 0.19 with an 80-tick period. Walls use it directly, and
        // markings use it times 3.5, which is at most 0.665.
        float pulse = 0.14f + 0.05f * (float) Math.sin(
                (mc.f_91073_.m_46467_() % 80) / 80.0 * Math.PI * 2);

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        for (WardListPacket.Ward w : wards) {
            int h = ZoneMath.halfExtent(w.size());
            float x0 = w.centreX() - h, x1 = w.centreX() + h + 1;
            float z0 = w.centreZ() - h, z1 = w.centreZ() + h + 1;

            // A supreme ward (tier 4+) has its own wall colour, gold markings and stars.
            boolean supreme = w.tier() >= 4;
            // The tier is clamped to 1-3 for the lookup, so tier 0 or below takes the tier-1
            // colour and index 0 is never read.
            int c = supreme ? WARD_4_COLOR : WARD_COLORS[Math.max(1, Math.min(3, w.tier()))];
            float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
            float lineA = Math.min(1f, pulse * 3.5f);
            // Markings are gold on a supreme ward, the ward's own colour otherwise.
            float lr = supreme ? GOLD_R : r;
            float lg = supreme ? GOLD_G : g;
            float lb = supreme ? GOLD_B : b;
            // Supreme walls are denser: alpha ranges from about 0.12 to 0.26.
            float wallA = supreme ? pulse * 1.35f : pulse;

            // This is called for each supreme ward each frame. The shared lastHum limits all of
            // them together.
            if (supreme) humNear(mc, cam, x0, x1, z0, z1);

            // Walls at constant x: fill, then markings on both sides of the plane.
            for (float wx : new float[] { x0, x1 }) {
                // Culling uses only the distance across the wall plane. A wall far away along its
                // own length is still drawn.
                if (Math.abs(cam.f_82479_ - wx) >= WARD_RENDER_DISTANCE) continue;
                {
                    wall(quads, m, wx, minY, z0, wx, maxY, z1, r, g, b, wallA);
                    for (float sx : new float[] { wx - OFF, wx + OFF }) {
                        // Tier 2 and up adds 0.25-high bands every 16 blocks from minY + 16. Tier
                        // 3 adds uprights every 8 blocks from the corner.
                        if (w.tier() >= 2)
                            for (int y = minY + RING_STEP * 2; y < maxY; y += RING_STEP * 2)
                                wall(quads, m, sx, y, z0, sx, y + 0.25f, z1, lr, lg, lb, lineA);
                        if (w.tier() >= 3)
                            for (float zz = z0; zz < z1; zz += RING_STEP)
                                wall(quads, m, sx, minY, zz, sx, maxY, zz + 0.25f, lr, lg, lb, lineA);
                        if (supreme) stars(quads, m, true, sx, z0, z1, minY, maxY, cam, mc.f_91073_.m_46467_() + mc.m_91296_());
                        if (w.defense() > 0)
                            sentinels(quads, m, true, sx, z0, z1, minY, maxY, cam,
                                    mc.f_91073_.m_46467_() + mc.m_91296_(), r, g, b, w.defense() == 2);
                    }
                }
            }
            // Walls at constant z.
            for (float wz : new float[] { z0, z1 }) {
                if (Math.abs(cam.f_82481_ - wz) >= WARD_RENDER_DISTANCE) continue;
                {
                    wall(quads, m, x0, minY, wz, x1, maxY, wz, r, g, b, wallA);
                    for (float sz : new float[] { wz - OFF, wz + OFF }) {
                        if (w.tier() >= 2)
                            for (int y = minY + RING_STEP * 2; y < maxY; y += RING_STEP * 2)
                                wall(quads, m, x0, y, sz, x1, y + 0.25f, sz, lr, lg, lb, lineA);
                        if (w.tier() >= 3)
                            for (float xx = x0; xx < x1; xx += RING_STEP)
                                wall(quads, m, xx, minY, sz, xx + 0.25f, maxY, sz, lr, lg, lb, lineA);
                        if (supreme) stars(quads, m, false, sz, x0, x1, minY, maxY, cam, mc.f_91073_.m_46467_() + mc.m_91296_());
                        if (w.defense() > 0)
                            sentinels(quads, m, false, sz, x0, x1, minY, maxY, cam,
                                    mc.f_91073_.m_46467_() + mc.m_91296_(), r, g, b, w.defense() == 2);
                    }
                }
            }
        }

        long gt = mc.f_91073_.m_46467_();
        // Hits are pruned before drawing. TOTAL_TICKS equals CRACK_TICKS, the longest effect, so
        // making any effect last longer than it cuts that effect short.
        HITS.removeIf(hit -> gt - hit.tick() > TOTAL_TICKS);
        for (Hit h : HITS) {
            float age = gt - h.tick() + mc.m_91296_();
            renderHit(quads, m, h, age, minY, maxY);
        }

        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * The effects of a ward hit: a flash of the struck face, a glow across all faces, a
     * shockwave sweeping the walls, cracks from the hit point and rings around it.
     */
    private static void renderHit(VertexConsumer quads, Matrix4f m, Hit h,
                                  float age, int minY, int maxY) {
        int c = h.tier() >= 4 ? WARD_4_COLOR : WARD_COLORS[Math.max(1, Math.min(3, h.tier()))];
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        float len = h.faceLen();

        // Face flash: the struck face goes white and fades.
        if (age < FLASH_TICKS) {
            float k = 1f - age / FLASH_TICKS;
            faceQuad(quads, m, h, h.face(), 0, len, minY, maxY, 1f, 1f, 1f, 0.55f * k * k);
        }
        // Bleed: every face glows in the tier colour, the struck one brightest.
        if (age < BLEED_TICKS) {
            float k = 1f - age / BLEED_TICKS;
            for (int f = 0; f < 4; f++)
                faceQuad(quads, m, h, f, 0, len, minY, maxY, r, g, b,
                        (f == h.face() ? 0.28f : 0.16f) * k * k);
        }

        // Shockwave: a band expanding from the hit point around the whole perimeter.
        if (age < SHOCK_TICKS) {
            float t = age / SHOCK_TICKS;
            float ease = 1f - (1f - t) * (1f - t) * (1f - t);
            // The wave eases out over SHOCK_TICKS. For example, len 33 gives a final radius of 33
            // * 1.6 + 64 = 116.8.
            float radius = ease * (len * 1.6f + 64f);
            float a = (1f - t) * (1f - t) * 0.75f;
            float inner = radius - SHOCK_THICKNESS, outer = radius + SHOCK_THICKNESS;

            // Every face at once, in strips keyed by their perimeter distance from the hit.
            for (int f = 0; f < 4; f++) {
                for (float u = 0; u < len; u += STRIP) {
                    float uw = Math.min(STRIP, len - u);
                    // Distance is taken at the strip centre, around the unrolled perimeter.
                    // Together with the height offset below, this makes the wave a circle on the
                    // flattened walls that crosses corners.
                    float du = h.along(f * len + u + uw / 2);
                    if (du > outer) continue;
                    // The band is the ring between inner and outer in (du, y). dyOuter and dyInner
                    // are its half heights at this du.
                    float dyOuter = (float) Math.sqrt(Math.max(0, outer * outer - du * du));
                    float dyInner = inner > du ? (float) Math.sqrt(inner * inner - du * du) : 0;
                    // Spans are clamped to build height. An empty span is dropped by faceQuad().
                    float ya = Math.max(minY, h.y() - dyOuter), yb = Math.min(maxY, h.y() - dyInner);
                    // Where the strip passes beside the inner circle, the band is one span through
                    // h.y(). Otherwise it splits into a part below and a part above. dyInner is
                    // also 0 while inner is still negative.
                    if (dyInner == 0) {
                        yb = Math.min(maxY, h.y() + dyOuter);
                        faceQuad(quads, m, h, f, u, u + uw, ya, yb, r, g, b, a);
                        faceQuad(quads, m, h, f, u, u + uw, ya + (yb - ya) * 0.35f,
                                yb - (yb - ya) * 0.35f, 1f, 1f, 1f, a * 0.8f);
                    } else {
                        faceQuad(quads, m, h, f, u, u + uw, ya, yb, r, g, b, a);
                        faceQuad(quads, m, h, f, u, u + uw, ya + (yb - ya) * 0.3f,
                                yb - (yb - ya) * 0.3f, 1f, 1f, 1f, a * 0.8f);
                        float yc = Math.max(minY, h.y() + dyInner), yd = Math.min(maxY, h.y() + dyOuter);
                        faceQuad(quads, m, h, f, u, u + uw, yc, yd, r, g, b, a);
                        faceQuad(quads, m, h, f, u, u + uw, yc + (yd - yc) * 0.3f,
                                yd - (yd - yc) * 0.3f, 1f, 1f, 1f, a * 0.8f);
                    }
                }
            }

            // The wall's existing lines light up as the wave passes them.
            if (h.tier() >= 2) {
                float fade = (1f - t) * 0.9f;
                for (int f = 0; f < 4; f++) {
                    float nearest = Float.MAX_VALUE;
                    // The nearest approach is sampled every STRIP blocks, u = len included, so it
                    // is accurate only to within STRIP.
                    for (float u = 0; u <= len; u += STRIP) nearest = Math.min(nearest, h.along(f * len + u));
                    for (int y = minY + RING_STEP * 2; y < maxY; y += RING_STEP * 2) {
                        float dist = (float) Math.sqrt(nearest * nearest + (y - h.y()) * (y - h.y()));
                        // The glow falls off over about 6 blocks either side of the wavefront.
                        // Values under 0.03 are not drawn.
                        float glow = (float) Math.exp(-Math.abs(radius - dist) / 6.0) * fade;
                        if (glow > 0.03f)
                            faceQuad(quads, m, h, f, 0, len, y - 0.15f, y + 0.4f, 1f, 1f, 1f, glow);
                    }
                    if (h.tier() >= 3)
                        for (float u = 0; u < len; u += RING_STEP) {
                            float du = h.along(f * len + u);
                            float glow = (float) Math.exp(-Math.abs(radius - du) / 6.0) * fade;
                            if (glow > 0.03f)
                                faceQuad(quads, m, h, f, u - 0.15f, u + 0.4f, minY, maxY, 1f, 1f, 1f, glow);
                        }
                }
            }
        }

        // Cracks: jagged lines from the hit point across the struck face, white at first.
        if (age < CRACK_TICKS) {
            float t = age / CRACK_TICKS;
            // Cracks reach full length after 10 ticks and lose their white tint by tick 18.
            float grow = Math.min(1f, age / 10f);
            float a = (float) Math.pow(1f - t, 1.3) * 0.95f;
            float white = Math.max(0f, 1f - age / 18f);
            float cr = r + (1f - r) * white, cg = g + (1f - g) * white, cb = b + (1f - b) * white;
            // The hit's own seed is used again every frame, so the cracks follow the same paths
            // each frame. Adding, removing or reordering rng calls below changes every crack.
            Random rng = new Random(h.seed());
            // u0 is the hit's offset along the struck face, in the same direction as px()/pz().
            float u0 = h.face() == 0 ? h.x() - h.x0() : h.face() == 1 ? h.z() - h.z0()
                    : h.face() == 2 ? h.x1() - h.x() : h.z1() - h.z();
            for (int i = 0; i < CRACKS; i++) {
                double ang = i * Math.PI * 2 / CRACKS + rng.nextDouble() * 0.6 - 0.3;
                float cu = u0, cy = h.y();
                int segs = 4 + rng.nextInt(4);
                for (int s = 0; s < segs; s++) {
                    double segLen = (2.0 + rng.nextDouble() * 4.0) * grow;
                    ang += rng.nextDouble() * 1.2 - 0.6;
                    float nu = (float) (cu + Math.cos(ang) * segLen);
                    float ny = (float) (cy + Math.sin(ang) * segLen);
                    // Cracks stay on the struck face and inside build height.
                    nu = Math.max(0f, Math.min(len, nu));
                    ny = Math.max(minY, Math.min(maxY, ny));
                    // Width tapers from 0.28 at the first segment toward 0.06.
                    float w = 0.22f * (1f - (float) s / segs) + 0.06f;
                    segment(quads, m, h, cu, cy, nu, ny, w * 3f, cr, cg, cb, a * 0.18f); // soft halo
                    segment(quads, m, h, cu, cy, nu, ny, w, cr, cg, cb, a);
                    cu = nu;
                    cy = ny;
                }
            }
        }

        // Rings expanding around the hit point, the first one white.
        if (age < RIPPLE_TICKS) {
            float t = age / RIPPLE_TICKS;
            float ease = 1f - (1f - t) * (1f - t);
            for (int k = 0; k < 3; k++) {
                // Each ring trails the one before it by 4.5 blocks. A ring is skipped until its
                // radius passes 0.3.
                float rad = ease * RIPPLE_RADIUS - k * 4.5f;
                if (rad <= 0.3f) continue;
                float a = (1f - t) * (0.85f - k * 0.22f);
                float phase = t * 16f + k * 2.1f;
                boolean w = k == 0;
                ring(quads, m, h, rad, 0.45f - k * 0.08f, phase, w ? 1f : r, w ? 1f : g, w ? 1f : b, a);
            }
        }
    }

    /**
     * Fills face {@code f} from {@code ua} to {@code ub} along it and {@code ya} to {@code yb}
     * vertically, just either side of the wall plane.
     */
    private static void faceQuad(VertexConsumer v, Matrix4f m, Hit h, int f,
                                 float ua, float ub, float ya, float yb,
                                 float r, float g, float b, float a) {
        // Empty spans and nearly transparent quads are not emitted.
        if (yb <= ya || ub <= ua || a <= 0.002f) return;
        float xa = h.px(f, ua), za = h.pz(f, ua), xb = h.px(f, ub), zb = h.pz(f, ub);
        boolean axisX = f == 1 || f == 3;
        for (float o : new float[] { -OFF, OFF }) {
            if (axisX) wall(v, m, xa + o, ya, za, xb + o, yb, zb, r, g, b, a);
            else wall(v, m, xa, ya, za + o, xb, yb, zb + o, r, g, b, a);
        }
    }

    /** A crack segment on the struck face, drawn as a quad of width {@code w}. */
    private static void segment(VertexConsumer v, Matrix4f m, Hit h,
                                float u0, float y0, float u1, float y1, float w,
                                float r, float g, float b, float a) {
        float du = u1 - u0, dy = y1 - y0, l = (float) Math.sqrt(du * du + dy * dy);
        if (l < 0.001f) return;
        // This is the perpendicular to the segment in (u, y), at half the width.
        float nu = -dy / l * w / 2, ny = du / l * w / 2;
        float ax = h.px(h.face(), u0 + nu), az = h.pz(h.face(), u0 + nu);
        float bx = h.px(h.face(), u1 + nu), bz = h.pz(h.face(), u1 + nu);
        float cx = h.px(h.face(), u1 - nu), cz = h.pz(h.face(), u1 - nu);
        float dx = h.px(h.face(), u0 - nu), dz = h.pz(h.face(), u0 - nu);
        boolean axisX = h.face() == 1 || h.face() == 3;
        for (float o : new float[] { -OFF, OFF }) {
            float ox = axisX ? o : 0, oz = axisX ? 0 : o;
            quad(v, m, ax + ox, y0 + ny, az + oz, bx + ox, y1 + ny, bz + oz,
                    cx + ox, y1 - ny, cz + oz, dx + ox, y0 - ny, dz + oz, r, g, b, a);
        }
    }

    /**
     * A wobbling ring around the hit point in the struck face's plane. {@code phase} shifts
     * the wobble pattern.
     */
    private static void ring(VertexConsumer v, Matrix4f m, Hit h, float radius,
                             float thickness, float phase, float r, float g, float b, float a) {
        boolean axisX = h.face() == 1 || h.face() == 3; // walls running along z
        // Wobble grows with the ring up to radius 4, then stays at 0.9. The sin(t * 7) term below
        // gives seven lobes.
        float wob = Math.min(1f, radius / 4f) * 0.9f;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double t0 = i * Math.PI * 2 / RING_SEGMENTS, t1 = (i + 1) * Math.PI * 2 / RING_SEGMENTS;
            float r0 = radius + wob * (float) Math.sin(t0 * 7 + phase);
            float r1 = radius + wob * (float) Math.sin(t1 * 7 + phase);
            float u0o = (float) Math.cos(t0) * r0, v0o = (float) Math.sin(t0) * r0;
            float u1o = (float) Math.cos(t1) * r1, v1o = (float) Math.sin(t1) * r1;
            float u0i = (float) Math.cos(t0) * (r0 - thickness), v0i = (float) Math.sin(t0) * (r0 - thickness);
            float u1i = (float) Math.cos(t1) * (r1 - thickness), v1i = (float) Math.sin(t1) * (r1 - thickness);
            for (float o : new float[] { -OFF, OFF }) {
                if (axisX)
                    quad(v, m, h.x() + o, h.y() + v0i, h.z() + u0i, h.x() + o, h.y() + v0o, h.z() + u0o,
                            h.x() + o, h.y() + v1o, h.z() + u1o, h.x() + o, h.y() + v1i, h.z() + u1i, r, g, b, a);
                else
                    quad(v, m, h.x() + u0i, h.y() + v0i, h.z() + o, h.x() + u0o, h.y() + v0o, h.z() + o,
                            h.x() + u1o, h.y() + v1o, h.z() + o, h.x() + u1i, h.y() + v1i, h.z() + o, r, g, b, a);
            }
        }
    }

    /** A quad emitted in both windings so it shows from either side. */
    private static void quad(VertexConsumer v, Matrix4f m, float x0, float y0, float z0,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float r, float g, float b, float a) {
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Twinkling gold stars on a supreme ward's wall near the camera, placed on a jittered
     * 6-block grid, plus a faint band rising slowly from the bottom to the top.
     */
    private static void stars(VertexConsumer v, Matrix4f m, boolean xFixed, float plane,
            float s0, float s1, int minY, int maxY, Vec3 cam, float time) {
        // The reach shrinks with the camera's distance from the wall plane.
        double camS = xFixed ? cam.f_82481_ : cam.f_82479_, camPlane = xFixed ? cam.f_82479_ : cam.f_82481_;
        // The reach shrinks one-for-one with distance from the plane. From 40 blocks away, no
        // stars are drawn.
        double reach = STAR_REACH - Math.abs(camPlane - plane);
        if (reach <= 0) return;
        int ia = (int) Math.floor(Math.max(s0, camS - reach) / 6);
        int ib = (int) Math.floor(Math.min(s1, camS + reach) / 6);
        int ja = (int) Math.floor(Math.max(minY, cam.f_82480_ - reach) / 6);
        int jb = (int) Math.floor(Math.min(maxY, cam.f_82480_ + reach) / 6);
        for (int i = ia; i <= ib; i++) {
            for (int j = ja; j <= jb; j++) {
                // The hash depends only on cell and plane, so each star keeps its place and
                // twinkle phase from frame to frame.
                long hash = (long) i * 73856093L ^ (long) j * 19349663L ^ Math.round(plane) * 83492791L;
                hash = hash * 6364136223846793005L + 1442695040888963407L;
                float js = ((hash >>> 20) & 0xFF) / 255f, jy = ((hash >>> 28) & 0xFF) / 255f;
                float ph = ((hash >>> 36) & 0xFF) / 255f;
                float s = i * 6 + 0.8f + js * 4.4f, y = j * 6 + 0.8f + jy * 4.4f;
                // Jitter can push a star in an edge cell past the wall or the build height, so
                // such stars are skipped.
                if (s < s0 || s > s1 || y < minY || y > maxY) continue;
                float tw = 0.5f + 0.5f * (float) Math.sin(time * 0.09f + ph * 6.28f);
                float a = 0.25f + 0.6f * tw * tw;
                // A small cross, not a pixel and not a streak.
                float big = 0.35f + 0.45f * ((hash >>> 44) & 0x0F) / 15f, thin = 0.07f;
                // Gold arms with a small white centre.
                if (xFixed) {
                    wall(v, m, plane, y - thin, s - big, plane, y + thin, s + big, 1f, 0.83f, 0.40f, a);
                    wall(v, m, plane, y - big, s - thin, plane, y + big, s + thin, 1f, 0.83f, 0.40f, a);
                    wall(v, m, plane, y - thin * 2, s - thin * 2, plane, y + thin * 2, s + thin * 2, 1f, 1f, 1f, a);
                } else {
                    wall(v, m, s - big, y - thin, plane, s + big, y + thin, plane, 1f, 0.83f, 0.40f, a);
                    wall(v, m, s - thin, y - big, plane, s + thin, y + big, plane, 1f, 0.83f, 0.40f, a);
                    wall(v, m, s - thin * 2, y - thin * 2, plane, s + thin * 2, y + thin * 2, plane, 1f, 1f, 1f, a);
                }
            }
        }
        // A faint gold band rises from the bottom to the top every 400 ticks, in three layers.
        float span = maxY - minY;
        // The band climbs the full build height once every 400 ticks.
        float by = minY + (time % 400f) / 400f * span;
        float ba = Math.max(s0, (float) (camS - reach)), bb = Math.min(s1, (float) (camS + reach));
        // The band is drawn only when the wall has a visible stretch within reach and the band is
        // within reach vertically.
        if (bb <= ba || Math.abs(by - cam.f_82480_) >= reach) return;
        for (int k = 0; k < 3; k++) {
            float a = 0.1f - k * 0.03f, hh = 0.6f + k * 0.9f;
            if (xFixed) wall(v, m, plane, by - hh, ba, plane, by + hh, bb, 1f, 0.83f, 0.40f, a);
            else wall(v, m, ba, by - hh, plane, bb, by + hh, plane, 1f, 0.83f, 0.40f, a);
        }
    }

    /**
     * Rows of sentinel marks along a defended ward's wall around the camera's height. With
     * {@code dark} (defense 2) they are grey, half-closed and still.
     */
    private static void sentinels(VertexConsumer v, Matrix4f m, boolean xFixed, float plane,
            float s0, float s1, int minY, int maxY, Vec3 cam, float time, float r, float g, float b, boolean dark) {
        if (dark) {
            r = 0.22f; g = 0.22f; b = 0.26f;
        }
        float slit = dark ? 0.25f : 0.95f;
        // Distance to the wall plane, and position along it.
        double camS = xFixed ? cam.f_82481_ : cam.f_82479_; double camPlane = xFixed ? cam.f_82479_ : cam.f_82481_;
        // Beyond 64 blocks from the plane, or along it, no marks are drawn.
        if (Math.abs(camPlane - plane) > 64) return;
        // Rows snap to a 10-block grid instead of following the camera smoothly. For example, y =
        // 73.4 gives rows at 61.5, 71.5 and 81.5. floor keeps this right below zero: y = -3 gives
        // a base of -10.
        int base = (int) Math.floor(cam.f_82480_ / 10) * 10;
        // Marks are spaced every 12 blocks from s0 + 6 and are left out within 2 blocks of the far
        // end.
        for (float s = s0 + 6; s < s1 - 2; s += 12) {
            if (Math.abs(s - camS) > 64) continue;
            for (int row = -1; row <= 1; row++) {
                float y = base + row * 10 + 1.5f;
                if (y < minY + 1 || y > maxY - 1) continue;
                // How far the eye is open; fixed on a dark ward, breathing otherwise.
                float open = dark
                        ? 0.06f
                        : 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(time * 0.08f + s * 0.3f + row));
                float w = 0.9f; float h = 0.45f * open;
                if (xFixed) {
                    wall(v, m, plane, y - 0.12f, s - w, plane, y + 0.12f, s + w, r, g, b, 0.85f);             // bar
                    wall(v, m, plane, y - 0.7f, s - 0.12f, plane, y + 0.7f, s + 0.12f, r, g, b, 0.6f);         // upright
                    wall(v, m, plane, y - h, s - 0.45f, plane, y + h, s + 0.45f, r, g, b, 0.45f);              // lid
                    wall(v, m, plane, y - 0.08f, s - 0.3f, plane, y + 0.08f, s + 0.3f, 1f, 1f, 1f, slit);      // eye
                } else {
                    wall(v, m, s - w, y - 0.12f, plane, s + w, y + 0.12f, plane, r, g, b, 0.85f);
                    wall(v, m, s - 0.12f, y - 0.7f, plane, s + 0.12f, y + 0.7f, plane, r, g, b, 0.6f);
                    wall(v, m, s - 0.45f, y - h, plane, s + 0.45f, y + h, plane, r, g, b, 0.45f);
                    wall(v, m, s - 0.3f, y - 0.08f, plane, s + 0.3f, y + 0.08f, plane, 1f, 1f, 1f, slit);
                }
            }
        }
    }

    /**
     * Plays a low hum at the nearest point of a supreme ward's wall when the camera is within
     * 12 blocks of it, at most once every 60 ticks.
     */
    private static void humNear(Minecraft mc, Vec3 cam, float x0, float x1, float z0, float z1) {
        long gt = mc.f_91073_.m_46467_();
        // The cooldown applies only while game time is at or past lastHum. If time falls below it,
        // the next hum plays at once.
        if (gt - lastHum < 60L && gt >= lastHum) return;
        double nx = Math.max(x0, Math.min(x1, cam.f_82479_));
        double nz = Math.max(z0, Math.min(z1, cam.f_82481_));
        // Strict bounds mean a camera exactly on an edge counts as outside. The clamp then gives
        // its own position, at distance 0.
        boolean inside = cam.f_82479_ > x0 && cam.f_82479_ < x1 && cam.f_82481_ > z0 && cam.f_82481_ < z1;
        if (inside) {
            // Inside the box the clamp gives the camera itself; snap to the closest wall instead.
            double dw = cam.f_82479_ - x0, de = x1 - cam.f_82479_;
            double dn = cam.f_82481_ - z0, ds = z1 - cam.f_82481_;
            double min = Math.min(Math.min(dw, de), Math.min(dn, ds));
            // Ties go to west, then east, then north, then south.
            if (min == dw) nx = x0;
            else if (min == de) nx = x1;
            else if (min == dn) nz = z0;
            else nz = z1;
        }
        if (Math.hypot(cam.f_82479_ - nx, cam.f_82481_ - nz) > 12.0) return;
        // lastHum is shared by every ward, so at most one hum plays per 60 ticks in all.
        lastHum = gt;
        mc.f_91073_.m_7785_(nx, cam.f_82480_, nz, SoundEvents.f_11737_, SoundSource.AMBIENT, 0.9f, 0.5f, false);
    }

    /** A vertical quad from (x0, z0) to (x1, z1), emitted in both windings. */
    private static void wall(VertexConsumer v, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
            float r, float g, float b, float a) {
        // These are the same four corners in reverse order. Do not reorder one half without the
        // other.
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y1, z0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y0, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y0, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y1, z0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
    }
}
