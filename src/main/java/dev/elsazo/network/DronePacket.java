/*
 * Client-to-server steering input for the sender's drone: a position, yaw and pitch, and a placing
 * switch, forwarded to DroneManager.steer on the main thread.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.drone.DroneManager;

public record DronePacket(float x, float y, float z, float yaw, float pitch, boolean placing) {
    public static void write(DronePacket packet, FriendlyByteBuf buffer) {
        // Five floats then the boolean; read pulls them back in this exact order.
        buffer.writeFloat(packet.x);
        buffer.writeFloat(packet.y);
        buffer.writeFloat(packet.z);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
        buffer.writeBoolean(packet.placing);
    }

    public static DronePacket read(FriendlyByteBuf buffer) {
        return new DronePacket(
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean());
    }

    public static void handle(DronePacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();

            // NaN or an infinite value in any of the five floats drops the whole packet before
            // steer runs, so DroneManager only ever gets finite numbers; placing is a boolean and
            // needs no check.
            if (player == null || !Float.isFinite(packet.x) || !Float.isFinite(packet.y) || !Float.isFinite(packet.z)
                    || !Float.isFinite(packet.yaw) || !Float.isFinite(packet.pitch)) {
                return;
            }

            DroneManager.steer(player, packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.placing);
        });

        // Marked handled immediately; the steering work itself runs later.
        context.get().setPacketHandled(true);
    }

}
