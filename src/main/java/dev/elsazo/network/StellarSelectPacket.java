/*
 * Tells the client to start a timed overlay with an index and a value. handle passes both to
 * TimedOverlay.start on the client main thread.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record StellarSelectPacket(int index, int value) {

    /**
     * These name the index values 0 and 1. decode does not check index against them.
     */
    public static final int INDEX_PRIMARY = 0;
    public static final int INDEX_SECONDARY = 1;

    public static void encode(StellarSelectPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.index);
        buf.m_130130_(pkt.value);
    }

    public static StellarSelectPacket decode(FriendlyByteBuf buf) {
        return new StellarSelectPacket(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The server side takes no action, because the only call is limited to the client dist.
     */
    public static void handle(StellarSelectPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.stellar.TimedOverlay.start(pkt.index, pkt.value)));
        ctx.get().setPacketHandled(true);
    }

    public int getIndex() { return index; }
    public int getValue() { return value; }
}
