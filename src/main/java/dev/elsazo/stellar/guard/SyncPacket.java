/*
 * Carries a start point, an end point, a tick count and a colour, and GuardEffectRenderer.addBolt
 * takes it on the client. write and read must keep the same order: six doubles, ticks through
 * m_130130_ and m_130242_, then color as a plain int. handle queues the work on the context and
 * marks the packet handled at once.
 */
package dev.elsazo.stellar.guard;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.client.stellar.guard.GuardEffectRenderer;

public record SyncPacket(double x1, double y1, double z1, double x2, double y2, double z2, int ticks, int color) {

    public static void write(SyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x1);
        buffer.writeDouble(packet.y1);
        buffer.writeDouble(packet.z1);
        buffer.writeDouble(packet.x2);
        buffer.writeDouble(packet.y2);
        buffer.writeDouble(packet.z2);
        // Written and read with a different call pair from the plain int used for color, so the
        // two must stay matched.
        buffer.m_130130_(packet.ticks);
        buffer.writeInt(packet.color);
    }

    public static SyncPacket read(FriendlyByteBuf buffer) {
        return new SyncPacket(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130242_(),
                buffer.readInt()
        );
    }

    public static void handle(SyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The renderer call runs only on the client dist; on other dists the queued work does
        // nothing.
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuardEffectRenderer.addBolt(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
