/*
 * Tells a client to start a sword effect. It carries an effect kind and a duration in ticks, then
 * passes both to ClientSwordFx on the client thread.
 */
package dev.elsazo.network;

import dev.elsazo.client.stellar.ClientSwordFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: starts a sword effect of the given kind for a number of ticks. */
public record SwordFxPacket(int kind, int ticks) {

    /**
     * Kind codes. They only mean something to ClientSwordFx, and the packet passes other values
     * through unchanged.
     */
    public static final int WHITEOUT = 0;
    public static final int ESP = 1;

    public static void encode(SwordFxPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.kind);
        buf.m_130130_(pkt.ticks);
    }

    public static SwordFxPacket decode(FriendlyByteBuf buf) {
        return new SwordFxPacket(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * Queues the work on the main thread, and DistExecutor runs it only on a physical client.
     */
    public static void handle(SwordFxPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSwordFx.receive(pkt.kind, pkt.ticks)));
        ctx.get().setPacketHandled(true);
    }
}
