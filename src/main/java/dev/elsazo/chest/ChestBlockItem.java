/*
 * Block item for one ChestTier that, when a server player places it, first registers a chest with
 * ChestManager and only then performs the normal block placement. If placement succeeds, the same
 * key is bound to the clicked position; clients use ChestItemRenderer's extensions for rendering.
 */
package dev.elsazo.chest;

import dev.elsazo.client.ChestItemRenderer;
import dev.elsazo.core.MenuSync;
import dev.elsazo.data.ChestKey;
import dev.elsazo.data.ChestTier;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

public class ChestBlockItem extends BlockItem {
    private final ChestTier tier;

    public ChestBlockItem(ChestTier tier, Block block, Item.Properties properties) {
        super(block, properties);
        this.tier = tier;
    }

    public ChestTier getTier() {
        return this.tier;
    }

    @Override
    public void initializeClient(@NotNull Consumer<IClientItemExtensions> consumer) {
        consumer.accept(ChestItemRenderer.itemExtensions);
    }

    @Override
    @NotNull
    public InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
        // createChest must return a key before placing. A null key refreshes the player's menu
        // through MenuSync and fails without placing anything.
        if (context.m_43723_() instanceof ServerPlayer player) {
            ChestKey key = ChestManager.createChest(player, this.tier, context.m_8083_(), null);
            if (key == null) {
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }

            InteractionResult result = super.m_40576_(context);
            // placeChest runs only when the normal placement's result passes m_19077_, so a
            // blocked placement leaves the key unplaced.
            if (result.m_19077_()) {
                ChestManager.placeChest(player, key, player.m_284548_(), context.m_8083_());
            }
            return result;
        }

        // Contexts without a ServerPlayer skip ChestManager entirely and use plain block
        // placement.
        return super.m_40576_(context);
    }
}
