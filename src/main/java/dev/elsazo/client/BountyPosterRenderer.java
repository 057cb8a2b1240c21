/*
 * Draws the bounty board's posters in the world. It first turns the pose to the block's facing,
 * then writes a fixed WANTED header. For each of the first four posters in the block entity's list
 * it lays down a paper quad, two quads cut from the target's skin texture as a portrait, a name
 * line and a reward line. Positions are in 1/16-block units and are divided by 16 only where
 * vertices or translations are emitted.
 */
package dev.elsazo.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.big.ShapedBlock;
import dev.elsazo.bounty.BountyBoardBlock.BountyBoardBlockEntity;
import dev.elsazo.bounty.BountyBoardBlock.Poster;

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

/**
 * 3D wanted-poster renderer for {@link BountyBoardBlockEntity}. Each of up to
 * four bounties shows as its own paper panel with the target's skin face drawn
 * on as a flat portrait, the target's name, and the reward line.
 */
public class BountyPosterRenderer implements BlockEntityRenderer<BountyBoardBlockEntity> {
	private static final ResourceLocation POSTER_TEXTURE = new ResourceLocation(
			"elsazo", "textures/block/bounty_poster.png");

	/** Where each poster sits on the board, in 1/16 units. */
	private static final float[][] SLOT_OFFSETS = {
			{ 6.5f, 18.5f },
			{ -6.5f, 18.5f },
			{ 6.5f, 10.5f },
			{ -6.5f, 10.5f } };

	/**
	 * The paper sits at this depth and the head, hat and text layers step to smaller depths (5.83,
	 * 5.81 and 5.79 units, the last being 0.361875 × 16), so no two layers share a plane.
	 */
	private static final float POSTER_DEPTH = 5.85f; // depth of the paper quads, in 1/16 units
	private final Font font;

	public BountyPosterRenderer(BlockEntityRendererProvider.Context context) {
		this.font = context.m_173586_();
	}

	@Override
	public void m_6922_(
			@NotNull BountyBoardBlockEntity blockEntity,
			float partialTick,
			@NotNull PoseStack poseStack,
			@NotNull MultiBufferSource buffer,
			int combinedLight,
			int combinedOverlay
	) {
		// Everything between this call and the matching one at the end is drawn in the rotated
		// frame, so slot offsets stay board-local whichever way the block faces.
		poseStack.m_85836_();
		TradeBlockRenderer.rotateToFacing(poseStack,
				blockEntity.m_58900_().m_61143_(ShapedBlock.f_54117_));

		// Title header.
		final String header = "WANTED";
		final float headerScale = 0.28888887f;
		renderText(poseStack, buffer, header,
				0,
				26.6f,
				headerScale,
				0xFFF3D98A, // pale ink for the header
				combinedLight);

		// Only min(4, poster count) slots are drawn, so a fifth poster is ignored and an empty
		// list leaves just the header. Each paper is 11 × 8 units, so columns at x ±6.5 leave a
		// 2-unit gap, while rows at y 18.5 and 10.5 meet edge to edge at y 14.5.
		for (int i = 0; i < Math.min(SLOT_OFFSETS.length, blockEntity.posters.size()); i++) {
			renderBountyEntry(poseStack, buffer, blockEntity.posters.get(i),
					SLOT_OFFSETS[i][0], SLOT_OFFSETS[i][1], combinedLight);
		}

		poseStack.m_85849_();
	}

