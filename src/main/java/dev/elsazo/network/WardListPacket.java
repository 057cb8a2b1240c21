/*
 * Carries the wards a client should show, plus a cooldown override. On receipt it replaces
 * ClientWardState's cooldown and ward list, then hands the full packet to ZoneRenderer on the
 * client. encode and decode share one field order, with the ward count ahead of the wards.
 */
package dev.elsazo.network;

import dev.elsazo.client.ZoneRenderer;
import dev.elsazo.core.ClientWardState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the wards to show and the cooldown override. */
public record WardListPacket(List<Ward> wards, long cooldownOverride) {

    /**
     * defense is sent, but it is not copied into ClientWardState.Ward. ZoneRenderer only sees it
     * through the packet.
     */
    public record Ward(int centreX, int centreZ, int size, int tier, boolean enter, boolean use, boolean build,
                       int defense) {}

    public static void encode(WardListPacket pkt, FriendlyByteBuf buf) {
        // The cooldown goes first and the count second, matching the reads in decode.
        buf.writeLong(pkt.cooldownOverride);
        buf.m_130130_(pkt.wards.size());
        for (var w : pkt.wards) {
            buf.writeInt(w.centreX);
            buf.writeInt(w.centreZ);
            buf.m_130130_(w.size);
            // The tier is one byte on the wire, so it must fit in a byte to arrive unchanged.
            buf.writeByte(w.tier);
            buf.writeBoolean(w.enter);
            buf.writeBoolean(w.use);
            buf.writeBoolean(w.build);
            buf.m_130130_(w.defense);
        }
    }

    public static WardListPacket decode(FriendlyByteBuf buf) {
        long cooldown = buf.readLong();
        int n = buf.m_130242_();
        List<Ward> wards = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            wards.add(new Ward(buf.readInt(), buf.readInt(), buf.m_130242_(), buf.readByte(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_()));
        }
        return new WardListPacket(wards, cooldown);
    }

    public static void handle(WardListPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Sets the shared client state directly, outside DistExecutor.
            ClientWardState.cooldownOverride = pkt.cooldownOverride;
            // The list is replaced whole, never merged, so sending an empty list clears every
            // ward.
            ClientWardState.wards = pkt.wards.stream()
                    .map(w -> new ClientWardState.Ward(w.centreX, w.centreZ, w.size, w.tier,
                            w.enter, w.use, w.build))
                    .toList();
            // The renderer gets the original packet, defense values included.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ZoneRenderer.receiveWards(pkt));
        });
        ctx.get().setPacketHandled(true);
    }
}
