/*
 * Renders a market board block entity: it turns the pose to the board's facing, writes a gold
 * title, then lays up to six of the entity's items on a three-by-two grid with each price centred
 * under its item. Grid offsets are in sixteenths of a block and are divided by 16 before
 * translating. Text goes through one helper that scales the font down to world size. Each item and
 * text draw sits in its own push/pop, so its transforms never leak into the next draw.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.elsazo.big.BigBlock;
import dev.elsazo.market.MarketRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;

import org.jetbrains.annotations.NotNull;

/** Draws the market board's title and up to six items, each with its price below. */
public class MarketBoardRenderer implements BlockEntityRenderer<MarketRegistry.BoardEntity> {

    private static final float Z = 5.85f;
    private static final float[] COL = {6.9f, -0.4f, -7.7f};
    private static final float[] ROW = {20.4f, 11.4f};
    private final Font font;

    public MarketBoardRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(@NotNull MarketRegistry.BoardEntity be, float partialTick, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int packedLight, int packedOverlay) {
        pose.m_85836_();
        // Every later offset is relative to the board's front once this turns the pose to the
        // block's facing property.
        TradeTableRenderer.face(pose, be.m_58900_().m_61143_(BigBlock.f_54117_));

        text(pose, buffers, "MARKET", 0, 26.6f, 0.28888887f, 0xFFF3D98A, packedLight);

        ItemRenderer items = Minecraft.m_91087_().m_91291_();
        for (int i = 0; i < Math.min(6, be.items.size()); i++) {
            // Index i fills the three columns first, then moves to the next row: i = 4 gives
            // COL[1] and ROW[1].
            float cx = COL[i % 3], cy = ROW[i / 3];
            pose.m_85836_();
            pose.m_252880_(cx / 16f, cy / 16f, 0.34687498f);
            pose.m_252781_(Axis.f_252436_.m_252977_(180f));
            // The 0.02 depth squashes the item model nearly flat against the board.
            pose.m_85841_(0.28f, 0.28f, 0.02f);
            items.m_269128_(be.items.get(i), ItemDisplayContext.GUI, packedLight, OverlayTexture.f_118083_,
                    pose, buffers, be.m_58904_(), i);
            pose.m_85849_();

            // The price shrinks to fit under its item.
            String price = be.prices.get(i);
            // prices must hold an entry for every shown item index. The scale is capped at 0.1222;
            // longer prices shrink to about 7.5 units wide, so a 100 px price gets 7.5 / 100 =
            // 0.075.
            text(pose, buffers, price, cx, cy - 3.6f,
                    Math.min(0.12222222f, 7.5f / Math.max(1, font.m_92895_(price))), 0xFFF6E3A0, packedLight);
        }
        pose.m_85849_();
    }

    private void text(PoseStack pose, MultiBufferSource buffers, String s, float cx, float cy,
                      float scale, int color, int packedLight) {
        pose.m_85836_();
        pose.m_252880_(cx / 16f, cy / 16f, 0.361875f);
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        float k = scale / 16f;
        pose.m_85841_(k, -k, k);
        font.m_271703_(s, -font.m_92895_(s) / 2f, -4.5f, color, false,
                pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, packedLight);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(@NotNull MarketRegistry.BoardEntity be) {
        return true;
    }
}
