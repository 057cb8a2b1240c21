/*
 * Tells one player's client which drone slot to control: the server calls send, and the client's
 * handle passes the slot to DroneControl.setDroneId on the main thread.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import dev.elsazo.client.drone.DroneControl;

public record DroneSlotPacket(int slot) {
    /**
     * Targets only the given player through the shared NetworkHandler channel.
     */
    public static void send(ServerPlayer player, int slot) {
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new DroneSlotPacket(slot));
    }

    public static void write(DroneSlotPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.slot);
    }

    public static DroneSlotPacket read(FriendlyByteBuf buffer) {
        return new DroneSlotPacket(buffer.m_130242_());
    }

    public static void handle(DroneSlotPacket packet, Supplier<NetworkEvent.Context> context) {
        // unsafeRunWhenOn limits the call to the client, so DroneControl is never loaded
        // elsewhere.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DroneControl.setDroneId(packet.slot)));

        context.get().setPacketHandled(true);
    }

}
