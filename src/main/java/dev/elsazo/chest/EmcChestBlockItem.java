/*
 * Block item for one chest tier that asks ChestService for a key before the block is placed and
 * registers the chest only after placement succeeds. Refused placements fail without placing
 * anything, and off-server placements skip both steps.
 */
package dev.elsazo.chest;

import dev.elsazo.client.EmcChestItemRenderer;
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

/** Place-time gate: a chest block item refuses placement outside the owner's zone or over the tier cap. */
public class EmcChestBlockItem extends BlockItem {

    private final ChestTier tier;

    public EmcChestBlockItem(ChestTier tier, Block block, Item.Properties props) {
        super(block, props);
        this.tier = tier;
    }

    public ChestTier tier() {
        return tier;
    }

    /** Supplies the custom item renderer. */
    @Override
    public void initializeClient(@NotNull Consumer<IClientItemExtensions> consumer) {
        consumer.accept(EmcChestItemRenderer.EXTENSIONS);
    }

    @Override
    public @NotNull InteractionResult m_40576_(@NotNull BlockPlaceContext ctx) {
        if (ctx.m_43723_() instanceof ServerPlayer player) {
            // A null forced index applies the tier cap and picks the next free index.
            ChestKey key = ChestService.checkPlacement(player, tier, ctx.m_8083_(), null);
            if (key == null) {
                // The refused item stays with the player, so their menu is resynced.
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
            InteractionResult result = super.m_40576_(ctx);
            // Registration happens only when placement consumed the action, so a failed placement
            // leaves no chest record.
            if (result.m_19077_()) {
                ChestService.register(player, key, player.m_284548_(), ctx.m_8083_());
            }
            return result;
        }
        return super.m_40576_(ctx);
    }
}
