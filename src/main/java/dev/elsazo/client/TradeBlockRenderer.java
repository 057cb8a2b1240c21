/*
 * Draws the item stacks of both trade offers lying flat on top of the table block. renderTrade
 * turns the pose to the block's facing, then renderItems lays out each offer as a 3 by 3 grid.
 * Offer B is shifted one block (16 pixels) along negative x of the rotated frame. Empty stacks are
 * skipped, and every item gets its own push and pop.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.elsazo.big.ShapedBlock;
import dev.elsazo.trade.TradeTableBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class TradeBlockRenderer implements BlockEntityRenderer<TradeTableBlockEntity> {

    public TradeBlockRenderer(BlockEntityRendererProvider.Context ctx) {}

    public static void rotateToFacing(PoseStack poseStack, Direction facing) {
        // The rotation happens about the block centre, so the contents stay inside the block; a
        // facing with yaw 90 turns the pose by 90 degrees.
        poseStack.m_85837_(0.5, 0, 0.5);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180 - facing.m_122435_()));
        poseStack.m_85837_(-0.5, 0, -0.5);
    }

    public void renderTrade(@NotNull TradeTableBlockEntity tile, float pt, @NotNull PoseStack poseStack,
                            @NotNull MultiBufferSource buffer, int light, int overlay) {
        Direction facing = tile.m_58900_().m_61143_(ShapedBlock.f_54117_);
        poseStack.m_85836_();
        rotateToFacing(poseStack, facing);
        // Each player's offer is drawn over its own half of the table.
        renderItems(tile, tile.offerA, 0, poseStack, buffer, light);
        // The -16 pixel offset moves offer B exactly one block away from offer A.
        renderItems(tile, tile.offerB, -16, poseStack, buffer, light);
        poseStack.m_85849_();
    }

    // Pixel offsets of the 3x3 item grid within each offer area.
    private static final float[] SLOT_OFFSETS = {3, 8, 13};

    private static void renderItems(TradeTableBlockEntity tile,
                                    NonNullList<ItemStack> items,
                                    float xOffset, PoseStack poseStack,
                                    MultiBufferSource buffer, int light) {
        ItemRenderer ir = Minecraft.m_91087_().m_91291_();
        for (int i = 0; i < items.size(); i++) {
            ItemStack it = items.get(i);
            if (it.m_41619_()) {
                continue;
            }
            poseStack.m_85836_();
            // Slot i uses column i % 3 and row i / 3; for example, slot 5 sits at x offset 13 and
            // row offset 8, divided by 16 to get block units.
            poseStack.m_85837_((xOffset + SLOT_OFFSETS[i % 3]) / 16d,
                    0.884375, SLOT_OFFSETS[i / 3] / 16d);
            // Rotating 90 degrees about x lays the item flat on the table top, and the 0.22 scale
            // shrinks it to fit a cell.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90));
            poseStack.m_85841_(0.22f, 0.22f, 0.22f);
            ir.m_269128_(it, ItemDisplayContext.FIXED, light,
                    OverlayTexture.f_118083_, poseStack, buffer,
                    tile.m_58904_(), i);
            poseStack.m_85849_();
        }
    }

    public boolean shouldRenderTrade(@NotNull TradeTableBlockEntity tile) {
        return true;
    }

    @Override
    public boolean m_5932_(@NotNull TradeTableBlockEntity tile) {
        // Through shouldRenderTrade this answers true for every tile.
        return shouldRenderTrade(tile);
    }

    @Override
    public void m_6922_(@NotNull TradeTableBlockEntity tile, float pt, @NotNull PoseStack poseStack,
                        @NotNull MultiBufferSource buffer, int light, int overlay) {
        renderTrade(tile, pt, poseStack, buffer, light, overlay);
    }
}
