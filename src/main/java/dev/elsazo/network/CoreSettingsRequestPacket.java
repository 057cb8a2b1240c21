/*
 * Lets a client ask the server for the settings of the core at a block position. handle runs on
 * the server's main thread, drops the request when there is no sender or RateLimiter refuses it
 * under the "coresettings" key, and otherwise has CoreSettingsService send the settings to that
 * player.
 */
package dev.elsazo.network;

import dev.elsazo.core.CoreSettingsService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CoreSettingsRequestPacket(BlockPos pos) {

    public static void encode(CoreSettingsRequestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
    }

    public static CoreSettingsRequestPacket decode(FriendlyByteBuf buf) {
        return new CoreSettingsRequestPacket(buf.m_130135_());
    }

    public static void handle(CoreSettingsRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !RateLimiter.tryAcquire(player, "coresettings", 10)) return;
            CoreSettingsService.sendTo(player, pkt.pos, true);
        });
        ctx.get().setPacketHandled(true);
    }
}
