/*
 * Carries the list of zones a client should draw. encode writes a count followed by each zone's
 * fields, and decode rebuilds the list in the same order. On the client thread, handle passes the
 * packet to ZoneRenderer.
 */
package dev.elsazo.network;

import dev.elsazo.client.ZoneRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the zones for the client to draw.
 */
public record ZoneListPacket(List<Zone> zones) {

    /**
     * One zone: label, color, and an integer centre on X and Z with a size.
     */
    public record Zone(String label, int color, int centreX, int centreZ, int size) {}

    public static void encode(ZoneListPacket pkt, FriendlyByteBuf buf) {
        // The count comes first so decode can presize the list and know how many zones to read.
        buf.m_130130_(pkt.zones.size());
        for (Zone z : pkt.zones) {
            // The 64 length bound must match the one decode uses.
            buf.m_130072_(z.label, 64);
            buf.writeInt(z.color);
            buf.writeInt(z.centreX);
            buf.writeInt(z.centreZ);
            buf.m_130130_(z.size);
        }
    }

    public static ZoneListPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Zone> zones = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments evaluate left to right, so the reads follow the field order that encode
            // writes.
            zones.add(new Zone(buf.m_130136_(64), buf.readInt(), buf.readInt(), buf.readInt(), buf.m_130242_()));
        }
        return new ZoneListPacket(zones);
    }

    /**
     * Queued onto the main thread and run only on a physical client. The whole zone list goes to
     * ZoneRenderer.receive.
     */
    public static void handle(ZoneListPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ZoneRenderer.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
