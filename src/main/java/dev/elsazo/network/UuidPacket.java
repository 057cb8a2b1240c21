/*
 * Sends a player UUID from server to client. On the client thread, the handler stores it with
 * PlayerUuidHolder.setPlayerUuid, and DistExecutor keeps that call from running on a server.
 */
package dev.elsazo.network;

import java.util.UUID;
import java.util.function.Supplier;

import dev.elsazo.client.PlayerUuidHolder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record UuidPacket(UUID playerId) {

	public static void write(UuidPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130077_(packet.playerId);
	}

	public static UuidPacket read(FriendlyByteBuf buffer) {
		return new UuidPacket(buffer.m_130259_());
	}

	public static void handle(UuidPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		// Queued work runs on the receiving side's main thread, not on the network thread.
		contextSupplier.get().enqueueWork(() ->
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
						() -> PlayerUuidHolder.setPlayerUuid(packet.playerId)));
		contextSupplier.get().setPacketHandled(true);
	}
}
