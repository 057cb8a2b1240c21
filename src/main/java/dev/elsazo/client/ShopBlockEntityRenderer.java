/*
 * Block-entity renderer for shops. It turns the pose to the block's facing and draws up to six of
 * the shop's items, each spinning in place. When an owner name is set, it also draws that name as
 * an "'S SHOP" sign. Each item and the sign get their own push/pop, nested inside one outer
 * push/pop.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import dev.elsazo.big.ShapedBlock;
import dev.elsazo.shop.ShopBlockEntity;

public class ShopBlockEntityRenderer implements BlockEntityRenderer<ShopBlockEntity> {
    /**
     * Each entry is an {x, z} offset in pixels, divided by 16 when used. The six entries form two
     * rows of three, at z 4.5 and 8.5.
     */
    private static final float[][] SLOT_OFFSETS = {
            {11F, 4.5F},
            {0F, 4.5F},
            {-11F, 4.5F},
            {11F, 8.5F},
            {0F, 8.5F},
            {-11F, 8.5F}
    };

    private final Font font;

    public ShopBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
    }

    @Override
    public boolean m_5932_(@NotNull ShopBlockEntity blockEntity) {
        return true;
    }

    @Override
    public void m_6922_(@NotNull ShopBlockEntity blockEntity, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        TradeBlockRenderer.rotateToFacing(poseStack, blockEntity.m_58900_().m_61143_(ShapedBlock.f_54117_));
        // Without a level the time is 0, so items still render, just without spinning over time.
        long gameTime = blockEntity.m_58904_() == null ? 0L : blockEntity.m_58904_().m_46467_();
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();

        // The count is capped by both the shown list and the six offsets. Extra items are ignored,
        // and an empty list draws nothing.
        for (int i = 0; i < Math.min(SLOT_OFFSETS.length, blockEntity.shown.size()); i++) {
            ItemStack stack = blockEntity.shown.get(i);
            poseStack.m_85836_();
            poseStack.m_252880_(SLOT_OFFSETS[i][0] / 16F, 0.9125F, SLOT_OFFSETS[i][1] / 16F);
            // The angle grows by 1.5 per tick and is offset by 60 per slot so neighbouring items
            // are out of phase. For example, at tick 100 slot 2 is at 150 + 120 = 270.
            poseStack.m_252781_(Axis.f_252436_.m_252977_((gameTime + partialTick) * 1.5F + i * 60));
            poseStack.m_85841_(0.34F, 0.34F, 0.34F);
            itemRenderer.m_269128_(stack, ItemDisplayContext.GROUND, packedLight, OverlayTexture.f_118083_, poseStack, bufferSource, blockEntity.m_58904_(), i);
            poseStack.m_85849_();
        }

        if (!blockEntity.shownOwner.isEmpty()) {
            String text = blockEntity.shownOwner.toUpperCase(Locale.ROOT) + "'S SHOP";
            poseStack.m_85836_();
            poseStack.m_252880_(0F, 1.625F, -0.1925F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180F));
            // The text is shrunk so it never exceeds 26 font units after the /16 factor. A width
            // of 130 gives 26/130 = 0.2, so the scale is 0.0125. A width of 50 hits the 0.2444 cap
            // instead. The max(1, …) guards against a zero width.
            float scale = Math.min(0.24444444F, 26F / Math.max(1, font.m_92895_(text))) / 16F;
            // The negative y scale flips the font's downward y axis so the text reads upright.
            poseStack.m_85841_(scale, -scale, scale);
            // Starting at minus half the text width centres the sign horizontally on the
            // translated point.
            font.m_271703_(text,
                    -font.m_92895_(text) / 2F,
                    -4.5F,
                    0xFF2A1208,
                    false,
                    poseStack.m_85850_().m_252922_(),
                    bufferSource,
                    Font.DisplayMode.NORMAL,
                    0,
                    packedLight);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }
}
