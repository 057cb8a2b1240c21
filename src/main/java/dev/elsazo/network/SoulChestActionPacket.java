/*
 * Carries a soul chest action from client to server, applies it through UltimaManager, then sends
 * the chest view back with MenuSyncPacket. The rate limit and MenuSyncPacket.canAccess are checked
 * before any action, so a rejected packet gets neither an effect nor a view. Only TAKE_SOUL reads
 * playerId; label and slot are just passed on to the reply.
 */
package dev.elsazo.network;

import java.util.UUID;
import java.util.function.Supplier;

import dev.elsazo.ultima.UltimaManager;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public record SoulChestActionPacket(BlockPos pos, ChestAction action, UUID playerId, String label, int slot) {

	public enum ChestAction { STORE, TAKE, TAKE_SOUL, DEPOSIT, VIEW }

	public static void write(SoulChestActionPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130064_(packet.pos);
		buffer.m_130068_(packet.action);
		buffer.m_130077_(packet.playerId);
		buffer.m_130072_(packet.label, 32);
		buffer.m_130130_(packet.slot);
	}

	public static SoulChestActionPacket read(FriendlyByteBuf buffer) {
		return new SoulChestActionPacket(buffer.m_130135_(), buffer.m_130066_(ChestAction.class),
				buffer.m_130259_(), buffer.m_130136_(32), buffer.m_130242_());
	}

	public static void handle(SoulChestActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		contextSupplier.get().enqueueWork(() -> {
			ServerPlayer player = contextSupplier.get().getSender();
			// Allows at most 20 soul chest packets per player per second.
			if (player == null || !RateLimiter.tryAcquire(player, "soulchest", 20)) return;
			if (!MenuSyncPacket.canAccess(player, packet.pos)) return;

			// Each action yields whether it did something. DEPOSIT counts as done when unbindSouls
			// returns more than 0, and VIEW always counts as done.
			boolean result = switch (packet.action) {
				case STORE      -> UltimaManager.storeInSoulChest(player);
				case TAKE       -> UltimaManager.retrieveFromChest(player);
				case TAKE_SOUL  -> UltimaManager.claimFreeSoul(player, packet.playerId);
				case DEPOSIT    -> UltimaManager.unbindSouls(player) > 0;
				case VIEW       -> true;
			};

			// VIEW plays no sound and shows no message.
			if (packet.action != ChestAction.VIEW) {
				player.m_9236_().m_5594_(null, packet.pos,
						result ? SoundEvents.f_215740_ : SoundEvents.f_12507_, SoundSource.BLOCKS, 0.8F, 0.8F);
				if (!result) {
					player.m_5661_(Component.m_237115_("message.elsazo.soul_chest.nothing")
							.m_130940_(ChatFormatting.GRAY), true);
				}
			}
			// Send the chest view back to the player.
			MenuSyncPacket.send(player, packet.pos, packet.label, packet.slot);
		});
		contextSupplier.get().setPacketHandled(true);
	}

	public BlockPos getPos() { return pos; }
}
