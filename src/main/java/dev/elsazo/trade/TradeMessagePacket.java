/*
 * Carries one short text from the server to a single client, where it replaces the text shown on
 * the trade screen.
 */
package dev.elsazo.trade;

import dev.elsazo.client.TradeScreen;
import dev.elsazo.network.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A short text from the server that the client shows on its trade screen.
 */
public record TradeMessagePacket(String message) {

    /** Sends the message to one player. */
    static void send(final ServerPlayer to, final String message) {
        // The PLAYER target sends only to this player's connection.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> to), new TradeMessagePacket(message));
    }

    public static void encode(final TradeMessagePacket message, final FriendlyByteBuf buffer) {
        // Encode and decode share the 32-character limit; a longer message cannot be written.
        buffer.m_130072_(message.message, 32);
    }

    public static TradeMessagePacket decode(final FriendlyByteBuf buffer) {
        return new TradeMessagePacket(buffer.m_130136_(32));
    }

    public static void handle(final TradeMessagePacket message, final Supplier<NetworkEvent.Context> context) {
        // The screen update is queued onto the main thread and runs only on a client dist, so a
        // server never touches the screen class.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TradeScreen.setOverrideText(message.message)));
        context.get().setPacketHandled(true);
    }
}
