/*
 * Carries an empty client-to-server request; the handler queues work on the server thread that
 * asks RiftManager to open a rift for the sender, then marks the packet handled.
 */
package dev.elsazo.ultima.rift;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: asks the server to open a rift for the sending player. */
public record RiftAttackPacket() {

    /**
     * The record has no fields, so nothing is written and decode reads nothing back.
     */
    public static void encode(RiftAttackPacket msg, FriendlyByteBuf buf) {
    }

    public static RiftAttackPacket decode(FriendlyByteBuf buf) {
        return new RiftAttackPacket();
    }

    public static void handle(RiftAttackPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued work runs on the server's main thread rather than the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to open a rift for.
            if (player != null) {
                RiftManager.openRift(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
