/*
 * Block item for the core. On the server it refuses placement when PackedItems finds the player is
 * not the stack's owner or CoreActions.canPlaceCore says no, resyncing the player's menu after a
 * refusal. After a successful vanilla placement it hands a copy of the held stack to
 * CoreActions.placeCore. It also lists packed chest counts in the tooltip, returns itself as a
 * crafting remainder and marks dropped item entities invulnerable.
 */
package dev.elsazo.core;

import java.util.List;

import dev.elsazo.data.PackedItems;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoreBlockItem extends BlockItem {
    public CoreBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    @NotNull
    public InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
        if (context.m_43723_() instanceof ServerPlayer player) {
            // Copied before the parent placement shrinks the held stack, so placeCore still sees
            // the original count and tag.
            ItemStack itemStack = context.m_43722_().m_41777_();
            if (PackedItems.denyIfNotOwner(player, itemStack)) {
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
            if (!CoreActions.canPlaceCore(player, player.m_284548_(), context.m_8083_())) {
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
            InteractionResult result = super.m_40576_(context);
            if (result.m_19077_()) {
                CoreActions.placeCore(player, player.m_284548_(), context.m_8083_(), itemStack);
            }
            return result;
        }
        // Non-server-player and client-side placements go straight to vanilla placement without
        // these checks.
        return super.m_40576_(context);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_("PackedChests")) {
            // The 10 is the compound tag type id, so only compound entries are counted.
            int chests = tag.m_128437_("PackedChests", 10).size();
            tooltip.add(Component.m_237110_("tooltip.elsazo.core.packed", chests).m_130940_(ChatFormatting.AQUA));
        }
        PackedItems.addTooltip(stack, tooltip);
    }

    public boolean hasCraftingRemainingItem(ItemStack itemStack) {
        return true;
    }

    @NotNull
    public ItemStack getCraftingRemainingItem(ItemStack itemStack) {
        // Returns a copy, so the item comes back after crafting.
        return itemStack.m_41777_();
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        entity.m_149678_();
        entity.m_20331_(true);
        // Returning false lets the normal item entity update continue after these adjustments.
        return false;
    }
}
