/*
 * Renders a market board block entity: a title and up to six item stacks on the block's face, each
 * with a text label under it. The pose is first turned to the block's facing through
 * TradeBlockRenderer.rotateToFacing. After that, every position is given in board pixels and
 * divided by 16 to get block units. drawText serves both the title and the labels, and the item
 * loop shrinks labels that are too wide for their slot.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.elsazo.big.ShapedBlock;
import dev.elsazo.market.MarketRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;

import org.jetbrains.annotations.NotNull;

public class MarketBlockRenderer implements BlockEntityRenderer<MarketRegistry.MarketBoardBlockEntity> {
    private static final float BASE_DEPTH = 5.85f;
    // pixel positions of the six item slots: three columns, two rows
    private static final float[] ITEM_X = {6.9f, -0.4f, -7.7f};
    /**
     * A slot's column is slot % 3 and its row is slot / 3, so slots 0 to 2 use y 20.4 and slots 3
     * to 5 use y 11.4.
     */
    private static final float[] ITEM_Y = {20.4f, 11.4f};

    private final Font font;

    public MarketBlockRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
    }

    @Override
    public void m_6922_(@NotNull MarketRegistry.MarketBoardBlockEntity market, float partialTicks,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource,
                        int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        // Every later translation is relative to this rotated pose, which the final pop at the end
        // of the method undoes.
        TradeBlockRenderer.rotateToFacing(poseStack, market.m_58900_().m_61143_(ShapedBlock.f_54117_));

        // title above the items
        drawText(poseStack, bufferSource, "MARKET", 0, 26.6f, 0.28888887f, 0xFFF3D98A, packedLight);

        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        // The count is capped at six because the position tables hold only 3x2 slots. The labels
        // list must have an entry for each slot the loop reaches.
        for (int slot = 0; slot < Math.min(6, market.stacks.size()); slot++) {
            float x = ITEM_X[slot % 3];
            float y = ITEM_Y[slot / 3];
            poseStack.m_85836_();
            poseStack.m_252880_(x / 16f, y / 16f, 0.34687498f);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            poseStack.m_85841_(0.28f, 0.28f, 0.02f);   // 16px GUI item cube squeezed to a relief
            itemRenderer.m_269128_(market.stacks.get(slot), ItemDisplayContext.GUI,
                    packedLight, OverlayTexture.f_118083_, poseStack, bufferSource, market.m_58904_(), slot);
            poseStack.m_85849_();

            String label = market.labels.get(slot);
            // Math.max(1, ...) keeps an empty label from dividing by zero. A 30-pixel label gives
            // 7.5/30 = 0.25, which is capped to 0.1222. A 100-pixel label gives 0.075, so wide
            // labels end up 7.5 board pixels across.
            float scale = Math.min(0.12222222f, 7.5f / Math.max(1, font.m_92895_(label)));
            // The label is placed 3.6 board pixels below its item's centre.
            drawText(poseStack, bufferSource, label, x, y - 3.6f, scale, 0xFFF6E3A0, packedLight);
        }
        poseStack.m_85849_();
    }

    /** Text centred on (x, y) in board pixels. */
    private void drawText(PoseStack poseStack, MultiBufferSource bufferSource, String text,
                          float x, float y, float scale, int color, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252880_(x / 16f, y / 16f, 0.361875f);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
        // The negative y scale flips the text upright, since font y grows downward.
        poseStack.m_85841_(scale / 16f, -scale / 16f, scale / 16f);
        float width = font.m_92895_(text);
        // An x of -width/2 centres the text horizontally, and -4.5, half the 9-pixel line height,
        // centres it vertically on (x, y).
        font.m_271703_(text, -width / 2f, -4.5f, color, false, poseStack.m_85850_().m_252922_(),
                bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.m_85849_();
    }

    @Override
    public boolean m_5932_(@NotNull MarketRegistry.MarketBoardBlockEntity market) {
        return true;
    }
}
