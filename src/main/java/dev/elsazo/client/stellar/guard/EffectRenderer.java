/*
 * Keeps a shared list of timed one-shot effects received as MegaPacket values, and each frame
 * draws them together with continuous beams from SUN-kind bosses as glow geometry. spawnEffect
 * records an effect with the level's current time and emits a one-time vanilla particle burst
 * chosen by effect type. onRenderLevel then prunes expired entries, collects boss entities,
 * translates the pose stack by the negative camera position, draws the boss beams, and hands each
 * active effect to renderEffect with a progress value from 0 to 1. The private primitives push and
 * pop their own pose-stack entries around any translation or rotation, and they emit all quads
 * through ShapeDrawer. The glow buffer is flushed once at the end of the frame.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardType;
import dev.elsazo.stellar.guard.mega.MegaPacket;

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
 * Procedural renderer for one-shot effects and boss beams.
 * It draws into {@link GlowRenderType#GLOW_TYPE}.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class EffectRenderer {

    /** One active effect and the game time it started at. */
    private record ActiveEffect(MegaPacket e, long t0) {}

    /**
     * spawnEffect appends to this list, and onRenderLevel prunes and iterates it. Being
     * copy-on-write, each iteration walks a snapshot, so an effect added during a frame is first
     * seen on a later pass.
     */
    private static final List<ActiveEffect> ACTIVE =
            new CopyOnWriteArrayList<>();

    /**
     * The class has only static members and is never instantiated.
     */
    private EffectRenderer() {}

    /** Registers an effect and spawns its vanilla particles. */
    public static void spawnEffect(MegaPacket e) {
        // If no client level is loaded, the effect is dropped entirely: it is neither recorded nor
        // given particles.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // t0 comes from the same level clock that onRenderLevel reads as now, so an effect's age
        // is the difference between two readings of one clock.
        ACTIVE.add(new ActiveEffect(e, level.m_46467_()));

        // A small vanilla particle burst at the source for some effect ids.
        Vec3 s = e.sourcePos();
        // Particles are spawned only here, once, at registration; renderEffect draws only glow
        // geometry. Types missing from this switch, such as CHAINS or CURSE, get no particles.
        switch (e.getType()) {
            case MegaPacket.ARRIVE, MegaPacket.SUPERNOVA, MegaPacket.DEATH -> {
                level.m_7106_(ParticleTypes.f_123747_, s.f_82479_, s.f_82480_, s.f_82481_, 0, 0, 0);
                // Each of the 60 particles gets a velocity of (random − 0.5) × 1.6 on every axis,
                // so the burst spreads around zero in all directions.
                for (int i = 0; i < 60; i++) {
                    double r = 1.6;
                    level.m_7106_(ParticleTypes.f_123815_, s.f_82479_, s.f_82480_, s.f_82481_,
                            (level.f_46441_.m_188500_() - 0.5) * r,
                            (level.f_46441_.m_188500_() - 0.5) * r,
                            (level.f_46441_.m_188500_() - 0.5) * r);
                }
            }
            case MegaPacket.WARP -> {
                // WARP draws the same spiral at both the source and the target. It uses 40
                // particles at angle a = 0.5·i on a radius-2 circle, with heights stepping by 0.3
                // through 8 levels. For example, i % 8 = 7 gives 2.1 − 1.0 = 1.1 above the centre.
                for (Vec3 c : new Vec3[] { s, e.targetPos() }) {
                    for (int i = 0; i < 40; i++) {
                        double a = i * 0.5;
                        level.m_7106_(ParticleTypes.f_123789_,
                                c.f_82479_ + Math.cos(a) * 2.0, c.f_82480_ + (i % 8) * 0.3 - 1.0,
                                c.f_82481_ + Math.sin(a) * 2.0, 0, 0, 0);
                    }
                }
            }
            case MegaPacket.JUDGMENT_STRIKE, MegaPacket.ALIGN_FIRE -> {
                level.m_7106_(ParticleTypes.f_123747_, s.f_82479_, s.f_82480_ + 1, s.f_82481_, 0, 0, 0);
                // The horizontal velocities are centred on zero, but the vertical one is random ×
                // 0.8 with no −0.5 offset, so this burst is skewed upward compared with the
                // others.
                for (int i = 0; i < 40; i++) {
                    // JUDGMENT_STRIKE and ALIGN_FIRE share the burst shape and differ only in particle type.
                    level.m_7106_(e.getType() == MegaPacket.JUDGMENT_STRIKE
                                    ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_,
                            s.f_82479_, s.f_82480_ + 0.5, s.f_82481_,
                            (level.f_46441_.m_188500_() - 0.5) * 1.2,
                            level.f_46441_.m_188500_() * 0.8,
                            (level.f_46441_.m_188500_() - 0.5) * 1.2);
                }
            }
            case MegaPacket.ORB_BLOCK -> {
                // ORB_BLOCK uses a smaller burst of 12 particles with spread 0.8 instead of 1.6.
                for (int i = 0; i < 12; i++) {
                    level.m_7106_(ParticleTypes.f_175830_, s.f_82479_, s.f_82480_, s.f_82481_,
                            (level.f_46441_.m_188500_() - 0.5) * 0.8,
                            (level.f_46441_.m_188500_() - 0.5) * 0.8,
                            (level.f_46441_.m_188500_() - 0.5) * 0.8);
                }
            }
            // Any other type is still recorded in ACTIVE for rendering; it just gets no particles.
            default -> { }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent ev) {
        // Other stages of the same event return at once, so drawing happens only after translucent
        // blocks.
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // now is a whole tick count and pt is the fraction of the way to the next tick. Beam
        // pulses and arc phases use now + pt so they animate smoothly.
        long now = level.m_46467_();
        float pt = ev.getPartialTick();

        // This function is also responsible for garbage-collecting expired effects.
        ACTIVE.removeIf(a -> now - a.t0 > a.e.getTicks() || a.t0 > now + 5);

        // Continuous boss beams must be rendered even when no one-shot effect is active.
        List<MegaBossEntity> bosses = new ArrayList<>();
        // Bosses are collected once per frame and reused by the beam loop and by effects ALIGN_CHARGE,
        // ALIGN_FIRE and REBIRTH.
        for (Entity en : level.m_104735_())
            if (en instanceof MegaBossEntity b) bosses.add(b);
        // anySun is true if any one-shot effect is active or any boss has a non-negative charge
        // value. When it is false, the method returns before it fetches a buffer or touches the
        // pose stack.
        boolean anySun = false;
        if (!ACTIVE.isEmpty()) anySun = true;
        else for (MegaBossEntity b : bosses) if (b.getChargeTicks() >= 0) { anySun = true; break; }
        if (!anySun) return;

        Camera cam = ev.getCamera();
        Vec3 c = cam.m_90583_();
        PoseStack ps = ev.getPoseStack();

        // All effects share one buffer source from the client's render buffers. Their quads go
        // into the GLOW_TYPE consumer and are flushed for that type at the end of this method.
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        VertexConsumer vc = buf.m_6299_(GlowRenderType.GLOW_TYPE);

        // This push is matched by the pop just before the flush. Every helper below pushes and
        // pops its own entry, so the stack is balanced again when the buffer is ended.
        ps.m_85836_();
        // RenderLevelStageEvent provides a camera-relative PoseStack; vertices are therefore
        // emitted in world coordinates translated by the negative camera position.
        ps.m_85837_(-c.f_82479_, -c.f_82480_, -c.f_82481_);

        // --- Continuous beam from each SUN boss to its linked entity ---
        for (MegaBossEntity b : bosses) {
            // Only SUN-kind bosses with a non-negative charge value draw a beam. That value is
            // then passed as the entity id to look up the beam's other end.
            if (b.getKind() != MegaGuardType.SUN || b.getChargeTicks() < 0) continue;
            Entity src = level.m_6815_(b.getChargeTicks());
            // If the lookup finds no entity, this boss gets no beam for the frame.
            if (src == null) continue;
            // The beam starts at 0.62 of the boss's height and ends at half the linked entity's
            // height. Both positions are taken for partial tick pt, so they follow moving entities
            // between ticks.
            Vec3 o = b.m_20318_(pt).m_82520_(0, b.m_20206_() * 0.62, 0);
            Vec3 t = src.m_20318_(pt).m_82520_(0, src.m_20206_() * 0.5, 0);
            // pulse runs from 0.7 to 1.0 as the sine swings between −1 and 1. It scales the beam
            // width and the target orb.
            float pulse = 0.85f + 0.15f * Mth.m_14031_((now + pt) * 1.9f);
            // Beams and arcs take the matrix straight from the camera-translated stack, so their
            // world points end up camera-relative. Orbs take the stack itself because they push
            // their own translation.
            drawGlowBeam(vc, ps.m_85850_().m_252922_(), o, t, 0.45f * pulse, 1f, 0.72f, 0.20f, 1f);
            drawArc(vc, ps.m_85850_().m_252922_(), o, t, 0.7f, (now + pt) * 0.5f,
                    1f, 0.5f, 0.1f, 0.6f);
            drawOrb(vc, ps, cam, t, 1.3f * pulse, 1f, 0.8f, 0.35f, 0.8f);
            drawOrb(vc, ps, cam, o, 1.6f, 1f, 0.85f, 0.4f, 0.7f);
        }

        // --- One-shot effects (one phase per effect id) ---
        for (ActiveEffect a : ACTIVE) {
            // age includes the partial tick, so effects move smoothly between ticks. Math.max(1,
            // ...) keeps a zero or negative getTicks() from dividing by zero. For example,
            // getTicks() 20 and age 10.5 give p = 0.525.
            float age = (now - a.t0) + pt;
            float p = Mth.m_14036_(age / Math.max(1, a.e.getTicks()), 0f, 1f);
            renderEffect(vc, ps, cam, level, bosses, a.e, age, p, pt);
        }

        // This pop undoes the camera translation. The flush then draws the collected glow quads at
        // this stage.
        ps.m_85849_();
        buf.m_109912_(GlowRenderType.GLOW_TYPE);
    }

    private static void renderEffect(VertexConsumer vc, PoseStack ps, Camera cam,
                                     ClientLevel level, List<MegaBossEntity> bosses, MegaPacket e,
                                     float age, float p, float pt) {
        MegaGuardType tk = MegaGuardType.of(e.getKind());
        // Only ARRIVE, LEAVE, REBIRTH and DEATH use the kind colour r, g, b. The other cases use
        // fixed colours or the colours of the nearby bosses.
        float r = tk.r(), g = tk.g(), b = tk.b();
        Vec3 s = e.sourcePos(), t = e.targetPos();
        // A negative getEntityId() means no anchor entity. If the lookup returns null, the anchor
        // falls back to the source position.
        Entity anchorEn = e.getEntityId() >= 0 ? level.m_6815_(e.getEntityId()) : null;
        Vec3 anchor = anchorEn != null ? anchorEn.m_20318_(pt) : s;
        // m is read before any per-effect push, so it is the plain camera-translated matrix. Cases
        // that rotate push their own entry and read a fresh matrix.
        Matrix4f m = ps.m_85850_().m_252922_();
        // a = 1 − p is the common fade: it is 1 when an effect starts and 0 when it expires.
        float a = 1f - p;

        switch (e.getType()) {
            case MegaPacket.ARRIVE -> {
                // Vertical beam + expanding orb and flare.
                drawGlowBeam(vc, m, s.m_82520_(0, -2, 0), s.m_82520_(0, 90, 0), 1.2f * a, r, g, b, 0.8f * a);
                // For example, at p = 0.5 the orb radius is 10 and the flare spans 12 to 14, both
                // at alpha 0.35.
                drawOrb(vc, ps, cam, s, 3 + 14 * p, r, g, b, 0.7f * a);
                drawFlare(vc, ps, cam, s, 2 + 20 * p, 3 + 22 * p, r, g, b, 0.6f * a);
            }
            case MegaPacket.LEAVE -> {
                drawOrb(vc, ps, cam, s, 10f * a, r, g, b, 0.7f * a);
                drawGlowBeam(vc, m, s, s.m_82520_(0, 90, 0), 0.8f * a, r, g, b, 0.5f * a);
            }
            case MegaPacket.WARP -> {
                drawCross(vc, ps, cam, s, 3.2f * a, age, 0.7f, 0.35f, 1f, a);
                // The target cross grows over the first 30% of the effect and shrinks with a
                // afterwards. For example, p = 0.15 gives 0.5 × 3.2 = 1.6. Its alpha stays 1,
                // while the source cross fades from the start.
                drawCross(vc, ps, cam, t, 3.2f * (p < 0.3f ? p / 0.3f : a), age, 0.7f, 0.35f, 1f, 1f);
            }
            case MegaPacket.JUDGMENT_MARK -> {
                // Spinning ground rings with spokes; a beam rises from the anchor.
                float move = 3.2f - 2.0f * p;
                ps.m_85836_();
                ps.m_85837_(anchor.f_82479_, anchor.f_82480_ + 0.05, anchor.f_82481_);
                // The angle grows with age, so the rings and spokes spin steadily about the
                // anchor.
                ps.m_252781_(Axis.f_252436_.m_252977_(age * 6f));
                Matrix4f m2 = ps.m_85850_().m_252922_();
                ShapeDrawer.drawFlatRing(vc, m2, 0f, move - 0.25f, move, 1f, 0.8f, 0.25f, 0.9f, 0.9f);
                ShapeDrawer.drawFlatRing(vc, m2, 0f, move * 0.55f - 0.12f, move * 0.55f, 1f, 0.9f, 0.5f, 0.8f, 0.8f);
                // Eight spokes, 45° apart, run from the inner ring's radius (0.55 · move) out to
                // the outer ring's radius.
                for (int i = 0; i < 8; i++) {
                    float ang = i * (float) Math.PI / 4f;
                    ShapeDrawer.drawBillboardQuad(vc, m2, Mth.m_14089_(ang) * move * 0.55f, 0.02f, Mth.m_14031_(ang) * move * 0.55f,
                            Mth.m_14089_(ang) * move, 0.02f, Mth.m_14031_(ang) * move, 0.06f, 1f, 0.85f, 0.3f, 0.8f);
                }
                // The pop comes before the beam, so the beam uses the unrotated matrix m.
                ps.m_85849_();
                drawGlowBeam(vc, m, anchor.m_82520_(0, 1, 0), anchor.m_82520_(0, 140, 0), 0.25f + 0.6f * p, 1f, 0.85f, 0.35f, 0.15f + 0.5f * p);
            }
            case MegaPacket.JUDGMENT_STRIKE -> {
                // The width 2.2·a + 0.2 never drops below 0.2, even as the alpha reaches 0.
                drawGlowBeam(vc, m, anchor, anchor.m_82520_(0, 160, 0), 2.2f * a + 0.2f, 1f, 0.85f, 0.4f, a);
                drawOrb(vc, ps, cam, anchor.m_82520_(0, 1, 0), 6f * a + 2f, 1f, 0.9f, 0.5f, a);
                drawRing(vc, ps, anchor, 12f * p, 12f * p + 1.5f, 1f, 0.75f, 0.25f, a);
            }
            case MegaPacket.SUPERNOVA -> {
                // Expanding orb, flare and ground rings.
                float radius = 80f * Math.min(1f, p * 2.5f);
                float al = p < 0.4f ? 1f : 1f - (p - 0.4f) / 0.6f;
                drawOrb(vc, ps, cam, s, 8 + 40f * Math.min(1f, p * 3f), 1f, 0.9f, 0.55f, al);
                drawFlare(vc, ps, cam, s, radius - 3f, radius, 1f, 0.75f, 0.3f, 0.8f * al);
                drawRing(vc, ps, s, radius - 2f, radius, 1f, 0.6f, 0.15f, 0.7f * al);
                // The ring at the target has a fixed radius of 79.4 to 80 and fades only with a.
                drawRing(vc, ps, t.m_82520_(0, 1, 0), 79.4f, 80f, 1f, 0.55f, 0.1f, 0.5f * a);
            }
            case MegaPacket.CHAINS -> {
                drawGlowBeam(vc, m, t, s, 0.25f * a + 0.05f, 0.85f, 0.9f, 1f, 0.8f * a);
                drawOrb(vc, ps, cam, s, 1.8f * a + 0.3f, 0.85f, 0.92f, 1f, a);
                // This ring sits 1.25 below the source, its inner radius growing from 0.4 to 2.0
                // and its outer radius from 0.7 to 2.3.
                drawRing(vc, ps, s.m_82520_(0, -1.25, 0), 0.4f + 1.6f * p, 0.7f + 1.6f * p, 0.85f, 0.9f, 1f, a);
            }
            case MegaPacket.GRAVITY -> {
                // Three expanding rings stacked below the anchor.
                for (int i = 0; i < 3; i++) {
                    // Ring i stays at 0 until p passes 0.15·i/1.4 and reaches 42 at p = (1 +
                    // 0.15·i)/1.4. Ring 2, for example, starts near p = 0.214 and is full near p =
                    // 0.929. drawRing clamps the negative inner radius and skips rings whose outer
                    // radius is at or below 0.01.
                    float rr = 42f * Mth.m_14036_(p * 1.4f - i * 0.15f, 0f, 1f);
                    drawRing(vc, ps, anchor.m_82520_(0, -2 - i * 3, 0), rr - 1.2f, rr, 0.8f, 0.88f, 1f, 0.55f * a);
                }
            }
            case MegaPacket.CURSE -> {
                // Spinning billboard above the anchor entity.
                if (anchorEn != null) {
                    // CURSE draws nothing without an anchor entity.
                    Vec3 sp = anchor.m_82520_(0, anchorEn.m_20206_() + 0.8, 0);
                    ps.m_85836_();
                    ps.m_85837_(sp.f_82479_, sp.f_82480_, sp.f_82481_);
                    // The camera rotation makes the billboard face the viewer, and the next
                    // rotation spins it in that plane. Its alpha, min(1, 4a), stays full until p =
                    // 0.75; for example, p = 0.875 gives 0.5.
                    ps.m_252781_(cam.m_253121_());
                    ps.m_252781_(Axis.f_252403_.m_252977_(age * 2f));
                    ShapeDrawer.drawFlare(vc, ps.m_85850_().m_252922_(), 0.45f, 0.16f, 0.85f, 0.9f, 1f, 0.75f * Math.min(1f, a * 4f));
                    ShapeDrawer.drawDisc(vc, ps.m_85850_().m_252922_(), 0.7f, 0.7f, 0.8f, 1f, 0.3f * Math.min(1f, a * 4f));
                    ps.m_85849_();
                }
            }
            case MegaPacket.TIDAL -> {
                // Expanding ground ring + beam from the target.
                float rr = 24f * p;
                drawRing(vc, ps, s.m_82520_(0, 0.2, 0), Math.max(0, rr - 2f), rr, 0.6f, 0.75f, 1f, 0.6f * a);
                drawGlowBeam(vc, m, t, s.m_82520_(0, 1, 0), 0.2f * a, 0.7f, 0.85f, 1f, 0.5f * a);
            }
            case MegaPacket.ALIGN_CHARGE -> {
                // Beams from nearby bosses that grow toward the anchor.
                for (MegaBossEntity be : bosses) {
                    // Only bosses whose m_20238_ value against the anchor is below 12100 add a
                    // beam.
                    if (be.m_20238_(anchor) < 12100) {
                        Vec3 to = be.m_20318_(pt).m_82520_(0, be.m_20206_() * 0.62, 0);
                        // The end point is to + (anchor + 1 − to) × p, so each beam extends
                        // linearly from its boss and meets the anchor at p = 1. At p = 0.5 it
                        // reaches halfway.
                        drawGlowBeam(vc, m, to, to.m_82549_(anchor.m_82520_(0, 1, 0).m_82546_(to).m_82490_(p)), 0.15f + 0.4f * p,
                                be.getKind().r(), be.getKind().g(), be.getKind().b(), 0.9f);
                    }
                }
                // The flare shrinks over the effect while its alpha rises from 0.5 to 1.
                drawFlare(vc, ps, cam, anchor.m_82520_(0, 1, 0), 4f * a + 0.8f, 4f * a + 1.2f, 1f, 0.95f, 1f, 0.5f + 0.5f * p);
            }
            case MegaPacket.ALIGN_FIRE -> {
                // Beams from nearby bosses to the anchor.
                for (MegaBossEntity be : bosses) {
                    if (be.m_20238_(anchor) < 12100) {
                        drawGlowBeam(vc, m, be.m_20318_(pt).m_82520_(0, be.m_20206_() * 0.62, 0), anchor.m_82520_(0, 1, 0),
                                1.2f * a + 0.1f, be.getKind().r(), be.getKind().g(), be.getKind().b(), a);
                    }
                }
                drawOrb(vc, ps, cam, anchor.m_82520_(0, 1, 0), 10f * a + 3f, 1f, 1f, 1f, a);
                drawRing(vc, ps, anchor, 16f * p, 16f * p + 2f, 0.9f, 0.7f, 1f, a);
            }
            case MegaPacket.REBIRTH -> {
                // Pulsing orb; active nearby bosses beam into it.
                float hover = 0.7f + 0.3f * Mth.m_14031_(age * 0.5f);
                drawOrb(vc, ps, cam, s, 2.5f * hover, r, g, b, 0.8f);
                for (MegaBossEntity be : bosses) {
                    // REBIRTH needs isSpecialActive and uses a smaller threshold of 1600. It never
                    // fades with a: hover runs from 0.4 to 1.0, so the orb radius pulses between
                    // 1.0 and 2.5 at a fixed alpha of 0.8.
                    if (be.isSpecialActive() && be.m_20238_(s) < 1600)
                        drawGlowBeam(vc, m, be.m_20318_(pt).m_82520_(0, be.m_20206_() * 0.62, 0), s,
                                0.3f * hover, be.getKind().r(), be.getKind().g(), be.getKind().b(), 0.8f);
                }
            }
            case MegaPacket.REBIRTH_BREAK -> {
                drawOrb(vc, ps, cam, s, 6f * a, 1f, 0.3f, 0.3f, a);
                drawFlare(vc, ps, cam, s, 8f * p, 8f * p + 1f, 1f, 0.4f, 0.4f, a);
            }
            case MegaPacket.ORB_BLOCK -> {
                // Shrinking disc with rotating spikes.
                ps.m_85836_();
                ps.m_85837_(s.f_82479_, s.f_82480_, s.f_82481_);
                ps.m_252781_(cam.m_253121_());
                ShapeDrawer.drawDisc(vc, ps.m_85850_().m_252922_(), 1.6f * a + 0.4f, 0.95f, 0.85f, 1f, a);
                // The disc shrinks from 2.0 to 0.4 while ten spikes rotate with age.
                ShapeDrawer.drawSpikes(vc, ps.m_85850_().m_252922_(), 10, 0.2f, 2.2f * a + 0.3f, 0.08f, age * 0.2f, age,
                        1f, 0.95f, 1f, a);
                ps.m_85849_();
            }
            case MegaPacket.HORIZON_EAT -> {
                drawFlare(vc, ps, cam, s, 3f * a, 3f * a + 0.5f, 0.8f, 0.4f, 1f, a);
                drawOrb(vc, ps, cam, s, 2f * p + 0.5f, 0.6f, 0.2f, 1f, a);
            }
            case MegaPacket.DEATH -> {
                // The orb grows from 4 to 30 by p = 0.5, holds that size, and fades with a
                // throughout.
                drawOrb(vc, ps, cam, s, 4f + 26f * Math.min(1f, p * 2f), r, g, b, a);
                ps.m_85836_();
                ps.m_85837_(s.f_82479_, s.f_82480_, s.f_82481_);
                ps.m_252781_(cam.m_253121_());
                ShapeDrawer.drawSpikes(vc, ps.m_85850_().m_252922_(), 20, 1f, 20f * p + 3f, 0.4f, age * 0.02f, age,
                        r, g, b, 0.8f * a);
                ps.m_85849_();
                // At p = 0 the flare spans 0 to 2, then widens by 30 per unit of progress.
                drawFlare(vc, ps, cam, s, 30f * p, 30f * p + 2f, r, g, b, 0.6f * a);
            }
            case MegaPacket.STARLIGHT -> {
                // Thin beam from source to target.
                drawGlowBeam(vc, m, s, t, 0.08f * a + 0.02f, 0.9f, 0.8f, 1f, 0.6f * a);
            }
            // Unknown types draw nothing but stay in ACTIVE until they expire.
            default -> { }
        }
    }

    // =====================================================================
    // Primitives -- quads in world space, emitted directly into vc.
    // =====================================================================

    /** Layered beam: white core + coloured body + faint wide halo. */
    private static void drawGlowBeam(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b,
                                     float r, float cr, float cg, float cb, float alpha) {
        float ax = (float) a.f_82479_, ay = (float) a.f_82480_, az = (float) a.f_82481_;
        float bx = (float) b.f_82479_, by = (float) b.f_82480_, bz = (float) b.f_82481_;
        // The three layers scale the size argument by 0.3, 1 and 2.2 and the alpha by 0.9, 0.55
        // and 0.15. For example, r = 0.45 gives sizes 0.135, 0.45 and 0.99.
        ShapeDrawer.drawBillboardQuad(vc, m, ax, ay, az, bx, by, bz, r * 0.3f, 1f, 1f, 1f, alpha * 0.9f);
        ShapeDrawer.drawBillboardQuad(vc, m, ax, ay, az, bx, by, bz, r, cr, cg, cb, alpha * 0.55f);
        ShapeDrawer.drawBillboardQuad(vc, m, ax, ay, az, bx, by, bz, r * 2.2f, cr, cg, cb, alpha * 0.15f);
    }

    /** Sinusoidal helix of short segments winding from a to b. */
    private static void drawArc(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, float amp,
                                float phase, float cr, float cg, float cb, float alpha) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        // Endpoints closer than 0.5 draw nothing. This also guards the normalisation by 1/len
        // below.
        if (len < 0.5) return;
        Vec3 dir = d.m_82490_(1 / len);
        // perp comes from crossing with world up, unless dir is nearly vertical (|y| ≥ 0.9); then
        // the x axis is used so the cross product is not near zero. perp2 = dir × perp completes
        // an orthonormal pair, so the cos and sin offsets trace a circle of radius amp.
        Vec3 perp = Math.abs(dir.f_82480_) < 0.9 ? dir.m_82537_(new Vec3(0, 1, 0)).m_82541_()
                : dir.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        Vec3 perp2 = dir.m_82537_(perp);
        // There are about three segments per unit length, capped at 120; length 10 gives 30
        // segments and 31 points. Since len ≥ 0.5, seg is at least 1, so the division below is
        // safe.
        int seg = (int) Math.min(120, len * 3);
        Vec3 last = null;
        for (int i = 0; i <= seg; i++) {
            double t = len * i / seg;
            // The wave advances 1.4 radians per unit of length along the beam, shifted by the
            // time-driven phase the caller passes in.
            double wave = phase + t * 1.4;
            Vec3 p = a.m_82549_(dir.m_82490_(t))
                    .m_82549_(perp.m_82490_(Math.cos(wave) * amp))
                    .m_82549_(perp2.m_82490_(Math.sin(wave) * amp));
            // The first point only seeds last, so seg segments join seg + 1 points.
            if (last != null)
                ShapeDrawer.drawBillboardQuad(vc, m, (float) last.f_82479_, (float) last.f_82480_, (float) last.f_82481_,
                        (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, 0.07f, cr, cg, cb, alpha);
            last = p;
        }
    }

    /** Camera-facing disc with a smaller white core. */
    private static void drawOrb(VertexConsumer vc, PoseStack ps, Camera cam, Vec3 c,
                                float r, float cr, float cg, float cb, float alpha) {
        // The early return comes before the push, so a skipped orb leaves the stack untouched.
        if (r <= 0.01f || alpha <= 0.01f) return;
        ps.m_85836_();
        ps.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        // Rotating by the camera orientation turns the disc to face the viewer.
        ps.m_252781_(cam.m_253121_());
        Matrix4f m = ps.m_85850_().m_252922_();
        ShapeDrawer.drawDisc(vc, m, r, cr, cg, cb, alpha);
        // The inner disc is drawn second at 35% of the radius, so it lies over the coloured disc.
        ShapeDrawer.drawDisc(vc, m, r * 0.35f, 1f, 1f, 1f, alpha * 0.7f);
        ps.m_85849_();
    }

    /** Ring facing the camera. */
    private static void drawFlare(VertexConsumer vc, PoseStack ps, Camera cam, Vec3 c,
                                  float rin, float rout, float cr, float cg, float cb, float alpha) {
        if (rout <= 0.01f || alpha <= 0.01f) return;
        ps.m_85836_();
        ps.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        ps.m_252781_(cam.m_253121_());
        // Callers can pass a negative inner radius early in an effect, for example radius - 3 in
        // SUPERNOVA, so it is held at 0.
        ShapeDrawer.drawRing(vc, ps.m_85850_().m_252922_(), Math.max(0, rin), rout, cr, cg, cb, alpha, alpha * 0.3f);
        ps.m_85849_();
    }

    /** Horizontal ground ring. */
    private static void drawRing(VertexConsumer vc, PoseStack ps, Vec3 c,
                                 float rin, float rout, float cr, float cg, float cb, float alpha) {
        if (rout <= 0.01f || alpha <= 0.01f) return;
        ps.m_85836_();
        ps.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        Matrix4f m = ps.m_85850_().m_252922_();
        // No camera rotation is applied, so the ring lies flat in the world frame at c. Its two
        // alpha values are 0.4·alpha and alpha.
        ShapeDrawer.drawFlatRing(vc, m, 0, Math.max(0, rin), rout, cr, cg, cb, alpha * 0.4f, alpha);
        ps.m_85849_();
    }

    /** Spinning ring with spikes and a counter-rotating white core, facing the camera. */
    private static void drawCross(VertexConsumer vc, PoseStack ps, Camera cam, Vec3 c,
                                  float size, float age, float cr, float cg, float cb, float alpha) {
        // The size threshold is 0.02, slightly higher than the 0.01 the other primitives use.
        if (size <= 0.02f || alpha <= 0.01f) return;
        ps.m_85836_();
        ps.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        ps.m_252781_(cam.m_253121_());                 // Billboard: face the camera.
        // The outer ring and spikes spin about the view axis at an angle of age × 9.
        ps.m_252781_(Axis.f_252403_.m_252977_(age * 9f));
        Matrix4f m = ps.m_85850_().m_252922_();
        ShapeDrawer.drawRing(vc, m, size * 0.85f, size, cr, cg, cb, alpha * 0.9f, alpha * 0.2f);
        ShapeDrawer.drawSpikes(vc, m, 6, size * 0.1f, size * 0.9f, size * 0.12f,
                0f, age, cr, cg, cb, alpha * 0.6f);
        // This rotation stacks on the previous one, so the white core turns at a net −6 × age
        // relative to the camera, since 9 − 15 = −6.
        ps.m_252781_(Axis.f_252403_.m_252977_(-age * 15f));
        Matrix4f m2 = ps.m_85850_().m_252922_();
        ShapeDrawer.drawRing(vc, m2, size * 0.45f, size * 0.55f, 1f, 1f, 1f, alpha * 0.7f, 0f);
        ShapeDrawer.drawDisc(vc, m2, size * 0.5f, 1f, 1f, 1f, alpha * 0.8f);
        ps.m_85849_();
    }
}
