/*
 * Draws chest items by handing them to an EmcChestRenderer, so item stacks reuse the block
 * entity's geometry. One shared instance is made on the first get(), and EXTENSIONS returns it as
 * the custom renderer. The inner chest renderer is dropped in m_6213_ and built again at the next
 * draw call, so nothing may hold on to it between calls.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elsazo.chest.EmcChestBlockItem;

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
 * Item renderer for the chest: a singleton {@link
 * BlockEntityWithoutLevelRenderer} drawing the same geometry the block entity
 * renders, so held/inventory/dropped chests look like chests. Attached to items
 * via {@link #EXTENSIONS}.
 */
public class EmcChestItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Null until the first get(); after that every EXTENSIONS lookup shares this object.
     */
    private static EmcChestItemRenderer instance;

    /**
     * Null before the first draw and after each m_6213_ call; m_108829_ rebuilds it before use.
     */
    private EmcChestRenderer chest;

    private EmcChestItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static EmcChestItemRenderer get() {
        if (instance == null) instance = new EmcChestItemRenderer();
        return instance;
    }

    /**
     * Reads the client's dispatcher and other context parts at call time, not at construction, so
     * each rebuild uses whatever the client returns then.
     */
    private void rebuild() {
        Minecraft mc = Minecraft.m_91087_();
        BlockEntityRenderDispatcher dispatcher = mc.m_167982_();
        BlockEntityRendererProvider.Context ctx = new BlockEntityRendererProvider.Context(
                dispatcher, mc.m_91289_(), mc.m_91291_(), mc.m_91290_(),
                mc.m_167973_(), mc.f_91062_);
        chest = new EmcChestRenderer(ctx);
    }

    @Override
    public void m_6213_(@NotNull ResourceManager resourceManager) {
        chest = null;   // rebuilt lazily on the next render
    }

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemDisplayContext displayContext,
                          @NotNull PoseStack poseStack,
                          @NotNull MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Stacks of any other item draw nothing, and the pattern binds chestItem so its tier can
        // be read.
        if (!(stack.m_41720_() instanceof EmcChestBlockItem chestItem)) return;
        if (chest == null) rebuild();
        // A fixed NORTH facing and openness 0 mean every item shows a closed chest in the same
        // orientation, whatever the display context.
        chest.renderChest(chestItem.tier(), Direction.NORTH, 0.0F, poseStack,
                buffer, packedLight, packedOverlay);
    }

    /** Attachment point for the custom item renderer. */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return EmcChestItemRenderer.get();
        }
    };
}
