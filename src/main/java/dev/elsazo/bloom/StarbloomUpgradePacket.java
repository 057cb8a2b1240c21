/*
 * Handles a client request carrying only a block position. On the server thread it is dropped when
 * the sender is missing or the "bloom" rate limiter refuses. Otherwise it is handed to
 * StarbloomLogic.upgrade, which does all the distance, ownership and cost checks.
 */
package dev.elsazo.bloom;

import dev.elsazo.network.RateLimiter;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client request to upgrade the starbloom at a position. */
public record StarbloomUpgradePacket(BlockPos pos) {
    public static void write(StarbloomUpgradePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static StarbloomUpgradePacket read(FriendlyByteBuf buf) {
        return new StarbloomUpgradePacket(buf.m_130135_());
    }

    public static void handle(StarbloomUpgradePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !RateLimiter.tryAcquire(player, "bloom", 10)) {
                return;
            }
            StarbloomLogic.upgrade(player, msg.pos());
        });
        // Marked handled at once; the actual work runs later in the queued task.
        ctx.get().setPacketHandled(true);
    }
}
