package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Dimension-gated client sky visuals, computed from the world's own day cycle
 * and applied only while switched on and the local player is in the gated
 * dimension:
 *
 *   1. a red tint written straight into the fog colour;
 *   2. faint red latitude bands around the whole sky;
 *   3. a red disc with a wider fading halo that moves with the time of day.
 *
 * {@link #setEnabled} switches the whole effect on or off in-session.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class SkyEffects {
	private SkyEffects() {
	}

	/**
	 * Starts false, so no fog tint or sky geometry appears until setEnabled(true) is called.
	 */
	private static boolean enabled;

	/** Flip all client sky effects on/off in-session. */
	public static void setEnabled(boolean value) {
		enabled = value;
	}

	/** True when effects are switched on and the local level is the gated dimension. */
	public static boolean isActiveInLevel() {
		Minecraft mc = Minecraft.m_91087_();
		// The null check must come first: there is no level on menus or while loading. The
		// dimension key is compared by reference.
		return enabled && mc.f_91073_ != null
				&& mc.f_91073_.m_46472_() == Level.f_46428_;
	}

	@SubscribeEvent
	public static void onFogColor(ViewportEvent.ComputeFogColor event) {
		if (!isActiveInLevel())
			return;
		// Red is halved, lifted by 0.32 and capped at 1, so 0.6 becomes 0.62. Green and blue keep
		// a quarter, so 0.8 becomes 0.2.
		float red = Math.min(1.0f, event.getRed() * 0.5f + 0.32f);
		event.setRed(red);
		event.setGreen(event.getGreen() * 0.25f);
		event.setBlue(event.getBlue() * 0.25f);
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// This event fires once per stage, so without this check the geometry would be drawn
		// several times a frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY)
			return;
		if (!isActiveInLevel())
			return;

		Minecraft mc = Minecraft.m_91087_();
		float partialTicks = event.getPartialTick();
		float timeOfDay = mc.f_91073_.m_46942_(partialTicks);
		// One full turn per unit of timeOfDay: 0.25 gives sunX 100 and sunY about 0, and 0.5 gives
		// sunY 100. The point always stays on a radius-100 circle in the z = 0 plane.
		double sunAngle = timeOfDay * Math.PI * 2;

		float sunX = (float) (100 * Math.sin(sunAngle));
		float sunY = (float) (-100 * Math.cos(sunAngle));

		PoseStack poseStack = event.getPoseStack();
		// Balanced by the matching poseStack call before the flush. Keep the two paired.
		poseStack.m_85836_();
		Matrix4f mat = poseStack.m_85850_().m_252922_();
		MultiBufferSource.BufferSource bufferSource =
				mc.m_91269_().m_110104_();
		VertexConsumer consumer =
				bufferSource.m_6299_(RenderType.m_110502_());

		// Faint bands: a handful of latitude rings around the whole sky,
		// drawn at low alpha so they read as distant haze rather than solid
		// geometry.
		final int longitudeSteps = 24;
		// 24 azimuth steps of 15° each, by six 15° bands spanning -15° to 75° elevation: 144
		// quads, each written twice.
		float radius = 90F;
		for (int li = 0; li < longitudeSteps; li++) {
			double angleStart = li * Math.PI * 2 / longitudeSteps;
			double angleEnd = (li + 1) * Math.PI * 2 / longitudeSteps;
			for (int bi = 0; bi < 6; bi++) {
				double latStart = -Math.PI / 12.0 + bi * Math.PI / 12.0;
				double latEnd = latStart + Math.PI / 12.0;
				float[] v0 = sphericalPoint(radius, angleStart, latStart);
				float[] v1 = sphericalPoint(radius, angleEnd, latStart);
				float[] v2 = sphericalPoint(radius, angleEnd, latEnd);
				float[] v3 = sphericalPoint(radius, angleStart, latEnd);
				// Fades from 0.22 on the lowest band to 0.12 on the highest.
				float alpha = 0.22f - bi * 0.02f;
				drawQuad(consumer, mat, v0, v1, v2, v3, 0.55f, 0.02f, 0.02f,
						alpha);
			}
		}

		// Red disc with a wider fading halo, drawn while it is above y = -20.
		if (sunY > -20) {
			// sunY > -20 holds for timeOfDay between about 0.218 and 0.782. The inner disc is
			// near-opaque throughout, and the halo fades from 0.5 at its centre to 0 at its rim.
			float[] center = { sunX, sunY, 0 };
			drawRing(consumer, mat, center, 11.0f, 0.85f, 0.05f, 0.05f,
					0.95f, 0.95f);
			drawRing(consumer, mat, center, 26.0f, 0.6f, 0.02f, 0.02f,
					0.5f, 0.0f);
		}

		poseStack.m_85849_();
		// Ends the batch for this render type here, so the bands and disc are drawn within this
		// stage.
		bufferSource.m_109912_(RenderType.m_110502_());
	}

	private static float[] sphericalPoint(float r, double azimuth,
			double elevation) {
		// Elevation 0 gives a horizontal ring at y = 0, and elevation π/2 gives (0, r, 0). Azimuth
		// runs from +X toward +Z.
		float x = (float) (Math.cos(azimuth) * Math.cos(elevation) * r);
		float y = (float) (Math.sin(elevation) * r);
		float z = (float) (Math.sin(azimuth) * Math.cos(elevation) * r);
		return new float[] { x, y, z };
	}

	private static void drawRing(VertexConsumer consumer, Matrix4f mat,
			float[] center, float r, float red, float green, float blue,
			float centerAlpha, float edgeAlpha) {
		// Build an orthonormal basis (u, v) perpendicular to the radial
		// direction from the sky origin to this point, then fan out around it.
		float cx = center[0];
		float cy = center[1];
		float cz = center[2];
		// center must not be the origin, or the divisions yield NaN. The caller always passes a
		// point 100 from it.
		float len = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
		float nx = cx / len;
		float ny = cy / len;
		float nz = cz / len;

		// (-nz, 0, nx) is horizontal and perpendicular to n. It vanishes when n points straight up
		// or down, which with cz = 0 happens at sunX ≈ 0, so (1, 0, 0) is used instead.
		float tx = -nz;
		float ty = 0;
		float tz = nx;
		float tlen = (float) Math.sqrt(tx * tx + tz * tz);
		if (tlen < 1e-4f) {
			tx = 1;
			tz = 0;
			tlen = 1;
		}
		tx /= tlen;
		tz /= tlen;
		// b = n × t, which has unit length because n and t are unit vectors and perpendicular.
		float bx = ny * tz - nz * ty;
		float by = nz * tx - nx * tz;
		float bz = nx * ty - ny * tx;

		final int segments = 32;
		for (int i = 0; i < segments; i++) {
			double angle0 = i * Math.PI * 2 / segments;
			double angle1 = (i + 1) * Math.PI * 2 / segments;

			float[] p0 = { cx + (float) (Math.cos(angle0) * tx + Math.sin(angle0) * bx) * r,
					cy + (float) (Math.cos(angle0) * ty + Math.sin(angle0) * by) * r,
					cz + (float) (Math.cos(angle0) * tz + Math.sin(angle0) * bz) * r };
			float[] p1 = { cx + (float) (Math.cos(angle1) * tx + Math.sin(angle1) * bx) * r,
					cy + (float) (Math.cos(angle1) * ty + Math.sin(angle1) * by) * r,
					cz + (float) (Math.cos(angle1) * tz + Math.sin(angle1) * bz) * r };

			// Triangle fan flattened to quads: center → p0 → p1 → center.
			consumer.m_252986_(mat, cx, cy, cz)
					.m_85950_(red, green, blue, centerAlpha).m_5752_();
			consumer.m_252986_(mat, p0[0], p0[1], p0[2])
					.m_85950_(red, green, blue, edgeAlpha).m_5752_();
			consumer.m_252986_(mat, p1[0], p1[1], p1[2])
					.m_85950_(red, green, blue, edgeAlpha).m_5752_();
			consumer.m_252986_(mat, cx, cy, cz)
					.m_85950_(red, green, blue, centerAlpha).m_5752_();

			// And again in the reverse winding.
			consumer.m_252986_(mat, cx, cy, cz)
					.m_85950_(red, green, blue, centerAlpha).m_5752_();
			consumer.m_252986_(mat, p1[0], p1[1], p1[2])
					.m_85950_(red, green, blue, edgeAlpha).m_5752_();
			consumer.m_252986_(mat, p0[0], p0[1], p0[2])
					.m_85950_(red, green, blue, edgeAlpha).m_5752_();
			consumer.m_252986_(mat, cx, cy, cz)
					.m_85950_(red, green, blue, centerAlpha).m_5752_();
		}
	}

	private static void drawQuad(VertexConsumer consumer, Matrix4f mat,
			float[] v0, float[] v1, float[] v2, float[] v3,
			float red, float green, float blue, float alpha) {
		// Both windings back to back.
		float[][][] windings = {
				{ v0, v1, v2, v3 },
				{ v3, v2, v1, v0 },
		};
		// Eight vertices per quad. The second pass lists them in reverse, so the face survives
		// back-face culling from either side.
		for (float[][] winding : windings) {
			for (float[] vertex : winding) {
				consumer.m_252986_(mat, vertex[0], vertex[1], vertex[2])
						.m_85950_(red, green, blue, alpha).m_5752_();
			}
		}
	}
}
