/*
 * Sends a list of labelled positions, each with a kind code, from server to client, where handle
 * gives it to RangeOverlayRenderer.updateLabels on the main thread. The entry count is written
 * first so decode knows how many entries follow. Each entry is then written and read in the same
 * field order.
 */
package dev.elsazo.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ListSyncPacket(List<ListEntry> entries) {
    public record ListEntry(String label, int x, int y, int z, int kind) {}

    public static void encode(ListSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entries.size());
        for (ListEntry entry : pkt.entries) {
            // Labels are limited to 64 characters, and decode uses the same limit.
            buf.m_130072_(entry.label, 64);
            buf.writeInt(entry.x);
            buf.writeInt(entry.y);
            buf.writeInt(entry.z);
            buf.m_130130_(entry.kind);
        }
    }

    public static ListSyncPacket decode(FriendlyByteBuf buf) {
        // The count read from the buffer presizes the list directly, and exactly that many entries
        // are then read.
        int size = buf.m_130242_();
        List<ListEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new ListEntry(
                    buf.m_130136_(64),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.m_130242_()
            ));
        }
        return new ListSyncPacket(entries);
    }

    public static void handle(ListSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.RangeOverlayRenderer.updateLabels(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
