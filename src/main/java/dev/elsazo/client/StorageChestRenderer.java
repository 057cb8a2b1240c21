/*
 * Renders vault block entities through a shared ChestBlockRenderer. It picks the texture from the
 * vault's chest type and passes the facing and the m_6683_ value at the current partial tick.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

import dev.elsazo.storage.ChestType;
import dev.elsazo.storage.VaultBlock;
import dev.elsazo.storage.VaultBlockEntity;

public class StorageChestRenderer implements BlockEntityRenderer<VaultBlockEntity> {
    private final ChestBlockRenderer renderer;

    public StorageChestRenderer(BlockEntityRendererProvider.Context context) {
        this.renderer = new ChestBlockRenderer(context);
    }

    /**
     * Only CELESTIUM maps to the celestium texture. Every other value, including null, maps to the
     * stellarite one.
     */
    public static ResourceLocation getTexture(ChestType type) {
        return ResourceLocation.fromNamespaceAndPath(
                "elsazo",
                "textures/entity/chest/" + (type == ChestType.CELESTIUM ? "celestium_storage" : "stellarite_storage") + ".png"
        );
    }

    @Override
    public void m_6922_(VaultBlockEntity blockEntity, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.m_58900_();
        // A block state without the FACING property falls back to NORTH, so rendering still
        // proceeds.
        Direction facing = state.m_61138_(VaultBlock.FACING) ? state.m_61143_(VaultBlock.FACING) : Direction.NORTH;
        renderer.renderModel(getTexture(blockEntity.getVaultType()), facing, blockEntity.m_6683_(partialTick), poseStack, bufferSource, packedLight, packedOverlay);
    }
}
