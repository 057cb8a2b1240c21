/*
 * Builds a snapshot of the rift's state flags and member rows on the server, writes it to the
 * network buffer and rebuilds it on the client, where it opens the rift screen. send reads the
 * rift data, ensures a row exists for each player currently in the rift, orders the list and sends
 * it to one player. encode and decode must read and write the same fields in the same order.
 */
package dev.elsazo.ultima.rift;

import dev.elsazo.client.ultima.RiftScreen;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server → client packet that syncs the rift's state flags and its player list.
 */
public record PlayerSyncPacket(boolean reset, boolean active, boolean shared,
                                List<PlayerEntry> players) {

    public record PlayerEntry(UUID playerId, String name, boolean leader, boolean ready, boolean muted, boolean owner) {}

    /**
     * Maximum number of entries sent to clients and accepted when decoding.
     */
    public static final int MAX_ENTRIES = 64;

    public static void send(ServerPlayer sp) {
        RiftData data = RiftData.get(sp.f_8924_);
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer p : RiftManager.listRiftPlayers(sp.f_8924_)) {
            UUID id = PlayerIdentity.getPlayerUuid(p);
            // The owner is neither marked present nor given a row here.
            if (!id.equals(data.owner)) {
                present.add(id);
                // Creating the row first means every present player is in members when the list is
                // built below.
                data.getOrCreateRow(id, PlayerIdentity.displayName(sp.f_8924_, id));
            }
        }

        // Players currently in the rift come first, then the remaining known players.
        List<PlayerEntry> entries = new ArrayList<>();
        // Two passes: for present {A} and members {A,B,C}, A is added with its last flag true,
        // then B and C with false, each pass in the map's iteration order.
        for (boolean onlyPresent : new boolean[]{true, false}) {
            data.members.forEach((uuid, p) -> {
                // The cap counts both passes together, so present players are kept first when the
                // list is cut.
                if (present.contains(uuid) == onlyPresent && entries.size() < MAX_ENTRIES)
                    entries.add(new PlayerEntry(uuid, p.name, p.enter, p.build, p.containers, onlyPresent));
            });
        }

        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
            new PlayerSyncPacket(data.pvp, data.exileToBase, data.strangers, entries));
    }

    /**
     * Any change to this write order must be mirrored in decode.
     */
    public static void encode(PlayerSyncPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.reset);
        buf.writeBoolean(pkt.active);
        buf.writeBoolean(pkt.shared);
        buf.m_130130_(pkt.players.size());
        for (PlayerEntry entry : pkt.players) {
            buf.m_130077_(entry.playerId);
            // The 40 limit matches the one used when decoding.
            buf.m_130072_(entry.name, 40);
            buf.writeBoolean(entry.leader);
            buf.writeBoolean(entry.ready);
            buf.writeBoolean(entry.muted);
            buf.writeBoolean(entry.owner);
        }
    }

    public static PlayerSyncPacket decode(FriendlyByteBuf buf) {
        boolean reset = buf.readBoolean();
        boolean active = buf.readBoolean();
        boolean shared = buf.readBoolean();
        // The count is capped so a large value never grows the list past MAX_ENTRIES.
        int count = Math.min(MAX_ENTRIES, buf.m_130242_());
        List<PlayerEntry> players = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            players.add(new PlayerEntry(buf.m_130259_(), buf.m_130136_(40), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean()));
        }
        return new PlayerSyncPacket(reset, active, shared, players);
    }

    public static void handle(PlayerSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Work runs on the main thread, and only on the client side does it open the screen.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RiftScreen.open(pkt)));
        ctx.get().setPacketHandled(true);
    }

}
