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

/** Client-side Blood Moon atmosphere : blood-red sky dome, a huge crimson moon, and a blood-red
 * fog. Drawn after the sky pass as a camera-centred dome, only in the Overworld. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class BloodMoonClient {
    /**
     * Holds only the value last passed to set(). active() also requires the Overworld.
     */
    private static boolean active;
    private BloodMoonClient() {}

    public static void set(boolean on) { active = on; }

    /** True only while the synced flag is set AND we are in the Overworld (where the sky renders). */
    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return active && mc.f_91073_ != null && mc.f_91073_.m_46472_() == Level.f_46428_;
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor e) {
        if (!active()) return;
        // Red is halved and lifted by 0.32, capped at 1. For example, 0.7 becomes 0.67. Green and
        // blue keep only a quarter.
        e.setRed(Math.min(1f, e.getRed() * 0.5f + 0.32f));
        e.setGreen(e.getGreen() * 0.25f);
        e.setBlue(e.getBlue() * 0.25f);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || !active()) return;
        Minecraft mc = Minecraft.m_91087_();
        float pt = e.getPartialTick();
        double ang = mc.f_91073_.m_46942_(pt) * Math.PI * 2.0; // day/night phase 0..2pi
        float mx = (float) (100.0 * Math.sin(ang));            // horizontal moon bearing
        // The moon orbits at distance 100 in the x/y plane. Phase 0 puts it at y = -100, straight
        // below.
        float my = (float) (-100.0 * Math.cos(ang));           // midnight (180) = overhead

        PoseStack pose = e.getPoseStack();
        pose.m_85836_();
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        VertexConsumer v = buf.m_6299_(RenderType.m_110502_());

        // Blood dome : translucent red bands of quads around the camera.
        final int seg = 24;
        // The dome radius of 90 sits inside the moon's distance of 100.
        final float r = 90f;
        for (int i = 0; i < seg; i++) {
            double a0 = i * Math.PI * 2.0 / seg, a1 = (i + 1) * Math.PI * 2.0 / seg;
            for (int j = 0; j < 6; j++) {
                // Six 15° bands run from -15° to 75° elevation. The 15° cap around the zenith is
                // left open. Alpha falls from 0.22 to 0.12.
                double b0 = -Math.PI / 12.0 + j * Math.PI / 12.0, b1 = b0 + Math.PI / 12.0;
                float a = 0.22f - j * 0.02f; // densest at the horizon, fades toward the zenith
                quad(v, m, dome(r, a0, b0), dome(r, a1, b0), dome(r, a1, b1), dome(r, a0, b1),
                        0.55f, 0.02f, 0.02f, a);
            }
        }
        // Huge blood moon with a soft halo (only above the horizon).
        if (my > -20f) {
            float[] centre = {mx, my, 0f};
            disc(v, m, centre, 11f, 0.85f, 0.05f, 0.05f, 0.95f, 0.95f); // core
            disc(v, m, centre, 26f, 0.60f, 0.02f, 0.02f, 0.50f, 0f);    // halo
        }
        pose.m_85849_();
        buf.m_109912_(RenderType.m_110502_());
    }

    /**
     * Azimuth turns in the x/z plane, and elevation is measured up from it. For example, elevation
     * π/2 gives (0, r, 0).
     */
    private static float[] dome(float r, double azimuth, double elevation) {
        return new float[]{
                (float) (Math.cos(azimuth) * Math.cos(elevation) * r),
                (float) (Math.sin(elevation) * r),
                (float) (Math.sin(azimuth) * Math.cos(elevation) * r)};
    }

    /** Filled disc facing the origin, built on the fly from centre+normal (simple & robust). */
    private static void disc(VertexConsumer v, org.joml.Matrix4f m, float[] c, float rad,
                             float r, float g, float b, float aIn, float aOut) {
        // c must be non-zero, or every coordinate becomes NaN. Here len is always 100.
        float len = (float) Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
        float nx = c[0] / len, ny = c[1] / len, nz = c[2] / len;
        // This tangent is zero when n is vertical, so line 240 falls back to the x axis.
        float ux = -nz, uy = 0f, uz = nx; // horizontal tangent perpendicular to n
        float ul = (float) Math.sqrt(ux * ux + uz * uz);
        if (ul < 1e-4f) { ux = 1f; uz = 0f; ul = 1f; }
        ux /= ul; uz /= ul;
        // w = n × u. Together, u and w span the plane facing the origin.
        float wx = ny * uz - nz * uy, wy = nz * ux - nx * uz, wz = nx * uy - ny * ux;
        int seg = 32;
        for (int i = 0; i < seg; i++) {
            double t0 = i * Math.PI * 2.0 / seg, t1 = (i + 1) * Math.PI * 2.0 / seg;
            float[] p0 = {c[0] + (float) (Math.cos(t0) * ux + Math.sin(t0) * wx) * rad,
                    c[1] + (float) (Math.cos(t0) * uy + Math.sin(t0) * wy) * rad,
                    c[2] + (float) (Math.cos(t0) * uz + Math.sin(t0) * wz) * rad};
            float[] p1 = {c[0] + (float) (Math.cos(t1) * ux + Math.sin(t1) * wx) * rad,
                    c[1] + (float) (Math.cos(t1) * uy + Math.sin(t1) * wy) * rad,
                    c[2] + (float) (Math.cos(t1) * uz + Math.sin(t1) * wz) * rad};
            // Each of the 32 wedges is a quad whose fourth vertex repeats the centre. It is
            // emitted in both windings so it shows from either side. Alpha blends from aIn at the
            // centre to aOut at the rim, so the halo's aOut of 0 fades out.
            v.m_252986_(m, c[0], c[1], c[2]).m_85950_(r, g, b, aIn).m_5752_();
            v.m_252986_(m, p0[0], p0[1], p0[2]).m_85950_(r, g, b, aOut).m_5752_();
            v.m_252986_(m, p1[0], p1[1], p1[2]).m_85950_(r, g, b, aOut).m_5752_();
            v.m_252986_(m, c[0], c[1], c[2]).m_85950_(r, g, b, aIn).m_5752_(); // degenerate, keeps winding
            v.m_252986_(m, c[0], c[1], c[2]).m_85950_(r, g, b, aIn).m_5752_();
            v.m_252986_(m, p1[0], p1[1], p1[2]).m_85950_(r, g, b, aOut).m_5752_();
            v.m_252986_(m, p0[0], p0[1], p0[2]).m_85950_(r, g, b, aOut).m_5752_();
            v.m_252986_(m, c[0], c[1], c[2]).m_85950_(r, g, b, aIn).m_5752_();
        }
    }

    private static void quad(VertexConsumer v, org.joml.Matrix4f m, float[] p0, float[] p1, float[] p2, float[] p3,
                             float r, float g, float b, float a) {
        // emit both windings so the dome is visible from inside and out
        for (float[][] q : new float[][][]{{p0, p1, p2, p3}, {p3, p2, p1, p0}}) {
            for (float[] p : q) v.m_252986_(m, p[0], p[1], p[2]).m_85950_(r, g, b, a).m_5752_();
        }
    }
}
