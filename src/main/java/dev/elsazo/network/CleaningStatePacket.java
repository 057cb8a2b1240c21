/*
 * Tells one player's client whether cleaning is on: send pushes the flag to that player, and
 * handle stores it in clientOn on the main thread for client code to read.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: cleaning on/off state for this player. */
public record CleaningStatePacket(boolean on) {

    /** Client-side copy of the last received cleaning state. */
    public static volatile boolean clientOn;

    public static void send(ServerPlayer p, boolean on) {
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new CleaningStatePacket(on));
    }

    public static void encode(CleaningStatePacket pkt, FriendlyByteBuf b) { b.writeBoolean(pkt.on); }
    public static CleaningStatePacket decode(FriendlyByteBuf b) { return new CleaningStatePacket(b.readBoolean()); }

    public static void handle(CleaningStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The value is only stored and nothing else runs; volatile makes the latest write visible
        // to other threads that read it.
        ctx.get().enqueueWork(() -> clientOn = pkt.on);
        ctx.get().setPacketHandled(true);
    }
}
