/*
 * A client asks the server for the settings of the block at pos; the server answers through
 * SettingsActions.sendSettings, which receives the sender and the position.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.core.SettingsActions;

public record CoreSettingsPacket(BlockPos pos) {
    public static void write(CoreSettingsPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.pos);
    }

    public static CoreSettingsPacket read(FriendlyByteBuf buffer) {
        return new CoreSettingsPacket(buffer.m_130135_());
    }

    public static void handle(CoreSettingsPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();

            // With no sender, or when the "coresettings" limiter refuses, nothing is sent and the
            // request is silently dropped.
            if (player != null && RateLimiter.tryAcquire(player, "coresettings", 10)) {
                SettingsActions.sendSettings(player, packet.pos, true);
            }
        });

        context.get().setPacketHandled(true);
    }

}
