/*
 * Pushes a single boolean from the server to one player, where handle stores it in the static
 * serverFlag for other code to read.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record FlagPacket(boolean enabled) {
    /**
     * volatile so a value stored on the main thread is seen by reads on other threads; it stays
     * false until a packet arrives.
     */
    public static volatile boolean serverFlag = false;

    public static void send(ServerPlayer player, boolean enabled) {
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new FlagPacket(enabled));
    }

    public static void write(FlagPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.enabled);
    }

    public static FlagPacket read(FriendlyByteBuf buffer) {
        return new FlagPacket(buffer.readBoolean());
    }

    public static void handle(FlagPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> serverFlag = packet.enabled);
        context.get().setPacketHandled(true);
    }

}
