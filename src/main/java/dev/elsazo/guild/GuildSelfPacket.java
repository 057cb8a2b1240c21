/*
 * Moves one guild summary from server to client: encode writes the name, color, perk-level array
 * and recall ticks, decode reads them back in that same order, and handle passes the result to the
 * client guild view on the main thread.
 */
package dev.elsazo.guild;

import dev.elsazo.client.guild.GuildClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The receiving player's own guild: name, color, perk levels and recall ticks. */
public record GuildSelfPacket(String guild, int color, int[] levels, int recallTicks) {

	public static void encode(GuildSelfPacket p, FriendlyByteBuf buf) {
		buf.m_130072_(p.guild, 16);
		buf.writeInt(p.color);
		buf.m_130089_(p.levels);
		buf.m_130130_(p.recallTicks);
	}

	public static GuildSelfPacket decode(FriendlyByteBuf buf) {
		// Java evaluates constructor arguments left to right, so the reads happen in exactly the
		// order encode wrote the fields.
		return new GuildSelfPacket(buf.m_130136_(16), buf.readInt(), buf.m_130116_(16), buf.m_130242_());
	}

	public static void handle(GuildSelfPacket p, Supplier<NetworkEvent.Context> ctx) {
		// The lambda runs only on the client, so a dedicated server never touches GuildClient.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuildClient.self(p)));
		ctx.get().setPacketHandled(true);
	}
}
