package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.elsazo.chest.ChestBlock;
import dev.elsazo.chest.ChestBlockEntity;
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

/**
 * Block entity renderer that draws the chest model with a per-tier texture.
 *
 * <p>Can be driven two ways:
 * <ul>
 *   <li>{@link #render(ChestBlockEntity, float, PoseStack, MultiBufferSource, int, int)}
 *       — standard BER path, used for placed blocks. Direction and openness
 *       come from the {@link ChestBlockEntity}.</li>
 *   <li>{@link #renderByType(ChestTier, Direction, float, PoseStack, MultiBufferSource, int, int)}
 *       — direct path, used by {@code ChestItemRenderer} for the held item.
 *       No BlockState dependency; the caller passes the direction and openness.</li>
 * </ul>
 *
 * <p>All shared math is in {@link #renderModel}, which assumes {@code pose}
 * is already at the model's origin.
 */
public class ChestBlockRenderer implements BlockEntityRenderer<ChestBlockEntity> {
    /**
     * Filled for every tier in the static block, so a lookup with a non-null tier never misses.
     * The path is built from the tier's m_7912_ string, e.g. "x" gives
     * elsazo:textures/entity/chest/x.png.
     */
    public static final Map<ChestTier, ResourceLocation> TEXTURES = new EnumMap<>(ChestTier.class);

    static {
        for (ChestTier t : ChestTier.values()) {
            TEXTURES.put(t, ResourceLocation.fromNamespaceAndPath("elsazo",
                    "textures/entity/chest/" + t.m_7912_() + ".png"));
        }
    }

    private final ModelPart bottomPart;
    private final ModelPart lidPart;
    private final ModelPart lockPart;

    public ChestBlockRenderer(BlockEntityRendererProvider.Context context) {
        // The layer root must have children named bottom, lid and lock.
        ModelPart root = context.m_173582_(ModelLayers.f_171275_);
        this.bottomPart = root.m_171324_("bottom");
        this.lidPart = root.m_171324_("lid");
        this.lockPart = root.m_171324_("lock");
    }

    public void render(ChestBlockEntity blockEntity, float partialTick,
                       @NotNull PoseStack pose, @NotNull MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        BlockState state = blockEntity.m_58900_();
        // States without FACING fall back to NORTH instead of failing.
        Direction facing = state.m_61138_(ChestBlock.FACING)
                ? state.m_61143_(ChestBlock.FACING) : Direction.NORTH;
        // Sampled at partialTick so the lid moves smoothly between ticks.
        float openness = blockEntity.m_6683_(partialTick);
        renderByType(blockEntity.getTier(), facing, openness,
                pose, buffer, packedLight, packedOverlay);
    }

    /** Renders by tier with an explicit facing direction. Used by the item renderer. */
    public void renderByType(ChestTier tier, Direction facing, float openness,
                             PoseStack pose, MultiBufferSource buffer,
                             int packedLight, int packedOverlay) {
        renderModel(TEXTURES.get(tier), facing, openness, pose, buffer, packedLight, packedOverlay);
    }

    /**
     * Core model render. Assumes {@code pose} is already translated to the
     * model's origin corner — the chest occupies a 1×1 cube starting there.
     * Rotates around block center so the chest faces {@code facing}.
     */
    public void renderModel(ResourceLocation texture, Direction facing, float openness,
                            PoseStack pose, MultiBufferSource buffer,
                            int packedLight, int packedOverlay) {
        // Must be paired with the pop at the end so the rotation doesn't leak into later draws.
        pose.m_85836_();

        // Rotate around block center.
        pose.m_252880_(0.5f, 0.5f, 0.5f);
        // Translating to the centre, rotating and translating back turns the chest in place inside
        // its 1×1 cube. Rotating at the corner would swing it out of the cube.
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        pose.m_252880_(-0.5f, -0.5f, -0.5f);

        // Ease-out cubic for the lid angle.
        float progress = 1.0f - openness;
        // Lid angle for some openness values: 0 gives 0 (closed). 0.5 gives progress 0.5 and eased
        // 1 - 0.125 = 0.875, about -78.75°. 1 gives -90° (fully open).
        float eased = 1.0f - progress * progress * progress;
        lidPart.f_104203_ = -eased * (float) (Math.PI / 2);
        // The lock copies the lid angle so it stays attached to the lid. Both angles are written
        // on every call because the parts keep the last value.
        lockPart.f_104203_ = lidPart.f_104203_;

        // All three parts draw into one buffer for this texture.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110452_(texture));

        lidPart.m_104301_(pose, consumer, packedLight, packedOverlay);
        lockPart.m_104301_(pose, consumer, packedLight, packedOverlay);
        bottomPart.m_104301_(pose, consumer, packedLight, packedOverlay);

        pose.m_85849_();
    }

    @Override
    public void m_6922_(ChestBlockEntity blockEntity, float partialTick,
                      @NotNull PoseStack pose, @NotNull MultiBufferSource buffer,
                      int packedLight, int packedOverlay) {
        render(blockEntity, partialTick, pose, buffer, packedLight, packedOverlay);
    }

}
