/*
 * Sends a shop's state, listings, items and tags from server to client, where ShopClient.openShop
 * receives the decoded packet on the client thread. Each list is written as a count followed by
 * its elements. read() decodes the scalars in write()'s order before the three lists. String
 * limits are 64 for name, title and owner and 256 for tags on both sides, and read() caps each
 * list count at 64.
 */
package dev.elsazo.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import dev.elsazo.client.shop.ShopClient;
import dev.elsazo.shop.ShopListing;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ShopSyncPacket(BlockPos pos, String name, boolean visible, boolean locked, boolean open, String title, String owner, List<ShopListing> offers, List<ItemStack> items, List<String> tags) {


	public static void write(ShopSyncPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130064_(packet.pos);
		buffer.m_130072_(packet.name, 64);
		buffer.writeBoolean(packet.visible);
		buffer.writeBoolean(packet.locked);
		buffer.writeBoolean(packet.open);
		buffer.m_130072_(packet.title, 64);
		buffer.m_130072_(packet.owner, 64);
		buffer.m_130130_(packet.offers.size());
		// ShopListing writes its own fields, and ShopListing.read must consume exactly those bytes
		// or every field after the offers is read at the wrong place.
		for (ShopListing listing : packet.offers) listing.write(buffer);
		buffer.m_130130_(packet.items.size());
		for (ItemStack item : packet.items) buffer.m_130055_(item);
		buffer.m_130130_(packet.tags.size());
		for (String tag : packet.tags) buffer.m_130072_(tag, 256);
	}

	public static ShopSyncPacket read(FriendlyByteBuf buffer) {
		BlockPos pos = buffer.m_130135_();
		String name = buffer.m_130136_(64);
		boolean visible = buffer.readBoolean();
		boolean locked = buffer.readBoolean();
		boolean open = buffer.readBoolean();
		String title = buffer.m_130136_(64);
		String owner = buffer.m_130136_(64);

		// A sent count above 64 makes this loop read only 64 offers.
		int offerCount = Math.min(buffer.m_130242_(), 64);
		List<ShopListing> offers = new ArrayList<>();
		for (int index = 0; index < offerCount; index++) offers.add(ShopListing.read(buffer));

		int itemCount = Math.min(buffer.m_130242_(), 64);
		List<ItemStack> items = new ArrayList<>();
		for (int index = 0; index < itemCount; index++) items.add(buffer.m_130267_());

		int tagCount = Math.min(buffer.m_130242_(), 64);
		List<String> tags = new ArrayList<>();
		for (int index = 0; index < tagCount; index++) tags.add(buffer.m_130136_(256));

		return new ShopSyncPacket(pos, name, visible, locked, open, title, owner, offers, items, tags);
	}

	public static void handle(ShopSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		contextSupplier.get().enqueueWork(() ->
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShopClient.openShop(packet)));
		contextSupplier.get().setPacketHandled(true);
	}

	public BlockPos getPos() { return pos; }

	public String getName() { return name; }
}
