/*
 * Carries one beam effect from server to client. encode writes the six coordinates, the tick count
 * and the color in a fixed order, decode rebuilds the record in that same order, and handle passes
 * the result to GuardFx on the client's main thread.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.client.stellar.guard.GuardFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a guard beam from (x0, y0, z0) to (x1, y1, z1), with a tick count and
 * a color, handed to {@link GuardFx} on the client.
 */
public record GuardBeamPacket(double x0, double y0, double z0, double x1, double y1, double z1,
                              int ticks, int color) {
    public static void encode(GuardBeamPacket pkt, FriendlyByteBuf buf) {
        buf.writeDouble(pkt.x0);
        buf.writeDouble(pkt.y0);
        buf.writeDouble(pkt.z0);
        buf.writeDouble(pkt.x1);
        buf.writeDouble(pkt.y1);
        buf.writeDouble(pkt.z1);
        // Ticks goes through a different buffer writer than color, so decode must read it back
        // with the matching m_130242_ call at this same position.
        buf.m_130130_(pkt.ticks);
        buf.writeInt(pkt.color);
    }

    /**
     * Reads run in encode's exact order; swapping any field on one side alone shifts every later
     * value.
     */
    public static GuardBeamPacket decode(FriendlyByteBuf buf) {
        return new GuardBeamPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.m_130242_(), buf.readInt());
    }

    public static void handle(GuardBeamPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The DistExecutor guard keeps the client-only GuardFx code from running on a dedicated
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuardFx.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
