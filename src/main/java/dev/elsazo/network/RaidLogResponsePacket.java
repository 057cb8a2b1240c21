/*
 * Serves a zone's raid log to its owner on request. The client sends the nested RaidLogRequest
 * with a zone position. The server checks that position against the sender's own zone, takes up to
 * MAX_ENTRIES events and replies with a RaidLogResponsePacket, whose handler opens RaidLogScreen
 * on the client. total carries the full event count, which can be larger than entries.size().
 */
package dev.elsazo.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import dev.elsazo.client.RaidLogScreen;
import dev.elsazo.core.RaidLog;
import dev.elsazo.core.RaidLog.EventType;
import dev.elsazo.core.RaidLog.RaidEvent;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record RaidLogResponsePacket(List<RaidEvent> entries, int total) {

	/**
	 * Upper bound on events per reply; the server slices the event list to it and read() also
	 * clamps to it.
	 */
	public static final int MAX_ENTRIES = 800;

	public static void write(RaidLogResponsePacket packet, FriendlyByteBuf buffer) {
		// The full count before truncation.
		buffer.m_130130_(packet.total);
		buffer.m_130130_(packet.entries.size());
		for (RaidEvent event : packet.entries) {
			buffer.writeLong(event.time());
			buffer.m_130068_(event.type());
			buffer.m_130072_(event.subject(), 64);
			buffer.m_130072_(event.detail(), 64);
			buffer.m_130130_(event.x());
			buffer.m_130130_(event.y());
			buffer.m_130130_(event.z());
		}
	}

	public static RaidLogResponsePacket read(FriendlyByteBuf buffer) {
		int total = buffer.m_130242_();
		// A sent count above 800 still produces at most 800 entries.
		int count = Math.min(MAX_ENTRIES, buffer.m_130242_());
		List<RaidEvent> entries = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			// Order here must mirror write() exactly.
			entries.add(new RaidEvent(buffer.readLong(), buffer.m_130066_(EventType.class),
					buffer.m_130136_(64), buffer.m_130136_(64),
					buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_()));
		}
		return new RaidLogResponsePacket(entries, total);
	}

	public static void handle(RaidLogResponsePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		contextSupplier.get().enqueueWork(() ->
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RaidLogScreen.open(packet)));
		contextSupplier.get().setPacketHandled(true);
	}

	public record RaidLogRequest(BlockPos pos) {

		public static void write(RaidLogRequest packet, FriendlyByteBuf buffer) {
			buffer.m_130064_(packet.pos);
		}

		public static RaidLogRequest read(FriendlyByteBuf buffer) {
			return new RaidLogRequest(buffer.m_130135_());
		}

		public static void handle(RaidLogRequest packet, Supplier<NetworkEvent.Context> contextSupplier) {
			contextSupplier.get().enqueueWork(() -> {
				ServerPlayer player = contextSupplier.get().getSender();
				// Allows at most 5 requests per player per one-second window of server ticks;
				// extra requests are dropped with no reply.
				if (player == null || !RateLimiter.tryAcquire(player, "raidlog", 5)) return;
				// Only the player's own zone, requested from its position and dimension.
				ZoneState zone = ZoneManager.get(player.f_8924_).getZone(PlayerIdentity.getPlayerUuid(player));
				// A request for any other position, or one sent from a dimension other than the
				// zone's, gets no reply.
				if (zone == null || !zone.pos.equals(packet.pos) || !zone.dimension.equals(player.m_9236_().m_46472_()))
					return;

				List<RaidEvent> all = RaidLog.get(player.f_8924_).getEvents(zone.ownerId);
				// Send at most MAX_ENTRIES from the head of the list.
				List<RaidEvent> slice = new ArrayList<>(all.subList(0, Math.min(MAX_ENTRIES, all.size())));
				NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
						new RaidLogResponsePacket(slice, all.size()));
			});
			contextSupplier.get().setPacketHandled(true);
		}
	}
}