	private void renderBountyEntry(
			PoseStack poseStack,
			MultiBufferSource buffer,
			Poster poster,
			float centerX,
			float centerY,
			int light
	) {
		// Paper backing square.
		VertexConsumer paper = buffer.m_6299_(RenderType.m_110458_(POSTER_TEXTURE));
		drawTexturedQuad(poseStack, paper,
				centerX - 5.5f, centerY - 4.0f, centerX + 5.5f, centerY + 4.0f, POSTER_DEPTH,
				0, 0, 1, 1, light);

		// Target portrait: the skin texture's head and hat regions,
		// flattened into a wanted photo.
		final ResourceLocation skin = Minecraft.m_91087_().m_91109_()
				.m_240306_(new GameProfile(poster.id(), poster.name()));
		// The skin location is looked up from a profile built from the poster's id and name on
		// every frame. Head and hat share this one buffer because they use the same texture.
		VertexConsumer photo = buffer.m_6299_(RenderType.m_110458_(skin));
		// UVs 8/64 to 16/64 cut an 8 × 8 texel square from the 64-wide skin and draw it 3.5 units
		// square, centred 1.3 units above the slot centre.
		drawTexturedQuad(poseStack, photo,
				centerX - 1.75f, centerY + 1.3f - 1.75f, centerX + 1.75f, centerY + 1.3f + 1.75f,
				POSTER_DEPTH - 0.02f,
				8 / 64f, 8 / 64f, 16 / 64f, 16 / 64f, light); // head
		drawTexturedQuad(poseStack, photo,
				centerX - 1.85f, centerY + 1.3f - 1.85f, centerX + 1.85f, centerY + 1.3f + 1.85f,
				POSTER_DEPTH - 0.04f,
				40 / 64f, 8 / 64f, 48 / 64f, 16 / 64f, light); // hat layer

		// The name under the photo.
		final String name = poster.name();
		final float nameScale = Math.min(2.5f / 18.0f, 9.5f / Math.max(1, font.m_92895_(name)));
		renderText(poseStack, buffer, name, centerX, centerY - 1.4f, nameScale, 0xFF3A2616, light);

		// Reward line.
		final String reward = poster.reward();
		// Uses the same rule as the name, but short strings are capped lower, at 2.3/18 ≈ 0.128.
		final float rewardScale = Math.min(2.3f / 18.0f, 9.5f / Math.max(1, font.m_92895_(reward)));
		renderText(poseStack, buffer, reward, centerX, centerY - 3.0f, rewardScale, 0xFF8A1A10, light);
	}

	/**
	 * Emits one white, opaque quad at a constant depth with normal (0, 0, -1), taking inputs in
	 * 1/16 units. x2 takes u1 and x1 takes u2, so the texture runs against the x axis, and y2
	 * takes v1, so the texture's top lands on the upper edge.
	 */
	private static void drawTexturedQuad(
			PoseStack poseStack,
			VertexConsumer consumer,
			float x1,
			float y1,
			float x2,
			float y2,
			float z,
			float u1,
			float v1,
			float u2,
			float v2,
			int light
	) {
		final Matrix4f pose = poseStack.m_85850_().m_252922_();
		final Matrix3f normal = poseStack.m_85850_().m_252943_();
		final float a1 = x1 / 16f;
		final float a2 = x2 / 16f;
		final float b1 = y1 / 16f;
		final float b2 = y2 / 16f;
		final float depth = z / 16f;

		consumer.m_252986_(pose, a2, b2, depth).m_6122_(255, 255, 255, 255).m_7421_(u1, v1)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
		consumer.m_252986_(pose, a2, b1, depth).m_6122_(255, 255, 255, 255).m_7421_(u1, v2)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
		consumer.m_252986_(pose, a1, b1, depth).m_6122_(255, 255, 255, 255).m_7421_(u2, v2)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
		consumer.m_252986_(pose, a1, b2, depth).m_6122_(255, 255, 255, 255).m_7421_(u2, v1)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
	}

	// Render text at position with scale, rotated 180° to face outward.
	private void renderText(
			PoseStack poseStack,
			MultiBufferSource buffer,
			String text,
			float x,
			float y,
			float scale,
			int color,
			int light
	) {
		poseStack.m_85836_();
		poseStack.m_252880_(x / 16f, y / 16f, 0.361875f);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180));

		final float s = scale / 16f;
		// The negative y flips the font's downward y axis upward. Dividing by 16 keeps the
		// caller's scale in 1/16 units, so a scale of 0.095 applied to 100 pixels spans 9.5 units.
		poseStack.m_85841_(s, -s, s);

		final float width = font.m_92895_(text);
		// Starting the string at minus half its measured width centres it on x.
		font.m_271703_(text, -width / 2, -4.5f, color, false,
				poseStack.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL, 0, light);

		poseStack.m_85849_();
	}

	@Override
	public boolean m_5932_(@NotNull BountyBoardBlockEntity blockEntity) {
		return true;
	}
}
