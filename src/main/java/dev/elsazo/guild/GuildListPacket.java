/*
 * Sends the guild roster from server to client as a count followed by one fixed-order record per
 * member. On the client it hands the decoded list to GuildClientHandler.applyRoster, and the
 * DistExecutor wrapper keeps that handler from being called on a dedicated server.
 */
package dev.elsazo.guild;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import dev.elsazo.client.guild.GuildClientHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the guild roster. */
public record GuildListPacket(List<GuildListEntry> entries) {

    public record GuildListEntry(UUID id, String name, int color, int level, int rank, boolean online) {
    }

    public static void write(GuildListPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entries.size());
        for (GuildListEntry entry : packet.entries) {
            buf.m_130077_(entry.id());
            buf.m_130072_(entry.name(), 16);
            buf.writeInt(entry.color());
            buf.writeInt(entry.level());
            // Rank is shifted up by one on the wire and back down in read, so a rank of −1 travels
            // as 0; e.g. 2 is sent as 3 and read back as 2.
            buf.m_130130_(entry.rank() + 1);
            buf.writeBoolean(entry.online());
        }
    }

    public static GuildListPacket read(FriendlyByteBuf buf) {
        // The loop count is capped at 4096, whatever count the sender wrote.
        int count = Math.min(buf.m_130242_(), 4096);
        List<GuildListEntry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new GuildListEntry(buf.m_130259_(), buf.m_130136_(16),
                    buf.readInt(), buf.readInt(), buf.m_130242_() - 1, buf.readBoolean()));
        }
        return new GuildListPacket(entries);
    }

    public static void handle(GuildListPacket packet, Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuildClientHandler.applyRoster(packet)));
        supplier.get().setPacketHandled(true);
    }

    public List<GuildListEntry> getEntries() {
        return entries;
    }
}
