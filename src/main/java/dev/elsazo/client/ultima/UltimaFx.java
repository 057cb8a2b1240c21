package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.ClientConfig;
import dev.elsazo.client.QuakeEffect;
import dev.elsazo.network.UltimaFxPacket;
import dev.elsazo.ultima.UltimaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Renders the Ultima weapons from {@link UltimaFxPacket}s sent by the server:
 * <ul>
 *   <li><b>beam</b> (kind 0): a dark tube with violet sheaths, a double helix, motes and rings
 *       along the ray, and a blast at both ends;</li>
 *   <li><b>sweep</b> (kind 1): a crescent opening in front of the wielder, red when flagged;</li>
 *   <li><b>strike</b> (kind 2): a standing shaft with lightning around its middle and a ring on
 *       the ground;</li>
 *   <li><b>charged</b> (kind 3): a burst around the named entity;</li>
 *   <li><b>aura</b>: the weapon in hand glows, swelling with the charge: orbs around a sword, a
 *       tilted ring around a scythe, motes gathering at a drawing bow.</li>
 * </ul>
 * Titan (kind 4) and reaper (kind 5) packets are keep-alives naming an entity; {@link #titan} /
 * {@link #reaper} answer whether that entity has the effect right now.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class UltimaFx {
    private UltimaFx() {}

    /**
     * start is the tick the effect arrived; every effect's age is measured from it.
     */
    private record Fx(UltimaFxPacket p, long start) {}

    /** One aura orb, queued for the dark and glow passes. */
    private record Orb(float x, float y, float z, float size, float alpha, float r, float g, float b) {}

    // The aura's current rim colour, set per weapon mode: 0.62/0.16/1.0 by default, shading toward
    // red as the scythe charges while crouched or reaps.
    private static float rimR = 0.62f, rimG = 0.16f, rimB = 1.0f;
    private static final float RR = 1.0f, RG = 0.06f, RB = 0.08f;
    // Lighter red cores for the storm's bolts and the red sweep's leading edge.
    private static final float LRR = 1.0f, LRG = 0.62f, LRB = 0.55f;

    /**
     * The local camera, threaded through the orb math so orbs near it, or near the centre of the
     * view for your own player, can fade out.
     */
    private record View(boolean self, Vec3 cam, Vec3 look) {}

    /**
     * A copy-on-write list: the render loops iterate a snapshot, so an effect added mid-frame
     * neither throws nor shows until the next frame.
     */
    private static final List<Fx> ACTIVE = new CopyOnWriteArrayList<>();
    /** Server-signalled titans (sword), keyed by entity id → tick their effect ends. */
    private static final Map<Integer, Long> TITANS = new ConcurrentHashMap<>();
    /** Server-signalled reapers (scythe), keyed the same way. */
    private static final Map<Integer, Long> REAPERS = new ConcurrentHashMap<>();

    // Glow palette: violet, and a pale lavender for cores and lightning.
    private static final float VR = 0.62f, VG = 0.16f, VB = 1.0f;
    private static final float LR = 0.93f, LG = 0.80f, LB = 1.0f;

    // Only this much of the beam on either side of the camera's nearest point is drawn.
    private static final double DRAW = 192;
    // Length of the titan blade along its axis.
    private static final double TITAN_LEN = 5.2;

    /** Entity ids and end ticks belong to the world being left. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        TITANS.clear();
        REAPERS.clear();
    }

    public static void receive(UltimaFxPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level or local player the packet is dropped, keep-alives included.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Keep-alives: the entity has the effect until the given tick; zero or fewer ticks clears it.
        if (p.kind() == 5) {
            // The stored value is the tick the effect ends. titan() and reaper() compare with
            // strict less-than, so ticks = 1 lasts only until the next tick. An expired entry
            // stays in the map until a packet with zero or fewer ticks removes it.
            if (p.ticks() <= 0) REAPERS.remove(p.entityId());
            else REAPERS.put(p.entityId(), mc.f_91073_.m_46467_() + p.ticks());
            return;
        }
        if (p.kind() == 4) {
            if (p.ticks() <= 0) TITANS.remove(p.entityId());
            else TITANS.put(p.entityId(), mc.f_91073_.m_46467_() + p.ticks());
            return;
        }
        ACTIVE.add(new Fx(p, mc.f_91073_.m_46467_()));
        // Shake the screen when close to a beam or a strike.
        Vec3 me = mc.f_91074_.m_20182_();
        if (p.kind() == 0) {
            double d = distToSegment(me, new Vec3(p.x(), p.y(), p.z()), new Vec3(p.x2(), p.y2(), p.z2()));
            // Shake strength falls linearly with distance to the nearest point of the ray: 1.2 on
            // it, 0.6 at 20 blocks, none from 40.
            if (d < 40) QuakeEffect.start((float) (1.2 * (1.0 - d / 40.0)), 24, 0);
        } else if (p.kind() == 2 && me.m_82554_(new Vec3(p.x(), p.y(), p.z())) < 12) {
            QuakeEffect.start(0.35f, 8, 0);
        }
    }

    /**
     * Is this entity wearing the judged reaper right now? True until the tick the server's last
     * keep-alive said it ends.
     */
    public static boolean reaper(@Nullable Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e == null || mc.f_91073_ == null) return false;
        Long until = REAPERS.get(e.m_19879_());
        return until != null && mc.f_91073_.m_46467_() < until;
    }

    /** Is this entity's sword carrying a titan right now? */
    public static boolean titan(@Nullable Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e == null || mc.f_91073_ == null) return false;
        Long until = TITANS.get(e.m_19879_());
        return until != null && mc.f_91073_.m_46467_() < until;
    }

    /**
     * Where a titan's blade sits: origin near the right hand, pointing along the look direction
     * lifted a touch.
     */
    private static Vec3[] titanAxis(Player pl, float pt) {
        double yaw = Math.toRadians(pl.m_5675_(pt));
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // For yaw 0, fwd is (0, 0, 1) and right is (-1, 0, 0).
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // The hand sits 0.55 below the eye, 0.4 to the right and 0.25 ahead.
        Vec3 hand = pl.m_20299_(pt)
                .m_82520_(0, -0.55, 0)
                .m_82549_(right.m_82490_(0.4))
                .m_82549_(fwd.m_82490_(0.25));
        // The look direction is raised by 0.3 before normalising, which tips the blade upward.
        Vec3 dir = pl.m_20252_(pt).m_82520_(0, 0.3, 0).m_82541_();
        return new Vec3[]{hand, dir};
    }

    private static double distToSegment(Vec3 q, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double len2 = ab.m_82556_();
        // Projects q onto the segment and clamps to [0,1], so points beyond an end measure to that
        // end. A segment shorter than about 0.001 is treated as the point a, which avoids dividing
        // by nearly zero.
        double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1, q.m_82546_(a).m_82526_(ab) / len2));
        return q.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    private static float smooth(float t) {
        // Clamped smoothstep: 0 at or below 0, 1 at or above 1; 0.25 gives 0.15625 and 0.5 gives
        // 0.5.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long gt = mc.f_91073_.m_46467_();
        float pt = event.getPartialTick();
        // Drops effects older than their tick count. It also drops any whose start lies after the
        // current tick, so a clock that steps backwards cannot leave effects stuck.
        ACTIVE.removeIf(fx -> gt - fx.start > fx.p.ticks() || gt < fx.start);

        // Gather visible, non-spectating Ultima wielders within 96 blocks of the camera.
        List<Player> wielders = new ArrayList<>();
        for (Player pl : mc.f_91073_.m_6907_()) {
            if (!(pl.m_21205_().m_41720_() instanceof UltimaItem)
                    || pl.m_20145_() || pl.m_5833_()) continue;
            // Compared against 96 squared rather than taking a root.
            if (pl.m_20238_(mc.f_91063_.m_109153_().m_90583_()) >= 96.0 * 96.0) continue;
            wielders.add(pl);
        }
        // With nothing active and nobody to dress, this returns before any buffer is touched.
        if (ACTIVE.isEmpty() && wielders.isEmpty()) return;

        Vec3 cam = event.getCamera().m_90583_();
        // Time includes the partial tick, so motion stays smooth between ticks.
        double time = gt + pt;

        // Orbs are queued first so the dark cores and the glow shells can each be drawn in their
        // own pass.
        List<Orb> orbs = new ArrayList<>();
        for (Player pl : wielders) aura(mc, pl, pt, time, cam, orbs);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // After this shift every shape below is given in world coordinates; the camera offset is
        // applied once, here.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        // Dark pass: near-black shapes drawn first, under the glow.
        VertexConsumer dark = buffers.m_6299_(RenderType.m_269166_());
        // A dark pool under each wielder's feet, breathing slowly.
        for (Player pl : wielders) {
            Vec3 feet = pl.m_20318_(pt);
            // The entity id offsets the phase so neighbouring wielders do not breathe in step.
            float breathe = 0.5f + 0.5f * (float) Math.sin(time * 0.12 + pl.m_19879_());
            disc(dark, m, feet.m_82520_(0, 0.04, 0), new Vec3(0, 1, 0),
                    0, 1.3f + 0.35f * breathe, 0, 0, 0, 0.42f, 0);
        }
        for (Orb o : orbs) {
            octa(dark, m, o.x, o.y, o.z, o.size, 0.01f, 0.0f, 0.02f, 0.95f * o.alpha);
        }
        for (Fx fx : ACTIVE) {
            // Age of the effect in ticks, with the frame's fraction; for example 4.5 halfway
            // between the fourth and fifth tick after it started.
            float t = (gt - fx.start) + pt;
            switch (fx.p.kind()) {
                case 0 -> beam(dark, m, fx, t, time, cam, true);
                case 1 -> sweep(dark, m, fx, t, true);
                case 2 -> strike(dark, m, fx, t, time, true);
            }
        }
        // The dark batch is finished here, before the glow buffer is opened, so the glow lands
        // over it. Keep the dark loops above this line.
        buffers.m_109912_(RenderType.m_269166_());

        // Glow pass: orb shells, wielder auras, then the effects.
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
        for (Orb o : orbs) {
            // Two shells per orb, at 1.5 and 2.3 times the core's size, the outer one fainter.
            octa(glow, m, o.x, o.y, o.z, o.size * 1.5f, o.r, o.g, o.b, 0.28f * o.alpha);
            octa(glow, m, o.x, o.y, o.z, o.size * 2.3f, o.r, o.g, o.b, 0.08f * o.alpha);
        }
        for (Player pl : wielders) auraGlow(glow, m, mc, pl, pt, time, cam);
        for (Fx fx : ACTIVE) {
            float t = (gt - fx.start) + pt;
            switch (fx.p.kind()) {
                case 0 -> beam(glow, m, fx, t, time, cam, false);
                case 1 -> sweep(glow, m, fx, t, false);
                case 2 -> strike(glow, m, fx, t, time, false);
                // The burst has no dark part and is drawn only in this pass.
                case 3 -> charged(glow, m, mc, fx, t, pt);
            }
        }
        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());
    }

    /** Whether this is the local player seen from first person. */
    private static boolean firstPersonSelf(Minecraft mc, Player pl) {
        return pl == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
    }

    /**
     * Where the scythe's ring turns: mid-torso, or lower in first person so it stays out of the
     * view.
     */
    private static Vec3 ringCentre(Minecraft mc, Player pl, float pt) {
        Vec3 feet = pl.m_20318_(pt);
        // 0.30 of the height in first person against 0.55 otherwise.
        return feet.m_82520_(0, pl.m_20206_() * (firstPersonSelf(mc, pl) ? 0.30 : 0.55), 0);
    }

    /** The ring's radius, wider in first person so it circles around the view. */
    private static double ringRadius(Minecraft mc, Player pl) {
        return firstPersonSelf(mc, pl) ? 1.8 : 1.4;
    }

    /** Queues the orbs of the aura for whatever this player holds. */
    private static void aura(Minecraft mc, Player pl, float pt, double time, Vec3 cam, List<Orb> out) {
        Vec3 feet = pl.m_20318_(pt);
        Vec3 chest = feet.m_82520_(0, pl.m_20206_() * 0.55, 0);
        boolean self = firstPersonSelf(mc, pl);
        // In first person your own orbs run dimmed, and are hidden unless the config allows them
        // (the bow's are kept).
        boolean hideOwn = self && !ClientConfig.isFirstPersonOrbs();
        // In first person your own orbs are drawn at 55 percent alpha.
        float fade = self ? 0.55f : 1.0f;
        Vec3 look = new Vec3(mc.f_91063_.m_109153_().m_253058_());
        View view = new View(self, cam, look);
        UltimaItem.Mode mode = UltimaItem.mode(pl.m_21205_());
        double seed = pl.m_19879_() * 1.37;
        // The rim colour lives in static fields that add() copies into every orb, so it is reset
        // to violet for each player before any orb is queued. Without this, a scythe's red would
        // carry over to the next wielder's orbs.
        rimR = VR; rimG = VG; rimB = VB;
        // Hidden own orbs end here for sword and scythe. The bow is let through and handled by its
        // own check below.
        if (hideOwn && mode != UltimaItem.Mode.BOW) return;
        switch (mode) {
            case SWORD -> {
                if (titan(pl)) {
                    // Orbs spiral along the titan blade, each with a short trail.
                    Vec3[] ax = titanAxis(pl, pt);
                    for (int i = 0; i < 12; i++) {
                        for (int k = 3; k >= 0; k--) {
                            double tt = time - k * 1.1;
                            // i / 12 never reaches 1, so the orbs run from 0.6 to about 4.82 along
                            // the blade, short of its 5.2 length.
                            double along = 0.6 + (i / 12.0) * (TITAN_LEN - 0.6);
                            double ang = tt * 0.22 + i * 2.4;
                            Vec3 p = spiral(ax[0], ax[1], along, 0.55 + 0.1 * Math.sin(tt * 0.3 + i), ang);
                            float size = (0.26f + 0.06f * (float) Math.sin(tt * 0.4 + i)) * (1 - k * 0.20f);
                            // Trail alpha steps down from 1.0 at the head to 0.38, 0.26 and 0.14.
                            add(out, p, size, fade * (k == 0 ? 1.0f : 0.50f - k * 0.12f), cam,
                                    self ? new View(false, cam, look) : null);
                        }
                    }
                    return;
                }
                // Four orbs drifting around the wielder at chest height. While the bar fills, they
                // close in and spin faster.
                float c = charge(pl, pt);
                for (int i = 0; i < 4; i++) {
                    // A short tail, fading back along the orbit.
                    for (int k = 4; k >= 0; k--) {
                        double tt = time - k * 1.4;
                        // Scaling the whole time argument speeds the orbit up to three times at
                        // full charge, and speeds the tilt and radius wobble along with it.
                        Vec3 p = swordOrb(chest, tt * (1 + 2 * c), i, seed);
                        // Pulls each orb toward the chest; at full charge it keeps 0.45 of its
                        // radius.
                        p = chest.m_82549_(p.m_82546_(chest).m_82490_(1 - 0.55 * c));
                        float size = (0.17f + 0.03f * (float) Math.sin(tt * 0.3 + i))
                                * (1 - k * 0.17f) * (1 + 0.9f * c);
                        // Trail alpha goes 1.0, 0.45, 0.35, 0.25, 0.15.
                        add(out, p, size, fade * (k == 0 ? 1.0f : 0.55f - k * 0.10f), cam, null);
                    }
                }
            }
            case SCYTHE -> {
                Vec3 centre = ringCentre(mc, pl, pt);
                boolean isReaper = reaper(pl);
                float c = charge(pl, pt);
                // Violet at rest, shading to red with a crouched charge; the reaper is fully red.
                float red = isReaper ? 1 : pl.m_6047_() ? c : 0;
                // These rim fields must be set before the add() calls below, because each orb
                // takes the colour that is current when it is queued.
                rimR = VR + (RR - VR) * red;
                rimG = VG + (RG - VG) * red;
                rimB = VB + (RB - VB) * red;
                // For a base radius of 1.4: 2.24 while reaping, 0.77 at full charge, 1.4 at rest.
                double r = ringRadius(mc, pl) * (isReaper ? 1.6 : 1.0 - 0.45 * c);
                // Ring orbs, each with a trailing tail; more and larger while reaping.
                int n = isReaper ? 9 : 7;
                for (int i = 0; i < n; i++) {
                    for (int k = 4; k >= 0; k--) {
                        double tt = time - k * 1.2;
                        Vec3 p = ringPoint(centre, tt, i * Math.PI * 2 / n
                                        + tt * 0.07 * (1 + 4 * c + (isReaper ? 1.5 : 0)), seed, r);
                        float size = (0.16f + 0.04f * (float) Math.sin(tt * 0.25 + i * 0.9))
                                * (1 - k * 0.17f) * (isReaper ? 1.6f : 1 + 0.6f * c);
                        add(out, p, size, fade * (k == 0 ? 1.0f : 0.55f - k * 0.10f), cam, view);
                    }
                }
                // While reaping, a smaller counter-rotating ring of six orbs turns inside.
                if (isReaper) {
                    for (int i = 0; i < 6; i++) {
                        for (int k = 3; k >= 0; k--) {
                            double tt = time - k * 1.0;
                            // Negated time turns this inner ring against the outer one, and the
                            // seed offset gives it a different axis drift.
                            Vec3 p = ringPoint(centre.m_82520_(0, 0.25, 0), -tt,
                                    i * Math.PI / 3 - tt * 0.16, seed + 2.0, r * 0.5);
                            add(out, p, 0.13f * (1 - k * 0.20f), fade * (k == 0 ? 1.0f : 0.45f - k * 0.10f), cam, view);
                        }
                    }
                }
            }
            case BOW -> {
                // Motes gathering in toward the bow as the draw fills.
                float c = charge(pl, pt);
                // Returns before any mote exists; a bow that is not your own still shows three
                // slow motes when idle.
                if (c <= 0 && self) return; // no motes around your own bow until you draw
                Vec3 bow = bowPoint(pl, pt);
                int n = c > 0 ? 6 : 3;
                for (int i = 0; i < n; i++) {
                    for (int k = 3; k >= 0; k--) {
                        double tt = time - k * 0.9;
                        // While drawing, the radius shrinks from 1.78 just after the draw starts
                        // to 0.28 at full; idle motes sit at 0.55.
                        double r = c > 0 ? 1.5 * (1 - c) + 0.28 : 0.55;
                        double a = tt * (0.08 + 0.45 * c) + i * Math.PI * 2 / n;
                        Vec3 p = bow.m_82520_(Math.cos(a) * r,
                                Math.sin(a * 0.7 + i) * r * 0.45,
                                Math.sin(a) * r);
                        // The eighth power of the positive half of a sine gives short pulses with
                        // long gaps, and only at full draw.
                        float beat = c >= 1 ? (float) Math.pow(Math.max(0, Math.sin(time * 0.35)), 8) : 0;
                        float size = (0.12f + 0.05f * c + 0.08f * beat) * (1 - k * 0.20f);
                        add(out, p, size, fade * (k == 0 ? 1.0f : 0.50f - k * 0.12f), cam, null);
                    }
                }
            }
        }
    }

    /** Queue a sphere, fading it in close to the camera. */
    private static void add(List<Orb> out, Vec3 p, float size, float alpha, Vec3 cam, @Nullable View view) {
        if (view != null) alpha *= viewFade(p, view);
        // Faint orbs, and orbs sitting on the camera, are dropped here and so stay out of both
        // passes.
        if (alpha <= 0.02f || p.m_82557_(cam) <= 0.5) return;
        out.add(new Orb((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, size, alpha, rimR, rimG, rimB));
    }

    /**
     * How much a point may show: 0 within a block of the camera, full a little past two; for your
     * own player also faded near the centre of the view.
     */
    private static float viewFade(Vec3 p, View view) {
        Vec3 to = p.m_82546_(view.cam);
        double d = to.m_82553_();
        // 0 up to 1 block from the camera and full from 2.2; at 1.6 it is 0.5.
        float f = smooth((float) ((d - 1.0) / 1.2));
        // The small-distance guard avoids dividing by zero, and the clamp keeps rounding from
        // pushing acos outside [-1,1].
        if (view.self && d > 1e-4) {
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    to.m_82490_(1.0 / d).m_82526_(view.look)))));
            // Hidden within 20 degrees of the view's centre, and fully shown from 35.
            f *= smooth((float) ((angle - 20.0) / 15.0));
        }
        return f;
    }

    private static Vec3 swordOrb(Vec3 chest, double t, int i, double seed) {
        double a = t * 0.09 + i * Math.PI / 2;
        // The orbit plane is tilted 35 degrees and wobbles by 12 either way; the seed keeps
        // players out of step.
        double tilt = Math.toRadians(35 + 12 * Math.sin(t * 0.02 + seed));
        double r = 1.05 + 0.12 * Math.sin(t * 0.07 + i * 1.3);
        double x = Math.cos(a) * r, z = Math.sin(a) * r;
        return chest.m_82520_(x, z * Math.sin(tilt) + 0.15 * Math.sin(t * 0.11 + i), z * Math.cos(tilt));
    }

    private static Vec3 ringPoint(Vec3 chest, double t, double a, double seed, double r) {
        // A circle of radius r tilted 22 degrees, then turned about the vertical by an angle that
        // starts at seed and drifts with t.
        double tilt = Math.toRadians(22);
        double axis = t * 0.012 + seed;
        double x = Math.cos(a) * r, z = Math.sin(a) * r;
        double y = z * Math.sin(tilt);
        z = z * Math.cos(tilt);
        double ca = Math.cos(axis), sa = Math.sin(axis);
        return chest.m_82520_(x * ca - z * sa, y, x * sa + z * ca);
    }

    /** The active hand's charge fraction, [0,1]. */
    private static float charge(Player pl, float pt) {
        // Nothing in use, or something other than an Ultima in use, counts as no charge.
        if (!pl.m_6117_() || !(pl.m_21211_().m_41720_() instanceof UltimaItem)) return 0;
        // A crouched scythe takes 200 ticks to fill, anything else 100; 50 ticks gives 0.5, or
        // 0.25 for the crouched scythe.
        float full = UltimaItem.mode(pl.m_21211_()) == UltimaItem.Mode.SCYTHE && pl.m_6047_() ? 200 : 100;
        return Math.min(1, (pl.m_21252_() + pt) / full);
    }

    /** Where the drawn bow sits, just ahead of and below the eye. */
    private static Vec3 bowPoint(Player pl, float pt) {
        Vec3 eye = pl.m_20299_(pt);
        Vec3 look = pl.m_20252_(pt);
        // Slightly forward of the eye and a hand's breadth below it.
        return eye.m_82549_(look.m_82490_(0.9)).m_82520_(0, -0.35, 0);
    }

    /**
     * The glow-pass part of the aura: the scythe's ring strand and the reaper's storm, the titan
     * blade, the sword's arcs between orbs, and sparks at a fully drawn bow.
     */
    private static void auraGlow(VertexConsumer v, Matrix4f m, Minecraft mc, Player pl, float pt, double time, Vec3 cam) {
        Vec3 chest = pl.m_20318_(pt).m_82520_(0, pl.m_20206_() * 0.55, 0);
        UltimaItem.Mode mode = UltimaItem.mode(pl.m_21205_());
        double seed = pl.m_19879_() * 1.37;
        if (mode == UltimaItem.Mode.SCYTHE) {
            boolean self = firstPersonSelf(mc, pl);
            // Matches aura(): when your own scythe orbs are hidden, the ring strand and the storm
            // are hidden too.
            if (self && !ClientConfig.isFirstPersonOrbs()) return;
            Vec3 centre = ringCentre(mc, pl, pt);
            boolean isReaper = reaper(pl);
            float c = charge(pl, pt);
            // This red mix and the radius below repeat aura()'s scythe math, so the strand runs
            // through the same ring the orbs ride. Change both together.
            float red = isReaper ? 1 : pl.m_6047_() ? c : 0;
            float lr = VR + (RR - VR) * red;
            float lg = VG + (RG - VG) * red;
            float lb = VB + (RB - VB) * red;
            double r = ringRadius(mc, pl) * (isReaper ? 1.6 : 1.0 - 0.45 * c);
            View view = new View(self, cam, new Vec3(mc.f_91063_.m_109153_().m_253058_()));
            // The ring itself, as a strand through 56 points.
            Vec3 prev = null;
            for (int s = 0; s <= 56; s++) {
                // Sampled at the current time with the orbs' angular speed, this matches the head
                // of each orb trail (k = 0). Running s up to 56 inclusive repeats the first point,
                // which closes the loop.
                Vec3 p = ringPoint(centre, time,
                        s * Math.PI * 2 / 56.0 + time * 0.07 * (1 + 4 * c + (isReaper ? 1.5 : 0)), seed, r);
                if (prev != null) {
                    // Also faded near the camera and, for your own player, near the view's centre;
                    // first person runs at 60 percent.
                    float a = (isReaper ? 0.6f : 0.35f) * viewFade(p, view) * (self ? 0.6f : 1.0f);
                    if (a > 0.02f) strand(v, m, prev, p, isReaper ? 0.05f : 0.025f, lr, lg, lb, a);
                }
                prev = p;
            }
            // Called even in first person, where the storm draws only its ground cracks.
            if (isReaper) reaperStorm(v, m, pl, pt, time, self);
            if (isReaper && !self) {
                // A red column and pool around the reaper, with lightning crackling from its middle.
                Vec3 feet = pl.m_20318_(pt);
                float pulse = 0.7f + 0.3f * (float) Math.sin(time * 0.6);
                tube(v, m, feet, feet.m_82520_(0, pl.m_20206_() + 0.6, 0), 1.2f, 12, (float) (time * 0.06),
                        RR, RG, RB, 0.16f * pulse);
                disc(v, m, feet.m_82520_(0, 0.05, 0), new Vec3(0, 1, 0), 0, 3.2f, RR, RG, RB, 0.35f * pulse, 0);
                // (long) (time / 2) changes every 2 ticks, so the bolts hold for two ticks and
                // then jump; the entity id keeps players apart.
                Random rng = new Random((long) (time / 2.0) * 104729L + pl.m_19879_());
                Vec3 mid = feet.m_82520_(0, pl.m_20206_() * 0.6, 0);
                for (int k = 0; k < 3; k++) {
                    Vec3 to = mid.m_82520_((rng.nextDouble() - 0.5) * 5.0, (rng.nextDouble() - 0.3) * 4.0,
                            (rng.nextDouble() - 0.5) * 5.0);
                    jaggedColoured(v, m, mid, to, rng, 5, 0.4, LRR, LRG, LRB, RR, RG, RB, 0.85f);
                }
            }
        } else if (mode == UltimaItem.Mode.SWORD && titan(pl)) {
            Vec3[] ax = titanAxis(pl, pt);
            float pulse = 0.75f + 0.25f * (float) Math.sin(time * 0.5);
            // The blade's glowing sheaths, seen only from outside.
            if (!firstPersonSelf(mc, pl)) {
                tube(v, m, ax[0], ax[0].m_82549_(ax[1].m_82490_(TITAN_LEN)), 0.5f, 10, (float) (time * 0.1),
                        VR, VG, VB, 0.3f * pulse);
                tube(v, m, ax[0], ax[0].m_82549_(ax[1].m_82490_(TITAN_LEN)), 0.9f, 10, 0, VR, VG, VB, 0.1f * pulse);
            }
            // A column around the body and a spark off the blade, re-rolled every 2 ticks.
            if (!firstPersonSelf(mc, pl)) {
                Vec3 feet = pl.m_20318_(pt);
                tube(v, m, feet, feet.m_82520_(0, pl.m_20206_() + 0.4, 0), 0.95f, 12, (float) (-time * 0.05),
                        VR, VG, VB, 0.12f * pulse);
                // Re-rolled every 2 ticks and kept apart per player, as with the reaper's
                // lightning.
                Random rng = new Random((long) (time / 2.0) * 7919L + pl.m_19879_());
                Vec3 tip = ax[0].m_82549_(ax[1].m_82490_(TITAN_LEN * (0.4 + rng.nextDouble() * 0.6)));
                jagged(v, m, tip,
                        tip.m_82520_((rng.nextDouble() - 0.5) * 3.0, (rng.nextDouble() - 0.5) * 2.0,
                                (rng.nextDouble() - 0.5) * 3.0), rng, 4, 0.3, LR, LG, LB, 0.8f);
            }
        } else if (mode == UltimaItem.Mode.SWORD) {
            // An arc between two of the orbs, picked anew every 3 ticks and fading until the next.
            long slot = (long) (time / 3.0);
            Random rng = new Random(slot * 7919L + pl.m_19879_());
            int i = rng.nextInt(4);
            float c = charge(pl, pt);
            Vec3 a = swordOrb(chest, time * (1 + 2 * c), i, seed);
            a = chest.m_82549_(a.m_82546_(chest).m_82490_(1 - 0.55 * c));
            // Adding 1 to 3 before wrapping never lands back on i, so the arc always joins two
            // different orbs.
            Vec3 b = swordOrb(chest, time * (1 + 2 * c), (i + 1 + rng.nextInt(3)) % 4, seed);
            b = chest.m_82549_(b.m_82546_(chest).m_82490_(1 - 0.55 * c));
            // 1 at the start of each 3-tick slot, falling toward 0 at its end; at time 7.5 the
            // slot is 2 and flick is 0.5.
            float flick = 1 - (float) (time / 3.0 - slot);
            jagged(v, m, a, b, rng, 5, 0.25, LR, LG, LB, 0.8f * flick);
        } else {
            // Sparks around a fully drawn bow.
            float c = charge(pl, pt);
            // Sparks appear only at full draw.
            if (c >= 1) {
                Random rng = new Random((long) (time / 2.0) * 104729L + pl.m_19879_());
                Vec3 bow = bowPoint(pl, pt);
                for (int k = 0; k < 3; k++) {
                    Vec3 to = bow.m_82520_((rng.nextDouble() - 0.5) * 2.4, (rng.nextDouble() - 0.5) * 2.0,
                            (rng.nextDouble() - 0.5) * 2.4);
                    jagged(v, m, bow, to, rng, 4, 0.3, LR, LG, LB, 0.75f);
                }
            }
        }
    }

    /**
     * The reaper's storm: red lightning cracking across the ground and, when not seen from first
     * person, a bolt from the sky, currents spiralling up the body and a halo over the head.
     */
    private static void reaperStorm(VertexConsumer v, Matrix4f m, Player pl, float pt, double time, boolean self) {
        Vec3 feet = pl.m_20318_(pt);
        // Ground cracks, re-rolled every 10 ticks; drawn in first person too.
        Random cracks = new Random((long) (time / 10.0) * 7 + pl.m_19879_());
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4 + cracks.nextDouble() * 0.4;
            Vec3 to = feet.m_82520_(Math.cos(a) * (2.5 + cracks.nextDouble() * 2.0), 0.06,
                    Math.sin(a) * (2.5 + cracks.nextDouble() * 2.0));
            jaggedColoured(v, m, feet.m_82520_(0, 0.06, 0), to, cracks, 5, 0.25,
                    LRR, LRG, LRB, RR, RG, RB, 0.7f);
        }
        if (self) return;
        Vec3 head = feet.m_82520_(0, pl.m_20206_(), 0);
        // A bolt out of the sky onto the head, for the first 5 of every 30 ticks.
        long slot = (long) (time / 30);
        // age runs from 0 to 30 within each slot, and the bolt's alpha falls from 1 to 0 over the
        // first 5 ticks.
        float age = (float) (time - slot * 30);
        if (age < 5) {
            Random sky = new Random(slot * 31 + pl.m_19879_());
            Vec3 top = head.m_82520_((sky.nextDouble() - 0.5) * 4.0, 22.0, (sky.nextDouble() - 0.5) * 4.0);
            jaggedColoured(v, m, top, head, sky, 12, 1.2,
                    1.0f, 0.85f, 0.8f, RR, RG, RB, 1 - age / 5);
        }
        // Currents climbing a spiral up the body, fading and narrowing as they climb.
        for (int w = 0; w < 6; w++) {
            // Each current rises once about every 83 ticks (1 / 0.012), and the six are spread a
            // sixth of a cycle apart.
            double phase = (time * 0.012 + w / 6.0) % 1.0;
            Vec3 prev = null;
            for (int s = 0; s <= 6; s++) {
                // Trail points lag 0.02 behind the head. At the bottom of a cycle the trail is cut
                // where the phase would go negative, so it grows in rather than wrapping.
                double ph = phase - s * 0.02;
                if (ph < 0) break;
                double ang = w * Math.PI / 3 + ph * 9;
                // The radius narrows from 1.4 to 0.6 as the height climbs to 4.2.
                double rad = 1.4 - ph * 0.8;
                Vec3 p = feet.m_82520_(Math.cos(ang) * rad, ph * 4.2, Math.sin(ang) * rad);
                if (prev != null) {
                    float a = (float) ((1.0 - ph) * (1 - s / 7.0) * 0.8);
                    strand(v, m, prev, p, 0.06f, 0.8f, 0.93f, 1.0f, a);
                }
                prev = p;
            }
        }
        // A wobbling halo over the head.
        Vec3 tilt = new Vec3(Math.sin(time * 0.05) * 0.25, 1, Math.cos(time * 0.05) * 0.25).m_82541_();
        // A solid inner band from 0.32 to 0.5, then a wider band fading outward to 0.85.
        disc(v, m, head.m_82520_(0, 0.55, 0), tilt, 0.32f, 0.5f, 1.0f, 0.06f, 0.08f, 0.8f, 0.8f);
        disc(v, m, head.m_82520_(0, 0.55, 0), tilt, 0.5f, 0.85f, 1.0f, 0.06f, 0.08f, 0.35f, 0);
    }

    /**
     * A chain of strands from a to b, its inner points jittered by the given random, drawn as a
     * thin core and a wider, fainter halo.
     */
    private static void jaggedColoured(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Random rng,
                                       int segs, double jitter,
                                       float cr, float cg, float cb,
                                       float hr, float hg, float hb, float ca) {
        Vec3 prev = a;
        for (int i = 1; i <= segs; i++) {
            Vec3 p = a.m_82549_(b.m_82546_(a).m_82490_((double) i / segs));
            // Only inner points are jittered, so the chain starts and ends exactly at a and b.
            // Each inner point takes three draws from rng, so changing segs shifts what later
            // users of the same rng receive.
            if (i < segs) p = p.m_82520_((rng.nextDouble() - 0.5) * jitter * 2, (rng.nextDouble() - 0.5) * jitter * 2,
                    (rng.nextDouble() - 0.5) * jitter * 2);
            strand(v, m, prev, p, 0.04f, cr, cg, cb, ca);
            strand(v, m, prev, p, 0.14f, hr, hg, hb, ca * 0.35f);
            prev = p;
        }
    }

    /** Like {@link #jaggedColoured}, with a violet halo; skipped when nearly invisible. */
    private static void jagged(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Random rng, int segs,
                               double jitter, float cr, float cg, float cb, float ca) {
        if (ca <= 0.02f) return;
        Vec3 prev = a;
        for (int i = 1; i <= segs; i++) {
            double f = (double) i / segs;
            Vec3 p = a.m_82549_(b.m_82546_(a).m_82490_(f));
            if (i < segs) {
                p = p.m_82520_((rng.nextDouble() - 0.5) * jitter * 2, (rng.nextDouble() - 0.5) * jitter * 2,
                        (rng.nextDouble() - 0.5) * jitter * 2);
            }
            strand(v, m, prev, p, 0.035f, cr, cg, cb, ca);
            strand(v, m, prev, p, 0.12f, VR, VG, VB, ca * 0.3f);
            prev = p;
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Effects and primitives. Everything is drawn as quads, never GL lines.
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * The beam from (x,y,z) to (x2,y2,z2). The dark pass draws a near-black tube with motes; the
     * glow pass draws violet sheaths, a double helix, motes, rings and blasts at both ends.
     */
    private static void beam(VertexConsumer v, Matrix4f m, Fx fx, float t, double time, Vec3 cam, boolean dark) {
        UltimaFxPacket p = fx.p;
        Vec3 a = new Vec3(p.x(), p.y(), p.z());
        Vec3 b = new Vec3(p.x2(), p.y2(), p.z2());
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82553_();
        // A ray shorter than half a block draws nothing, which also keeps the normalisation below
        // off a zero length.
        if (len < 0.5) return;
        Vec3 dir = ab.m_82490_(1.0 / len);
        // Ignite, hold, discharge.
        float w = t < 3 ? smooth(t / 3f)
                : t < 12 ? 1f
                : 1f - smooth((t - 12f) / (p.ticks() - 12));
        // w ramps in over 3 ticks, holds until tick 12, then fades over the remaining ticks; this
        // line adds an 8 percent flicker.
        w *= 0.92f + 0.08f * (float) Math.sin(time * 2.1);
        if (w <= 0.01f) return;
        // Only the stretch of ray within DRAW of the camera's nearest point is drawn.
        double near = Math.max(0, Math.min(len, cam.m_82546_(a).m_82526_(dir)));
        // At most 2 × 192 blocks are drawn: for a 1000-block ray with the camera projecting at
        // 500, only 308 to 692.
        double d0 = Math.max(0, near - DRAW);
        double d1 = Math.min(len, near + DRAW);
        Vec3 s = a.m_82549_(dir.m_82490_(d0));
        Vec3 e = a.m_82549_(dir.m_82490_(d1));

        if (dark) {
            // A near-black tube with dark motes travelling along it.
            tube(v, m, s, e, 1.05f * w, 12, (float) (time * 0.05), 0, 0, 0.01f, 0.93f);
            for (int k = 0; k < 14; k++) {
                // Motes move 22 blocks per tick and wrap at the ray's end; the k offsets spread
                // the 14 of them evenly. Motes outside the window are skipped.
                double d = (((t * 22f) + k * len / 14.0) % len);
                if (d < d0 || d > d1) continue;
                Vec3 c = spiral(a, dir, d, 1.5 * w, time * 0.4 + k);
                octa(v, m, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_, 0.32f * w, 0, 0, 0.02f, 0.95f);
            }
            return;
        }

        float fade = Math.min(1f, w * 1.2f);
        // Two violet sheaths, the outer one wider and fainter.
        tube(v, m, s, e, 1.55f * w, 12, (float) (-time * 0.07), VR, VG, VB, 0.38f * fade);
        tube(v, m, s, e, 2.4f * w, 12, 0, VR, VG, VB, 0.12f * fade);
        // A double helix of pale strands braiding around the ray.
        for (int h = 0; h < 2; h++) {
            Vec3 prev = null;
            for (double d = d0; d <= d1; d += 0.6) {
                double ang = d * 0.35 - time * 0.9 + h * Math.PI;
                Vec3 c = spiral(a, dir, d, 1.25 * w, ang);
                if (prev != null) strand(v, m, prev, c, 0.05f, LR, LG, LB, 0.7f * fade);
                prev = c;
            }
        }
        // Violet motes travelling along the ray.
        for (int k = 0; k < 14; k++) {
            double d = (((t * 22f) + k * len / 14.0) % len);
            if (d < d0 || d > d1) continue;
            Vec3 c = spiral(a, dir, d, 1.5 * w, time * 0.4 + k);
            octa(v, m, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_, 0.5f * w, VR, VG, VB, 0.35f * fade);
        }
        // Rings travelling along the ray, one per 14 blocks.
        for (int k = 0; k < (int) (len / 14) + 1; k++) {
            // Rings move 9 blocks per tick; a 30-block ray gets 3 of them.
            double d = ((t * 9f + k * 14) % len);
            if (d < d0 || d > d1) continue;
            disc(v, m, a.m_82549_(dir.m_82490_(d)), dir, 1.9f * w, 2.5f * w, VR, VG, VB, 0.4f * fade, 0f);
        }
        // A blast ring opening at both ends, with a violet flash at the impact.
        float blast = smooth(Math.min(1f, t / 10f));
        float blastA = (1f - smooth(t / 16f)) * 0.6f;
        if (blastA > 0) {
            // Inner alpha 0 and outer blastA make a thin ring bright at its rim: radius 6 at the
            // start and 7 at the impact.
            disc(v, m, a.m_82549_(dir.m_82490_(1.2)), dir, 6 * blast - 0.6f, 6 * blast, LR, LG, LB, 0f, blastA);
            disc(v, m, b, dir, 7 * blast - 0.8f, 7 * blast, LR, LG, LB, 0f, blastA);
            disc(v, m, b, dir, 0f, 3.2f * blast, VR, VG, VB, blastA, 0f);
        }
    }

    private static Vec3 spiral(Vec3 a, Vec3 dir, double d, double r, double ang) {
        // dir must be unit length. d places the point along the ray; r and ang place it on the
        // circle around it.
        Vec3[] uw = basis(dir);
        return a.m_82549_(dir.m_82490_(d)).m_82549_(uw[0].m_82490_(Math.cos(ang) * r))
                .m_82549_(uw[1].m_82490_(Math.sin(ang) * r));
    }

    /**
     * A crescent opening in front of the wielder at yaw x2, scaled by y2 and red when z2 is 1.
     */
    private static void sweep(VertexConsumer v, Matrix4f m, Fx fx, float t, boolean dark) {
        UltimaFxPacket p = fx.p;
        float reveal = smooth(t / 3f);
        // Fading starts at tick 3, once the reveal is done.
        float fade = 1f - smooth((t - 3f) / (p.ticks() - 3));
        if (fade <= 0) return;
        double yaw = Math.toRadians(p.x2());
        // y2 scales the crescent with 5.4 as one, so 10.8 doubles it; zero or negative keeps a
        // scale of 1.
        float k = p.y2() > 0 ? (float) (p.y2() / 5.4) : 1f;
        boolean red = p.z2() == 1;
        float er = red ? RR : VR, eg = red ? RG : VG, eb = red ? RB : VB;
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // side is fwd turned a quarter, and the arc spans -90 to +90 degrees around fwd.
        Vec3 side = new Vec3(fwd.f_82481_, 0, -fwd.f_82479_);
        Vec3 c = new Vec3(p.x(), p.y(), p.z());
        // A half circle of 40 segments, revealed over 3 ticks and gently tilted.
        int segs = 40;
        double from = -Math.PI / 2;
        double span = Math.PI * reveal;
        for (int i = 0; i < segs; i++) {
            double a0 = from + span * i / segs;
            double a1 = from + span * (i + 1) / segs;
            Vec3 d0 = fwd.m_82490_(Math.cos(a0)).m_82549_(side.m_82490_(Math.sin(a0)));
            Vec3 d1 = fwd.m_82490_(Math.cos(a1)).m_82549_(side.m_82490_(Math.sin(a1)));
            // Rising 0.35 on one side and falling on the other tilts the crescent.
            float y0 = (float) (0.35 * Math.sin(a0));
            float y1 = (float) (0.35 * Math.sin(a1));
            if (dark) {
                band(v, m, c, d0, d1, y0, y1, 1.6f * k, 4.4f * k, red ? 0.05f : 0, 0, 0.02f, 0.85f * fade, 0.85f * fade);
                continue;
            }
            // A bright outer band fading outward, and a faint inner band.
            band(v, m, c, d0, d1, y0, y1, 4.4f * k, 5.3f * k, er, eg, eb, 0.75f * fade, 0);
            band(v, m, c, d0, d1, y0, y1, 1.2f * k, 1.6f * k, er, eg, eb, 0f, 0.4f * fade);
        }
        // While the arc is still opening, a bright strand marks its leading edge.
        if (!dark && reveal < 1f) {
            double a = from + span;
            Vec3 d = fwd.m_82490_(Math.cos(a)).m_82549_(side.m_82490_(Math.sin(a)));
            strand(v, m, c.m_82549_(d.m_82490_(1.4 * k)).m_82520_(0, 0.35 * Math.sin(a), 0),
                    c.m_82549_(d.m_82490_(5.3 * k)).m_82520_(0, 0.35 * Math.sin(a), 0),
                    0.09f * k, red ? LRR : LR, red ? LRG : LG, red ? LRB : LB, 0.9f);
        }
    }

    /**
     * A shaft standing at (x,y,z) with a height from x2, lightning around its middle and a ring
     * spreading on the ground.
     */
    private static void strike(VertexConsumer v, Matrix4f m, Fx fx, float t, double time, boolean dark) {
        UltimaFxPacket p = fx.p;
        // Opens over 4 ticks, then closes over the remaining ticks.
        float open = t < 4 ? smooth(t / 4f) : 1f - smooth((t - 4f) / (p.ticks() - 4));
        if (open <= 0) return;
        // The height is x2, at least 1, plus 1.2; the base is sunk 0.3.
        float h = (float) Math.max(1.0, p.x2()) + 1.2f;
        Vec3 base = new Vec3(p.x(), p.y() - 0.3, p.z());
        Vec3 top = base.m_82520_(0, h, 0);
        if (dark) {
            strand(v, m, base, top, 0.45f * open, 0, 0, 0.02f, 0.95f);
            return;
        }
        // The shaft.
        strand(v, m, base, top, 1f * open, VR, VG, VB, 0.45f * open);
        // Lightning from the middle of the shaft, seeded per strike and re-rolled every 2 ticks.
        Random rng = new Random(fx.start * 31 + (long) (p.x() * 7 + p.z() * 13));
        Vec3 mid = base.m_82520_(0, h * 0.5, 0);
        for (int k = 0; k < 6; k++) {
            Vec3 to = mid.m_82520_((rng.nextDouble() - 0.5) * 5, (rng.nextDouble() - 0.5) * 3, (rng.nextDouble() - 0.5) * 5);
            // The six targets come from rng, which is seeded by start tick and position, so they
            // hold for the strike's life. Each bolt's own random is reseeded every 2 ticks, which
            // re-jitters only its path.
            jagged(v, m, mid, to, new Random(rng.nextLong() + (long) (time / 2)), 5, 0.35, LR, LG, LB, 0.85f * open);
        }
        // A ring spreading on the ground.
        float ring = smooth(t / p.ticks());
        disc(v, m, new Vec3(p.x(), p.y() + 0.06, p.z()), new Vec3(0, 1, 0), 3.8f * ring - 0.5f, 3.8f * ring, VR, VG, VB, 0f, 0.6f * (1 - ring));
    }

    /** A burst around the named entity: a ring opening out and a fading flash inside it. */
    private static void charged(VertexConsumer v, Matrix4f m, Minecraft mc, Fx fx, float t, float pt) {
        Entity e = mc.f_91073_.m_6815_(fx.p.entityId());
        // The lookup may give no entity, and the burst is then skipped.
        if (e == null) return;
        Vec3 c = e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.55, 0);
        float k = smooth(t / fx.p.ticks());
        disc(v, m, c, new Vec3(0, 1, 0), 3.5f * k - 0.4f, 3.5f * k, LR, LG, LB, 0f, 0.8f * (1 - k));
        disc(v, m, c, new Vec3(0, 1, 0), 0, 2.2f * k, VR, VG, VB, 0.35f * (1 - k), 0f);
    }

    /** An orthonormal basis around the given direction. */
    private static Vec3[] basis(Vec3 dir) {
        // Falls back to the x axis when dir is near vertical, where its cross product with up
        // would vanish. u and w are perpendicular to dir and to each other.
        Vec3 up = Math.abs(dir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = dir.m_82537_(up).m_82541_();
        Vec3 w = dir.m_82537_(u).m_82541_();
        return new Vec3[]{u, w};
    }

    /** An open cylinder along a→b, its sides drawn both ways. */
    private static void tube(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float r, int sides, float spin,
                             float cr, float cg, float cb, float ca) {
        // spin turns the faces about the axis; r is the radius.
        Vec3[] uw = basis(b.m_82546_(a).m_82541_());
        for (int i = 0; i < sides; i++) {
            double t0 = spin + i * Math.PI * 2 / sides;
            double t1 = spin + (i + 1) * Math.PI * 2 / sides;
            Vec3 o0 = uw[0].m_82490_(Math.cos(t0) * r).m_82549_(uw[1].m_82490_(Math.sin(t0) * r));
            Vec3 o1 = uw[0].m_82490_(Math.cos(t1) * r).m_82549_(uw[1].m_82490_(Math.sin(t1) * r));
            quad(v, m, a.m_82549_(o0), b.m_82549_(o0), b.m_82549_(o1), a.m_82549_(o1), cr, cg, cb, ca);
        }
    }

    /** An annulus around c facing the given normal, alpha going from aIn at r0 to aOut at r1. */
    private static void disc(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 n, float r0, float r1,
                             float cr, float cg, float cb, float aIn, float aOut) {
        // An outer radius at or below 0.01 draws nothing.
        if (r1 <= 0.01f) return;
        // Lets callers pass inner radii that start negative, such as 6 * blast - 0.6 early on, and
        // get a full disc.
        r0 = Math.max(0, r0);
        Vec3[] uw = basis(n.m_82541_());
        int segs = 40;
        for (int i = 0; i < segs; i++) {
            double t0 = i * Math.PI * 2 / segs;
            double t1 = (i + 1) * Math.PI * 2 / segs;
            Vec3 e0 = uw[0].m_82490_(Math.cos(t0)).m_82549_(uw[1].m_82490_(Math.sin(t0)));
            Vec3 e1 = uw[0].m_82490_(Math.cos(t1)).m_82549_(uw[1].m_82490_(Math.sin(t1)));
            Vec3 p0 = c.m_82549_(e0.m_82490_(r0)), p1 = c.m_82549_(e0.m_82490_(r1));
            Vec3 p2 = c.m_82549_(e1.m_82490_(r1)), p3 = c.m_82549_(e1.m_82490_(r0));
            // Each segment is written in both windings, as in quad().
            vtx(v, m, p0, cr, cg, cb, aIn); vtx(v, m, p1, cr, cg, cb, aOut);
            vtx(v, m, p2, cr, cg, cb, aOut); vtx(v, m, p3, cr, cg, cb, aIn);
            vtx(v, m, p3, cr, cg, cb, aIn); vtx(v, m, p2, cr, cg, cb, aOut);
            vtx(v, m, p1, cr, cg, cb, aOut); vtx(v, m, p0, cr, cg, cb, aIn);
        }
    }

    /** One segment of a flat band between directions d0 and d1, from r0 to r1, raised by y0/y1. */
    private static void band(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 d0, Vec3 d1, float y0, float y1,
                             float r0, float r1, float cr, float cg, float cb, float aIn, float aOut) {
        Vec3 p0 = c.m_82549_(d0.m_82490_(r0)).m_82520_(0, y0, 0);
        Vec3 p1 = c.m_82549_(d0.m_82490_(r1)).m_82520_(0, y0, 0);
        Vec3 p2 = c.m_82549_(d1.m_82490_(r1)).m_82520_(0, y1, 0);
        Vec3 p3 = c.m_82549_(d1.m_82490_(r0)).m_82520_(0, y1, 0);
        vtx(v, m, p0, cr, cg, cb, aIn); vtx(v, m, p1, cr, cg, cb, aOut);
        vtx(v, m, p2, cr, cg, cb, aOut); vtx(v, m, p3, cr, cg, cb, aIn);
        vtx(v, m, p3, cr, cg, cb, aIn); vtx(v, m, p2, cr, cg, cb, aOut);
        vtx(v, m, p1, cr, cg, cb, aOut); vtx(v, m, p0, cr, cg, cb, aIn);
    }

    private static void strand(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float w,
                               float cr, float cg, float cb, float ca) {
        Vec3 d = b.m_82546_(a);
        // A zero-length strand would leave nothing to normalise, so it is skipped.
        if (d.m_82556_() < 1e-8) return;
        Vec3[] uw = basis(d.m_82541_());
        Vec3 u = uw[0].m_82490_(w), x = uw[1].m_82490_(w);
        // Two crossing ribbons of width 2w, so the strand shows even when seen edge-on.
        quad(v, m, a.m_82546_(u), a.m_82549_(u), b.m_82549_(u), b.m_82546_(u), cr, cg, cb, ca);
        quad(v, m, a.m_82546_(x), a.m_82549_(x), b.m_82549_(x), b.m_82546_(x), cr, cg, cb, ca);
    }

    private static void octa(VertexConsumer v, Matrix4f m, float cx, float cy, float cz, float r,
                             float cr, float cg, float cb, float ca) {
        Vec3 top = new Vec3(cx, cy + r, cz), bot = new Vec3(cx, cy - r, cz);
        Vec3[] eq = {
                new Vec3(cx + r, cy, cz), new Vec3(cx, cy, cz + r),
                new Vec3(cx - r, cy, cz), new Vec3(cx, cy, cz - r),
        };
        for (int i = 0; i < 4; i++) {
            Vec3 p0 = eq[i], p1 = eq[(i + 1) % 4];
            // The last corner is repeated, so each quad collapses to one triangle face, eight in
            // all.
            quad(v, m, top, p0, p1, p1, cr, cg, cb, ca);
            quad(v, m, bot, p1, p0, p0, cr, cg, cb, ca);
        }
    }

    private static void quad(VertexConsumer v, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float cr, float cg, float cb, float ca) {
        vtx(v, m, p0, cr, cg, cb, ca); vtx(v, m, p1, cr, cg, cb, ca);
        vtx(v, m, p2, cr, cg, cb, ca); vtx(v, m, p3, cr, cg, cb, ca);
        // Back faces too, so shapes read from any angle.
        vtx(v, m, p3, cr, cg, cb, ca); vtx(v, m, p2, cr, cg, cb, ca);
        vtx(v, m, p1, cr, cg, cb, ca); vtx(v, m, p0, cr, cg, cb, ca);
    }

    private static void vtx(VertexConsumer v, Matrix4f m, Vec3 p, float cr, float cg, float cb, float ca) {
        // Each vertex carries only a position and a colour.
        v.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(cr, cg, cb, ca).m_5752_();
    }
}
