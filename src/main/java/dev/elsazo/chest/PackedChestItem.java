/*
 * Packs a tiered chest and its contents into an item stack and rebuilds the chest when that stack
 * is used on a block. createStack writes four tag entries: the tier name, the chest index, the
 * serialized contents and a filled-slot count. getTier, getIndex and the tooltip read those
 * entries back and fall back to defaults when the stack has no tag. Placing runs on the server in
 * a fixed order: owner check, placement check, new chest key, block placement, content copy,
 * placeChest, and finally unpackChest.
 */
package dev.elsazo.chest;

import dev.elsazo.data.PackedItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tiered chest packed into an item, with its contents serialized into the
 * stack's NBT. Placing it recreates the chest and unpacks the contents.
 */
public class PackedChestItem extends Item {

    /**
     * These keys are what getTier, getIndex, the tooltip and the placement code read, so renaming
     * one leaves stacks that were packed earlier unreadable.
     */
    public static final String TIER_KEY = "Tier";
    public static final String INDEX_KEY = "Index";
    public static final String BOOKS_KEY = "Books";
    public static final String COUNT_KEY = "Count";

    public PackedChestItem(Item.Properties props) {
        super(props);
    }

    /**
     * Packs a chest block entity into a fresh stack.
     */
    public static ItemStack createStack(Item item, ChestBlockEntity chest) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.m_41784_();
        // The tier goes in as a string and comes back through ChestTier.byName in getTier, so the
        // two must use the same name form.
        tag.m_128359_(TIER_KEY, chest.getTier().m_7912_());
        // A chest without a key packs as index 0, which is also what getIndex returns for a stack
        // with no tag.
        tag.m_128405_(INDEX_KEY, chest.getKey() == null ? 0 : chest.getKey().index());
        tag.m_128365_(BOOKS_KEY, chest.getItems().serializeNBT());
        // This is the number of filled slots and is used only for the tooltip; for example, 27
        // slots with 20 empty store 7.
        tag.m_128405_(COUNT_KEY, chest.getItems().getSlots() - chest.countEmptySlots());
        return stack;
    }

    /** Grade the stack was packed at. */
    public static dev.elsazo.data.ChestTier getTier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag at all reads as BASIC.
        return tag == null ? dev.elsazo.data.ChestTier.BASIC
                : dev.elsazo.data.ChestTier.byName(tag.m_128461_(TIER_KEY));
    }

    /** The tier's ordinal, as a float. */
    public static float getTierOrdinal(ItemStack stack) {
        // The enum ordinal is widened to float, so the third tier constant gives 2.0f.
        return getTier(stack).ordinal();
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // The tier's own translation is the argument of the name key, so the displayed name
        // follows the packed tier.
        return Component.m_237110_("item.elsazo.packed_chest.named",
                Component.m_237115_(getTier(stack).translationKey()));
    }

    public static int getIndex(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(INDEX_KEY);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag shows a count of 0.
        int count = tag == null ? 0 : tag.m_128451_(COUNT_KEY);
        tooltip.add(Component.m_237110_("tooltip.elsazo.packed_chest",
                Component.m_237115_(getTier(stack).translationKey()),
                getIndex(stack), count)
                .m_130940_(ChatFormatting.GRAY));
        PackedItems.addTooltip(stack, tooltip);
    }

    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext ctx) {
        // Only a server player goes further; anyone else gets SUCCESS without any change to the
        // world.
        if (!(ctx.m_43723_() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack held = ctx.m_43722_();
        // The refusal happens before anything is created or placed.
        if (PackedItems.denyIfNotOwner(player, held)) {
            return InteractionResult.FAIL;
        }
        dev.elsazo.data.ChestTier tier = getTier(held);
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        // If the placement context rejects the spot, no chest key is made.
        if (!place.m_7059_()) {
            return InteractionResult.FAIL;
        }
        BlockPos pos = place.m_8083_();
        // Create a chest key for the placed chest, keeping the packed index.
        dev.elsazo.data.ChestKey fresh = ChestManager.createChest(
                player, tier, pos, getIndex(held));
        // A null key from createChest stops placement before the block is set.
        if (fresh == null) {
            return InteractionResult.FAIL;
        }
        BlockState state = dev.elsazo.registry.BlockRegistry.chestBlocks
                .get(tier).get().m_5573_(place);
        // A null state, or one that fails the check at pos, aborts here after the chest key has
        // already been created.
        if (state == null || !state.m_60710_(place.m_43725_(), pos)) {
            return InteractionResult.FAIL;
        }
        // Flag 3 both notifies neighbours and sends the block change to clients.
        place.m_43725_().m_7731_(pos, state, 3);
        // If the block entity at pos is not a ChestBlockEntity, the contents are not copied and
        // unpackChest is skipped.
        ChestBlockEntity chest =
                place.m_43725_().m_7702_(pos) instanceof ChestBlockEntity c ? c : null;
        if (chest != null) {
            CompoundTag tag = held.m_41783_();
            if (tag != null && tag.m_128441_(BOOKS_KEY)) {
                ItemStackHandler books = new ItemStackHandler(tier.capacity());
                books.deserializeNBT(tag.m_128469_(BOOKS_KEY));
                // Only the smaller of the two slot counts is copied; for example, 54 packed slots
                // into a 27-slot chest fill the first 27.
                for (int i = 0;
                     i < Math.min(books.getSlots(), chest.getItems().getSlots());
                     i++) {
                    chest.getItems().setStackInSlot(i, books.getStackInSlot(i));
                }
                // This marks the block entity as changed so the copied contents are saved.
                chest.m_6596_();
            }
        }
        // Register the placement before unpacking into the chest.
        ChestManager.placeChest(player, fresh, player.m_284548_(), pos);
        if (chest != null) {
            ChestManager.unpackChest(player, chest, fresh);
        }
        // Two sounds at different volume and pitch play together at the new chest.
        place.m_43725_().m_5594_(null, pos, SoundEvents.f_11749_,
                SoundSource.BLOCKS, 0.8F, 0.9F);
        place.m_43725_().m_5594_(null, pos, SoundEvents.f_12275_,
                SoundSource.BLOCKS, 0.5F, 1.6F);
        // One item is used up for each placement.
        held.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    /**
     * A dropped packed chest never despawns and cannot be destroyed.
     */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        entity.m_149678_();
        entity.m_20331_(true);
        // Returning false lets the normal item-entity update keep running.
        return false;
    }
}
