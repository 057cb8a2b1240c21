/*
 * Incoming effect packets are stamped with the level's tick count and queued in a shared list, and
 * a few packet types also spawn a one-off particle burst when they arrive. On each frame, at the
 * after-translucent-blocks stage, onRenderLevel drops expired entries and collects every
 * MegaEntity in the level. It returns early when nothing is queued and no entity has a beam
 * target. Otherwise it offsets the pose by the negated camera position, draws Sun beams, and then
 * draws each queued effect through draw. draw picks a composition of beam, helix, flare, ring and
 * portal by packet type, and all of them write into one glow vertex consumer that is flushed at
 * the end.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.stellar.guard.mega.MegaEntity;
import dev.elsazo.stellar.guard.mega.MegaFxPacket;
import dev.elsazo.stellar.guard.mega.MegaKind;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side reception and rendering of mega-entity effects: burst particles when a packet
 * arrives, plus procedural geometry (beams, rings, flares, portals) drawn into the glow render
 * type during AFTER_TRANSLUCENT_BLOCKS.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class MegaFx {

    /**
     * start is the level tick at receipt, and both the expiry test and each effect's age are
     * measured from it.
     */
    private record Fx(MegaFxPacket packet, long start) {}

    /**
     * A copy-on-write list, so additions made by receive never disturb a removeIf or for-each
     * already running in onRenderLevel, because those work on a snapshot.
     */
    private static final List<Fx> ACTIVE = new CopyOnWriteArrayList<>();

    private MegaFx() {}

    /**
     * Needs a loaded level: with none, the packet is neither queued nor given particles, so it is
     * simply lost.
     */
    public static void receive(MegaFxPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        ACTIVE.add(new Fx(p, level.m_46467_()));

        // Burst particles for some effect types; the rest are only drawn by the renderer.
        Vec3 a = p.a();
        // Velocities use (random - 0.5) * 1.6 per axis, so a draw of 0.75 gives 0.4 and a draw of
        // 0.25 gives -0.4, scattering 60 particles around the point.
        switch (p.type()) {
            case 0, 5, 16 -> {
                level.m_7106_(ParticleTypes.f_123747_, a.f_82479_, a.f_82480_, a.f_82481_, 0, 0, 0);
                for (int i = 0; i < 60; i++) {
                    level.m_7106_(ParticleTypes.f_123815_, a.f_82479_, a.f_82480_, a.f_82481_,
                            (level.f_46441_.m_188500_() - 0.5) * 1.6,
                            (level.f_46441_.m_188500_() - 0.5) * 1.6,
                            (level.f_46441_.m_188500_() - 0.5) * 1.6);
                }
            }
            // For each of the two points, 40 particles step 0.5 radians around a circle of radius
            // 2, about 3.2 turns in all. Height cycles through (i % 8) * 0.3 - 1, from -1 up to
            // 1.1.
            case 2 -> {
                for (Vec3 v : new Vec3[]{a, p.b()}) {
                    for (int i = 0; i < 40; i++) {
                        double ang = i * 0.5;
                        level.m_7106_(ParticleTypes.f_123789_, v.f_82479_ + Math.cos(ang) * 2, v.f_82480_ + (i % 8) * 0.3 - 1, v.f_82481_ + Math.sin(ang) * 2, 0, 0, 0);
                    }
                }
            }
            // Types 4 and 11 share the burst, and only the particle type differs. The vertical
            // velocity is random * 0.8 with no offset, so it never points downward.
            case 4, 11 -> {
                level.m_7106_(ParticleTypes.f_123747_, a.f_82479_, a.f_82480_ + 1, a.f_82481_, 0, 0, 0);
                for (int i = 0; i < 40; i++) {
                    level.m_7106_(p.type() == 4 ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_,
                            a.f_82479_, a.f_82480_ + 0.5, a.f_82481_,
                            (level.f_46441_.m_188500_() - 0.5) * 1.2,
                            level.f_46441_.m_188500_() * 0.8,
                            (level.f_46441_.m_188500_() - 0.5) * 1.2);
                }
            }
            // A smaller burst of 12 particles, with the spread factor halved against the other
            // cases.
            case 14 -> {
                for (int i = 0; i < 12; i++) {
                    level.m_7106_(ParticleTypes.f_175830_, a.f_82479_, a.f_82480_, a.f_82481_,
                            (level.f_46441_.m_188500_() - 0.5) * 0.8,
                            (level.f_46441_.m_188500_() - 0.5) * 0.8,
                            (level.f_46441_.m_188500_() - 0.5) * 0.8);
                }
            }
            default -> { /* rendering only */ }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each render stage in a frame, so filtering to one stage keeps
        // every effect drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        long gt = level.m_46467_();
        float pt = event.getPartialTick();
        // Drop expired effects and ones stamped well ahead of the current clock.
        ACTIVE.removeIf(fx -> gt - fx.start > fx.packet.ticks()
                || fx.start > gt + 5);
        // Gathered once per frame, this list feeds the Sun beams below and the god-driven effects
        // in draw (types 10 to 12).
        List<MegaEntity> gods = new ArrayList<>();
        for (Entity e : level.m_104735_()) {
            if (e instanceof MegaEntity me) gods.add(me);
        }
        // Skips buffer setup only when there is neither a queued effect nor any entity with a beam
        // target to draw.
        if (ACTIVE.isEmpty() && gods.stream().noneMatch(g -> g.beamTarget() >= 0)) return;

        Camera cam = event.getCamera();
        Vec3 camPos = cam.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // One consumer for the glow render type serves every primitive this frame. Nothing is
        // drawn until the flush after the pose pop.
        VertexConsumer v = buffers.m_6299_(MegaRenderTypes.GLOW);
        pose.m_85836_();
        // Translating by the negated camera position lets all later geometry use world coordinates
        // directly. Any matrix read after this push carries that offset.
        pose.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        // The Sun's beam from its body to its target: layered beam, spinning helix and
        // flares at both ends.
        for (MegaEntity god : gods) {
            // Only a SUN with a non-negative target id gets a beam. The id lookup may find no
            // entity, and then the god is skipped.
            Entity t = god.kind() == MegaKind.SUN && god.beamTarget() >= 0
                    ? level.m_6815_(god.beamTarget()) : null;
            if (t == null) continue;
            // Positions are interpolated by partial tick. The beam leaves 0.62 of the Sun's height
            // and lands at half the target's height.
            Vec3 from = god.m_20318_(pt).m_82520_(0, god.m_20206_() * 0.62, 0);
            Vec3 to = t.m_20318_(pt).m_82520_(0, t.m_20206_() * 0.5, 0);
            // A sine keeps flick between 0.7 and 1.0, so the beam width and the target flare
            // flicker while the source flare stays fixed.
            float flick = 0.85f + 0.15f * Mth.m_14031_((gt + pt) * 1.9f);
            beam(v, pose.m_85850_().m_252922_(), from, to, 0.45f * flick, 1.0f, 0.72f, 0.20f, 1f);
            helix(v, pose.m_85850_().m_252922_(), from, to, 0.7f, (gt + pt) * 0.5f, 1.0f, 0.5f, 0.1f, 0.6f);
            flare(v, pose, cam, to, 1.3f * flick, 1.0f, 0.80f, 0.35f, 0.8f);
            flare(v, pose, cam, from, 1.6f, 1.0f, 0.85f, 0.40f, 0.7f);
        }

        // age counts ticks including the partial tick. With ticks 40 and age 10.5, t is 0.2625.
        // Math.max(1, ...) stops a zero duration from dividing by zero, and the clamp holds t in 0
        // to 1.
        for (Fx fx : ACTIVE) {
            float age = (gt - fx.start) + pt;
            float t = Mth.m_14036_(age / Math.max(1, fx.packet.ticks()), 0f, 1f);
            draw(v, pose, cam, level, gods, fx.packet, age, t, pt);
        }

        // This pop balances the push before the camera offset, and it must come before the flush.
        pose.m_85849_();
        buffers.m_109912_(MegaRenderTypes.GLOW);
    }

    /**
     * Dispatches on packet type. fade = 1 - t runs from 1 down to 0 over the effect's life, and
     * most sizes and alphas scale with t or fade. mat is taken once with only the camera offset,
     * so beam calls draw in world space even after local pushes.
     */
    private static void draw(VertexConsumer v, PoseStack pose, Camera cam, ClientLevel level,
                             List<MegaEntity> gods, MegaFxPacket p, float age, float t, float pt) {
        MegaKind k = MegaKind.of(p.kind());
        float r = k.r(), g = k.g(), b = k.b();
        Vec3 a = p.a();
        Vec3 bb = p.b();
        // A negative id means no entity to follow. A stale id yields null, and then the effect
        // stays at point a.
        Entity follow = p.entity() >= 0 ? level.m_6815_(p.entity()) : null;
        Vec3 at = follow != null ? follow.m_20318_(pt) : a;
        Matrix4f mat = pose.m_85850_().m_252922_();
        float fade = 1.0f - t;

        switch (p.type()) {
            case 0 -> {
                // Tall column + spreading ring.
                beam(v, mat, a.m_82520_(0, -2, 0), a.m_82520_(0, 90, 0), 1.2f * fade, r, g, b, 0.8f * fade);
                flare(v, pose, cam, a, 3f + 14f * t, r, g, b, 0.7f * fade);
                // Inner and outer radii grow at different rates: at t = 0.5 they are 12 and 14, so
                // the ring also thickens as it spreads.
                ringAt(v, pose, cam, a, 2f + 20f * t, 3f + 22f * t, r, g, b, 0.6f * fade);
            }
            case 1 -> {
                flare(v, pose, cam, a, 10f * fade, r, g, b, 0.7f * fade);
                beam(v, mat, a, a.m_82520_(0, 90, 0), 0.8f * fade, r, g, b, 0.5f * fade);
            }
            case 2 -> {
                portal(v, pose, cam, a, 3.2f * fade, age, 0.7f, 0.35f, 1f, fade);
                // The second portal grows over the first 30% of the life, then shrinks with fade.
                // At t = 0.15 its radius is 1.6, and at t = 0.6 it is 1.28.
                portal(v, pose, cam, bb, 3.2f * (t < 0.3f ? t / 0.3f : fade), age, 0.7f, 0.35f, 1f, 1f);
            }
            case 3 -> {
                // Shrinking spinning ground rings with spokes, under a widening vertical beam.
                float rad = 3.2f - 2f * t;
                pose.m_85836_();
                pose.m_85837_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_);
                // The spin angle grows linearly with age, so the rings and spokes turn steadily.
                pose.m_252781_(Axis.f_252436_.m_252977_(age * 6f));
                Matrix4f m = pose.m_85850_().m_252922_();
                MegaDraw.flatRing(v, m, 0, rad - 0.25f, rad, 1.0f, 0.8f, 0.25f, 0.9f, 0.9f);
                MegaDraw.flatRing(v, m, 0, rad * 0.55f - 0.12f, rad * 0.55f, 1f, 0.9f, 0.5f, 0.8f, 0.8f);
                for (int i = 0; i < 8; i++) {
                    // Eight spokes π/4 apart reach from the inner ring (0.55 of rad) to the outer
                    // ring, just above the ground at 0.02.
                    float ang = i * 3.1415927f / 4f;
                    MegaDraw.strand(v, m, Mth.m_14089_(ang) * rad * 0.55f, 0.02f, Mth.m_14031_(ang) * rad * 0.55f,
                            Mth.m_14089_(ang) * rad, 0.02f, Mth.m_14031_(ang) * rad, 0.06f, 1f, 0.85f, 0.3f, 0.8f);
                }
                // Popped before the beam, which uses mat captured before this push, so the beam is
                // not rotated with the rings.
                pose.m_85849_();
                // Width grows from 0.25 to 0.85 and alpha from 0.15 to 0.65 as t goes from 0 to 1.
                beam(v, mat, at.m_82520_(0, 1, 0), at.m_82520_(0, 140, 0), 0.25f + 0.6f * t, 1f, 0.85f, 0.35f, 0.15f + 0.5f * t);
            }
            case 4 -> {
                // Vertical beam + expanding ground ring.
                float w = 2.2f * fade + 0.2f;
                beam(v, mat, at, at.m_82520_(0, 160, 0), w, 1f, 0.85f, 0.4f, fade);
                flare(v, pose, cam, at.m_82520_(0, 1, 0), 6f * fade + 2f, 1f, 0.9f, 0.5f, fade);
                groundRing(v, pose, at, 12f * t, 12f * t + 1.5f, 1f, 0.75f, 0.25f, fade);
            }
            case 5 -> {
                // Expanding shell of rings + a fixed outer ground ring.
                float shell = 80f * Math.min(1f, t * 2.5f);
                float f0 = t < 0.4f ? 1f : 1f - (t - 0.4f) / 0.6f;
                flare(v, pose, cam, a, 8f + 40f * Math.min(1f, t * 3f), 1f, 0.9f, 0.55f, f0);
                ringAt(v, pose, cam, a, shell - 3f, shell, 1f, 0.75f, 0.30f, 0.8f * f0);
                groundRing(v, pose, a, shell - 2f, shell, 1f, 0.6f, 0.15f, 0.7f * f0);
                // A thin ring fixed at radius 80, matching the shell's maximum, centred one block
                // above the second point.
                groundRing(v, pose, bb.m_82520_(0, 1, 0), 79.4f, 80f, 1f, 0.55f, 0.10f, 0.5f * fade);
            }
            case 6 -> {
                beam(v, mat, bb, a, 0.25f * fade + 0.05f, 0.85f, 0.9f, 1f, 0.8f * fade);
                flare(v, pose, cam, a, 1.8f * fade + 0.3f, 0.85f, 0.92f, 1f, fade);
                groundRing(v, pose, a.m_82520_(0, -1.25, 0), 0.4f + 1.6f * t, 0.7f + 1.6f * t, 0.85f, 0.9f, 1f, fade);
            }
            case 7 -> {
                // Three staggered expanding ground rings at descending heights.
                for (int i = 0; i < 3; i++) {
                    // Ring i starts once t * 1.4 exceeds 0.15 * i. At t = 0.5 the radii are 29.4,
                    // 23.1 and 16.8, at heights -2, -5 and -8. While rr is 0, groundRing's
                    // threshold skips the ring.
                    float rr = 42f * Mth.m_14036_(t * 1.4f - i * 0.15f, 0f, 1f);
                    groundRing(v, pose, at.m_82520_(0, -2 - i * 3, 0), rr - 1.2f, rr, 0.8f, 0.88f, 1f, 0.55f * fade);
                }
            }
            case 8 -> {
                // Needs a live followed entity, because the crescent sits above its height.
                if (follow != null) {
                    Vec3 head = at.m_82520_(0, follow.m_20206_() + 0.8, 0);
                    pose.m_85836_();
                    pose.m_85837_(head.f_82479_, head.f_82480_, head.f_82481_);
                    // The camera rotation is applied first, so the later spin turns the crescent
                    // within the camera-facing plane.
                    pose.m_252781_(cam.m_253121_());
                    pose.m_252781_(Axis.f_252403_.m_252977_(age * 2f));
                    // min(1, fade * 4) keeps full strength until fade drops to 0.25 (t = 0.75),
                    // then fades to zero.
                    MegaDraw.crescent(v, pose.m_85850_().m_252922_(), 0.45f, 0.16f, 0.85f, 0.9f, 1f, 0.75f * Math.min(1f, fade * 4f));
                    MegaDraw.glow(v, pose.m_85850_().m_252922_(), 0.7f, 0.7f, 0.8f, 1f, 0.3f * Math.min(1f, fade * 4f));
                    pose.m_85849_();
                }
            }
            case 9 -> {
                // Expanding ground ring at the source + a beam from the second point.
                float rr = 24f * t;
                // The inner radius is clamped at 0 while rr is under 2, so the ring starts as a
                // filled disc.
                groundRing(v, pose, a.m_82520_(0, 0.2, 0), Math.max(0, rr - 2), rr, 0.6f, 0.75f, 1f, 0.6f * fade);
                beam(v, mat, bb, a.m_82520_(0, 1, 0), 0.2f * fade, 0.7f, 0.85f, 1f, 0.5f * fade);
            }
            case 10 -> {
                // Beams from nearby gods growing toward a point above the target.
                for (MegaEntity god : gods) {
                    // The distance is squared, so the comparison with 110 * 110 selects gods
                    // within 110 blocks.
                    if (god.m_20238_(at) < 110 * 110) {
                        Vec3 from = god.m_20318_(pt).m_82520_(0, god.m_20206_() * 0.62, 0);
                        Vec3 to = at.m_82520_(0, 1, 0);
                        // mid = from + (to - from) * t, so each beam's tip travels from the god to
                        // the target over the effect's life.
                        Vec3 mid = from.m_82549_(to.m_82546_(from).m_82490_(t));
                        beam(v, mat, from, mid, 0.15f + 0.4f * t, god.kind().r(), god.kind().g(), god.kind().b(), 0.9f);
                    }
                }
                // The ring contracts from 4.8 toward 0.8 in inner radius while its alpha rises
                // from 0.5 to 1.
                ringAt(v, pose, cam, at.m_82520_(0, 1, 0), 4f * fade + 0.8f, 4f * fade + 1.2f, 1f, 0.95f, 1f, 0.5f + 0.5f * t);
            }
            case 11 -> {
                // Full beams from nearby gods to the target + flare and ground ring.
                for (MegaEntity god : gods) {
                    if (god.m_20238_(at) < 110 * 110) {
                        Vec3 from = god.m_20318_(pt).m_82520_(0, god.m_20206_() * 0.62, 0);
                        beam(v, mat, from, at.m_82520_(0, 1, 0), 1.2f * fade + 0.1f, god.kind().r(), god.kind().g(), god.kind().b(), fade);
                    }
                }
                flare(v, pose, cam, at.m_82520_(0, 1, 0), 10f * fade + 3f, 1f, 1f, 1f, fade);
                groundRing(v, pose, at, 16f * t, 16f * t + 2f, 0.9f, 0.7f, 1f, fade);
            }
            case 12 -> {
                // Pulsing flare, fed by beams from nearby channelling gods.
                float pulse = 0.7f + 0.3f * Mth.m_14031_(age * 0.5f);
                flare(v, pose, cam, a, 2.5f * pulse, r, g, b, 0.8f);
                for (MegaEntity god : gods) {
                    // Uses the fixed point a, not the followed position, and only gods that are
                    // channelling within 40 blocks.
                    if (god.channelling() && god.m_20238_(a) < 40 * 40) {
                        Vec3 from = god.m_20318_(pt).m_82520_(0, god.m_20206_() * 0.62, 0);
                        beam(v, mat, from, a, 0.3f * pulse, god.kind().r(), god.kind().g(), god.kind().b(), 0.8f);
                    }
                }
            }
            case 13 -> {
                // Shrinking red flare + expanding ring.
                flare(v, pose, cam, a, 6f * fade, 1f, 0.3f, 0.3f, fade);
                ringAt(v, pose, cam, a, 8f * t, 8f * t + 1f, 1f, 0.4f, 0.4f, fade);
            }
            case 14 -> {
                // Camera-facing glow with radiating rays.
                pose.m_85836_();
                pose.m_85837_(a.f_82479_, a.f_82480_, a.f_82481_);
                pose.m_252781_(cam.m_253121_());
                MegaDraw.glow(v, pose.m_85850_().m_252922_(), 1.6f * fade + 0.4f, 0.95f, 0.85f, 1f, fade);
                MegaDraw.rays(v, pose.m_85850_().m_252922_(), 10, 0.2f, 2.2f * fade + 0.3f, 0.08f, age * 0.2f, age,
                        1f, 0.95f, 1f, fade);
                pose.m_85849_();
            }
            case 15 -> {
                // Tightening ring + growing flare.
                ringAt(v, pose, cam, a, 3f * fade, 3f * fade + 0.5f, 0.8f, 0.4f, 1f, fade);
                flare(v, pose, cam, a, 2f * t + 0.5f, 0.6f, 0.2f, 1f, fade);
            }
            case 16 -> {
                // Large flare, expanding rays and ring.
                flare(v, pose, cam, a, 4f + 26f * Math.min(1f, t * 2f), r, g, b, fade);
                pose.m_85836_();
                pose.m_85837_(a.f_82479_, a.f_82480_, a.f_82481_);
                pose.m_252781_(cam.m_253121_());
                MegaDraw.rays(v, pose.m_85850_().m_252922_(), 20, 1f, 20f * t + 3f, 0.4f, age * 0.02f, age,
                        r, g, b, 0.8f * fade);
                pose.m_85849_();
                ringAt(v, pose, cam, a, 30f * t, 30f * t + 2f, r, g, b, 0.6f * fade);
            }
            case 17 -> {
                // Thin fading beam between the two points.
                beam(v, mat, a, bb, 0.08f * fade + 0.02f, 0.9f, 0.8f, 1.0f, 0.6f * fade);
            }
            default -> { /* nothing to draw */ }
        }
    }

    // --- primitive compositions -------------------------------------------------------

    /** Layered beam: thick soft outer strand + hot bright core. */
    private static void beam(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float w,
                             float r, float g, float bl, float alpha) {
        float x0 = (float) a.f_82479_, y0 = (float) a.f_82480_, z0 = (float) a.f_82481_;
        float x1 = (float) b.f_82479_, y1 = (float) b.f_82480_, z1 = (float) b.f_82481_;
        // White core, coloured body, then a faint wide coloured halo.
        MegaDraw.strand(v, m, x0, y0, z0, x1, y1, z1, w * 0.3f, 1, 1, 1, 0.9f * alpha);
        MegaDraw.strand(v, m, x0, y0, z0, x1, y1, z1, w, r, g, bl, 0.55f * alpha);
        MegaDraw.strand(v, m, x0, y0, z0, x1, y1, z1, w * 2.2f, r, g, bl, 0.15f * alpha);
    }

    /**
     * Traces a spiral of short strands around the segment from a to b. rad is its radius and spin
     * is its starting angle.
     */
    private static void helix(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float rad,
                              float spin, float r, float g, float bl, float alpha) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        // Returning below 0.5 also keeps steps above zero. A length under about 0.34 would give
        // zero steps and divide by zero in s0.
        if (len < 0.5) return;
        Vec3 dir = d.m_82490_(1 / len);
        // u must be perpendicular to dir. Crossing with the vertical degenerates when dir is
        // nearly vertical (|y| >= 0.9), so the x axis is used then, and s completes the frame.
        Vec3 u = Math.abs(dir.f_82480_) < 0.9 ? dir.m_82537_(new Vec3(0, 1, 0)).m_82541_()
                : dir.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        Vec3 s = dir.m_82537_(u);
        // Three segments per block, capped at 120: a 10-block beam gets 30 segments, and anything
        // from 40 blocks up gets 120.
        int steps = (int) Math.min(120, len * 3);
        Vec3 prev = null;
        for (int i = 0; i <= steps; i++) {
            double s0 = len * i / steps;
            // The angle advances 1.4 radians per block along the axis, offset by spin so the whole
            // helix turns over time.
            double ang = spin + s0 * 1.4;
            Vec3 pt = a.m_82549_(dir.m_82490_(s0)).m_82549_(u.m_82490_(Math.cos(ang) * rad))
                    .m_82549_(s.m_82490_(Math.sin(ang) * rad));
            if (prev != null) {
                MegaDraw.strand(v, m, (float) prev.f_82479_, (float) prev.f_82480_, (float) prev.f_82481_,
                        (float) pt.f_82479_, (float) pt.f_82480_, (float) pt.f_82481_, 0.07f, r, g, bl, alpha);
            }
            prev = pt;
        }
    }

    /**
     * Camera-facing glow at a point. The pose's camera-offset matrix is extended by a translation
     * and the camera rotation, then restored.
     */
    private static void flare(VertexConsumer v, PoseStack pose, Camera cam, Vec3 at,
                              float rad, float r, float g, float bl, float alpha) {
        // Near-zero radius or alpha skips the push and both glows.
        if (rad <= 0.01f || alpha <= 0.01f) return;
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(cam.m_253121_());
        MegaDraw.glow(v, pose.m_85850_().m_252922_(), rad, r, g, bl, alpha);
        // Brighter white core inside the coloured bloom.
        MegaDraw.glow(v, pose.m_85850_().m_252922_(), rad * 0.35f, 1f, 1f, 1f, alpha * 0.7f);
        pose.m_85849_();
    }

    /**
     * Camera-facing ring at a point, with the inner radius clamped at 0 so expressions like 8f * t
     * never pass a negative value.
     */
    private static void ringAt(VertexConsumer v, PoseStack pose, Camera cam, Vec3 at,
                               float r0, float r1, float r, float g, float bl, float alpha) {
        if (r1 <= 0.01f || alpha <= 0.01f) return;
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(cam.m_253121_());
        MegaDraw.ring(v, pose.m_85850_().m_252922_(), Math.max(0, r0), r1, r, g, bl, alpha, alpha * 0.3f);
        pose.m_85849_();
    }

    /**
     * No camera rotation is applied, so the flat ring lies in the plane MegaDraw.flatRing uses.
     * The two alphas given are 0.4 times alpha and alpha itself.
     */
    private static void groundRing(VertexConsumer v, PoseStack pose, Vec3 at,
                                   float r0, float r1, float r, float g, float bl, float alpha) {
        if (r1 <= 0.01f || alpha <= 0.01f) return;
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        MegaDraw.flatRing(v, pose.m_85850_().m_252922_(), 0, Math.max(0, r0), r1, r, g, bl, alpha * 0.4f, alpha);
        pose.m_85849_();
    }

    /** Portal: two counter-rotating rings + radial rays, camera-facing. */
    private static void portal(VertexConsumer v, PoseStack pose, Camera cam, Vec3 at,
                               float rad, float age, float r, float g, float bl, float alpha) {
        // The threshold is 0.02 here, against 0.01 for flare and the rings.
        if (rad <= 0.02f || alpha <= 0.01f) return;
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(cam.m_253121_());
        pose.m_252781_(Axis.f_252403_.m_252977_(age * 9f));
        // Coloured outer frame and rays...
        Matrix4f mat = pose.m_85850_().m_252922_();
        MegaDraw.ring(v, mat, rad * 0.85f, rad, r, g, bl, alpha * 0.9f, alpha * 0.2f);
        MegaDraw.rays(v, mat, 6, rad * 0.1f, rad * 0.9f, rad * 0.12f, 0f, age,
                r, g, bl, alpha * 0.6f);
        // ...with a counter-rotating white inner ring and glow at the centre.
        pose.m_252781_(Axis.f_252403_.m_252977_(-age * 15f));
        MegaDraw.ring(v, pose.m_85850_().m_252922_(), rad * 0.45f, rad * 0.55f, 1, 1, 1, alpha * 0.7f, 0f);
        MegaDraw.glow(v, pose.m_85850_().m_252922_(), rad * 0.5f, 1, 1, 1, alpha * 0.8f);
        pose.m_85849_();
    }
}
