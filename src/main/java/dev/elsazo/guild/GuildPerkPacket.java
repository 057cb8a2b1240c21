/*
 * Sends a guild's perk state (name, level, perk tier array and progress) from server to client,
 * where GuildClientHandler.applyState applies it on the client thread, only on a client
 * distribution.
 */
package dev.elsazo.guild;

import java.util.function.Supplier;

import dev.elsazo.client.guild.GuildClientHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: guild perk state, handled on the client. */
public record GuildPerkPacket(String name, int level, int[] perks, int progress) {

    public static void write(GuildPerkPacket packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.name, 16);
        buf.writeInt(packet.level);
        buf.m_130089_(packet.perks);
        buf.m_130130_(packet.progress);
    }

    public static GuildPerkPacket read(FriendlyByteBuf buf) {
        // Fields are read in write's order; the name and the perks array are each read with a
        // bound of 16, matching the name's bound in write.
        return new GuildPerkPacket(buf.m_130136_(16), buf.readInt(), buf.m_130116_(16), buf.m_130242_());
    }

    public static void handle(GuildPerkPacket packet, Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuildClientHandler.applyState(packet)));
        supplier.get().setPacketHandled(true);
    }

    public String getName() {
        return name;
    }
}
