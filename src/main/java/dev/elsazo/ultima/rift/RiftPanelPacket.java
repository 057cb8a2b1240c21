package dev.elsazo.ultima.rift;

import dev.elsazo.client.ultima.RiftPanelScreen;
import dev.elsazo.data.Identity;
import dev.elsazo.network.EmcNetwork;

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
 * Server -&gt; client: everything the rift panel shows - the per-rift settings and the
 * permission list. Three booleans + up to {@link #MAX_ROWS} rows of uuid + name + four flags.
 */
public record RiftPanelPacket(boolean pvp, boolean exileToBase, boolean strangers, List<Row> rows) {

    /** Cap on permission-list rows in one packet. */
    public static final int MAX_ROWS = 64;

    /** One permission on the rift's guest list. {@code inside} = standing in the rift right now. */
    public record Row(UUID id, String name, boolean enter, boolean build,
                      boolean containers, boolean inside) {}

    /** Gathers the rift's settings + guest list and sends the panel's contents to its owner. */
    public static void open(ServerPlayer owner) {
        RiftState st = RiftState.get(owner.f_8924_);
        // Every occupant other than the owner is recorded as inside and given a row on the list.
        Set<UUID> in = new HashSet<>();
        for (ServerPlayer p : RiftService.inside(owner.f_8924_)) {
            UUID id = Identity.uuid(p);
            if (id.equals(st.owner)) continue;
            in.add(id);
            st.row(id, Identity.name(owner.f_8924_, id));
        }
        // Players currently inside first, then the rest of the list.
        List<Row> rows = new ArrayList<>();
        // The true pass takes current occupants and the false pass takes everyone else, so when
        // the list is over MAX_ROWS, it is absent guests that get dropped. With 10 inside and 60
        // others, all 10 are sent plus the first 54 others.
        for (boolean pass : new boolean[] {true, false}) {
            st.perms.forEach((id, e) -> {
                if (in.contains(id) != pass || rows.size() >= MAX_ROWS) return;
                // The pass value is the inside flag, since only ids whose membership in the set
                // equals pass get this far.
                rows.add(new Row(id, e.name, e.enter, e.build, e.containers, pass));
            });
        }
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> owner),
            new RiftPanelPacket(st.pvp, st.exileToBase, st.strangers, rows));
    }

    public static void encode(RiftPanelPacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.pvp);
        buf.writeBoolean(p.exileToBase);
        buf.writeBoolean(p.strangers);
        buf.m_130130_(p.rows.size());
        for (Row r : p.rows) {
            buf.m_130077_(r.id);
            buf.m_130072_(r.name, 40);
            buf.writeBoolean(r.enter);
            buf.writeBoolean(r.build);
            buf.writeBoolean(r.containers);
            buf.writeBoolean(r.inside);
        }
    }

    /**
     * Fields must be read in the same order and with the same 40 limit that encode writes them.
     */
    public static RiftPanelPacket decode(FriendlyByteBuf buf) {
        boolean pvp = buf.readBoolean(), exile = buf.readBoolean(), strangers = buf.readBoolean();
        // The row count is clamped, so the client never builds more than MAX_ROWS rows.
        int n = Math.min(MAX_ROWS, buf.m_130242_());
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rows.add(new Row(
            buf.m_130259_(), buf.m_130136_(40),
            buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
        return new RiftPanelPacket(pvp, exile, strangers, rows);
    }

    public static void handle(RiftPanelPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client-only screen class from being touched on a dedicated
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> RiftPanelScreen.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
