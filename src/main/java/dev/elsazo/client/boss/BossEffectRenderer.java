/*
 * Receives boss effect packets on the client. Flash, shake, vignette and darken packets become
 * static overlay state or a camera shake; every other type is queued as a timestamped entry in a
 * list capped at 400. Each level render at the after-translucent-blocks stage removes expired
 * entries. It then draws void-star bodies in one batch, the glow geometry of every entry in a
 * second, and word labels last, all in camera-relative space. After the GUI renders, the darken
 * tint, the pulsing vignette and the flash fade are drawn over the screen from stored start ticks
 * and durations. Start ticks and ages are both read from the same level clock value.
 */
package dev.elsazo.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.boss.BossEffectPacket;
import dev.elsazo.client.ScreenShake;
import dev.elsazo.client.stellar.guard.GlowRenderType;
import dev.elsazo.client.stellar.guard.ShapeDrawer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class BossEffectRenderer {
    private BossEffectRenderer() {}

    /**
     * Pairs a packet with the level clock value at arrival; age at render time is now minus
     * startTime plus the partial tick.
     */
    private record EffectEntry(BossEffectPacket effect, long startTime) {}
    /**
     * Copy-on-write, so each render loop iterates a snapshot and an entry added during a pass is
     * seen from the next pass on.
     */
    private static final List<EffectEntry> effects = new CopyOnWriteArrayList<>();
    /**
     * A start of -1000 with a zero duration keeps the age check in onRenderGui false until a
     * packet sets both values.
     */
    private static long fadeStart = -1000L;
    /**
     * Colours are ARGB ints; the top byte scales the overlay's opacity.
     */
    private static int fadeDuration, fadeColor;
    private static long vignetteStart = -1000L, tintStart = -1000L;
    private static int vignetteDuration, vignetteColor, tintDuration, tintColor;

    public static void addEffect(BossEffectPacket effect) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();
        // Types 7 to 10 drive screen overlays and camera shake instead of being queued as world effects
        if (effect.getType() == BossEffectPacket.TYPE_FLASH) {
            // The floor of 1 keeps the later age / duration division in onRenderGui from dividing
            // by zero.
            fadeStart = now; fadeDuration = Math.max(1, effect.getLifetime()); fadeColor = effect.getColor();
            // Pushing the tint start back to -1000 ends any running darken tint, because its age
            // then exceeds its duration.
            tintStart = -1000L; return;
        }
        if (effect.getType() == BossEffectPacket.TYPE_SHAKE) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                double distance = player.m_20182_().m_82554_(new Vec3(effect.getX(), effect.getY(), effect.getZ()));
                // Closeness is 1 minus the distance over a radius carried in targetX, floored at
                // 1. For example, with size 2, targetX 20 and the player 5 blocks away, closeness
                // is 0.75 and strength is 2 * (0.35 + 0.4875) = 1.675. At 20 blocks or more it
                // stays at 2 * 0.35 = 0.7.
                float closeness = (float) Mth.m_14008_(1.0 - distance / Math.max(1.0, effect.getTargetX()), 0.0, 1.0);
                ScreenShake.shake(effect.getSize() * (0.35f + 0.65f * closeness), effect.getLifetime());
            }
            return;
        }
        if (effect.getType() == BossEffectPacket.TYPE_VIGNETTE) {
            vignetteStart = now; vignetteDuration = Math.max(1, effect.getLifetime()); vignetteColor = effect.getColor();
            return;
        }
        if (effect.getType() == BossEffectPacket.TYPE_DARKEN) {
            tintStart = now; tintDuration = Math.max(1, effect.getLifetime()); tintColor = effect.getColor();
            return;
        }
        if (effect.getType() == BossEffectPacket.TYPE_LINK) {
            // A new tether replaces the existing one between the same two entities; a non-positive lifetime only removes it
            effects.removeIf(entry -> entry.effect.getType() == BossEffectPacket.TYPE_LINK && entry.effect.getSourceId() == effect.getSourceId() && entry.effect.getTargetId() == effect.getTargetId());
            if (effect.getLifetime() <= 0) return;
        }
        // While 400 entries are queued, further packets are dropped until pruning frees room.
        if (effects.size() < 400) effects.add(new EffectEntry(effect, now));
    }
    /**
     * Channel helpers for 0xAARRGGBB colours. For 0x80FF4020, alpha is 128/255 ≈ 0.50, red 1.0,
     * green ≈ 0.25 and blue ≈ 0.125.
     */
    private static float red(int color) { return ((color >> 16) & 0xFF) / 255f; }
    private static float green(int color) { return ((color >> 8) & 0xFF) / 255f; }
    private static float blue(int color) { return (color & 0xFF) / 255f; }
    /**
     * The unsigned shift brings the top byte down without sign bits.
     */
    private static float alpha(int color) { return ((color >>> 24) & 0xFF) / 255f; }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs once per frame at a single stage; an empty list skips all buffer work.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || effects.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level loaded, queued effects are dropped rather than kept for a later world.
        if (level == null) { effects.clear(); return; }
        long now = level.m_46467_();
        float partial = event.getPartialTick();
        // An entry is removed once its age passes lifetime + 6, which leaves room for the six-tick
        // star flash after progress reaches 1. For example, lifetime 40 started at tick 100 goes
        // at tick 147. Entries that start more than 5 ticks after now are removed too, which
        // covers the clock moving backwards.
        effects.removeIf(entry -> now - entry.startTime > entry.effect.getLifetime() + 6 || entry.startTime > now + 5);
        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        boolean hasLabels = false, hasRings = false;
        // One scan decides whether the body and label passes are needed at all.
        for (EffectEntry entry : effects) { hasLabels |= entry.effect.getType() == BossEffectPacket.TYPE_WORD; hasRings |= entry.effect.getType() == BossEffectPacket.TYPE_VOIDSTAR; }
        if (hasRings) {
            // Void-star bodies go into their own batch, which is ended before the glow batch is
            // opened.
            VertexConsumer body = buffers.m_6299_(GlowRenderType.BODY_TYPE);
            // Translating by the negated camera position lets every effect use world coordinates
            // directly; the matching pop restores the event's pose.
            pose.m_85836_(); pose.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
            for (EffectEntry entry : effects) {
                if (entry.effect.getType() != BossEffectPacket.TYPE_VOIDSTAR) continue;
                // Progress is the fraction of lifetime elapsed, clamped to 0..1; the max(1) guards
                // a zero lifetime.
                float progress = Mth.m_14036_((now - entry.startTime + partial) / Math.max(1, entry.effect.getLifetime()), 0f, 1f);
                renderGlow(body, pose, entry.effect, progress);
            }
            pose.m_85849_(); buffers.m_109912_(GlowRenderType.BODY_TYPE);
        }
        VertexConsumer vertices = buffers.m_6299_(GlowRenderType.GLOW_TYPE);
        pose.m_85836_(); pose.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        for (EffectEntry entry : effects) {
            // Age is fractional ticks. For example, 12 ticks elapsed at partial 0.25 gives 12.25,
            // and with lifetime 40 progress is about 0.306.
            float age = now - entry.startTime + partial;
            float progress = Mth.m_14036_(age / Math.max(1, entry.effect.getLifetime()), 0f, 1f);
            renderEffect(vertices, pose, camera, level, entry.effect, age, progress, partial);
        }
        pose.m_85849_(); buffers.m_109912_(GlowRenderType.GLOW_TYPE);
        if (hasLabels) {
            // Labels are drawn after the glow batch, each with its own pose push and pop, and the
            // buffer source is then ended as a whole.
            for (EffectEntry entry : effects) if (entry.effect.getType() == BossEffectPacket.TYPE_WORD) renderLabel(minecraft, pose, camera, camPos, buffers, entry.effect, now - entry.startTime + partial);
            buffers.m_109911_();
        }
    }
    /**
     * Linear interpolation from the packet position to its target coordinates by p.
     */
    private static Vec3 interpolatePosition(BossEffectPacket e, float p) { return new Vec3(Mth.m_14139_(p, e.getX(), e.getTargetX()), Mth.m_14139_(p, e.getY(), e.getTargetY()), Mth.m_14139_(p, e.getZ(), e.getTargetZ())); }
    /**
     * With sourceId 1, intensity grows from 15% to 100% of size across progress; otherwise it
     * ramps to full size over the first 10 ticks. In the last 6 ticks of lifetime it scales toward
     * 0. For example, size 2, sourceId 0 and 3 ticks remaining give 2 * 3/6 = 1.0.
     */
    private static float computeIntensity(BossEffectPacket e, float p, float age) { float value = e.getSourceId() == 1 ? e.getSize() * (0.15f + 0.85f * p) : e.getSize() * Math.min(1f, age / 10f); float remaining = e.getLifetime() - age; return remaining < 6f ? value * Math.max(0f, remaining / 6f) : value; }
    private static void renderGlow(VertexConsumer vertices, PoseStack pose, BossEffectPacket e, float p) {
        // Age is rebuilt from the clamped progress, so it never exceeds lifetime. There remaining
        // is 0 and intensity is 0, and the body vanishes at lifetime even though the entry stays
        // queued for six more ticks.
        float age = p * e.getLifetime(); Vec3 pos = interpolatePosition(e, p); float intensity = computeIntensity(e, p, age); if (intensity <= 0.02f) return;
        // The sphere's radius is the intensity, and the callback gives every vertex the same
        // near-black opaque colour, so the packet colour is not used here.
        ShapeDrawer.drawSphere(vertices, pose.m_85850_().m_252922_(), (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_, intensity, 12, 18, (x, y, z, rgba) -> {
            rgba[0] = 0.02f;
            rgba[1] = 0f;
            rgba[2] = 0.05f;
            rgba[3] = 1f;
        });
    }
    private static void renderLabel(Minecraft minecraft, PoseStack pose, Camera camera, Vec3 camPos, MultiBufferSource buffers, BossEffectPacket e, float age) {
        // Labels stop at lifetime even while the entry is still queued.
        if (age > e.getLifetime()) return;
        // The sourceId field selects the translation key: MODE_KNEEL gives the kneel word, and any
        // other value gives the move word.
        Component text = Component.m_237115_(e.getSourceId() == BossEffectPacket.MODE_KNEEL ? "fx.elsazo.solvane.word.kneel" : "fx.elsazo.solvane.word.move");
        // Appear rises over 8 ticks and is eased as 1 - (1 - appear)^2, taking scale from 55% to
        // 100%; the last 8 ticks shrink it to 40%. At age 4, appear is 0.5 and the eased term is
        // 0.75, giving 0.55 + 0.3375 = 0.8875.
        float appear = Mth.m_14036_(age / 8f, 0f, 1f), scale = (0.55f + 0.45f * (1f - (1f - appear) * (1f - appear))) * (0.4f + 0.6f * Mth.m_14036_((e.getLifetime() - age) / 8f, 0f, 1f));
        // Hover adds a ±4% sine bob on top of 0.78 times the packet size.
        float hover = 1f + 0.04f * Mth.m_14031_(age * 0.9f); float finalScale = 0.78f * e.getSize() * scale * hover;
        pose.m_85836_(); pose.m_85837_(e.getX() - camPos.f_82479_, e.getY() - camPos.f_82480_, e.getZ() - camPos.f_82481_);
        // The pose is rotated to the camera orientation, then scaled by a negative X and Y to flip
        // the font's screen-space axes into world space.
        pose.m_252781_(camera.m_253121_()); pose.m_85841_(-finalScale, -finalScale, finalScale);
        Font font = minecraft.f_91062_; FormattedCharSequence charSequence = text.m_7532_();
        // The text is centred by half its width; the colour is made opaque by OR-ing in
        // 0xFF000000.
        font.m_168645_(charSequence, -(float) font.m_92724_(charSequence) / 2f, -4.5f, e.getColor() | 0xFF000000, 0xFF14061F, pose.m_85850_().m_252922_(), buffers, 0xF000F0); pose.m_85849_();
    }
    private static void renderEffect(VertexConsumer v, PoseStack pose, Camera camera, ClientLevel level, BossEffectPacket e, float age, float progress, float partial) {
        // p is the camera-relative matrix used by draws that take world coordinates directly.
        int color = e.getColor(); float r = red(color), g = green(color), b = blue(color), a = alpha(color); Matrix4f p = pose.m_85850_().m_252922_();
        switch (e.getType()) {
            // The value named height is used as a radius. The first ring is a pulsing band 0.25
            // wide at the edge, the second a faint disc, and the third a band whose outer radius
            // grows with progress.
            case BossEffectPacket.TYPE_MARKER -> { float height = e.getSize(), pulse = 0.75f + 0.25f * Mth.m_14031_(age * 0.6f); pose.m_85836_(); pose.m_85837_(e.getX(), e.getY() + 0.03, e.getZ()); Matrix4f m = pose.m_85850_().m_252922_(); ShapeDrawer.drawFlatRing(v, m, 0, height - 0.25f, height, r, g, b, a * pulse, a * 0.2f); ShapeDrawer.drawFlatRing(v, m, 0, 0, height, r, g, b, a * 0.12f, a * 0.05f); float height2 = height * progress; ShapeDrawer.drawFlatRing(v, m, 0.01f, Math.max(0, height2 - 0.35f), height2, r, g, b, 0, a * 0.8f); pose.m_85849_(); }
            // An all-zero target means an origin at from + (7, 42, 5). The streak head moves from
            // the target toward from as end = to + (from - to) * progress, and the tail trails
            // 0.35 progress behind. Once progress is 1, a flash at from + 0.5 shrinks from 3.5 to
            // 0 over the next six ticks; three ticks past lifetime it is 1.75.
            case BossEffectPacket.TYPE_STAR -> { Vec3 from = new Vec3(e.getX(), e.getY(), e.getZ()); Vec3 to = e.getTargetX() == 0 && e.getTargetY() == 0 && e.getTargetZ() == 0 ? from.m_82520_(7, 42, 5) : new Vec3(e.getTargetX(), e.getTargetY(), e.getTargetZ()); Vec3 end = to.m_82549_(from.m_82546_(to).m_82490_(progress)), start = to.m_82549_(from.m_82546_(to).m_82490_(Math.max(0, progress - 0.35f))); ShapeDrawer.drawBillboardQuad(v, p, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_, 0.35f, r, g, b, 0.8f); renderBillboard(v, pose, camera, end, 1.4f, r, g, b, 0.9f); if (progress >= 1) renderBillboard(v, pose, camera, from.m_82520_(0, 0.5, 0), 3.5f * (1f - (age - e.getLifetime()) / 6f), 1, 1, 1, 0.9f); }
            // The wall rises to the height in targetX and is built from 72 quads around a radius
            // of size * progress, with alpha falling as 1 - progress; a white band sits at
            // mid-height.
            case BossEffectPacket.TYPE_RING -> { float radius = e.getSize() * progress, height = (float) e.getTargetX(), fade = (1f - progress) * a; pose.m_85836_(); pose.m_85837_(e.getX(), e.getY(), e.getZ()); Matrix4f m = pose.m_85850_().m_252922_(); final int segments = 72; for (int i = 0; i < segments; i++) { float aa = 6.2831855f * i / segments, ab = 6.2831855f * (i + 1) / segments; float x1 = Mth.m_14089_(aa) * radius, z1 = Mth.m_14031_(aa) * radius, x2 = Mth.m_14089_(ab) * radius, z2 = Mth.m_14031_(ab) * radius; ShapeDrawer.drawQuad(v, m, x1, 0, z1, x2, 0, z2, x2, height, z2, x1, height, z1, r, g, b, fade); } ShapeDrawer.drawFlatRing(v, m, height * 0.5f, Math.max(0, radius - 0.6f), radius + 0.6f, 1, 1, 1, fade, 0); pose.m_85849_(); }
            // A pulsing outer quad of the packet width sits under a white core at 35% width;
            // targets with size above 0.3 also get an end flare.
            case BossEffectPacket.TYPE_BEAM -> { float pulse = 0.85f + 0.15f * Mth.m_14031_(age * 2.3f); ShapeDrawer.drawBillboardQuad(v, p, (float) e.getX(), (float) e.getY(), (float) e.getZ(), (float) e.getTargetX(), (float) e.getTargetY(), (float) e.getTargetZ(), e.getSize() * pulse, r, g, b, a * 0.8f); ShapeDrawer.drawBillboardQuad(v, p, (float) e.getX(), (float) e.getY(), (float) e.getZ(), (float) e.getTargetX(), (float) e.getTargetY(), (float) e.getTargetZ(), e.getSize() * 0.35f, 1f, 1f, 1f, a); if (e.getSize() > 0.3f) renderBillboard(v, pose, camera, new Vec3(e.getTargetX(), e.getTargetY(), e.getTargetZ()), e.getSize() * 2.5f, r, g, b, 0.8f); }
            // Both entities are looked up by id every frame, and nothing is drawn if either is
            // absent. Ends are raised by 0.55 times each entity's m_20206_ value. The colour
            // shifts toward (1, 0.3, 0.25) as the separation nears 8, and it pulses beyond 6
            // blocks. At 4 blocks, for example, the shift is halfway with no pulse. Five beads sit
            // at sixths along the line.
            case BossEffectPacket.TYPE_LINK -> { Entity source = level.m_6815_(e.getSourceId()), target = level.m_6815_(e.getTargetId()); if (source != null && target != null) { Vec3 left = source.m_20318_(partial).m_82520_(0, source.m_20206_() * 0.55, 0), right = target.m_20318_(partial).m_82520_(0, target.m_20206_() * 0.55, 0); float distance = (float) Mth.m_14008_(left.m_82554_(right) / 8, 0, 1), pulse = distance > 0.75f ? 0.5f + 0.5f * Mth.m_14031_(age * 1.5f) : 1; ShapeDrawer.drawBillboardQuad(v, p, (float) left.f_82479_, (float) left.f_82480_, (float) left.f_82481_, (float) right.f_82479_, (float) right.f_82480_, (float) right.f_82481_, 0.1f, Mth.m_14179_(distance, r, 1f), Mth.m_14179_(distance, g, 0.3f), Mth.m_14179_(distance, b, 0.25f), 0.9f * pulse); for (int i = 1; i < 6; i++) renderBillboard(v, pose, camera, left.m_82549_(right.m_82546_(left).m_82490_(i / 6f)), 0.25f, r, g, b, 0.7f); } }
            // The radius eases out as 1 - (1 - p)^2, so progress 0.5 already reaches 75% of size;
            // both rings fade with 1 - progress.
            case BossEffectPacket.TYPE_SHOCK -> { float radius = e.getSize() * (1 - (1 - progress) * (1 - progress)); pose.m_85836_(); pose.m_85837_(e.getX(), e.getY() + 0.05, e.getZ()); ShapeDrawer.drawFlatRing(v, pose.m_85850_().m_252922_(), 0, Math.max(0, radius - 1.5f), radius, r, g, b, 0, a * (1 - progress)); ShapeDrawer.drawFlatRing(v, pose.m_85850_().m_252922_(), 0.4f, Math.max(0, radius - 0.5f), radius + 0.3f, 1, 1, 1, 0, a * (1 - progress) * 0.7f); pose.m_85849_(); }
            // A disc on the entity grows from 30% to 100% of size, with alpha rising from 40% to
            // 90% of the colour's alpha.
            case BossEffectPacket.TYPE_GLOW -> { Entity source = level.m_6815_(e.getSourceId()); if (source != null) renderBillboard(v, pose, camera, source.m_20318_(partial).m_82520_(0, source.m_20206_() * 0.62, 0), e.getSize() * (0.3f + 0.7f * progress) * (0.9f + 0.1f * Mth.m_14031_(age * 0.8f)), r, g, b, a * (0.4f + 0.5f * progress)); }
            // The return leaves renderEffect for this entry only, since the caller's loop carries
            // on. The flat rings spin by age * 0.05 about one axis and are tilted a fixed 0.35
            // about another; the second pair faces the camera.
            case BossEffectPacket.TYPE_VOIDSTAR -> { Vec3 center = interpolatePosition(e, progress); float intensity = computeIntensity(e, progress, age); if (intensity <= 0.02f) return; pose.m_85836_(); pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_); pose.m_252781_(Axis.f_252436_.m_252961_(age * 0.05f)); pose.m_252781_(Axis.f_252529_.m_252961_(0.35f)); Matrix4f m = pose.m_85850_().m_252922_(); ShapeDrawer.drawFlatRing(v, m, 0, intensity * 1.15f, intensity * 1.7f, 1, 0.82f, 0.45f, 0.95f, 0); ShapeDrawer.drawFlatRing(v, m, 0, intensity * 1.7f, intensity * 3.2f, r, g, b, 0.55f, 0); pose.m_85849_(); pose.m_85836_(); pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_); pose.m_252781_(camera.m_253121_()); Matrix4f bm = pose.m_85850_().m_252922_(); ShapeDrawer.drawRing(v, bm, intensity * 0.98f, intensity * 1.18f, 1, 0.95f, 1, 0.9f, 0); ShapeDrawer.drawRing(v, bm, intensity * 1.0f, intensity * 3.8f, r, g, b, 0.45f, 0); pose.m_85849_(); }
            // A backdrop disc 14 times the size sits behind the label; it fades in over 6 ticks
            // and out over the last 8.
            case BossEffectPacket.TYPE_WORD -> { float fade = Math.min(1f, age / 6f) * Mth.m_14036_((e.getLifetime() - age) / 8f, 0f, 1f); renderBillboard(v, pose, camera, new Vec3(e.getX(), e.getY(), e.getZ()), 14f * e.getSize(), r, g, b, 0.35f * fade); }
            // A half-disc of 48 wedges spans PI around the facing angle in targetX, with the
            // centre vertex repeated to close each wedge as a quad. The white bar lies along the
            // straight edge, 0.7 wide. With facing 0, the wedges run from -PI/2 to PI/2 and the
            // bar runs along z from -radius to radius.
            case BossEffectPacket.TYPE_HALF -> { float shimmer = 0.6f + 0.4f * Mth.m_14031_(age * 0.5f); float alpha = Math.min(1f, age / 5f) * Mth.m_14036_((e.getLifetime() - age) / 6f, 0f, 1f); float radius = e.getSize(); double facing = e.getTargetX(); pose.m_85836_(); pose.m_85837_(e.getX(), e.getY(), e.getZ()); Matrix4f m = pose.m_85850_().m_252922_(); final int steps = 48; for (int i = 0; i < steps; i++) { float a1 = (float) (facing - Math.PI / 2 + Math.PI * i / steps); float a2 = (float) (facing - Math.PI / 2 + Math.PI * (i + 1) / steps); ShapeDrawer.putVertex(v, m, 0, 0, 0, r, g, b, 0.12f * alpha * shimmer); ShapeDrawer.putVertex(v, m, Mth.m_14089_(a1) * radius, 0, Mth.m_14031_(a1) * radius, r, g, b, 0.35f * alpha * shimmer); ShapeDrawer.putVertex(v, m, Mth.m_14089_(a2) * radius, 0, Mth.m_14031_(a2) * radius, r, g, b, 0.35f * alpha * shimmer); ShapeDrawer.putVertex(v, m, 0, 0, 0, r, g, b, 0.12f * alpha * shimmer); } float ax = (float) -Math.sin(facing) * radius, az = (float) Math.cos(facing) * radius, px = (float) Math.cos(facing) * 0.35f, pz = (float) Math.sin(facing) * 0.35f; ShapeDrawer.drawQuad(v, m, -ax - px, 0.02f, -az - pz, ax - px, 0.02f, az - pz, ax + px, 0.02f, az + pz, -ax + px, 0.02f, -az + pz, 1f, 1f, 1f, 0.8f * alpha); pose.m_85849_(); }
            // The annulus runs from targetX to size, with a pulse that quickens as progress grows;
            // 0.5-wide highlights at both edges fade inward.
            case BossEffectPacket.TYPE_BAND -> { float pulse = 0.55f + 0.45f * Mth.m_14031_(age * (0.4f + progress * 0.8f)); float low = (float) e.getTargetX(), high = e.getSize(); pose.m_85836_(); pose.m_85837_(e.getX(), e.getY(), e.getZ()); Matrix4f m = pose.m_85850_().m_252922_(); ShapeDrawer.drawFlatRing(v, m, 0, low, high, r, g, b, 0.28f * pulse, 0.28f * pulse); ShapeDrawer.drawFlatRing(v, m, 0.01f, low, low + 0.5f, 1f, 0.8f, 0.8f, 0.9f * pulse, 0f); ShapeDrawer.drawFlatRing(v, m, 0.01f, high - 0.5f, high, 1f, 0.8f, 0.8f, 0f, 0.9f * pulse); pose.m_85849_(); }
            default -> {}
        }
    }
    /**
     * Skips near-zero sizes or alphas; otherwise draws a camera-facing disc plus a white core at
     * 35% size and 70% alpha.
     */
    private static void renderBillboard(VertexConsumer v, PoseStack pose, Camera camera, Vec3 pos, float size, float r, float g, float b, float a) { if (size <= 0.01f || a <= 0.01f) return; pose.m_85836_(); pose.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_); pose.m_252781_(camera.m_253121_()); ShapeDrawer.drawDisc(v, pose.m_85850_().m_252922_(), size, r, g, b, a); ShapeDrawer.drawDisc(v, pose.m_85850_().m_252922_(), size * 0.35f, 1, 1, 1, a * 0.7f); pose.m_85849_(); }
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_; if (level == null) return;
        GuiGraphics graphics = event.getGuiGraphics(); int width = graphics.m_280182_(), height = graphics.m_280206_();
        float tintAge = level.m_46467_() + event.getPartialTick() - tintStart;
        // Tint alpha grows with fade squared and vanishes at the end. An alpha byte of 200 at the
        // halfway point gives 50.
        if (tintAge >= 0 && tintAge <= tintDuration) { float fade = tintAge / tintDuration; graphics.m_280509_(0, 0, width, height, ((int) (((tintColor >>> 24) & 0xFF) * fade * fade) << 24) | (tintColor & 0x00FFFFFF)); }
        float vignetteAge = level.m_46467_() + event.getPartialTick() - vignetteStart;
        if (vignetteAge >= 0 && vignetteAge <= vignetteDuration) {
            // The vignette fades over its last 10 ticks and pulses between 65% and 100%. The band
            // is a quarter of the smaller screen side, at least 24 pixels; 1920x1080 gives 270.
            float endFade = Math.min(1f, (vignetteDuration - vignetteAge) / 10f), pulse = 0.65f + 0.35f * Mth.m_14031_(vignetteAge * 0.45f); int maxAlpha = (int) (((vignetteColor >>> 24) & 0xFF) * endFade * pulse), rgb = vignetteColor & 0x00FFFFFF, band = Math.max(24, Math.min(width, height) / 4);
            // In the top gradient the strong colour is at the screen edge, and in the bottom one
            // the order is swapped for the same effect.
            graphics.m_280024_(0, 0, width, band, (maxAlpha << 24) | rgb, rgb);
            graphics.m_280024_(0, height - band, width, height, rgb, (maxAlpha << 24) | rgb);
            // The sides are 24 strips whose alpha falls linearly from the edge; integer division
            // spreads the band's pixels across the strips.
            final int steps = 24; for (int i = 0; i < steps; i++) { int alpha = (int) (maxAlpha * (1 - i / (float) steps)), x0 = i * band / steps, x1 = (i + 1) * band / steps; graphics.m_280509_(x0, 0, x1, height, (alpha << 24) | rgb); graphics.m_280509_(width - x1, 0, width - x0, height, (alpha << 24) | rgb); }
        }
        // The flash is drawn last, so its early returns skip nothing else.
        float fadeAge = level.m_46467_() - fadeStart + event.getPartialTick(); if (fadeAge < 0 || fadeAge > fadeDuration) return;
        // Flash alpha falls as fade squared from the colour's full alpha, so it is at 25% halfway
        // through.
        float fade = 1f - fadeAge / fadeDuration; int alpha = (int) (((fadeColor >>> 24) & 0xFF) * fade * fade); if (alpha <= 0) return;
        graphics.m_280509_(0, 0, width, height, (alpha << 24) | (fadeColor & 0x00FFFFFF));
    }
}
