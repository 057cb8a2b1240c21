/*
 * Draws the chest model's bottom, lid and lock with a texture chosen per tier, either for a placed
 * block entity or directly for the item renderer. m_6922_ reads the block's FACING and the
 * entity's openness at the partial tick and passes them on. renderChest pushes the pose, turns the
 * model about the block centre, sets the lid and lock angle from an eased openness, draws all
 * three parts into one buffer and then pops the pose. TEXTURES is filled at class load with one
 * entry per tier.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.chest.EmcChestBlock;
import dev.elsazo.chest.EmcChestBlockEntity;
import dev.elsazo.data.ChestTier;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/** Renders the vanilla chest model with its lid swing, textured per tier. */
public class EmcChestRenderer implements BlockEntityRenderer<EmcChestBlockEntity> {

    /**
     * Filled at class load with one entry per ChestTier, built as
     * elsazo:textures/entity/chest/<tier.m_7912_()>.png, so each tier needs a matching texture
     * file.
     */
    public static final Map<ChestTier, ResourceLocation> TEXTURES = new EnumMap<>(ChestTier.class);

    static {
        for (ChestTier tier : ChestTier.values()) {
            TEXTURES.put(tier, ResourceLocation.fromNamespaceAndPath(
                    "elsazo", "textures/entity/chest/" + tier.m_7912_() + ".png"));
        }
    }

    private final ModelPart bottom;
    private final ModelPart lid;
    private final ModelPart lock;

    public EmcChestRenderer(BlockEntityRendererProvider.Context ctx) {
        // All three parts come from the one root layer and are kept for reuse on every frame.
        ModelPart root = ctx.m_173582_(ModelLayers.f_171275_);
        this.bottom = root.m_171324_("bottom");
        this.lid = root.m_171324_("lid");
        this.lock = root.m_171324_("lock");
    }

    @Override
    public void m_6922_(@NotNull EmcChestBlockEntity be, float partialTick, @NotNull PoseStack pose,
                        @NotNull MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.m_58900_();
        // Block states without FACING fall back to NORTH, so they still render.
        Direction facing = state.m_61138_(EmcChestBlock.FACING)
                ? state.m_61143_(EmcChestBlock.FACING) : Direction.NORTH;
        float openness = be.m_6683_(partialTick);
        renderChest(be.tier(), facing, openness, pose, buffers, light, overlay);
    }

    /**
     * @param openness 0 = closed, 1 = open (ease curve mirrors vanilla chests)
     */
    public void renderChest(ChestTier tier, Direction facing, float openness, PoseStack pose,
                            MultiBufferSource buffers, int light, int overlay) {
        // This push pairs with the pop at the end, so the rotation does not affect whatever is
        // rendered next.
        pose.m_85836_();
        // rotate about the block centre to the facing; the model is drawn facing NORTH
        pose.m_252880_(0.5F, 0.5F, 0.5F);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        pose.m_252880_(-0.5F, -0.5F, -0.5F);

        // Cubic ease, for example openness 0.5 gives closedness 0.5, then 1 - 0.125 = 0.875, and
        // the lid angle is -0.875 * pi/2, about -1.37 rad. Openness 0 gives 0 (shut) and openness
        // 1 gives -pi/2.
        float closedness = 1.0F - openness;
        closedness = 1.0F - closedness * closedness * closedness;
        lid.f_104203_ = -(closedness * (float) (Math.PI / 2));
        // The lock copies the lid's pitch, so it swings with the lid.
        lock.f_104203_ = lid.f_104203_;

        // All three parts share this one consumer and the tier's texture.
        VertexConsumer vc = buffers.m_6299_(
                RenderType.m_110452_(TEXTURES.get(tier)));
        lid.m_104301_(pose, vc, light, overlay);
        lock.m_104301_(pose, vc, light, overlay);
        bottom.m_104301_(pose, vc, light, overlay);
        pose.m_85849_();
    }
}
