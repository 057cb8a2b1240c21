/*
 * Keeps a list of short-lived world effects and a few full-screen overlay timers, all filled by
 * add from incoming BossFxPacket values and drawn by two client event handlers. Packet types 7, 8,
 * 9 and 10 never enter the list: they restart the flash, quake, vignette and darkening state at
 * once. Every other type is stamped with the level counter and stored in ACTIVE. onRenderLevel
 * prunes old entries and draws them in world space by type. onRenderGui reads the overlay timers
 * and paints the screen layers, with darkening first, then the vignette, then the flash.
 */
package dev.elsazo.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.boss.BossFxPacket;
import dev.elsazo.client.QuakeEffect;
import dev.elsazo.client.stellar.guard.MegaDraw;
import dev.elsazo.client.stellar.guard.MegaRenderTypes;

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

/**
 * Client-side renderer for boss effect packets: short-lived world-space effects plus the screen flash,
 * vignette and darkening overlays.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class BossFx {
	/**
	 * Pairs a packet with the level counter value at which it arrived; age and progress are
	 * measured from start.
	 */
	private record Fx(BossFxPacket packet, long start) {}
	/**
	 * Copy-on-write, so each loop in onRenderLevel walks a snapshot even if add runs meanwhile;
	 * add stops accepting once 400 entries are held.
	 */
	private static final List<Fx> ACTIVE = new CopyOnWriteArrayList<>();
	/**
	 * The -1000 starts, with ticks left at zero, put each overlay's elapsed value far outside its
	 * window, so nothing draws before the first matching packet.
	 */
	private static long flashStart = -1000L;
	private static int flashTicks, flashColor;
	private static long vignetteStart = -1000L;
	private static long darkStart = -1000L;
	private static int vignetteTicks, vignetteColor;
	private static int darkTicks, darkColor;

	private BossFx() {}

	/**
	 * Dispatches on packet type; with no client level the packet is dropped.
	 */
	public static void add(BossFxPacket packet) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return;
		long now = level.m_46467_();
		// Ticks are raised to at least 1 because onRenderGui divides by flashTicks; a flash also
		// cancels any running darkening by resetting darkStart.
		if (packet.type() == 7) { flashStart = now; flashTicks = Math.max(1, packet.ticks()); flashColor = packet.color(); darkStart = -1000L; return; }
		// Quake strength scales with distance from the packet point, with x2 used as the falloff
		// radius.
		if (packet.type() == 8) {
			LocalPlayer me = Minecraft.m_91087_().f_91074_;
			if (me == null) return;
			double d = me.m_20182_().m_82554_(new Vec3(packet.x(), packet.y(), packet.z()));
			// Example: radius x2 = 20 and player distance 10 give fall 0.5, so size 2 becomes 2 ×
			// (0.35 + 0.325) = 1.35; beyond the radius strength bottoms out at 35 %.
			float fall = (float) Mth.m_14008_(1.0 - d / Math.max(1.0, packet.x2()), 0.0, 1.0);
			QuakeEffect.startBoss(packet.size() * (0.35f + 0.65f * fall), packet.ticks());
			return;
		}
		// Like the flash, vignette and darkening clamp ticks to 1 to keep the overlay divisions
		// finite.
		if (packet.type() == 9) { vignetteStart = now; vignetteTicks = Math.max(1, packet.ticks()); vignetteColor = packet.color(); return; }
		if (packet.type() == 10) { darkStart = now; darkTicks = Math.max(1, packet.ticks()); darkColor = packet.color(); return; }
		if (packet.type() == 4) {
			// A tether between the same two entities replaces the previous one; zero ticks just removes it.
			ACTIVE.removeIf(f -> f.packet.type() == 4 && f.packet.a() == packet.a() && f.packet.b() == packet.b());
			if (packet.ticks() <= 0) return;
		}
		// Entries beyond 400 are dropped rather than evicting older ones.
		if (ACTIVE.size() < 400) ACTIVE.add(new Fx(packet, now));
	}

	/**
	 * Unpacks ARGB channels to 0..1; for 0x80FF4000 red is 1, green 64/255 ≈ 0.25, blue 0 and
	 * alpha 128/255 ≈ 0.5.
	 */
	private static float red(int c) { return ((c >> 16) & 255) / 255f; }
	private static float green(int c) { return ((c >> 8) & 255) / 255f; }
	private static float blue(int c) { return (c & 255) / 255f; }
	/**
	 * Unsigned shift keeps alpha positive when the top bit of the colour is set.
	 */
	private static float alpha(int c) { return ((c >>> 24) & 255) / 255f; }

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Only one stage draws, so each effect is emitted once per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE.isEmpty()) return;
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		// Leaving a level discards all pending effects.
		if (level == null) { ACTIVE.clear(); return; }
		long gt = level.m_46467_();
		float pt = event.getPartialTick();
		// An entry lives six ticks past its duration, which lets the type 1 impact flare and the
		// void shrink finish; entries stamped more than five ticks ahead of gt are also dropped,
		// e.g. after the counter moves backwards.
		ACTIVE.removeIf(f -> gt - f.start > f.packet.ticks() + 6 || f.start > gt + 5);
		Camera cam = event.getCamera();
		Vec3 c = cam.m_90583_();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		// Flags whether any void (11) or word (12) entry exists, so their extra passes are skipped
		// otherwise.
		boolean words = false;
		boolean voids = false;
		for (Fx f : ACTIVE) { words |= f.packet.type() == 12; voids |= f.packet.type() == 11; }
		// Void cores go into the BODY render type in a separate pass before the GLOW pass, which
		// later draws their rings.
		if (voids) {
			VertexConsumer body = buffers.m_6299_(MegaRenderTypes.BODY);
			pose.m_85836_();
			pose.m_85837_(-c.f_82479_, -c.f_82480_, -c.f_82481_);
			for (Fx f : ACTIVE) if (f.packet.type() == 11) {
				float age = gt - f.start + pt;
				float t = Mth.m_14036_(age / Math.max(1, f.packet.ticks()), 0f, 1f);
				voidCore(body, pose, f.packet, t);
			}
			pose.m_85849_();
			buffers.m_109912_(MegaRenderTypes.BODY);
		}
		// The glow pass hands every entry to draw, including the types handled by the extra
		// passes, so voids get rings and words get a flare.
		VertexConsumer v = buffers.m_6299_(MegaRenderTypes.GLOW);
		pose.m_85836_();
		pose.m_85837_(-c.f_82479_, -c.f_82480_, -c.f_82481_);
		for (Fx f : ACTIVE) {
			float age = gt - f.start + pt;
			float t = Mth.m_14036_(age / Math.max(1, f.packet.ticks()), 0f, 1f);
			draw(v, pose, cam, level, f.packet, age, t, pt);
		}
		pose.m_85849_();
		buffers.m_109912_(MegaRenderTypes.GLOW);
		// Words are drawn through the font with the shared buffer source after the glow pass.
		if (words) {
			for (Fx f : ACTIVE) if (f.packet.type() == 12) word(mc, pose, cam, c, buffers, f.packet, gt - f.start + pt);
			buffers.m_109911_();
		}
	}

	/**
	 * Linear path from (x, y, z) at t = 0 to (x2, y2, z2) at t = 1.
	 */
	private static Vec3 voidAt(BossFxPacket packet, float t) { return new Vec3(Mth.m_14139_(t, packet.x(), packet.x2()), Mth.m_14139_(t, packet.y(), packet.y2()), Mth.m_14139_(t, packet.z(), packet.z2())); }

	private static float voidRadius(BossFxPacket packet, float t, float age) {
		// With a == 1 the void grows from 15 % to full size across its whole life; otherwise it
		// reaches full size after 10 ticks.
		float r = packet.a() == 1 ? packet.size() * (0.15f + 0.85f * t) : packet.size() * Math.min(1f, age / 10f);
		float left = packet.ticks() - age;
		// Over the last six ticks the radius shrinks linearly, e.g. three ticks left gives half
		// size; it hits zero at the end.
		return left < 6f ? r * Math.max(0f, left / 6f) : r;
	}

	/**
	 * Age is rebuilt from t, so it stops at the duration while the entry is kept for the extra six
	 * ticks.
	 */
	private static void voidCore(VertexConsumer body, PoseStack pose, BossFxPacket packet, float t) {
		float age = t * packet.ticks();
		Vec3 at = voidAt(packet, t);
		float r = voidRadius(packet, t, age);
		if (r <= 0.02f) return;
		// A near-black sphere; the callback sets the same dark colour for every normal.
		MegaDraw.sphere(body, pose.m_85850_().m_252922_(), (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, r, 12, 18, (nx, ny, nz, out) -> {
			out[0] = 0.02f; out[1] = 0f; out[2] = 0.05f; out[3] = 1f;
		});
	}

	/**
	 * Draws a camera-facing, outlined word at the packet position that pops in and fades out.
	 */
	private static void word(Minecraft mc, PoseStack pose, Camera cam, Vec3 c, MultiBufferSource buffers, BossFxPacket packet, float age) {
		// Once past its duration the word is hidden, although the entry lingers up to six more
		// ticks.
		if (age > packet.ticks()) return;
		Component message = Component.m_237115_(packet.a() == 1 ? "fx.elsazo.solvane.word.kneel" : "fx.elsazo.solvane.word.move");
		float in = Mth.m_14036_(age / 8f, 0f, 1f);
		float out = Mth.m_14036_((packet.ticks() - age) / 8f, 0f, 1f);
		// Pop-in eases from 0.55 to 1 over 8 ticks, and the last 8 ticks shrink it to 0.4; at age
		// 4 of 40, in = 0.5 and pop = 0.55 + 0.45 × 0.75 ≈ 0.89.
		float pop = (0.55f + 0.45f * (1f - (1f - in) * (1f - in))) * (0.4f + 0.6f * out);
		float throb = 1f + 0.04f * Mth.m_14031_(age * 0.9f);
		float s = 0.78f * packet.size() * pop * throb;
		pose.m_85836_();
		pose.m_85837_(packet.x() - c.f_82479_, packet.y() - c.f_82480_, packet.z() - c.f_82481_);
		pose.m_252781_(cam.m_253121_());
		// Negating x and y, as for name tags, makes the camera-facing text read upright.
		pose.m_85841_(-s, -s, s);
		Font font = mc.f_91062_;
		FormattedCharSequence seq = message.m_7532_();
		float w = font.m_92724_(seq);
		// Text colour is forced opaque and drawn with a dark outline at a fixed packed light
		// value.
		font.m_168645_(seq, -w / 2f, -4.5f, packet.color() | 0xff000000, 0xff14061f, pose.m_85850_().m_252922_(), buffers, 0xf000f0);
		pose.m_85849_();
	}

	/**
	 * Draws one entry in camera-relative space; age is in partial ticks and t is progress clamped
	 * to 0..1.
	 */
	private static void draw(VertexConsumer v, PoseStack pose, Camera cam, ClientLevel level, BossFxPacket packet, float age, float t, float pt) {
		int col = packet.color();
		float cr = red(col), cg = green(col), cb = blue(col), ca = alpha(col);
		Matrix4f m = pose.m_85850_().m_252922_();
		switch (packet.type()) {
			// Ground marker: a pulsing rim, a faint fill, and a band whose radius sweeps out to
			// the rim as t reaches 1.
			case 0 -> {
				float rad = packet.size();
				float pulse = 0.75f + 0.25f * Mth.m_14031_(age * 0.6f);
				pose.m_85836_();
				pose.m_85837_(packet.x(), packet.y() + 0.03, packet.z());
				Matrix4f mm = pose.m_85850_().m_252922_();
				MegaDraw.flatRing(v, mm, 0f, rad - 0.25f, rad, cr, cg, cb, ca * pulse, ca * 0.2f);
				MegaDraw.flatRing(v, mm, 0f, 0f, rad, cr, cg, cb, ca * 0.12f, ca * 0.05f);
				float inner = rad * t;
				MegaDraw.flatRing(v, mm, 0.01f, Math.max(0f, inner - 0.35f), inner, cr, cg, cb, 0f, ca * 0.8f);
				pose.m_85849_();
			}
			// A falling strike that runs from the source point to the target; the head leads and
			// the tail trails 0.35 of the path.
			case 1 -> {
				Vec3 to = new Vec3(packet.x(), packet.y(), packet.z());
				// An all-zero source falls back to a point offset (7, 42, 5) above the target.
				Vec3 from = (packet.x2() == 0 && packet.y2() == 0 && packet.z2() == 0) ? to.m_82520_(7, 42, 5) : new Vec3(packet.x2(), packet.y2(), packet.z2());
				Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(t));
				Vec3 tail = from.m_82549_(to.m_82546_(from).m_82490_(Math.max(0f, t - 0.35f)));
				MegaDraw.strand(v, m, (float) tail.f_82479_, (float) tail.f_82480_, (float) tail.f_82481_, (float) head.f_82479_, (float) head.f_82480_, (float) head.f_82481_, 0.35f, cr, cg, cb, 0.8f);
				flare(v, pose, cam, head, 1.4f, cr, cg, cb, 0.9f);
				// After arrival an impact flare shrinks over six ticks, from 3.5 to 1.75 at three
				// ticks past; once the size is no longer positive, flare skips it.
				if (t >= 1f) flare(v, pose, cam, to.m_82520_(0, 0.5, 0), 3.5f * (1f - (age - packet.ticks()) / 6f), 1f, 1f, 1f, 0.9f);
			}
			// Shockwave wall of height x2 whose radius grows with t while its alpha fades out by t
			// = 1.
			case 2 -> {
				float rad = packet.size() * t;
				float h = (float) packet.x2();
				float fade = (1f - t) * ca;
				pose.m_85836_();
				pose.m_85837_(packet.x(), packet.y(), packet.z());
				Matrix4f mm = pose.m_85850_().m_252922_();
				int n = 72;
				// Vertical wall segments around the expanding circle.
				for (int i = 0; i < n; i++) {
					float a0 = 6.2831855f * i / n, a1 = 6.2831855f * (i + 1) / n;
					float x0 = Mth.m_14089_(a0) * rad, z0 = Mth.m_14031_(a0) * rad, x1 = Mth.m_14089_(a1) * rad, z1 = Mth.m_14031_(a1) * rad;
					MegaDraw.quad(v, mm, x0, 0, z0, x1, 0, z1, x1, h, z1, x0, h, z0, cr, cg, cb, fade);
				}
				MegaDraw.flatRing(v, mm, h * 0.5f, Math.max(0f, rad - 0.6f), rad + 0.6f, 1f, 1f, 1f, fade, 0f);
				pose.m_85849_();
			}
			// Beam between the two points: a flickering coloured strand, a thinner white core and,
			// for widths over 0.3, an end flare.
			case 3 -> {
				float w = packet.size();
				float flick = 0.85f + 0.15f * Mth.m_14031_(age * 2.3f);
				MegaDraw.strand(v, m, (float) packet.x(), (float) packet.y(), (float) packet.z(), (float) packet.x2(), (float) packet.y2(), (float) packet.z2(), w * flick, cr, cg, cb, ca * 0.8f);
				MegaDraw.strand(v, m, (float) packet.x(), (float) packet.y(), (float) packet.z(), (float) packet.x2(), (float) packet.y2(), (float) packet.z2(), w * 0.35f, 1f, 1f, 1f, ca);
				if (w > 0.3f) flare(v, pose, cam, new Vec3(packet.x2(), packet.y2(), packet.z2()), w * 2.5f, cr, cg, cb, 0.8f);
			}
			// Tether between entities a and b at 55 % of their height; if either is missing
			// nothing is drawn.
			case 4 -> {
				Entity ea = level.m_6815_(packet.a());
				Entity eb = level.m_6815_(packet.b());
				if (ea == null || eb == null) break;
				Vec3 from = ea.m_20318_(pt).m_82520_(0, ea.m_20206_() * 0.55, 0);
				Vec3 to = eb.m_20318_(pt).m_82520_(0, eb.m_20206_() * 0.55, 0);
				// Stretch reaches 1 at 8 blocks apart; above 6 blocks the tether blinks and its
				// colour blends toward red.
				float stretch = (float) Mth.m_14008_(from.m_82554_(to) / 8.0, 0, 1);
				float warn = stretch > 0.75f ? 0.5f + 0.5f * Mth.m_14031_(age * 1.5f) : 1f;
				MegaDraw.strand(v, m, (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_, (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_, 0.1f,
					Mth.m_14179_(stretch, cr, 1f), Mth.m_14179_(stretch, cg, 0.3f), Mth.m_14179_(stretch, cb, 0.25f), 0.9f * warn);
				// Five beads sit at sixths along the tether, excluding both ends.
				for (int i = 1; i < 6; i++) {
					float s = i / 6f; flare(v, pose, cam, from.m_82549_(to.m_82546_(from).m_82490_(s)), 0.25f, cr, cg, cb, 0.7f);
				}
			}
			case 5 -> {
				// Eased-out radius 1 − (1 − t)²; at t = 0.5 the ring is already at 75 % of size.
				float rad = packet.size() * (1f - (1f - t) * (1f - t));
				pose.m_85836_(); pose.m_85837_(packet.x(), packet.y() + 0.05, packet.z());
				MegaDraw.flatRing(v, pose.m_85850_().m_252922_(), 0f, Math.max(0f, rad - 1.5f), rad, cr, cg, cb, 0f, ca * (1f - t));
				MegaDraw.flatRing(v, pose.m_85850_().m_252922_(), 0.4f, Math.max(0f, rad - 0.5f), rad + 0.3f, 1f, 1f, 1f, 0f, ca * (1f - t) * 0.7f);
				pose.m_85849_();
			}
			case 6 -> {
				Entity e = level.m_6815_(packet.a());
				if (e != null) {
					Vec3 at = e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.62, 0);
					// Charge flare over entity a, growing from 30 % to full size with a 10 %
					// wobble.
					float rad = packet.size() * (0.3f + 0.7f * t) * (0.9f + 0.1f * Mth.m_14031_(age * 0.8f));
					flare(v, pose, cam, at, rad, cr, cg, cb, ca * (0.4f + 0.5f * t));
				}
			}
			// Void rings: a tilted, slowly spinning pair of flat rings plus camera-facing halo
			// rings, all scaled from the same radius as the core.
			case 11 -> {
				Vec3 at = voidAt(packet, t);
				float rad = voidRadius(packet, t, age);
				if (rad > 0.02f) {
					pose.m_85836_();
					pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
					// Slowly spinning, tilted disc rings around the void core.
					pose.m_252781_(Axis.f_252436_.m_252961_(age * 0.05f));
					pose.m_252781_(Axis.f_252529_.m_252961_(0.35f));
					Matrix4f mm = pose.m_85850_().m_252922_();
					MegaDraw.flatRing(v, mm, 0f, rad * 1.15f, rad * 1.7f, 1f, 0.82f, 0.45f, 0.95f, 0f);
					MegaDraw.flatRing(v, mm, 0f, rad * 1.7f, rad * 3.2f, cr, cg, cb, 0.55f, 0f);
					pose.m_85849_();
					// The pose is reset before the halo so the spin and tilt do not carry over.
					pose.m_85836_();
					pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
					pose.m_252781_(cam.m_253121_());
					Matrix4f bb = pose.m_85850_().m_252922_();
					MegaDraw.ring(v, bb, rad * 0.98f, rad * 1.18f, 1f, 0.95f, 1f, 0.9f, 0f);
					MegaDraw.ring(v, bb, rad * 1f, rad * 3.8f, cr, cg, cb, 0.45f, 0f);
					pose.m_85849_();
				}
			}
			// Wide, soft glow behind the word, fading in over 6 ticks and out over the last 8.
			case 12 -> {
				float fade = Math.min(1f, age / 6f) * Mth.m_14036_((packet.ticks() - age) / 8f, 0f, 1f);
				flare(v, pose, cam, new Vec3(packet.x(), packet.y(), packet.z()), 14f * packet.size(), cr, cg, cb, 0.35f * fade);
			}
			// Half-disc warning fan of radius size around direction x2, with a white bar across
			// its straight edge.
			case 13 -> {
				float pulse = 0.6f + 0.4f * Mth.m_14031_(age * 0.5f);
				float fade = Math.min(1f, age / 5f) * Mth.m_14036_((packet.ticks() - age) / 6f, 0f, 1f);
				float rad = packet.size();
				double angle = packet.x2();
				pose.m_85836_();
				pose.m_85837_(packet.x(), packet.y(), packet.z());
				Matrix4f mm = pose.m_85850_().m_252922_();
				int n = 48;
				// Half-disc fan centred on the given angle.
				for (int i = 0; i < n; i++) {
					// Segments span from angle − π/2 to angle + π/2; each is emitted as four
					// vertices with the centre repeated.
					float a0 = (float) (angle - Math.PI / 2 + Math.PI * i / n);
					float a1 = (float) (angle - Math.PI / 2 + Math.PI * (i + 1) / n);
					MegaDraw.v(v, mm, 0, 0, 0, cr, cg, cb, 0.12f * fade * pulse);
					MegaDraw.v(v, mm, Mth.m_14089_(a0) * rad, 0, Mth.m_14031_(a0) * rad, cr, cg, cb, 0.35f * fade * pulse);
					MegaDraw.v(v, mm, Mth.m_14089_(a1) * rad, 0, Mth.m_14031_(a1) * rad, cr, cg, cb, 0.35f * fade * pulse);
					MegaDraw.v(v, mm, 0, 0, 0, cr, cg, cb, 0.12f * fade * pulse);
				}
				// (−sin, cos) × rad points to the fan's diameter ends, so the bar lies along the
				// straight edge and is 0.7 thick.
				float lx = (float) (-Math.sin(angle)) * rad, lz = (float) Math.cos(angle) * rad;
				float wx = (float) Math.cos(angle) * 0.35f, wz = (float) Math.sin(angle) * 0.35f;
				MegaDraw.quad(v, mm, -lx - wx, 0.02f, -lz - wz, lx - wx, 0.02f, lz - wz, lx + wx, 0.02f, lz + wz, -lx + wx, 0.02f, -lz + wz, 1f, 1f, 1f, 0.8f * fade);
				pose.m_85849_();
			}
			// Annulus between inner radius x2 and outer radius size, pulsing faster as t rises.
			case 14 -> {
				float pulse = 0.55f + 0.45f * Mth.m_14031_(age * (0.4f + t * 0.8f));
				float r0 = (float) packet.x2(), r1 = packet.size();
				pose.m_85836_();
				pose.m_85837_(packet.x(), packet.y(), packet.z());
				Matrix4f mm = pose.m_85850_().m_252922_();
				// Both edges get a bright band that fades toward the inside of the annulus.
				MegaDraw.flatRing(v, mm, 0, r0, r1, cr, cg, cb, 0.28f * pulse, 0.28f * pulse);
				MegaDraw.flatRing(v, mm, 0.01f, r0, r0 + 0.5f, 1, 0.8f, 0.8f, 0.9f * pulse, 0);
				MegaDraw.flatRing(v, mm, 0.01f, r1 - 0.5f, r1, 1, 0.8f, 0.8f, 0, 0.9f * pulse);
				pose.m_85849_();
			}
			default -> {}
		}
	}

	/**
	 * Camera-facing glow with a white core at 35 % size; tiny or nearly invisible flares are
	 * skipped.
	 */
	private static void flare(VertexConsumer v, PoseStack pose, Camera cam, Vec3 at, float rad, float red, float green, float blue, float alpha) {
		if (rad <= 0.01f || alpha <= 0.01f) return;
		pose.m_85836_(); pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_); pose.m_252781_(cam.m_253121_());
		MegaDraw.glow(v, pose.m_85850_().m_252922_(), rad, red, green, blue, alpha);
		MegaDraw.glow(v, pose.m_85850_().m_252922_(), rad * 0.35f, 1f, 1f, 1f, alpha * 0.7f);
		pose.m_85849_();
	}

	/**
	 * Overlays are layered darkening, then vignette, then flash, so the flash ends on top.
	 */
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		ClientLevel level = Minecraft.m_91087_().f_91073_; if (level == null) return;
		GuiGraphics g = event.getGuiGraphics();
		int w = g.m_280182_(), h = g.m_280206_();
		float now = level.m_46467_() + event.getPartialTick();
		// Elapsed partial ticks since the darkening started; the overlay only draws while 0 ≤ dark
		// ≤ darkTicks.
		float dark = now - darkStart;
		if (dark >= 0 && dark <= darkTicks) {
			float k = dark / darkTicks;
			// Alpha grows with k², e.g. colour alpha 200, 20 ticks, 10 elapsed gives 200 × 0.25 =
			// 50.
			int a = (int) (((darkColor >>> 24) & 255) * k * k);
			g.m_280509_(0, 0, w, h, (a << 24) | (darkColor & 0xffffff));
		}
		float vig = now - vignetteStart;
		if (vig >= 0 && vig <= vignetteTicks) {
			// The vignette fades out over its last 10 ticks while pulsing between 30 % and 100 %
			// of full alpha.
			float fade = Math.min(1f, (vignetteTicks - vig) / 10f);
			float pulse = 0.65f + 0.35f * Mth.m_14031_(vig * 0.45f);
			int a = (int) (((vignetteColor >>> 24) & 255) * fade * pulse);
			int rgb = vignetteColor & 0xffffff;
			// Edge depth is a quarter of the shorter side but at least 24 pixels; a 1920×1080
			// screen gives 270.
			int edge = Math.max(24, Math.min(w, h) / 4);
			int strips = 24;
			g.m_280024_(0, 0, w, edge, (a << 24) | rgb, rgb);
			g.m_280024_(0, h - edge, w, h, rgb, (a << 24) | rgb);
			// Side edges: stepped strips fading from the screen border inwards.
			for (int i = 0; i < strips; i++) {
				// Alpha steps down linearly toward the centre, e.g. a = 200 at strip 12 of 24
				// gives 100; strip bounds use integer division.
				int alpha = (int) (a * (1f - i / (float) strips));
				int x0 = i * edge / strips, x1 = (i + 1) * edge / strips;
				g.m_280509_(x0, 0, x1, h, (alpha << 24) | rgb);
				g.m_280509_(w - x1, 0, w - x0, h, (alpha << 24) | rgb);
			}
		}
		// The flash fades from full alpha by (1 − age/flashTicks)², reaching a quarter at the
		// halfway point.
		float age = level.m_46467_() - flashStart + event.getPartialTick();
		if (age < 0 || age > flashTicks) return;
		float k = 1f - age / flashTicks;
		// Once rounding brings alpha to zero, nothing is drawn.
		int alpha = (int) (((flashColor >>> 24) & 255) * k * k);
		if (alpha <= 0) return;
		g.m_280509_(0, 0, w, h, (alpha << 24) | (flashColor & 0xffffff));
	}
}
