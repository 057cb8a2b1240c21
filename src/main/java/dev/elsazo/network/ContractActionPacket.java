/*
 * Sent by a client to ask the server to refresh, sign or claim a contract tied to one hand; handle
 * dispatches the action to ContractHandler on the main thread.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.stellar.ContractHandler;

public record ContractActionPacket(InteractionHand hand, ContractAction action, String data) {
    /**
     * Only SIGN passes data on; REFRESH and CLAIM ignore it.
     */
    public enum ContractAction {
        REFRESH,
        SIGN,
        CLAIM
    }

    public static void write(ContractActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand);
        buffer.m_130068_(packet.action);
        // data is written and read with the same bound, 40.
        buffer.m_130072_(packet.data, 40);
    }

    public static ContractActionPacket read(FriendlyByteBuf buffer) {
        return new ContractActionPacket(
                buffer.m_130066_(InteractionHand.class),
                buffer.m_130066_(ContractAction.class),
                buffer.m_130136_(40));
    }

    public static void handle(ContractActionPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // getSender is read inside the queued task; a null sender or a refused "contract"
            // limiter slot ends the request without any reply.
            ServerPlayer player = context.get().getSender();

            if (player == null || !RateLimiter.tryAcquire(player, "contract", 20)) {
                return;
            }

            switch (packet.action) {
                case REFRESH -> ContractHandler.sendContractInfo(player, packet.hand);
                case SIGN -> ContractHandler.signContract(player, packet.hand, packet.data);
                case CLAIM -> ContractHandler.claimContract(player, packet.hand);
            }
        });

        // The packet is marked handled at once, while the queued work runs later.
        context.get().setPacketHandled(true);
    }

}
