package dev.elsazo.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.big.BigBlock;
import dev.elsazo.bounty.BountyBoardBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws the bounty posters on the board's front face. The poster position follows the board's
 * facing and each wanted player's head is drawn from their skin texture. Posters are supplied by
 * the block entity. */
public class BountyBoardRenderer implements BlockEntityRenderer<BountyBoardBlock.BoardBlockEntity> {

    private static final ResourceLocation PAPER =
            new ResourceLocation("elsazo", "textures/block/bounty_poster.png");

    // Poster centres in front-relative poster units: (x, y); head + text offsets below are
    // relative to that centre. 4 slots.
    private static final float[][] AT = {
            {6.5f, 18.5f}, {-6.5f, 18.5f},
            {6.5f, 10.5f}, {-6.5f, 10.5f},
    };

    /**
     * The units are 1/16 block, so 5.85 is about 0.366 block. Smaller z lies toward the viewer:
     * face at Z - 0.02, hat at Z - 0.04, text at 0.361875 × 16 = 5.79.
     */
    private static final float Z = 5.85f; // depth of the poster plane

    private final Font font;

    public BountyBoardRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(@NotNull BountyBoardBlock.BoardBlockEntity be, float pt, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light, int overlay) {
        pose.m_85836_();
        TradeTableRenderer.face(pose, be.m_58900_().m_61143_(BigBlock.f_54117_));
        // A WANTED header above the posters.
        text(pose, buffers, "WANTED", 0f, 26.6f, 0.28888887f, 0xFFF3D98A, light);
        // At most four posters are drawn and any extra are ignored. An empty list leaves only the
        // header.
        for (int i = 0; i < Math.min(AT.length, be.posters.size()); i++) {
            poster(pose, buffers, be.posters.get(i), AT[i][0], AT[i][1], light);
        }
        pose.m_85849_();
    }

    private void poster(PoseStack pose, MultiBufferSource buffers, BountyBoardBlock.Poster p, float cx, float cy, int light) {
        quad(pose, buffers.m_6299_(RenderType.m_110458_(PAPER)),
                cx - 5.5f, cy - 4.0f, cx + 5.5f, cy + 4.0f, Z, 0f, 0f, 1f, 1f, light); // 11x8 paper backing
        // The profile is built from the poster's id and name on every call.
        ResourceLocation skin = Minecraft.m_91087_().m_91109_().m_240306_(new GameProfile(p.id(), p.name()));
        VertexConsumer face = buffers.m_6299_(RenderType.m_110458_(skin));
        float fx = cx, fy = cy + 1.3f; // face, upper part of the paper
        // On a 64×64 skin, u/v 0.125 to 0.25 cover pixels 8 to 16, and 0.625 covers 40 to 48. The
        // hat layer is 0.1 wider on each side and drawn nearer.
        quad(pose, face, fx - 1.75f, fy - 1.75f, fx + 1.75f, fy + 1.75f, Z - 0.02f, 0.125f, 0.125f, 0.25f, 0.25f, light); // face
        quad(pose, face, fx - 1.85f, fy - 1.85f, fx + 1.85f, fy + 1.85f, Z - 0.04f, 0.625f, 0.125f, 0.75f, 0.25f, light); // hat
        // Lines at their natural size (no wrapping), shrunk only if it would overflow the ~9.5w paper.
        String nm = p.name();
        // Starts from a fixed cap and shrinks so the text spans at most 9.5 units. For example,
        // width 100 gives 0.095. The max(1, ...) keeps an empty string from dividing by zero.
        float ns = Math.min(0.1388889f, 9.5f / Math.max(1, font.m_92895_(nm)));
        text(pose, buffers, nm, cx, cy - 1.4f, ns, 0xFF3A2616, light); // name, dark ink
        float rs = Math.min(0.12777777f, 9.5f / Math.max(1, font.m_92895_(p.reward())));
        text(pose, buffers, p.reward(), cx, cy - 3.0f, rs, 0xFF8A1A10, light); // reward, red
    }

    /** Axis-aligned quad in the poster plane (entity vertex format: POSITION, COLOR, UV, OVERLAY, LIGHT, NORMAL). */
    private static void quad(PoseStack pose, VertexConsumer v, float x0, float y0, float x1, float y1,
                             float z, float u0, float v0, float u1, float v1, int light) {
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        org.joml.Matrix3f n = pose.m_85850_().m_252943_();
        float X0 = x0 / 16f, X1 = x1 / 16f, Y0 = y0 / 16f, Y1 = y1 / 16f, Zf = z / 16f;
        // u runs from X1 to X0, so the image reads left to right when seen from the -Z side the
        // normal faces.
        v.m_252986_(m, X1, Y1, Zf).m_6122_(255, 255, 255, 255).m_7421_(u0, v0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, 0f, 0f, -1f).m_5752_();
        v.m_252986_(m, X1, Y0, Zf).m_6122_(255, 255, 255, 255).m_7421_(u0, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, 0f, 0f, -1f).m_5752_();
        v.m_252986_(m, X0, Y0, Zf).m_6122_(255, 255, 255, 255).m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, 0f, 0f, -1f).m_5752_();
        v.m_252986_(m, X0, Y1, Zf).m_6122_(255, 255, 255, 255).m_7421_(u1, v0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, 0f, 0f, -1f).m_5752_();
    }

    private void text(PoseStack pose, MultiBufferSource buffers, String s, float cx, float cy, float scale, int color, int light) {
        pose.m_85836_();
        pose.m_252880_(cx / 16f, cy / 16f, 0.361875f);
        // Text grows downward in y, so line 368 flips y with -k. The 180° turn makes the glyphs
        // face the same side as the quads.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        float k = scale / 16f;
        pose.m_85841_(k, -k, k);
        // Centres the line horizontally. The -4.5 offset is half of a 9 px line height.
        font.m_271703_(s, -font.m_92895_(s) / 2f, -4.5f, color, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.NORMAL, 0, light);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(@NotNull BountyBoardBlock.BoardBlockEntity be) { return true; }
}
