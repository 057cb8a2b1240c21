/*
 * Carries one guild action from client to server, with an optional target player, number and text,
 * and passes it to GuildManager.handleAction on the server thread once the sender clears the rate
 * limiter.
 */
package dev.elsazo.guild;

import java.util.UUID;
import java.util.function.Supplier;

import dev.elsazo.network.RateLimiter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GuildActionPacket(GuildManager.GuildAction action, UUID player, int value, String text) {

    /**
     * All-zero UUID sent as the target when an action names no player.
     */
    private static final UUID NIL_UUID = new UUID(0, 0);

    public GuildActionPacket(GuildManager.GuildAction action) {
        this(action, NIL_UUID, 0, "");
    }

    public GuildActionPacket(GuildManager.GuildAction action, UUID player) {
        this(action, player, 0, "");
    }

    public static void write(GuildActionPacket packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.action);
        buf.m_130077_(packet.player);
        buf.m_130130_(packet.value);
        buf.m_130072_(packet.text, 32);
    }

    /**
     * Fields must be read in the order write emits them: action, player, value, then text with the
     * same bound of 32.
     */
    public static GuildActionPacket read(FriendlyByteBuf buf) {
        return new GuildActionPacket(buf.m_130066_(GuildManager.GuildAction.class), buf.m_130259_(),
                buf.m_130242_(), buf.m_130136_(32));
    }

    public static void handle(GuildActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> {
            ServerPlayer player = supplier.get().getSender();
            // A null sender or a refused RateLimiter.tryAcquire under the "guild" key drops the
            // action without any reply.
            if (player != null && RateLimiter.tryAcquire(player, "guild", 20)) {
                GuildManager.handleAction(player, packet.action, packet.player, packet.value, packet.text);
            }
        });
        supplier.get().setPacketHandled(true);
    }
}
