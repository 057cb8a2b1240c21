/*
 * Sends a batch of per-player guild tags to the client: encode writes a count and then each tag's
 * fields, decode rebuilds the list in the same field order, and handle hands it to the client tag
 * display on the main thread.
 */
package dev.elsazo.guild;

import dev.elsazo.client.guild.GuildClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Guild tags for a set of players: guild name, colors, emblem glyph and shimmer.
 */
public record GuildTagsPacket(List<GuildTagsPacket.Tag> tags) {

	public record Tag(UUID player, String name, int color, int color2, int emblem, boolean shimmer) {}

	public static void encode(GuildTagsPacket p, FriendlyByteBuf buf) {
		buf.m_130130_(p.tags.size());
		for (Tag t : p.tags) {
			buf.m_130077_(t.player());
			buf.m_130072_(t.name(), 16);
			buf.writeInt(t.color());
			buf.writeInt(t.color2());
			buf.m_130130_(t.emblem() + 1); // -1 (no glyph) → 0
			buf.writeBoolean(t.shimmer());
		}
	}

	public static GuildTagsPacket decode(FriendlyByteBuf buf) {
		// The count is capped, so a header of 10000 yields at most 4096 tags.
		int n = Math.min(buf.m_130242_(), 4096);
		List<Tag> tags = new ArrayList<>();
		// The emblem read subtracts one to undo encode's shift, so 0 comes back as -1 and 6 comes
		// back as emblem 5.
		for (int i = 0; i < n; i++)
			tags.add(new Tag(buf.m_130259_(), buf.m_130136_(16), buf.readInt(), buf.readInt(), buf.m_130242_() - 1, buf.readBoolean()));
		return new GuildTagsPacket(tags);
	}

	public static void handle(GuildTagsPacket p, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuildClient.tags(p)));
		ctx.get().setPacketHandled(true);
	}
}
