/*
 * Carries a shop action from client to server and forwards it to ShopHandler.handleAction on the
 * server thread. Fields are written and read in the same order; shopId uses a limit of 40 on both
 * sides, and price travels as a fixed four-byte int.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.shop.ShopHandler;
import dev.elsazo.shop.ShopHandler.ShopAction;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ShopActionPacket(BlockPos pos, ShopAction action, int amount, boolean buy, String shopId, int price) {


	public static void write(ShopActionPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130064_(packet.pos);
		buffer.m_130068_(packet.action);
		buffer.m_130130_(packet.amount);
		buffer.writeBoolean(packet.buy);
		buffer.m_130072_(packet.shopId, 40);
		buffer.writeInt(packet.price);
	}

	public static ShopActionPacket read(FriendlyByteBuf buffer) {
		return new ShopActionPacket(buffer.m_130135_(), buffer.m_130066_(ShopAction.class),
				buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(40), buffer.readInt());
	}

	public static void handle(ShopActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		contextSupplier.get().enqueueWork(() -> {
			ServerPlayer player = contextSupplier.get().getSender();
			if (player == null) return;
			// Closing is not rate limited.
			if (packet.action != ShopAction.CLOSE && !RateLimiter.tryAcquire(player, "shop", 30)) return;
			ShopHandler.handleAction(player, packet.pos, packet.action,
					packet.amount, packet.buy, packet.shopId, packet.price);
		});
		contextSupplier.get().setPacketHandled(true);
	}

	public BlockPos getPos() { return pos; }
}
