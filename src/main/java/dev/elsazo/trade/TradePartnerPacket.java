/*
 * Tells one player the name of the partner who joined their trade, and on the client passes that
 * name to TradeScreen.partnerJoined. The name is written and read with the same 32-character
 * limit.
 */
package dev.elsazo.trade;

import dev.elsazo.client.TradeScreen;
import dev.elsazo.network.EmcNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: tells a trader the name of the partner who joined. */
public record TradePartnerPacket(String name) {

    /**
     * Package-private, so only trade-package code sends it, and each send addresses a single
     * player.
     */
    static void send(ServerPlayer to, String name) {
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> to), new TradePartnerPacket(name));
    }

    public static void encode(TradePartnerPacket p, FriendlyByteBuf buf) {
        // decode uses the same limit of 32; the two values must stay equal so that every name
        // written can be read back.
        buf.m_130072_(p.name, 32);
    }

    public static TradePartnerPacket decode(FriendlyByteBuf buf) {
        return new TradePartnerPacket(buf.m_130136_(32));
    }

    public static void handle(TradePartnerPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on a client's main thread, while setPacketHandled is called on either side.
        ctx.get().enqueueWork(() -> DistExecutor
                .unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> TradeScreen.partnerJoined(p.name)));
        ctx.get().setPacketHandled(true);
    }
}
