package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.ultima.WraithEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Procedural wraith drawn entirely in code: a flared cloak ring with a
 * jittering hem, a pointed hood, two swaying sleeves with glowing claws,
 * blinking eyes and trailing wisps, all animated by the entity's tick count.
 */
public class WraithRenderer extends EntityRenderer<WraithEntity> {

    /**
     * Violet tint as 0..1 components, used for the eye halo and the wisps.
     */
    private static final float VR = 0.62F, VG = 0.16F, VB = 1.0F;
    /**
     * Segment count for both the cloak and the hood rings; each segment spans 360/18 = 20 degrees.
     */
    private static final int SIDES = 18;

    public WraithRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F;
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull WraithEntity e) {
        return InventoryMenu.f_39692_;
    }

    @Override
    public void m_7392_(@NotNull WraithEntity w, float yaw, float pt, @NotNull PoseStack pose,
                       @NotNull MultiBufferSource buffers, int light) {
        // Tick count plus partial tick, so every sine-driven motion below moves smoothly between
        // ticks.
        float t = w.f_19797_ + pt;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(pt, w.f_19859_, w.m_146908_())));
        // Bob of up to 0.25 blocks; the period is 2π/0.12, about 52 ticks.
        pose.m_252880_(0, 0.25F * Mth.m_14031_(t * 0.12F), 0);
        Matrix4f m = pose.m_85850_().m_252922_();

        // CLOAK: a ring of quads from the narrow crown down to a wide,
        // jittering hem.
        VertexConsumer dark = buffers.m_6299_(RenderType.m_269166_());
        float top = 2.65F, rTop = 0.50F, rHem = 1.05F;
        for (int i = 0; i < SIDES; i++) {
            // Segment i runs from a0 to a1; for example, i = 1 covers 20 to 40 degrees.
            float a0 = (float) (Math.PI * 2 * i / SIDES);
            float a1 = (float) (Math.PI * 2 * (i + 1) / SIDES);
            float h0 = hem(i, t), h1 = hem((i + 1) % SIDES, t);
            // the front half of the hem is pulled back toward the body
            float back0 = Mth.m_14089_(a0) < 0 ? 0 : 0.35F * Mth.m_14089_(a0);
            float back1 = Mth.m_14089_(a1) < 0 ? 0 : 0.35F * Mth.m_14089_(a1);
            quad(dark, m,
                    Mth.m_14031_(a0) * rTop, top, Mth.m_14089_(a0) * rTop,
                    Mth.m_14031_(a1) * rTop, top, Mth.m_14089_(a1) * rTop,
                    Mth.m_14031_(a1) * rHem, h1, Mth.m_14089_(a1) * rHem - back1,
                    Mth.m_14031_(a0) * rHem, h0, Mth.m_14089_(a0) * rHem - back0,
                    0.02F, 0, 0.03F, 0.93F);
        }

        // hood: a cone rising to a point, tipped slightly forward
        for (int i = 0; i < SIDES; i++) {
            float a0 = (float) (Math.PI * 2 * i / SIDES);
            float a1 = (float) (Math.PI * 2 * (i + 1) / SIDES);
            // The last two corners coincide at the apex, so each quad collapses to a triangle. The
            // base ring is shifted +0.05 z and the apex +0.25 z.
            quad(dark, m,
                    Mth.m_14031_(a0) * 0.55F, 2.55F, Mth.m_14089_(a0) * 0.55F + 0.05F,
                    Mth.m_14031_(a1) * 0.55F, 2.55F, Mth.m_14089_(a1) * 0.55F + 0.05F,
                    0, 3.55F, 0.25F,
                    0, 3.55F, 0.25F,
                    0.03F, 0.0F, 0.04F, 0.96F);
        }

        // SLEEVES: two arms reaching forward, swaying in opposite directions
        float sway = Mth.m_14031_(t * 0.18F) * 0.15F;
        for (int side = -1; side <= 1; side += 2) {
            float sx = side * 0.5F;
            // A flat strip and an upright strip make each sleeve visible from above and from the
            // side. The tip x, sx * 1.1 = ±0.55, matches the claw centre cx.
            quad(dark, m, sx - 0.12F, 2.4F, 0.1F, sx + 0.12F, 2.4F, 0.1F,
                    sx * 1.1F + 0.1F, 1.9F + sway * side, 1.35F,
                    sx * 1.1F - 0.1F, 1.9F + sway * side, 1.35F,
                    0.02F, 0, 0.03F, 0.9F);
            quad(dark, m, sx, 2.52F, 0.1F, sx, 2.28F, 0.1F,
                    sx * 1.1F, 1.8F + sway * side, 1.35F,
                    sx * 1.1F, 2.0F + sway * side, 1.35F,
                    0.02F, 0, 0.03F, 0.9F);
        }

        // EYES: two bright slits with a soft halo, dimming briefly every 90 ticks
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
        // The modulo works on the float t, so the eyes drop to 0.15 alpha for the first 3 ticks of
        // every 90-tick cycle.
        float blink = (t % 90) < 3 ? 0.15F : 1.0F;
        for (int side = -1; side <= 1; side += 2) {
            float ex = side * 0.15F;
            quad(glow, m, ex - 0.07F, 2.86F, 0.47F, ex + 0.07F, 2.86F, 0.47F,
                    ex + 0.07F, 2.95F, 0.47F, ex - 0.07F, 2.95F, 0.47F,
                    0.95F, 0.85F, 1.0F, blink);
            // The halo is 0.40 wide against the slit's 0.14, and sits 0.01 further back in z (0.46
            // against 0.47).
            quad(glow, m, ex - 0.2F, 2.8F, 0.46F, ex + 0.2F, 2.8F, 0.46F,
                    ex + 0.2F, 3.01F, 0.46F, ex - 0.2F, 3.01F, 0.46F,
                    VR, VG, VB, 0.45F * blink);
        }

        // CLAWS: three glowing fingers at the end of each sleeve
        for (int side = -1; side <= 1; side += 2) {
            float cx = side * 0.55F;
            for (int f = -1; f <= 1; f++) {
                float fx = cx + f * 0.07F;
                // This uses the same sway term as the sleeves, so the claws stay on the sleeve
                // ends.
                float fy = 1.95F + sway * side;
                quad(glow, m, fx - 0.015F, fy, 1.35F, fx + 0.015F, fy, 1.35F,
                        fx + f * 0.05F + 0.01F, fy - 0.35F, 1.6F,
                        fx + f * 0.05F - 0.01F, fy - 0.35F, 1.6F,
                        0.85F, 0.8F, 0.95F, 0.8F);
            }
        }

        // WISPS: six glowing streaks trailing below the hem, slowly circling
        for (int i = 0; i < 6; i++) {
            // Wisps are 60 degrees apart and orbit at 0.03 rad per tick, about 209 ticks per turn.
            // The centre is offset 0.3 toward -z.
            float a = (float) (Math.PI * 2 * i / 6) + t * 0.03F;
            float x = Mth.m_14031_(a) * 0.8F;
            float z = Mth.m_14089_(a) * 0.8F - 0.3F;
            // Length ranges from 0.5 to 1.3. The "+ i" term puts each wisp out of phase with the
            // others.
            float len = 0.9F + 0.4F * Mth.m_14031_(t * 0.2F + i);
            quad(glow, m, x - 0.06F, 0.35F, z, x + 0.06F, 0.35F, z,
                    x + 0.02F + Mth.m_14031_(t * 0.3F + i) * 0.2F, 0.35F - len, z - 0.3F,
                    x - 0.02F + Mth.m_14031_(t * 0.3F + i) * 0.2F, 0.35F - len, z - 0.3F,
                    VR, VG, VB, 0.3F);
        }

        pose.m_85849_();
        super.m_7392_(w, yaw, pt, pose, buffers, light);
    }

    /** Hem height: odd vertices sit higher, plus a slow drift. */
    private static float hem(int i, float t) {
        // Even vertices range from -0.13 to 0.23 and odd ones from 0.17 to 0.53. The i * 1.3 phase
        // keeps neighbours drifting apart.
        return 0.05F + ((i & 1) == 0 ? 0.0F : 0.30F) + 0.18F * Mth.m_14031_(t * 0.25F + i * 1.3F);
    }

    /**
     * Each call writes eight vertices, the four corners and then the same four in reverse. Corners
     * must be given in loop order.
     */
    private static void quad(VertexConsumer v, Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a) {
        // wound both ways so the quad is visible from either side
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
    }
}
