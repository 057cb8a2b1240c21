/*
 * Renders the jail anchor each frame from quads and strands written through MegaDraw into two
 * buffers: an opaque body layer and a glow layer. The anchor's hit count gives one damage value.
 * That value tints the column, sets a flicker on every glowing part and dims the crescent. The
 * ground sigil and the crescent each sit inside their own push/pop, so their translations and
 * rotations never reach the chain. The chain is drawn last in the anchor's unrotated local space,
 * from the column top to the prisoner.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.stellar.guard.mega.ChainAnchorEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Draws the jail pillar: a tapered square column, a glowing ground sigil, a crescent with a glow
 * above the column, and a chain to the prisoner (if loaded).
 * All hand-built from quads/strands - no model resources.
 */
public class ChainAnchorRenderer extends EntityRenderer<ChainAnchorEntity> {

    /**
     * Height of the column top; the chain also starts here, so changing it moves both.
     */
    private static final float TOP = 1.3f;

    public ChainAnchorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shadow radius under the pillar.
        this.f_114477_ = 0.2f;
    }

    /**
     * Returns the same location for every anchor; the drawing below never reads it and picks its
     * own render types.
     */
    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull ChainAnchorEntity e) {
        return InventoryMenu.f_39692_;
    }

    /**
     * Reports the anchor as always visible, skipping frustum culling, so the chain still draws
     * when the anchor is off-screen but the prisoner is not.
     */
    @Override
    public boolean m_5523_(@NotNull ChainAnchorEntity e, @NotNull Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public void m_7392_(@NotNull ChainAnchorEntity e, float yaw, float pt, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light) {
        // Tick count plus partial tick, so rotations and flicker advance smoothly between ticks.
        float age = e.f_19797_ + pt;
        // Damage in thirds: 0 hits gives 0, 3 hits gives 1.
        float crack = e.hits() / 3f;
        // An undamaged anchor glows steadily at 1. Once hit, brightness swings between 0.5 and 1,
        // faster with more damage; at crack 1 the sine rate is 3.5 per tick of age.
        float flicker = crack > 0f ? 0.75f + 0.25f * Mth.m_14031_(age * (1.5f + crack * 2f)) : 1f;
        // Column color shifts as it takes hits.
        float sr = (float) (0.82f + 0.18f * crack);
        // Worked through, crack 1 turns (0.82, 0.86, 0.95) into roughly (1.0, 0.51, 0.50).
        float sg = (float) (0.86f - 0.35f * crack);
        float sb = (float) (0.95f - 0.45f * crack);

        VertexConsumer body = buffers.m_6299_(MegaRenderTypes.BODY);
        VertexConsumer glow = buffers.m_6299_(MegaRenderTypes.GLOW);
        // Matrix at the entity origin; the column is drawn with it unrotated.
        Matrix4f m = pose.m_85850_().m_252922_();

        // Square prism, tapered toward the top, with per-face shade variation.
        final float rb = 0.22f, rt = 0.05f;
        for (int i = 0; i < 4; i++) {
            // Corners sit at 45, 135, 225 and 315 degrees. Each face is one side of a square whose
            // half-diagonal is rb at the base and rt at the top.
            float a0 = i * ((float) Math.PI / 2) + (float) Math.PI / 4;
            float a1 = a0 + (float) (Math.PI / 2);
            // Each face gets a fixed brightness between 0.4 and 1 from its angle; for the first
            // face cos(0.785 + 0.8) is about 0, so shade is about 0.7.
            float shade = 0.7f + 0.3f * Mth.m_14089_(a0 + 0.8f);
            MegaDraw.quad(body, m,
                    Mth.m_14089_(a0) * rb, 0, Mth.m_14031_(a0) * rb,
                    Mth.m_14089_(a1) * rb, 0, Mth.m_14031_(a1) * rb,
                    Mth.m_14089_(a1) * rt, TOP, Mth.m_14031_(a1) * rt,
                    Mth.m_14089_(a0) * rt, TOP, Mth.m_14031_(a0) * rt,
                    sr * shade, sg * shade, sb * shade, 1f);
        }

        // Base sigil: a rotating ring with six radial strands, on the ground.
        pose.m_85836_();
        // Lifted slightly so the sigil sits just above the ground surface instead of in it.
        pose.m_252880_(0, 0.03f, 0);
        // Spins two degrees per tick, a full turn every 180 ticks.
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 2f));
        Matrix4f g = pose.m_85850_().m_252922_();
        MegaDraw.flatRing(glow, g, 0, 0.55f, 0.68f, 0.80f, 0.88f, 1f, 0.6f * flicker, 0.6f * flicker);
        for (int i = 0; i < 6; i++) {
            // Six spokes 60 degrees apart, each running from radius 0.3 to 0.62.
            float a = i * (float) Math.PI / 3f;
            MegaDraw.strand(glow, g,
                    Mth.m_14089_(a) * 0.3f, 0f, Mth.m_14031_(a) * 0.3f,
                    Mth.m_14089_(a) * 0.62f, 0f, Mth.m_14031_(a) * 0.62f,
                    0.025f, 0.85f, 0.9f, 1f, 0.5f * flicker);
        }
        // Popped before the crescent so the spin and lift don't carry over.
        pose.m_85849_();

        // Camera-facing crescent with a glow above the column.
        pose.m_85836_();
        pose.m_252880_(0, 1.55f, 0);
        // Turns the crescent and glow to face the viewer; the fixed 35 degree turn after it then
        // tilts the crescent within that facing plane.
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252403_.m_252977_(-35f));
        // Crescent alpha also drops with damage: at crack 1 it is half of 0.9 times flicker.
        MegaDraw.crescent(glow, pose.m_85850_().m_252922_(), 0.28f, 0.10f, sr, sg, sb,
                0.90f * flicker * (1f - 0.5f * crack));
        MegaDraw.glow(glow, pose.m_85850_().m_252922_(), 0.6f, 0.75f, 0.85f, 1f, 0.35f * flicker);
        pose.m_85849_();

        // Chain to the prisoner, while it is present in the level.
        Entity prisoner = e.m_9236_().m_6815_(e.prisonerEntity());
        // The level lookup finds no entity when the prisoner isn't loaded, so no chain is drawn
        // then.
        if (prisoner != null) {
            Vec3 me = e.m_20318_(pt);
            // Aims 55% up the prisoner's bounding box, made relative to the anchor's interpolated
            // position because the pose sits at the anchor.
            Vec3 to = prisoner.m_20318_(pt).m_82520_(0, prisoner.m_20206_() * 0.55, 0).m_82546_(me);
            chain(body, glow, pose.m_85850_().m_252922_(), new Vec3(0, TOP, 0), to, sr, sg, sb, flicker);
        }
    }

    // ---- chain -------------------------------------------------------------

    private static void chain(VertexConsumer body, VertexConsumer glow, Matrix4f m,
                              Vec3 a, Vec3 b, float r, float g, float bl, float flicker) {
        // Samples a sagging curve, draws one link per span, then a glow thread through the same
        // points.
        double len = b.m_82546_(a).m_82553_();
        // Chains shorter than 0.3 are skipped.
        if (len < 0.3) return;
        // About one span per 0.3 blocks, at least two: len 3 gives n = 10.
        int n = Math.max(2, (int) (len / 0.3));
        // Sag grows with length but caps at 1.2; len 3 sags 0.36 at the middle, where 4u(1-u)
        // peaks at 1.
        double sag = Math.min(1.2, 0.12 * len);
        Vec3[] pts = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            // Straight line with a downward parabolic sag.
            pts[i] = a.m_82549_(b.m_82546_(a).m_82490_(u)).m_82520_(0, -sag * 4 * u * (1 - u), 0);
        }
        // Links with alternating orientation.
        for (int i = 0; i < n; i++) {
            Vec3 c = pts[i].m_82549_(pts[i + 1]).m_82490_(0.5);
            Vec3 dir = pts[i + 1].m_82546_(pts[i]).m_82541_();
            // Picks a helper axis that isn't near-parallel to the span, so the cross products
            // below stay well defined for near-vertical chains.
            Vec3 up = Math.abs(dir.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 u = dir.m_82537_(up).m_82541_();
            Vec3 w = dir.m_82537_(u).m_82541_();
            // Even links lie in one plane and odd links in the perpendicular plane, giving an
            // interlocked look; the half-width is 0.085.
            Vec3 o = (i % 2 == 0 ? u : w).m_82490_(0.085);
            // Half-length 0.19, so each link is 0.38 long.
            Vec3 l = dir.m_82490_(0.19);
            // Each link is a rectangle of four edges.
            Vec3 p0 = c.m_82549_(l).m_82549_(o), p1 = c.m_82549_(l).m_82546_(o);
            Vec3 p2 = c.m_82546_(l).m_82546_(o), p3 = c.m_82546_(l).m_82549_(o);
            // Odd links are shaded to 82% to set them apart from their neighbours.
            float k = i % 2 == 0 ? 1f : 0.82f;
            edge(body, m, p0, p1, r * k, g * k, bl * k);
            edge(body, m, p1, p2, r * k, g * k, bl * k);
            edge(body, m, p2, p3, r * k, g * k, bl * k);
            edge(body, m, p3, p0, r * k, g * k, bl * k);
        }
        // A glowing thread running the length of the chain.
        for (int i = 0; i < n; i++) {
            // A wide, faint strand on the glow layer for each span.
            MegaDraw.strand(glow, m, (float) pts[i].f_82479_, (float) pts[i].f_82480_, (float) pts[i].f_82481_,
                    (float) pts[i + 1].f_82479_, (float) pts[i + 1].f_82480_, (float) pts[i + 1].f_82481_,
                    0.12f, 0.7f, 0.82f, 1f, 0.28f * flicker);
        }
    }

    /**
     * Link edges are thin 0.03 strands, fully opaque, on the body layer.
     */
    private static void edge(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float r, float g, float bl) {
        MegaDraw.strand(v, m, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_,
                (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_, 0.03f, r, g, bl, 1f);
    }
}
