/*
 * Serves the market: a no-argument /market command and shop-board use both reach open, which shows
 * the market menu and sends the first list of offers. sendListings builds each list from
 * ShopSavedData entries. When the menu's filter slot holds an item, offers are matched by that
 * item's market key. Otherwise they are matched by a text query against the item name or owner
 * name. Results are sorted, cut to maxResults, paired with price statistics from MarketItemStats
 * and sent to that one player as a MarketSyncPacket.
 */
package dev.elsazo.market;

import dev.elsazo.network.NetworkHandler;
import dev.elsazo.shop.ShopListing;
import dev.elsazo.shop.ShopSavedData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class MarketCommands {
    /**
     * MarketSyncPacket.decode also caps listings at 60, so a larger value here would not reach the
     * client.
     */
    public static final int maxResults = 60;
    private MarketCommands() {}

    /**
     * Sends an empty query, so every offer passes unless the filter slot already holds an item.
     */
    public static void open(ServerPlayer player) {
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, unused) -> new MarketMenu(id, inv), Component.m_237115_("gui.elsazo.market.title")));
        sendListings(player, "");
    }

    @SubscribeEvent public static void onCommands(RegisterCommandsEvent event) {
        // The command takes no arguments and reports 1 as its result.
        event.getDispatcher().register(Commands.<CommandSourceStack>m_82127_("market").executes(c -> { open(c.getSource().m_81375_()); return 1; }));
    }

    /**
     * itemId is filled from the path of the shop location's level key, not from the offered item.
     */
    public record Listing(String name, String itemId, BlockPos pos, int distance, ShopListing entry) {}

    public static void sendListings(ServerPlayer player, String query) {
        // The filter stack is a copy of slot 0 only when the player's open menu is a MarketMenu;
        // any other menu gives an empty stack, which switches to text search.
        ItemStack held = player.f_36096_ instanceof MarketMenu market ? market.container.m_8020_(0).m_41777_() : ItemStack.f_41583_;
        String search = query.trim().toLowerCase(java.util.Locale.ROOT);
        String heldItem = held.m_41619_() ? null : MarketItemStats.marketKey(held);
        List<Listing> results = new ArrayList<>();
        for (var entry : ShopSavedData.get(player.f_8924_).getEntries()) {
            var listing = entry.offer();
            var location = entry.location();
            // A filter item overrides the query. With no item, an empty search keeps every offer,
            // and a non-empty one needs a case-insensitive match in either name. For example,
            // query " Iron " becomes "iron" and matches "Iron Ingot" or owner "Ironside".
            if (heldItem != null ? !MarketItemStats.marketKey(listing.item).equals(heldItem)
                    : !search.isEmpty() && !listing.item.m_41786_().getString().toLowerCase(java.util.Locale.ROOT).contains(search)
                    && !entry.ownerName().toLowerCase(java.util.Locale.ROOT).contains(search)) continue;
            // -1 marks a shop in another dimension
            int distance = location.level().equals(player.m_9236_().m_46472_()) ? (int) Math.sqrt(location.pos().m_123331_(player.m_20183_())) : -1;
            results.add(new Listing(entry.ownerName(), location.level().m_135782_().m_135815_(), location.pos(), distance, listing));
        }
        // false sorts before true, so SELL offers come first. Within each group, EMC-only offers
        // go by ascending unit price, and others share Long.MAX_VALUE so they follow. Ties go by
        // distance, with other-dimension shops (-1) placed last.
        results.sort(Comparator.comparing((Listing listing) -> listing.entry().mode != ShopListing.ListingMode.SELL)
                .thenComparing(listing -> listing.entry().isEmcOnly() ? unitPrice(listing.entry()) : BigInteger.valueOf(Long.MAX_VALUE))
                .thenComparingInt(listing -> listing.distance() < 0 ? Integer.MAX_VALUE : listing.distance()));
        // The sublist is copied so the sent list does not keep the full result list behind it.
        if (results.size() > maxResults) results = new ArrayList<>(results.subList(0, maxResults));
        var summary = held.m_41619_() ? null : MarketItemStats.summaryOf(player.f_8924_, held);
        // Top statistics are sent only on the plain view, with no filter item and no query; every
        // other view sends an empty list.
        List<MarketItemStats.PriceSummary> prices = held.m_41619_() && search.isEmpty() ? MarketItemStats.topStats(player.f_8924_, 6) : List.of();
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MarketSyncPacket(held, summary, prices, results));
    }
    /**
     * Integer division truncates: 100 EMC over a count of 3 gives 33. The count is floored at 1 so
     * a zero never divides.
     */
    private static BigInteger unitPrice(ShopListing listing) { return listing.priceEmc.divide(BigInteger.valueOf(Math.max(1, listing.item.m_41613_()))); }
}
