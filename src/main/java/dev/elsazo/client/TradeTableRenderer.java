package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.elsazo.big.BigBlock;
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

/**
 * The trade table: both offers are laid flat on the table top, one 3x3 grid per
 * side, the second one block-width over from the first.
 */
public class TradeTableRenderer implements BlockEntityRenderer<TradeTableBlockEntity> {

	public TradeTableRenderer(BlockEntityRendererProvider.Context ctx) {
	}

	/**
	 * Cells are 5 pixels apart, starting 3 pixels in from the edge.
	 */
	private static final float[] CELL = {3f, 8f, 13f}; // per-column / per-row offsets in pixels

	/**
	 * Orient the model-space drawing (north) to an arbitrary facing, turned
	 * about the block's centre.
	 */
	public static void face(PoseStack pose, Direction facing) {
		pose.m_85837_(0.5, 0, 0.5);
		// Shifting to the centre and back makes the turn pivot on the block's middle rather than
		// its corner.
		pose.m_252781_(Axis.f_252436_.m_252977_(180 - facing.m_122435_()));
		pose.m_85837_(-0.5, 0, -0.5);
	}

	@Override
	public void m_6922_(@NotNull TradeTableBlockEntity be, float partialTick, @NotNull PoseStack pose,
					   @NotNull MultiBufferSource buffers, int light, int overlay) {
		Direction facing = be.m_58900_().m_61143_(BigBlock.f_54117_);
		// Every push here is matched by the pop below, so nothing leaks into later renderers.
		pose.m_85836_();
		face(pose, facing);
		side(be, be.sideA, 0f, pose, buffers, light);
		// -16 pixels is one block over in the turned frame.
		side(be, be.sideB, -16f, pose, buffers, light);

		pose.m_85849_();
	}

	/** Lay one offer grid flat on the top face; the sides start x0 pixels apart. */
	private static void side(TradeTableBlockEntity be, NonNullList<ItemStack> items, float x0,
							 PoseStack pose, MultiBufferSource buffers, int light) {
		ItemRenderer renderer = Minecraft.m_91087_().m_91291_();
		// Lists longer than nine would index past CELL at i = 9, so each side must hold at most
		// nine stacks.
		for (int i = 0; i < items.size(); i++) {
			ItemStack stack = items.get(i);
			if (stack.m_41619_()) continue;
			pose.m_85836_();
			// i % 3 picks the column and i / 3 the row. For example, i = 5 gives x = (x0 + 13) /
			// 16 and z = 8 / 16.
			pose.m_85837_((x0 + CELL[i % 3]) / 16f, 0.884375, CELL[i / 3] / 16f);
			// A quarter turn lays the item flat on the top face.
			pose.m_252781_(Axis.f_252529_.m_252977_(90));
			pose.m_85841_(0.22f, 0.22f, 0.22f);
			renderer.m_269128_(stack, ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
					pose, buffers, be.m_58904_(), i);
			pose.m_85849_();
		}
	}

	@Override
	public boolean m_5932_(@NotNull TradeTableBlockEntity be) {
		return true; // the second grid lies outside the block's own bounds
	}
}
