/*
 * Sends a pinned waypoint from server to client: a name, a description, three double coordinates
 * and a level. GuildClientHandler.setPinnedBeacon applies it on the client thread, only on a
 * client distribution.
 */
package dev.elsazo.guild;

import java.util.function.Supplier;

import dev.elsazo.client.guild.GuildClientHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a name, a description, a position and a level, handled on the client. */
public record GuildWaypointPacket(String name, String description, double posX, double posY, double posZ,
                                  int level) {

    public static void write(GuildWaypointPacket packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.name, 64);
        buf.m_130072_(packet.description, 128);
        buf.writeDouble(packet.posX);
        buf.writeDouble(packet.posY);
        buf.writeDouble(packet.posZ);
        buf.writeInt(packet.level);
    }

    public static GuildWaypointPacket read(FriendlyByteBuf buf) {
        // Decoding must keep write's order and bounds: name 64, description 128, then x, y, z and
        // level. Changing one side alone shifts every later field.
        return new GuildWaypointPacket(buf.m_130136_(64), buf.m_130136_(128),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt());
    }

    public static void handle(GuildWaypointPacket packet, Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuildClientHandler.setPinnedBeacon(packet)));
        supplier.get().setPacketHandled(true);
    }

    public String getName() {
        // Same value as the record's name() accessor.
        return name;
    }
}
