/*
 * A client-to-server request to change one guard post's marker or to clear the whole army. handle
 * first checks that the sender is near the block and owns the post at that position. It then loads
 * the owner's army from ArmyData and applies the action to that post's marker. It saves the data
 * and sends a GuardStatePacket back so the open screen shows the new state. REMOVE_ALL instead
 * runs removeAll, which deletes every post block, refunds items and forgets all markers, and sends
 * no state back.
 */
package dev.elsazo.stellar.guard;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.data.PlayerIdentity;

public record GuardActionPacket(BlockPos pos, Action action) {

    public enum Action {
        /** Toggle the guard's role: patrol ↔ sentry. */
        TOGGLE_ROLE,
        /** Raise the sentry count by one (maximum 5). */
        SENTRY_PLUS,
        /** Lower the sentry count by one (minimum 1). */
        SENTRY_MINUS,
        /** Remove every post of the army and refund them as items. */
        REMOVE_ALL
    }

    public static void encode(GuardActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130068_(msg.action);
    }

    public static GuardActionPacket decode(FriendlyByteBuf buf) {
        return new GuardActionPacket(buf.m_130135_(), buf.m_130066_(Action.class));
    }

    public static void handle(GuardActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The distance is measured to the centre of the block (each coordinate plus 0.5); a
            // sender beyond the limit is ignored without any message.
            if (player == null || player.m_20275_(msg.pos.m_123341_() + 0.5, msg.pos.m_123342_() + 0.5, msg.pos.m_123343_() + 0.5) > 64)
                return;
            // The post must have an owner, and it must match the sender's identity from
            // PlayerIdentity rather than any other id.
            if (!(player.m_284548_().m_7702_(msg.pos) instanceof GuardBlock.GuardBlockEntity gbe)
                    || gbe.getOwner() == null || !gbe.getOwner().equals(PlayerIdentity.getPlayerUuid(player)))
                return;

            UUID owner = gbe.getOwner();
            ArmyData data = ArmyData.get(player.f_8924_);
            ArmyData.Army army = data.getOrCreate(owner);
            // A post with no marker yet gets a fresh default Marker here, so any action also
            // registers the post.
            ArmyData.Marker marker = army.markers.computeIfAbsent(msg.pos.m_121878_(), k -> new ArmyData.Marker());
            // The smart flag comes from the tier the army has paid for and gates the switch into
            // sentry role.
            boolean smart = GuardTier.of(army.paidTier.tier()).smart();

            switch (msg.action) {
                case TOGGLE_ROLE -> {
                    // switching a patrol marker to sentry needs a smart tier
                    if (marker.role == ArmyData.GuardRole.PATROL && !smart) {
                        player.m_5661_(Component.m_237115_("message.elsazo.barracks.needs_stellarite"), true);
                        break;
                    }
                    marker.role = marker.role == ArmyData.GuardRole.PATROL
                            ? ArmyData.GuardRole.SENTRY : ArmyData.GuardRole.PATROL;
                    // A sentry marker always has at least one sentry. For example, toggling a
                    // patrol marker with sentries 0 gives SENTRY with sentries 1.
                    if (marker.role == ArmyData.GuardRole.SENTRY && marker.sentries == 0) {
                        marker.sentries = 1;
                    }
                }
                // Clamped to at most 5: sentries 5 stays 5. Minus clamps to at least 1, so
                // sentries 0 becomes max(1, -1) = 1.
                case SENTRY_PLUS -> marker.sentries = Math.min(5, marker.sentries + 1);
                case SENTRY_MINUS -> marker.sentries = Math.max(1, marker.sentries - 1);
                case REMOVE_ALL -> {
                    removeAll(player, army);
                    data.m_77762_();
                    return; // markers are gone; nothing left to sync
                }
            }
            data.m_77762_();
            GuardStatePacket.sync(player, msg.pos, owner);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Removes every placed post of the army, refunds them as items and forgets the markers. */
    private static void removeAll(ServerPlayer player, ArmyData.Army army) {
        // posts live in the army's dimension, falling back to the player's
        ServerLevel level = army.dimension == null
                ? player.m_284548_() : player.f_8924_.m_129880_(army.dimension);
        // Covers an army dimension that names no level on this server; the player's current level
        // is used instead.
        if (level == null) level = player.m_284548_();
        int removed = 0;
        // The loop walks a copy of the keys. Setting a post to air runs GuardBlock's remove hook,
        // which can delete entries from this same markers map.
        for (Long packed : new ArrayList<>(army.markers.keySet())) {
            BlockPos markerPos = BlockPos.m_122022_(packed);
            // load the chunk so the post can be checked and removed
            level.m_46865_(markerPos);
            // Only positions that still hold a guard post are cleared and counted. Markers whose
            // block is gone are dropped by the clear below without a refund.
            if (level.m_8055_(markerPos).m_60713_(GuardRegistry.guardPost.get())) {
                level.m_7731_(markerPos, Blocks.f_50016_.m_49966_(), 3);
                removed++;
            }
        }
        army.markers.clear();
        // The refund is split into stacks of at most 64. For example, 130 removed posts give
        // stacks of 64, 64 and 2.
        for (int remaining = removed; remaining > 0;) {
            int n = Math.min(64, remaining);
            player.m_150109_().m_150079_(new ItemStack(GuardRegistry.guardPostItem.get(), n));
            remaining -= n;
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.8F, 0.8F);
        player.m_5661_(Component.m_237110_("message.elsazo.marker.removed_all", removed)
                .m_130940_(ChatFormatting.GREEN), false);
    }
}
