/*
 * Soul Chest block that binds itself to the server player who places it and keeps a shared
 * SoulLedger in step with where that owner's chest stands. Placement stores the owner in the block
 * entity and records the chest's dimension and position in the ledger under that owner. Using the
 * chest goes through two gates, ownership and then the ledger's wielder, before a MenuSyncPacket
 * is sent. Removal tells UltimaManager only when the ledger's entry still points at this exact
 * chest. The block entity saves the owner under "Owner" and sends it to clients.
 */
package dev.elsazo.ultima;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.network.MenuSyncPacket;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Soul Chest — owned by the player who placed it. Only the owner, while being the current wielder, can open its
 * viewer; anyone else is told it is not theirs.
 */
public class SoulChestBlock extends BaseEntityBlock {

    public SoulChestBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /**
     * BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
     * model to be drawn at all.
     */
    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new SoulChestBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                        @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a server-side player placer gets recorded; any other placer leaves owner null, and
        // a null owner then fails the ownership check for every player.
        if (placer instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof SoulChestBlockEntity be) {
            be.owner = PlayerIdentity.getPlayerUuid(serverPlayer);
            // Marks the block entity changed so the new owner is saved with the chunk.
            be.m_6596_();
            // Record this chest's location for its owner in the saved ledger.
            SoulLedger ledger = SoulLedger.load(serverPlayer.f_8924_);
            // The map is keyed by owner, so each owner has one recorded chest; placing a second
            // chest replaces the first entry.
            ledger.chests.put(be.owner, new SoulLedger.ChestLocation(level.m_46472_(), pos.m_7949_()));
            // Marks the ledger dirty so the new location is written out on the next save.
            ledger.m_77762_();
            // Flag 3 sends a block update to clients, which carries the owner through the data
            // packet built in m_58483_.
            level.m_7260_(pos, state, state, 3);
        }
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                              @NotNull Player player, @NotNull InteractionHand hand,
                                              @NotNull BlockHitResult result) {
        // The client only reports success so the hand swings; every check and the menu opening
        // happen on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        if (!(level.m_7702_(pos) instanceof SoulChestBlockEntity be)) {
            return InteractionResult.CONSUME;
        }
        UUID who = PlayerIdentity.getPlayerUuid(serverPlayer);
        SoulLedger ledger = SoulLedger.load(serverPlayer.f_8924_);
        // The owner check comes before the wielder check, so a non-owner always sees "not yours"
        // even if they are the wielder.
        if (be.owner == null || !be.owner.equals(who)) {
            serverPlayer.m_5661_(
                    Component.m_237115_("message.elsazo.soul_chest.not_yours").m_130940_(ChatFormatting.DARK_RED),
                    true);
        } else if (!who.equals(ledger.wielder)) {
            // Only the current wielder can open the chest.
            serverPlayer.m_5661_(
                    Component.m_237115_("message.elsazo.soul_chest.not_wielder").m_130940_(ChatFormatting.DARK_PURPLE),
                    true);
        } else {
            // Open the Soul Chest viewer for the wielder.
            MenuSyncPacket.send(serverPlayer, pos, "", 0);
        }
        // Every server-side outcome, whether refused or opened, consumes the interaction.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean moved) {
        // If the block stays the same and only its state changes, nothing is removed and the
        // ledger is left alone.
        if (state.m_60713_(newState.m_60734_())) {
            super.m_6810_(state, level, pos, newState, moved);
            return;
        }
        // Block is being removed — the block entity is still present here, before super detaches it.
        if (level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof SoulChestBlockEntity be
                && be.owner != null) {
            SoulLedger ledger = SoulLedger.load(serverLevel.m_7654_());
            SoulLedger.ChestLocation loc = ledger.chests.get(be.owner);
            // Only act if the ledger really had this chest at this position.
            if (loc != null && loc.pos().equals(pos) && loc.level().equals(level.m_46472_())) {
                // With chest A placed first and chest B second, the ledger points at B, so
                // breaking A fails the position match and UltimaManager is not told.
                UltimaManager.onChestRemoved(serverLevel.m_7654_(), be.owner);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    // --- block entity ---

    public static class SoulChestBlockEntity extends BlockEntity {
        /** The owning player's UUID, or null until placed. Synced to the client. */
        @Nullable
        UUID owner;

        public SoulChestBlockEntity(BlockPos pos, BlockState state) {
            super((BlockEntityType) ModItems.SOUL_CHEST_BLOCK_ENTITY.get(), pos, state);
        }

        /** The owning player's UUID. */
        public @Nullable UUID getOwner() {
            return owner;
        }

        @Override
        protected void m_183515_(@NotNull CompoundTag tag) {
            super.m_183515_(tag);
            // Without an owner, no "Owner" key is written, and loading then restores null.
            if (owner != null) {
                tag.m_128362_("Owner", owner);
            }
        }

        @Override
        public void m_142466_(@NotNull CompoundTag tag) {
            super.m_142466_(tag);
            owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        }

        // Client sync: owner rides the initial chunk data and the block-update packet.
        @Override
        public @NotNull CompoundTag m_5995_() {
            // The update tag carries only the owner and none of the base save data.
            CompoundTag tag = new CompoundTag();
            if (owner != null) {
                tag.m_128362_("Owner", owner);
            }
            return tag;
        }

        @Override
        public @Nullable Packet<ClientGamePacketListener> m_58483_() {
            // The packet is built from m_5995_, so block updates deliver only the owner to the
            // client.
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }
    }
}
