/*
 * A guard post block and its block entity, which stores the placing player as owner and keeps a
 * matching marker in that owner's army in ArmyData. Placing a post sets the owner and registers
 * the marker. Loading the block entity or clicking the post registers it again if it is missing.
 * Replacing the block with another block removes the marker. Only the owner can open the post,
 * which sends a GuardStatePacket to open the client screen. The owner is the only data saved to
 * disk and sent to clients.
 */
package dev.elsazo.stellar.guard;

import java.util.UUID;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import dev.elsazo.data.PlayerIdentity;

public class GuardBlock extends BaseEntityBlock {

    public GuardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override @NotNull
    public RenderShape m_7514_(@NotNull BlockState state) { return RenderShape.MODEL; }

    @Override @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new GuardBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Ownership is set only when a server player placed the block; posts placed any other way
        // keep a null owner and are never registered.
        if (placer instanceof ServerPlayer sp && level.m_7702_(pos) instanceof GuardBlockEntity be) {
            be.owner = PlayerIdentity.getPlayerUuid(sp);
            be.m_6596_();
            be.registerPosition();
            // Sends a block update so clients get the update tag that carries the owner.
            level.m_7260_(pos, state, state, 3);
        }
    }

    @Override @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                  @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client returns at once; all checks and the sync happen on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof GuardBlockEntity be) {
            // only the owning player may open the post
            if (be.owner == null || !be.owner.equals(PlayerIdentity.getPlayerUuid(sp))) {
                sp.m_5661_(Component.m_237115_("message.elsazo.barracks.not_owner"), true);
                return InteractionResult.CONSUME;
            }
            // This rebuilds the marker if it was lost, before sync reads it.
            be.registerPosition();
            GuardStatePacket.sync(sp, pos, be.owner);
        }
        return InteractionResult.CONSUME;
    }

    /** Drops the post's marker from the owner's army when the block is replaced by another block. */
    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean isMoving) {
        // This is false when only the state of the same block changes, so the marker survives and
        // is dropped only when a different block takes the place.
        boolean wasDifferent = !state.m_60713_(newState.m_60734_());
        if (wasDifferent && level instanceof ServerLevel sl && level.m_7702_(pos) instanceof GuardBlockEntity be && be.owner != null) {
            ArmyData.Army army = ArmyData.get(sl.m_7654_()).find(be.owner);
            // The data is marked dirty only if a marker was actually removed.
            if (army != null && army.markers.remove(pos.m_121878_()) != null)
                ArmyData.get(sl.m_7654_()).m_77762_();
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    public static class GuardBlockEntity extends BlockEntity {
        @Nullable UUID owner;

        @Nullable
        public UUID getOwner() { return owner; }

        public GuardBlockEntity(BlockPos pos, BlockState state) {
            super(GuardRegistry.guardPostBlockEntity.get(), pos, state);
        }

        /**
         * Does nothing without an owner or off the server. It inserts a default Marker only when
         * the position is not yet a key, so calling it again never resets role or sentry count.
         */
        void registerPosition() {
            if (owner != null && f_58857_ instanceof ServerLevel sl) {
                ArmyData army = ArmyData.get(sl.m_7654_());
                ArmyData.Army entry = army.getOrCreate(owner);
                if (!entry.markers.containsKey(f_58858_.m_121878_())) {
                    entry.markers.put(f_58858_.m_121878_(), new ArmyData.Marker());
                    army.m_77762_();
                }
            }
        }

        @Override
        public void onLoad() {
            super.onLoad();
            // Re-registers on every load, so a post whose marker was lost comes back as a default
            // marker.
            registerPosition();
        }

        @Override
        protected void m_183515_(@NotNull CompoundTag tag) {
            super.m_183515_(tag);
            // The owner is written only when set, so an unowned post saves no key.
            if (owner != null) tag.m_128362_("Owner", owner);
        }

        @Override @NotNull
        public CompoundTag m_5995_() {
            CompoundTag tag = new CompoundTag();
            // The update tag carries only the owner; it is what clients receive.
            if (owner != null) tag.m_128362_("Owner", owner);
            return tag;
        }

        @Override @Nullable
        public Packet<ClientGamePacketListener> m_58483_() {
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }

        @Override
        public void m_142466_(@NotNull CompoundTag tag) {
            super.m_142466_(tag);
            // Reads "Owner" first and falls back to a lowercase "owner" key. If neither key holds
            // a UUID, the owner becomes null.
            owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner")
                  : tag.m_128403_("owner") ? tag.m_128342_("owner") : null;
        }
    }
}
