/*
 * Carries a vault's catalogue from server to client in one or more parts sized to a byte budget.
 * split measures each entry by serializing it into a scratch buffer, cuts a new part when the
 * budget would be exceeded, and stamps every part with the same index, sort flag and revision,
 * plus its own position and the part count. write and read must keep the same field order. handle
 * hands each received part to the client storage screen on the main thread.
 */
package dev.elsazo.storage;

import dev.elsazo.client.storage.StorageClientUtil;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a packet-sized part of a vault's content. The catalogue
 * can grow large, so one state may consist of several parts; the client
 * assembles them.
 */
public record StorageSyncPacket(int packetIndex, int partIndex, int partCount, boolean sorted,
                                long revision, List<ItemStorage.Entry> entries) {
    /** Byte budget for the entries of one packet. */
    private static final int MAX_PACKET_BYTES = 512 * 1024;

    /** Splits the storage content into as many packets as needed. */
    static List<StorageSyncPacket> split(int packetIndex, ItemStorage storage) {
        List<List<ItemStorage.Entry>> parts = new ArrayList<>();
        List<ItemStorage.Entry> chunk = new ArrayList<>();
        int chunkBytes = 0;
        FriendlyByteBuf probe = new FriendlyByteBuf(Unpooled.buffer());
        try {
            for (ItemStorage.Entry entry : storage.entries()) {
                probe.clear();
                writeEntry(probe, entry);
                int size = probe.writerIndex();
                // A part is cut only if it already holds an entry, so an entry larger than the
                // budget still travels alone. With 200 KiB entries: 400 KiB fits, the third would
                // reach 600 KiB, so it opens a new part; five entries give parts of 2, 2 and 1.
                if (!chunk.isEmpty() && chunkBytes + size > MAX_PACKET_BYTES) {
                    parts.add(chunk);
                    chunk = new ArrayList<>();
                    chunkBytes = 0;
                }
                chunk.add(entry);
                chunkBytes += size;
            }
        } finally {
            // The scratch buffer is released even if serializing an entry throws.
            probe.release();
        }
        parts.add(chunk); // an empty vault yields one empty packet

        List<StorageSyncPacket> packets = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            // Every part repeats the sort flag and revision, so the client can tell which state a
            // part belongs to.
            packets.add(new StorageSyncPacket(packetIndex, i, parts.size(),
                    storage.isSorted(), storage.getLastUpdate(), parts.get(i)));
        }
        return packets;
    }

    private static void writeEntry(FriendlyByteBuf buf, ItemStorage.Entry entry) {
        buf.m_130055_(entry.key().toStack(1));
        buf.m_130103_(entry.count());
        buf.m_130103_(entry.emc());
    }

    public static void write(StorageSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.packetIndex);
        buf.m_130130_(pkt.partIndex);
        buf.m_130130_(pkt.partCount);
        buf.writeBoolean(pkt.sorted);
        buf.m_130103_(pkt.revision);
        buf.m_130130_(pkt.entries.size());
        for (ItemStorage.Entry entry : pkt.entries) {
            writeEntry(buf, entry);
        }
    }

    /**
     * Fields are read in exactly the order write emits them.
     */
    public static StorageSyncPacket read(FriendlyByteBuf buf) {
        int menuId = buf.m_130242_();
        int index = buf.m_130242_();
        int partCount = buf.m_130242_();
        boolean sorted = buf.readBoolean();
        long revision = buf.m_130258_();
        int size = buf.m_130242_();
        // The declared size only caps the initial capacity at 4096; the list still grows to hold
        // every entry.
        List<ItemStorage.Entry> entries = new ArrayList<>(Math.min(size, 4096));
        for (int i = 0; i < size; i++) {
            ItemStack stack = buf.m_130267_();
            // Java evaluates arguments left to right, so the first long becomes the count and the
            // second the emc, matching writeEntry.
            entries.add(new ItemStorage.Entry(ItemStorage.ItemKey.of(stack), buf.m_130258_(), buf.m_130258_()));
        }
        return new StorageSyncPacket(menuId, index, partCount, sorted, revision, entries);
    }

    public static void handle(StorageSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The refresh runs on the main thread and only on the client distribution.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> StorageClientUtil.refreshOpenStorage(pkt)));
        ctx.get().setPacketHandled(true);
    }

    public int getPacketIndex() {
        return packetIndex;
    }

    public int getPartIndex() {
        return partIndex;
    }
}
