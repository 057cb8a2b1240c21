/*
 * Defines two network messages. MarketSyncPacket goes from server to client and carries the filter
 * stack, an optional summary for that item, a list of price summaries and the shop listings. The
 * nested SearchPacket goes from client to server and carries a search query. Each encode must
 * write fields in exactly the order its decode reads them. handle queues work on the main thread
 * and passes the data to MarketScreen only on the client. SearchPacket's handler calls
 * MarketCommands.sendListings again, which answers with a fresh MarketSyncPacket.
 */
package dev.elsazo.market;

import dev.elsazo.network.RateLimiter;
import dev.elsazo.shop.ShopListing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

public record MarketSyncPacket(ItemStack stack, @Nullable MarketItemStats.PriceSummary selected, List<MarketItemStats.PriceSummary> prices, List<MarketCommands.Listing> listings) {
    /**
     * The BigDecimal fields are sent as plain strings of at most 64 characters, which avoids
     * exponent notation; readPrice parses them back with new BigDecimal in the same order.
     */
    private static void writePrice(FriendlyByteBuf buf, MarketItemStats.PriceSummary stats) {
        buf.m_130072_(stats.key(), 256); buf.m_130072_(stats.name(), 128); buf.m_130130_(stats.salesCount()); buf.m_130103_(stats.salesVolume());
        buf.m_130072_(stats.averagePrice().toPlainString(), 64); buf.m_130072_(stats.minPrice().toPlainString(), 64); buf.m_130072_(stats.maxPrice().toPlainString(), 64);
        buf.m_130072_(stats.barterItem(), 128); buf.writeDouble(stats.barterRate());
    }
    private static MarketItemStats.PriceSummary readPrice(FriendlyByteBuf buf) {
        return new MarketItemStats.PriceSummary(buf.m_130136_(256), buf.m_130136_(128), buf.m_130242_(), buf.m_130258_(), new BigDecimal(buf.m_130136_(64)), new BigDecimal(buf.m_130136_(64)), new BigDecimal(buf.m_130136_(64)), buf.m_130136_(128), buf.readDouble());
    }
    public static void encode(MarketSyncPacket packet, FriendlyByteBuf buf) {
        // A boolean comes before the optional summary, so decode knows whether to read one.
        buf.m_130055_(packet.stack); buf.writeBoolean(packet.selected != null); if (packet.selected != null) writePrice(buf, packet.selected);
        buf.m_130130_(packet.prices.size()); for (MarketItemStats.PriceSummary price : packet.prices) writePrice(buf, price);
        buf.m_130130_(packet.listings.size());
        // Distance is shifted by one so that -1 (other dimension) is sent as 0
        for (MarketCommands.Listing listing : packet.listings) { buf.m_130072_(listing.name(), 64); buf.m_130072_(listing.itemId(), 64); buf.m_130064_(listing.pos()); buf.m_130130_(listing.distance() + 1); listing.entry().write(buf); }
    }
    public static MarketSyncPacket decode(FriendlyByteBuf buf) {
        // The read counts are capped at 16 prices and 60 listings. sendListings produces at most 6
        // prices and maxResults (60) listings.
        ItemStack stack = buf.m_130267_(); MarketItemStats.PriceSummary selected = buf.readBoolean() ? readPrice(buf) : null; int count = Math.min(buf.m_130242_(), 16); List<MarketItemStats.PriceSummary> prices = new ArrayList<>();
        for (int i = 0; i < count; i++) prices.add(readPrice(buf)); count = Math.min(buf.m_130242_(), 60); List<MarketCommands.Listing> listings = new ArrayList<>();
        // Subtracting 1 undoes the shift done in encode: 0 decodes to -1, and a sent 5 decodes to
        // 4.
        for (int i = 0; i < count; i++) listings.add(new MarketCommands.Listing(buf.m_130136_(64), buf.m_130136_(64), buf.m_130135_(), buf.m_130242_() - 1, ShopListing.read(buf)));
        return new MarketSyncPacket(stack, selected, prices, listings);
    }
    /**
     * The packet is marked handled right away; the queued work runs later on the main thread.
     */
    public static void handle(MarketSyncPacket packet, Supplier<NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> dev.elsazo.client.market.MarketScreen.setMarketInfo(packet))); ctx.get().setPacketHandled(true); }
    public record SearchPacket(String query) {
        /**
         * The query is limited to 48 characters on both write and read.
         */
        public static void encode(SearchPacket packet, FriendlyByteBuf buf) { buf.m_130072_(packet.query, 48); }
        public static SearchPacket decode(FriendlyByteBuf buf) { return new SearchPacket(buf.m_130136_(48)); }
        /**
         * Listings are sent only when the sender exists, still has a MarketMenu open, and
         * RateLimiter allows a "market" request with the value 20.
         */
        public static void handle(SearchPacket packet, Supplier<NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> { ServerPlayer player = ctx.get().getSender(); if (player != null && player.f_36096_ instanceof MarketMenu && RateLimiter.tryAcquire(player, "market", 20)) MarketCommands.sendListings(player, packet.query); }); ctx.get().setPacketHandled(true); }
    }
}
