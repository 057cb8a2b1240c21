/*
 * Carries an empty client request to leave a realm. Encoding writes nothing and decoding builds a
 * fresh record. Handling queues the leave attempt for the sending player on the server's main
 * thread.
 */
package dev.elsazo.boss;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by a client asking to leave the realm. Carries no data.
 */

public record BossStatePacket() {

    public static void encode(BossStatePacket msg, FriendlyByteBuf buf) {}

    public static BossStatePacket decode(FriendlyByteBuf buf) {
        return new BossStatePacket();
    }

    public static void handle(BossStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) RealmTeleport.tryLeaveRealm(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
