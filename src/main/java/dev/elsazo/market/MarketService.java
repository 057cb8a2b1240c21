/*
 * Serves the market menu: the "market" command calls open(), which shows the screen and runs an
 * empty query, and query() rebuilds one player's results whenever a search arrives. query()
 * filters every ShopLedger offer, either by the item in the menu's ghost slot or by text, then
 * ranks and trims the rows, adds SalesHistory statistics, and sends it all to that player as one
 * MarketViewPacket.
 */
package dev.elsazo.market;

import dev.elsazo.network.EmcNetwork;
import dev.elsazo.shop.Listing;
import dev.elsazo.shop.ShopLedger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/** Opens the market container and answers its queries with matching shop listings. */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class MarketService {
    private MarketService() {}

    public static void open(ServerPlayer p) {
        NetworkHooks.openScreen(p, new SimpleMenuProvider(
                (id, inv, pl) -> new MarketMenu(id, inv),
                Component.m_237115_("gui.elsazo.market.title")));
        // An empty search fills the new screen with unfiltered listings and, when no item is
        // inspected, the best-seller summary.
        MarketService.query(p, "");
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.<CommandSourceStack>m_82127_("market")
                .executes(ctx -> {
                    open(ctx.getSource().m_81375_());
                    return 1;
                }));
    }

    public static final int MAX_ROWS = 60;

    /** Look up by the ghost slot's stack, or, with no item, filter by item or owner name. */
    public static void query(ServerPlayer p, String search) {
        // A copy of the ghost slot stack; if the player's f_36096_ is not a MarketMenu, the
        // fallback stack is used.
        net.minecraft.world.item.ItemStack check =
                p.f_36096_ instanceof MarketMenu m ? m.ghost.m_8020_(0).m_41777_() : net.minecraft.world.item.ItemStack.f_41583_;
        String q = search.trim().toLowerCase(java.util.Locale.ROOT);
        // A non-null key switches matching to item identity, and the search text is then ignored.
        String key = check.m_41619_() ? null : SalesHistory.key(check);
        List<Row> rows = new ArrayList<>();
        for (ShopLedger.Offer offer : ShopLedger.get(p.f_8924_).allOffers()) {
            Listing l = offer.listing();
            boolean match = key != null
                    ? SalesHistory.key(l.item).equals(key)
                    : q.isEmpty() || l.item.m_41786_().getString().toLowerCase(java.util.Locale.ROOT).contains(q)
                    || offer.ownerName().toLowerCase(java.util.Locale.ROOT).contains(q);
            if (!match) continue;
            // Truncated square root of m_123331_ between shop and player; shops in another
            // dimension get -1.
            int dist = offer.where().dim().equals(p.m_9236_().m_46472_())
                    ? (int) Math.sqrt(offer.where().pos().m_123331_(p.m_20183_())) : -1;
            rows.add(new Row(offer.ownerName(), offer.where().dim().m_135782_().m_135815_(), offer.where().pos(), dist, l));
        }
        // Since false sorts before true, SELL listings lead; listings not priced in EMC rank at
        // Long.MAX_VALUE per unit, behind EMC-priced ones, and distance -1 becomes
        // Integer.MAX_VALUE so other-dimension shops come last.
        rows.sort(Comparator
                // sells first, then cheapest EMC per unit, then nearest
                .comparing((Row r) -> r.listing().mode != Listing.Mode.SELL)
                .thenComparing(r -> r.listing().emcPrice()
                        ? each(r.listing()) : java.math.BigInteger.valueOf(Long.MAX_VALUE))
                .thenComparingInt(r -> r.distance() < 0 ? Integer.MAX_VALUE : r.distance()));
        // Trimming after the sort keeps the 60 best-ranked rows.
        if (rows.size() > MAX_ROWS) rows = new ArrayList<>(rows.subList(0, MAX_ROWS));
        dev.elsazo.market.SalesHistory.Stats stats = check.m_41619_()
                ? null : dev.elsazo.market.SalesHistory.stats(p.f_8924_, check);
        // Unfiltered, with no item inspected: lead with the current top six best-sellers.
        java.util.List<dev.elsazo.market.SalesHistory.Stats> top = check.m_41619_() && q.isEmpty()
                ? dev.elsazo.market.SalesHistory.top(p.f_8924_, 6) : java.util.List.of();
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new MarketViewPacket(check, stats, top, rows));
    }

    public record Row(String owner, String dim, BlockPos pos, int distance, Listing listing) {}

    /**
     * Integer division with the divisor clamped to at least 1: a price of 100 over m_41613_() of 3
     * gives 33, and 0 divides by 1.
     */
    private static java.math.BigInteger each(Listing l) {
        return l.priceEmc.divide(java.math.BigInteger.valueOf(Math.max(1, l.item.m_41613_())));
    }
}
