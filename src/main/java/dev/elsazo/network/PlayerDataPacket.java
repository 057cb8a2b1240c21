/*
 * Sends a timestamped list of entries from server to client. handle copies the timestamp and
 * entries into the static ZoneIndex fields and then, on the client only, calls
 * RangeOverlayRenderer.updateBeams. encode writes the timestamp, then the count, then each entry,
 * and decode reads in that same order.
 */
package dev.elsazo.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import dev.elsazo.core.ZoneIndex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PlayerDataPacket(List<Entry> entries, long timestamp) {
    public record Entry(int id, int level, int experience, int quality,
                        boolean locked, boolean favorite, boolean shared, int count) {}

    public static void encode(PlayerDataPacket pkt, FriendlyByteBuf buf) {
        buf.writeLong(pkt.timestamp);
        buf.m_130130_(pkt.entries.size());

        for (Entry e : pkt.entries) {
            buf.writeInt(e.id);
            buf.writeInt(e.level);
            buf.m_130130_(e.experience);
            // quality is sent as a single byte, so only -128..127 come back unchanged.
            buf.writeByte(e.quality);
            buf.writeBoolean(e.locked);
            buf.writeBoolean(e.favorite);
            buf.writeBoolean(e.shared);
            buf.m_130130_(e.count);
        }
    }

    public static PlayerDataPacket decode(FriendlyByteBuf buf) {
        long timestamp = buf.readLong();
        int size = buf.m_130242_();
        List<Entry> entries = new ArrayList<>(size);
        
        for (int i = 0; i < size; i++) {
            entries.add(new Entry(
                    buf.readInt(),
                    buf.readInt(),
                    buf.m_130242_(),
                    buf.readByte(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130242_()
            ));
        }
        return new PlayerDataPacket(entries, timestamp);
    }

    public static void handle(PlayerDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Both static fields are replaced inside the queued main-thread task, before the
            // renderer call, so updateBeams runs after zones already holds the new list.
            ZoneIndex.version = pkt.timestamp;
            // Only the first seven entry fields go into each ClaimZone, so count does not reach
            // ZoneIndex. Stream.toList returns an unmodifiable list.
            ZoneIndex.zones = pkt.entries.stream()
                    .map(e -> new ZoneIndex.ClaimZone(e.id, e.level, e.experience, 
                               e.quality, e.locked, e.favorite, e.shared))
                    .toList();
            // Unlike the ZoneIndex update, which runs on whichever side handles the packet, this
            // call happens only on the client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> dev.elsazo.client.RangeOverlayRenderer.updateBeams(pkt));
        });
        ctx.get().setPacketHandled(true);
    }
}
