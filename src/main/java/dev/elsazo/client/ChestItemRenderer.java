/*
 * Draws chest and vault items with the same model code that renders placed chests. itemExtensions
 * hands out one shared instance, which is created on the first getInstance call. The wrapped
 * ChestBlockRenderer is built lazily on the first chest or vault render and discarded by m_6213_,
 * so the next render builds it again. Chest items go through renderByType with their tier, vault
 * items pass their texture straight to renderModel, and any other item draws nothing.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elsazo.chest.ChestBlockItem;
import dev.elsazo.storage.VaultBlockItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

/**
 * BEWLR that uses the real {@link ChestBlockRenderer} so held chest items
 * look exactly like the placed blocks.
 */
public class ChestItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static ChestItemRenderer instance;
    /**
     * Null until the first chest or vault render and again after m_6213_; both render branches
     * check it before use.
     */
    private ChestBlockRenderer chestRenderer;

    private ChestItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    public static ChestItemRenderer getInstance() {
        if (instance == null) {
            instance = new ChestItemRenderer();
        }
        return instance;
    }

    private void initChestRenderer() {
        Minecraft mc = Minecraft.m_91087_();
        BlockEntityRenderDispatcher dispatcher = mc.m_167982_();
        // ChestBlockRenderer's constructor takes its bottom, lid and lock parts from this
        // context's model layer, so the context is assembled from the client's current objects at
        // build time.
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(
                dispatcher,
                mc.m_91289_(),
                mc.m_91291_(),
                mc.m_91290_(),
                mc.m_167973_(),
                mc.f_91062_
        );
        chestRenderer = new ChestBlockRenderer(context);
    }

    @Override
    public void m_6213_(@NotNull ResourceManager resourceManager) {
        // Dropping the renderer makes m_108829_ build a fresh one, with new model parts, on its
        // next chest or vault item.
        this.chestRenderer = null;
    }

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemDisplayContext transformType,
                             @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer,
                             int packedLight, int packedOverlay) {

        if (stack.m_41720_() instanceof ChestBlockItem chestItem) {
            if (chestRenderer == null) {
                initChestRenderer();
            }
            // Openness 0 gives progress 1, eased 0 and a lid angle of 0, so the item always shows
            // a closed chest facing NORTH.
            chestRenderer.renderByType(
                    chestItem.getTier(), Direction.NORTH, 0.0f,
                    poseStack, buffer, packedLight, packedOverlay);
        } else if (stack.m_41720_() instanceof VaultBlockItem vaultItem) {
            if (chestRenderer == null) {
                initChestRenderer();
            }
            // Vault items skip the tier texture table and supply their own texture, with the same
            // closed lid and NORTH facing.
            chestRenderer.renderModel(
                    StorageChestRenderer.getTexture(vaultItem.getVaultType()),
                    Direction.NORTH, 0.0f,
                    poseStack, buffer, packedLight, packedOverlay);
        }
    }

    public static final IClientItemExtensions itemExtensions = new IClientItemExtensions() {
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return ChestItemRenderer.getInstance();
        }
    };
}
