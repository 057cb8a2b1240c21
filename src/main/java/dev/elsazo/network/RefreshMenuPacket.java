package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.core.ShieldModuleMenu;

/**
 * No payload; the packet type alone is the request.
 */
public record RefreshMenuPacket() {

    /**
     * Nothing is written, so read must consume nothing.
     */
    public static void write(RefreshMenuPacket packet, FriendlyByteBuf buffer) {
    }

    public static RefreshMenuPacket read(FriendlyByteBuf buffer) {
        return new RefreshMenuPacket();
    }

    /**
     * Unlike the other handlers here, this body is not passed to enqueueWork; NetworkHandler
     * registers it with consumerMainThread, so it runs on the main thread.
     */
    public static void handle(RefreshMenuPacket packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();

        if (player != null) {
            // Acts only when the player's f_36096_ is a ShieldModuleMenu and that menu's m_6875_
            // check passes for this player.
            if (player.f_36096_ instanceof ShieldModuleMenu menu && menu.m_6875_(player)) {
                menu.hijack(player);
            }
        }

        context.get().setPacketHandled(true);
    }

}
