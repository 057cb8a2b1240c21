/*
 * Handles a client's edit of one guard marker on the server. encode and decode write and read the
 * position and action in the same order. handle runs on the server thread and drops the request
 * unless the sender is close enough and owns the marker's block entity; it then changes that
 * marker's entry in the owner's ArmyLedger army. Every action except REMOVE_ALL ends by sending a
 * fresh GuardMarkerPacket, so the open screen shows the new state. REMOVE_ALL instead clears all
 * of the army's markers through removeAll.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.data.Identity;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/** Server-bound marker edits — validated against the tile's owner. */
public record GuardMarkerActionPacket(BlockPos pos, Action action) {
    public enum Action { TOGGLE_ROLE, SENTRY_PLUS, SENTRY_MINUS, REMOVE_ALL }

    public static void encode(GuardMarkerActionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos());
        buf.m_130068_(pkt.action());
    }

    public static GuardMarkerActionPacket decode(FriendlyByteBuf buf) {
        return new GuardMarkerActionPacket(buf.m_130135_(), buf.m_130066_(Action.class));
    }

    public static void handle(GuardMarkerActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // The +0.5 offsets measure from the block's centre. A missing sender, or one farther
            // than 64 by this measure, gets no change and no reply.
            if (sp == null || sp.m_20275_(pkt.pos().m_123341_() + 0.5, pkt.pos().m_123342_() + 0.5,
                    pkt.pos().m_123343_() + 0.5) > 64) return;
            BlockEntity blockEntity = sp.m_284548_().m_7702_(pkt.pos());
            if (!(blockEntity instanceof GuardMarkerBlock.MarkerBlockEntity be) || be.owner() == null
                    || !be.owner().equals(Identity.uuid(sp))) return;
            UUID owner = be.owner();
            ArmyLedger ledger = ArmyLedger.get(sp.f_8924_);
            ArmyLedger.Army army = ledger.of(owner);
            // Markers are keyed by the position's long form, the same key removeAll turns back
            // into a BlockPos. A missing entry is created with default settings.
            ArmyLedger.Marker m = army.markers.computeIfAbsent(pkt.pos().m_121878_(), k -> new ArmyLedger.Marker());
            boolean smart = GuardTier.of(army.paidTier.tier()).smart();
            switch (pkt.action()) {
                case TOGGLE_ROLE -> {
                    // Only the switch from Patrol to Sentry needs a smart tier; switching back to
                    // Patrol is always allowed. The break only leaves the switch, so the screen is
                    // still resent below.
                    if (m.role == ArmyLedger.Role.PATROL && !smart) {
                        // Without a smart tier the role stays Patrol.
                        sp.m_5661_(Component.m_237115_("message.elsazo.barracks.needs_stellarite"), true);
                        break;
                    }
                    m.role = m.role == ArmyLedger.Role.PATROL ? ArmyLedger.Role.SENTRY : ArmyLedger.Role.PATROL;
                    // A new sentry post gets at least one sentry, so a count of 0 becomes 1.
                    if (m.role == ArmyLedger.Role.SENTRY && m.sentries == 0) m.sentries = 1;
                }
                // The count is clamped to 1..5 whatever the role: 5 plus one stays 5, and 1 minus
                // one stays 1.
                case SENTRY_PLUS -> m.sentries = Math.min(5, m.sentries + 1);
                case SENTRY_MINUS -> m.sentries = Math.max(1, m.sentries - 1);
                case REMOVE_ALL -> {
                    removeAll(sp, army);
                    ledger.m_77762_();
                    // Returns before the resync because the army's marker list is now empty.
                    return;
                }
            }
            ledger.m_77762_();
            GuardMarkerPacket.open(sp, pkt.pos(), owner); // resync the screen
        });
        ctx.get().setPacketHandled(true);
    }

    /** Removes every marker block of the army, refunds them as items and clears the marker list. */
    private static void removeAll(ServerPlayer sp, ArmyLedger.Army army) {
        ServerLevel level = army.dim == null ? sp.m_284548_()
                : sp.f_8924_.m_129880_(army.dim);
        if (level == null) level = sp.m_284548_();
        int n = 0;
        // Iterates over a copy because replacing a marker block can reach
        // GuardMarkerBlock.m_6810_, which removes the same key from army.markers.
        for (Long raw : new ArrayList<>(army.markers.keySet())) {
            BlockPos p = BlockPos.m_122022_(raw);
            level.m_46865_(p); // make sure the chunk is loaded
            // Only positions that still hold the marker block are cleared and counted, so stale
            // entries refund nothing.
            if (level.m_8055_(p).m_60713_(GuardRegistry.MARKER.get())) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                n++;
            }
        }
        army.markers.clear();
        // Refund the removed markers in stacks of up to 64.
        for (int left = n; left > 0; ) {
            int k = Math.min(64, left);
            sp.m_150109_().m_150079_(new ItemStack(
                    GuardRegistry.MARKER_ITEM.get(), k));
            left -= k;
        }
        sp.m_9236_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12019_,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        sp.m_5661_(Component.m_237110_("message.elsazo.marker.removed_all", n)
                .m_130940_(ChatFormatting.GREEN), false);
    }
}
