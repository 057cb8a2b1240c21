/*
 * Defines the guard marker block and its block entity, which keep the owner's ArmyLedger army in
 * step with the markers placed in the world. Placing the block records the placing server player
 * as owner and registers the position. Loading the block entity and each owner right-click
 * register it again, which only adds an entry when none exists. Right-clicks by anyone else get a
 * message, while the owner gets the marker screen through GuardMarkerPacket.open. Replacing the
 * block with a different block removes its entry from the army. The owner UUID is saved under
 * "Owner" and is also sent to clients in the update tag.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.data.Identity;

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

/** The Guard Marker: an owned block that registers a post in its owner's army; the owner right-clicks it to configure the post. */
public class GuardMarkerBlock extends BaseEntityBlock {
    public GuardMarkerBlock(BlockBehaviour.Properties props) { super(props); }

    // Shape comes from the block model, not a hardcoded box.
    @Override @NotNull
    public RenderShape m_7514_(@NotNull BlockState state) { return RenderShape.MODEL; }

    @Override @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new MarkerBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                      @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The owner is set only when a server player places the block. Other placers leave it
        // null, and such a marker is never registered and opens for no one.
        if (placer instanceof ServerPlayer sp && level.m_7702_(pos) instanceof MarkerBlockEntity be) {
            be.owner = Identity.uuid(sp);
            be.m_6596_();
            be.register();
            // Sends the block update so the client receives the new owner through the update tag.
            level.m_7260_(pos, state, state, 3);
            // No auto-open: the menu opens on right-click.
        }
    }

    @Override @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                     @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client side returns at once; the ownership check and the screen opening happen only
        // on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof MarkerBlockEntity be) {
            if (be.owner == null || !be.owner.equals(Identity.uuid(sp))) {
                sp.m_5661_(Component.m_237115_("message.elsazo.barracks.not_owner"), true);
                return InteractionResult.CONSUME;
            }
            // Registering again here restores an entry missing from the ledger before open reads
            // it.
            be.register();
            GuardMarkerPacket.open(sp, pos, be.owner);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                      @NotNull BlockState newState, boolean moved) {
        // Comparing blocks rather than states skips state-only changes, so the entry survives
        // those. find is used instead of of so that removing a block never creates an army.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel lvl
                && level.m_7702_(pos) instanceof MarkerBlockEntity be && be.owner != null) {
            var ledger = ArmyLedger.get(lvl.m_7654_());
            ArmyLedger.Army army = ledger.find(be.owner);
            if (army != null && army.markers.remove(pos.m_121878_()) != null) ledger.m_77762_();
        }
        // super runs last because the block entity must still be readable for the owner lookup
        // above.
        super.m_6810_(state, level, pos, newState, moved);
    }

    public static class MarkerBlockEntity extends BlockEntity {
        /**
         * Package-private so GuardMarkerBlock can set it on placement; null means no owner.
         */
        @Nullable UUID owner;

        /** Who placed the marker, or null if unknown. */
        @Nullable
        public UUID owner() { return owner; }

        public MarkerBlockEntity(BlockPos pos, BlockState state) {
            super(GuardRegistry.MARKER_BE.get(), pos, state);
        }

        /**
         * Adds a default Marker for this position only if the owner has no entry for it yet,
         * leaving existing role and sentry settings untouched. Does nothing on the client or when
         * there is no owner.
         */
        void register() {
            if (owner != null && this.f_58857_ instanceof ServerLevel lvl) {
                var ledger = ArmyLedger.get(lvl.m_7654_());
                ArmyLedger.Army army = ledger.of(owner);
                if (!army.markers.containsKey(this.f_58858_.m_121878_())) {
                    army.markers.put(this.f_58858_.m_121878_(), new ArmyLedger.Marker());
                    ledger.m_77762_();
                }
            }
        }

        @Override
        public void onLoad() { super.onLoad(); register(); }

        @Override
        protected void m_183515_(@NotNull CompoundTag tag) {
            super.m_183515_(tag);
            if (owner != null) tag.m_128362_("Owner", owner);
        }

        @Override @NotNull
        public CompoundTag m_5995_() {
            CompoundTag t = new CompoundTag();
            if (owner != null) t.m_128362_("Owner", owner);
            return t;
        }

        @Override @Nullable
        public Packet<ClientGamePacketListener> m_58483_() {
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }

        @Override
        public void m_142466_(@NotNull CompoundTag tag) {
            super.m_142466_(tag);
            // Falls back to a lowercase "owner" key when "Owner" is absent. With neither key, the
            // owner becomes null.
            owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner")
                    : (tag.m_128403_("owner") ? tag.m_128342_("owner") : null);
        }
    }
}
