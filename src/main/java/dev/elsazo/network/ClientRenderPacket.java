/*
 * Carries three color floats, an enabled flag and four ints from the server to the client. handle
 * passes the whole packet to RangeOverlayRenderer.addEdge on the client main thread. decode reads
 * the fields in the order encode wrote them.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ClientRenderPacket(
        float r,
        float g,
        float b,
        boolean enabled,
        int mode,
        int tick,
        int tint,
        int mirror
) {
    public static void encode(ClientRenderPacket pkt, FriendlyByteBuf buf) {
        buf.writeFloat(pkt.r);
        buf.writeFloat(pkt.g);
        buf.writeFloat(pkt.b);
        buf.writeBoolean(pkt.enabled);
        // mode goes out as one byte and comes back through readByte, so only -128..127 survive.
        // For example, 200 decodes as -56.
        buf.writeByte(pkt.mode);
        buf.writeInt(pkt.tick);
        buf.writeInt(pkt.tint);
        buf.m_130130_(pkt.mirror);
    }

    public static ClientRenderPacket decode(FriendlyByteBuf buf) {
        return new ClientRenderPacket(
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readByte(),
                buf.readInt(),
                buf.readInt(),
                buf.m_130242_()
        );
    }

    /**
     * The renderer call is limited to the client dist, so a dedicated server never reaches it.
     */
    public static void handle(ClientRenderPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.RangeOverlayRenderer.addEdge(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
