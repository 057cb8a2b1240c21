/*
 * Turns a placed storage block back into an item when the tool is used on it. On the client it
 * only predicts: SUCCESS over a chest or vault block entity, PASS otherwise. On the server, a
 * vault goes to StorageHandler.pickUpChest. A chest must be owned by the player; ChestManager
 * packs it into a stack that is given to the player, two sounds play, and a message reports the
 * key index.
 */
package dev.elsazo.item;

import dev.elsazo.chest.ChestBlockEntity;
import dev.elsazo.chest.ChestManager;
import dev.elsazo.storage.StorageHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pickup Tool — right-click a storage block to pick it back up into an item.
 */
public class PickupToolItem extends Item {

    public PickupToolItem(Properties props) {
        super(props);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.pickup_tool").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    @NotNull
    public InteractionResult m_6225_(@NotNull UseOnContext ctx) {
        if (!(ctx.m_43723_() instanceof ServerPlayer player)) {
            // Client-side predict: if a pickable block entity is targeted, report success;
            // otherwise pass through to normal block interaction.
            BlockEntity be = ctx.m_43725_().m_7702_(ctx.m_8083_());
            if (be instanceof ChestBlockEntity || be instanceof dev.elsazo.storage.VaultBlockEntity) {
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        BlockEntity be = ctx.m_43725_().m_7702_(ctx.m_8083_());
        // Vaults are tested before chests, so a block entity matching both types takes the vault
        // path, with no ownership check here.
        if (be instanceof dev.elsazo.storage.VaultBlockEntity vault) {
            StorageHandler.pickUpChest(player, vault);
            return InteractionResult.CONSUME;
        }
        if (be instanceof ChestBlockEntity chest) {
            // A non-owner gets a message and FAIL, and the chest stays in place.
            if (!chest.isOwnedBy(player)) {
                player.m_5661_(Component.m_237115_("message.elsazo.chest.not_owner"), true);
                return InteractionResult.FAIL;
            }
            // A chest without a key reports 0; otherwise the key's index() goes into the message.
            int keys = chest.getKey() == null ? 0 : chest.getKey().index();
            boolean wasEmpty = chest.isFull();
            // The key index and isFull() are both read before packChest runs, so the messages
            // describe the chest as it stood before packing.
            ItemStack packed = ChestManager.packChest(player, chest);
            player.m_150109_().m_150079_(packed);
            ctx.m_43725_().m_5594_(null, ctx.m_8083_(), SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0f, 0.8f);
            ctx.m_43725_().m_5594_(null, ctx.m_8083_(), SoundEvents.f_11747_, SoundSource.BLOCKS, 0.7f, 1.2f);
            if (wasEmpty) {
                player.m_5661_(Component.m_237110_("message.elsazo.chest.picked_up_empty", keys), true);
            } else {
                // Only this branch calls EmcKnowledgeManager.syncKnowledge, passing false, before
                // the packed message is sent.
                dev.elsazo.projecte.EmcKnowledgeManager.syncKnowledge(player, false);
                player.m_5661_(Component.m_237110_("message.elsazo.chest.packed", keys), true);
            }
            return InteractionResult.CONSUME;
        }
        // Any other block entity, or none at all, falls through to normal block interaction.
        return InteractionResult.PASS;
    }
}
