/*
 * Tells a client to start a quake effect with a strength, a duration and a delay, and passes them
 * to QuakeEffect on the client thread.
 */
package dev.elsazo.network;

import dev.elsazo.client.QuakeEffect;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: starts a quake effect with the given strength, duration and delay. */
public record WardQuakePacket(float strength, int ticks, int delay) {

    /**
     * The strength is sent as a float, followed by the two int values in the order decode reads
     * them.
     */
    public static void encode(WardQuakePacket pkt, FriendlyByteBuf buf) {
        buf.writeFloat(pkt.strength);
        buf.m_130130_(pkt.ticks);
        buf.m_130130_(pkt.delay);
    }

    public static WardQuakePacket decode(FriendlyByteBuf buf) {
        return new WardQuakePacket(buf.readFloat(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * Queued onto the main thread and run only on a physical client, so the client-only
     * QuakeEffect class never loads on a server.
     */
    public static void handle(WardQuakePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> QuakeEffect.start(pkt.strength, pkt.ticks, pkt.delay)));
        ctx.get().setPacketHandled(true);
    }
}
