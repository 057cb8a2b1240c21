/*
 * Carries one rift panel action from client to server and applies it to the rift's saved data. The
 * record is written and read as four fields in a fixed order: action, target UUID, flag, and a
 * name of at most 16 characters. On the server the handler first checks that the sender is in the
 * rift, within reach of the core and is the owner. It then changes the settings or member rows for
 * the chosen action, marks the data for saving and sends a sync packet back to the sender.
 */
package dev.elsazo.ultima.rift;

import dev.elsazo.data.PlayerIdentity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * Rift panel actions: toggle PvP and rift settings, set member permissions, add/exile/forget
 * members. Owner only, from within the rift near its core.
 */
public record RiftActionPacket(Action action, UUID targetId, boolean enabled, String name) {
    public enum Action {
        PVP, EXILE_TO_BASE, STRANGERS, ENTER, BUILD, CONTAINERS, EXILE, ADD, FORGET
    }

    /**
     * Convenience factory for every action except ADD, which is the only action that reads the
     * name, so the name is left empty here.
     */
    public static RiftActionPacket of(Action action, UUID targetId, boolean enabled) {
        return new RiftActionPacket(action, targetId, enabled, "");
    }

    /**
     * The field order here must match decode exactly; the name is written with the same
     * 16-character limit that decode reads with.
     */
    public static void encode(RiftActionPacket packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.action);
        buf.m_130077_(packet.targetId);
        buf.writeBoolean(packet.enabled);
        buf.m_130072_(packet.name, 16);
    }

    public static RiftActionPacket decode(FriendlyByteBuf buf) {
        return new RiftActionPacket(buf.m_130066_(Action.class), buf.m_130259_(), buf.readBoolean(), buf.m_130136_(16));
    }

    public static void handle(RiftActionPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the server thread because it reads player positions and mutates
        // shared saved data.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // A sender is accepted only inside the rift and within a squared distance of 64 from
            // the core's centre, which is 8 blocks; otherwise the packet is dropped without reply.
            if (sender == null || !RiftManager.isInRift(sender) || sender.m_20238_(RiftManager.CORE_POS.m_252807_()) > 64.0) {
                return;
            }
            RiftData data = RiftData.get(sender.f_8924_);
            // Ownership is checked against the player's identity UUID from PlayerIdentity, not the
            // raw entity UUID.
            if (!PlayerIdentity.getPlayerUuid(sender).equals(data.owner)) {
                return;
            }
            // Null when targetId is not a member row; the three permission actions then do
            // nothing, but the data is still marked dirty and synced below.
            RiftData.MemberPermissions permissions = data.members.get(packet.targetId);
            switch (packet.action) {
                case PVP -> {
                    data.pvp = packet.enabled;
                    // Everyone in the rift is told.
                    for (ServerPlayer other : RiftManager.listRiftPlayers(sender.f_8924_)) {
                        other.m_213846_(Component.m_237115_(data.pvp ? "message.elsazo.rift.pvp_on"
                                : "message.elsazo.rift.pvp_off")
                                .m_130940_(data.pvp ? ChatFormatting.RED : ChatFormatting.GREEN));
                        if (data.pvp) {
                            // Audible warning when PvP turns on.
                            other.m_6330_(SoundEvents.f_12355_.m_203334_(),
                                    SoundSource.MASTER, 0.6F, 1.2F);
                        }
                    }
                }
                // This case and the next set only the flag, with no broadcast.
                case EXILE_TO_BASE -> data.exileToBase = packet.enabled;
                case STRANGERS -> data.strangers = packet.enabled;
                case ENTER -> { if (permissions != null) permissions.enter = packet.enabled; }
                case BUILD -> { if (permissions != null) permissions.build = packet.enabled; }
                case CONTAINERS -> { if (permissions != null) permissions.containers = packet.enabled; }
                // Only players currently in the rift are exiled, and the sender is skipped, so the
                // owner cannot exile themselves.
                case EXILE -> {
                    for (ServerPlayer other : RiftManager.listRiftPlayers(sender.f_8924_)) {
                        if (PlayerIdentity.getPlayerUuid(other).equals(packet.targetId) && other != sender) {
                            RiftManager.exileFromRift(other);
                        }
                    }
                }
                case ADD -> {
                    // The trimmed name is looked up among online players; the not-found message
                    // shows the name untrimmed.
                    ServerPlayer found = sender.f_8924_.m_6846_().m_11255_(packet.name.trim());
                    if (found == null) {
                        sender.m_5661_(Component.m_237110_("message.elsazo.rift.no_player", packet.name)
                                .m_130940_(ChatFormatting.GRAY), true);
                    } else if (!PlayerIdentity.getPlayerUuid(found).equals(data.owner)) {
                        data.getOrCreateRow(PlayerIdentity.getPlayerUuid(found), PlayerIdentity.displayName(sender.f_8924_, PlayerIdentity.getPlayerUuid(found)));
                    }
                }
                case FORGET -> {
                    // A member who is currently in the rift is not forgotten.
                    boolean online = false;
                    // Every player in the rift is checked; one identity match is enough to keep
                    // the row.
                    for (ServerPlayer other : RiftManager.listRiftPlayers(sender.f_8924_)) {
                        online |= PlayerIdentity.getPlayerUuid(other).equals(packet.targetId);
                    }
                    if (!online) data.members.remove(packet.targetId);
                }
            }
            // Reached for every action that passed the checks, even when nothing changed, for
            // example ADD with no player found.
            data.m_77762_();
            // Only the sender is synced; other players in the rift get no data update from here.
            PlayerSyncPacket.send(sender);
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
