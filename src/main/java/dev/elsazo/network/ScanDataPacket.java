/*
 * Carries radar scan results from server to client, where the handler passes the decoded packet to
 * RadarOverlay.update on the client thread. The wire order is syncId, storage entries, modules,
 * the optional extra entry and then records, which differs from the record's component order.
 * read() must consume fields in write()'s order and builds the record only at the end. Range
 * values for modules and the extra entry are sent only when hasRange is set, and are decoded as
 * zeros otherwise.
 */
package dev.elsazo.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import dev.elsazo.client.RadarOverlay;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

public record ScanDataPacket(int syncId, List<ModuleEntry> modules, List<StorageEntry> entries,
                             @Nullable ExtraEntry extra, List<RecordEntry> records) {

    /**
     * rangeX, rangeY and rangeZ are sent only when hasRange is true; otherwise read() fills them
     * with 0.
     */
    public record ModuleEntry(boolean enabled, int level, float chance, int tier, boolean hasRange, int rangeX, int rangeY, int rangeZ) {}
    /**
     * count survives the round trip only for kind 0; entries of any other kind arrive with count
     * 0.
     */
    public record StorageEntry(String name, boolean locked, int kind, int count, int slot) {}
    public record RecordEntry(String name, float weight, int kind, int count, int slot) {}

    /**
     * Null when the scan carries no extra entry, so callers must check before use.
     */
    @Nullable
    public ExtraEntry getExtra() { return extra; }
    public record ExtraEntry(String name, float weight, int kind, boolean hasRange, int rangeX, int rangeY, int rangeZ) {}

    public static void write(ScanDataPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.syncId);

        buf.m_130130_(packet.entries.size());
        for (StorageEntry entry : packet.entries) {
            buf.m_130072_(entry.name, 32);
            buf.writeBoolean(entry.locked);
            buf.writeByte(entry.kind);
            // The count is only sent for kind 0.
            buf.m_130130_(entry.kind == 0 ? entry.count : 0);
            buf.writeInt(entry.slot);
        }

        buf.m_130130_(packet.modules.size());
        for (ModuleEntry module : packet.modules) {
            buf.writeBoolean(module.enabled);
            buf.writeByte(module.level);
            buf.writeFloat(module.chance);
            buf.writeByte(module.tier);
            buf.writeBoolean(module.hasRange);
            // Range values follow only when the flag is set, and read() tests the same flag before
            // decoding them.
            if (module.hasRange) {
                buf.m_130130_(module.rangeX);
                buf.m_130130_(module.rangeY);
                buf.m_130130_(module.rangeZ);
            }
        }

        // A presence flag comes before the extra entry so read() knows whether to decode one.
        buf.writeBoolean(packet.extra != null);
        if (packet.extra != null) {
            ExtraEntry extra = packet.extra;
            buf.m_130072_(extra.name, 32);
            buf.writeFloat(extra.weight);
            buf.writeByte(extra.kind);
            buf.writeBoolean(extra.hasRange);
            if (extra.hasRange) {
                buf.m_130130_(extra.rangeX);
                buf.m_130130_(extra.rangeY);
                buf.m_130130_(extra.rangeZ);
            }
        }

        buf.m_130130_(packet.records.size());
        for (RecordEntry entry : packet.records) {
            buf.m_130072_(entry.name, 32);
            buf.writeFloat(entry.weight);
            buf.writeByte(entry.kind);
            buf.m_130130_(entry.count);
            buf.writeInt(entry.slot);
        }
    }

    public static ScanDataPacket read(FriendlyByteBuf buf) {
        int syncId = buf.m_130242_();

        int entryCount       = buf.m_130242_();
        List<StorageEntry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            // Java evaluates arguments left to right, which matches write()'s order here: name,
            // locked, kind, count, slot.
            entries.add(new StorageEntry(buf.m_130136_(32), buf.readBoolean(), buf.readByte(), buf.m_130242_(), buf.readInt()));
        }

        int moduleCount    = buf.m_130242_();
        List<ModuleEntry> modules = new ArrayList<>(moduleCount);
        for (int i = 0; i < moduleCount; i++) {
            boolean enabled   = buf.readBoolean();
            // level and tier arrive as single bytes and are widened to int.
            int level         = buf.readByte();
            float chance      = buf.readFloat();
            int tier          = buf.readByte();
            boolean hasRange  = buf.readBoolean();
            // These zeros remain when no range was sent.
            int rX = 0, rY = 0, rZ = 0;
            if (hasRange) {
                rX = buf.m_130242_();
                rY = buf.m_130242_();
                rZ = buf.m_130242_();
            }
            modules.add(new ModuleEntry(enabled, level, chance, tier, hasRange, rX, rY, rZ));
        }

        ExtraEntry extra = null;
        if (buf.readBoolean()) {
            String name       = buf.m_130136_(32);
            float weight      = buf.readFloat();
            int kind          = buf.readByte();
            boolean hasRange  = buf.readBoolean();
            int rX = 0, rY = 0, rZ = 0;
            if (hasRange) {
                rX = buf.m_130242_();
                rY = buf.m_130242_();
                rZ = buf.m_130242_();
            }
            extra = new ExtraEntry(name, weight, kind, hasRange, rX, rY, rZ);
        }

        // The record count is clamped to 64.
        int recordCount           = Math.min(buf.m_130242_(), 64);
        List<RecordEntry> records = new ArrayList<>(recordCount);
        for (int i = 0; i < recordCount; i++) {
            // Left-to-right argument evaluation keeps the read order name, weight, kind, count,
            // slot.
            records.add(new RecordEntry(buf.m_130136_(32), buf.readFloat(), buf.readByte(), buf.m_130242_(), buf.readInt()));
        }

        // Modules come first in the record even though entries were read first.
        return new ScanDataPacket(syncId, modules, entries, extra, records);
    }

    public static void handle(ScanDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> RadarOverlay.update(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
