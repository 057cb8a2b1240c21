/*
 * Draws a shop block entity. It turns the pose to face the block's direction and shows up to six
 * spinning items at fixed slots. If an owner is set, it also draws an "OWNER'S SHOP" sign scaled
 * to fit. All drawing happens inside one outer pose save and restore, so the facing rotation does
 * not leak to other renderers.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.elsazo.big.BigBlock;
import dev.elsazo.shop.ShopBlockEntity;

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

/** Renders a shop's displayed items and its owner's sign. */
public class ShopRenderer implements BlockEntityRenderer<ShopBlockEntity> {

    /** Two rows of three item positions, in sixteenths of a block. */
    private static final float[][] AT = {{11, 4.5f}, {0, 4.5f}, {-11, 4.5f}, {11, 8.5f}, {0, 8.5f}, {-11, 8.5f}};

    /**
     * Font taken from the renderer context, used to measure and draw the sign.
     */
    private final Font font;

    public ShopRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(@NotNull ShopBlockEntity be, float pt, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light, int overlay) {
        pose.m_85836_();
        // Rotates by the block state's direction property so that AT offsets are relative to the
        // shop's front.
        TradeTableRenderer.face(pose, be.m_58900_().m_61143_(BigBlock.f_54117_));

        // Without a level, time stays 0, so items are drawn without spinning.
        long t = be.m_58904_() == null ? 0L : be.m_58904_().m_46467_();
        ItemRenderer items = Minecraft.m_91087_().m_91291_();
        // Stacks beyond six are not drawn, and with fewer stacks the remaining slots stay empty.
        for (int i = 0; i < Math.min(AT.length, be.shown.size()); i++) {
            ItemStack s = be.shown.get(i);
            pose.m_85836_();
            // Example: AT[0] = {11, 4.5} places the item at x 0.6875 and z 0.28125, at a fixed
            // height of 0.9125 blocks.
            pose.m_252880_(AT[i][0] / 16f, 0.9125f, AT[i][1] / 16f);
            // Spins 1.5 degrees per tick, offset by 60 degrees per slot.
            pose.m_252781_(Axis.f_252436_.m_252977_((t + pt) * 1.5f + i * 60)); // each starts at a different angle
            pose.m_85841_(0.34f, 0.34f, 0.34f);
            items.m_269128_(s, ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_,
                    pose, buffers, be.m_58904_(), i);
            pose.m_85849_();
        }

        // An empty owner name draws no sign.
        if (!be.shownOwner.isEmpty()) {
            String sign = be.shownOwner.toUpperCase(Locale.ROOT) + "'S SHOP";
            pose.m_85836_();
            pose.m_252880_(0f, 1.625f, -0.1925f);
            pose.m_252781_(Axis.f_252436_.m_252977_(180f));
            // Fits the text into 26 font units, never above 0.2444, then divides by 16. A 52-wide
            // sign hits the cap, about 0.0153, while a 200-wide one gets 0.13/16. max(1, …) avoids
            // division by zero.
            float k = Math.min(0.24444444f, 26f / Math.max(1, font.m_92895_(sign))) / 16f;
            // Negative y flips the text upright, because font y grows downward.
            pose.m_85841_(k, -k, k);
            // Starting at minus half the width centers the sign on the block.
            font.m_271703_(sign, -font.m_92895_(sign) / 2f, -4.5f, 0xFF2A1208,
                    false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, light);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(@NotNull ShopBlockEntity be) {
        return true; // items and sign are drawn above the block
    }
}
