/*
 * Keeps a time-ordered log of market sales in saved world data and derives per-item price
 * summaries from it, keyed by marketKey. record appends a sale and caps the log at 20000 entries.
 * summaryOf and topStats read a cached summary map, building it first only if it has not been
 * built since this instance was created. The server tick handler rebuilds the map every 6000
 * ticks, and each rebuild first drops sales older than KEEP_MS. Sales are written as a list of
 * compound tags, and load parses them back.
 */
package dev.elsazo.market;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Recent market sales, retained for two weeks. From the same records, per-item read-only stats
 * are derived (cached, recomputed every 6000 server ticks).
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class MarketItemStats extends SavedData {

    private static final String NAME = "elsazo_market";
    /** Keep two weeks of sale records. */
    public static final long KEEP_MS = 14L * 24 * 60 * 60 * 1000;
    /**
     * Hard cap on the log regardless of age: record drops the oldest entries until at most this
     * many remain.
     */
    private static final int MAX_SALES = 20000;
    /**
     * At the standard 20 ticks per second this is five minutes between rebuilds.
     */
    private static final int RECOMPUTE_TICKS = 6000;

    /** One completed sale, paid either in EMC (emc>0) or with a price item. */
    record Sale(long time, String key, String itemId, String name, int count,
                BigInteger emc, String priceId, String priceName, int priceCount) {}

    /** Derived, read-only per-item report. */
    public record PriceSummary(String key, String name, int salesCount, long salesVolume,
                        BigDecimal averagePrice, BigDecimal minPrice, BigDecimal maxPrice,
                        String barterItem, double barterRate) {}

    /**
     * Oldest first, because record appends at the tail using the current time and load keeps the
     * saved order; recompute's front-only expiry depends on this ordering.
     */
    private final ArrayDeque<Sale> sales = new ArrayDeque<>();
    /**
     * Not written by the save method; a computedAt of zero means the map has never been built,
     * which triggers the lazy build in the readers.
     */
    private transient Map<String, PriceSummary> stats = new HashMap<>();
    private transient long computedAt;

    public static MarketItemStats get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(MarketItemStats::load, MarketItemStats::new, NAME);
    }

    /** View key for an item: registry id plus a hash of its NBT, ignoring damage and repair cost. */
    public static String marketKey(ItemStack stack) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String id = rl == null ? "?" : rl.toString();
        if (!stack.m_41782_()) return id;
        CompoundTag t = stack.m_41783_().m_6426_();
        // Damage and RepairCost are removed so that worn or repaired copies of the same item share
        // one key; if no other data remains, the bare id is returned.
        t.m_128473_("Damage");
        t.m_128473_("RepairCost");
        // Example: an enchanted sword becomes its id followed by "#" and the hex hash of the
        // remaining tag's text.
        return t.m_128456_() ? id : id + "#" + Integer.toHexString(t.toString().hashCode());
    }

    /** Record a completed sale. */
    public static void record(MinecraftServer server, ItemStack goods, BigInteger emc, ItemStack priceItem) {
        MarketItemStats h = get(server);
        ResourceLocation gid = ForgeRegistries.ITEMS.getKey(goods.m_41720_());
        // An empty price stack gets an empty priceId and priceName, which recompute reads as "not
        // a barter sale".
        ResourceLocation pid = priceItem.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(priceItem.m_41720_());
        // A null EMC is stored as zero, so later signum checks never see null.
        h.sales.addLast(new Sale(System.currentTimeMillis(), marketKey(goods),
                gid == null ? "?" : gid.toString(), goods.m_41786_().getString(), goods.m_41613_(),
                emc == null ? BigInteger.ZERO : emc,
                pid == null ? "" : pid.toString(),
                priceItem.m_41619_() ? "" : priceItem.m_41786_().getString(), priceItem.m_41613_()));
        while (h.sales.size() > MAX_SALES) h.sales.removeFirst();
        h.m_77762_();
    }

    @Nullable
    public static PriceSummary summaryOf(MinecraftServer server, ItemStack item) {
        MarketItemStats h = get(server);
        // After the first build, results can lag new sales by up to one rebuild interval.
        if (h.computedAt == 0) h.recompute();
        return h.stats.get(marketKey(item));
    }

    /** Up to n tracked items, most total units sold first. */
    public static List<PriceSummary> topStats(MinecraftServer server, int n) {
        MarketItemStats h = get(server);
        if (h.computedAt == 0) h.recompute();
        List<PriceSummary> all = new ArrayList<>(h.stats.values());
        // Sorted by total units sold, descending; ties keep no defined order.
        all.sort((a, b) -> Long.compare(b.salesVolume(), a.salesVolume()));
        return all.subList(0, Math.min(n, all.size()));
    }

    private void recompute() {
        long cut = System.currentTimeMillis() - KEEP_MS;
        // Expiry only checks the front, so it stops at the first record still inside the window.
        while (!sales.isEmpty() && sales.peekFirst().time() < cut) { sales.removeFirst(); m_77762_(); }
        Map<String, List<Sale>> byKey = new HashMap<>();
        for (Sale s : sales) byKey.computeIfAbsent(s.key(), k -> new ArrayList<>()).add(s);
        Map<String, PriceSummary> out = new HashMap<>();
        byKey.forEach((key, list) -> {
            long units = 0;
            long emcUnits = 0;
            BigDecimal emcTotal = BigDecimal.ZERO;
            BigDecimal low = null;
            BigDecimal high = null;
            Map<String, long[]> barter = new HashMap<>(); // priceId -> {items paid, units bought}
            Map<String, String> barterName = new HashMap<>();
            for (Sale s : list) {
                units += s.count();
                if (s.emc().signum() > 0) {
                    // Unit price is rounded to two places, and a count of zero is treated as one.
                    // Example: 1000 EMC for 3 items gives 333.33.
                    BigDecimal each = new BigDecimal(s.emc())
                            .divide(BigDecimal.valueOf(Math.max(1, s.count())), 2, RoundingMode.HALF_UP);
                    emcTotal = emcTotal.add(new BigDecimal(s.emc()));
                    emcUnits += s.count();
                    low = low == null || each.compareTo(low) < 0 ? each : low;
                    high = high == null || each.compareTo(high) > 0 ? each : high;
                } else if (!s.priceId().isEmpty()) {
                    long[] b = barter.computeIfAbsent(s.priceId(), k -> new long[2]);
                    b[0] += s.priceCount();
                    b[1] += s.count();
                    barterName.put(s.priceId(), s.priceName());
                }
            }
            // Weighted by quantity: 100 EMC for 1 unit plus 900 EMC for 3 units gives 1000/4 =
            // 250.00, while min and max are 100.00 and 300.00.
            BigDecimal avg = emcUnits == 0 ? BigDecimal.ZERO
                    : emcTotal.divide(BigDecimal.valueOf(emcUnits), 2, RoundingMode.HALF_UP);
            String usual = "";
            double per = 0;
            long bestUnits = 0;
            for (Map.Entry<String, long[]> e : barter.entrySet()) {
                // Picks the price item that bought the most units; the strict comparison lets the
                // first one met win a tie, and HashMap order is unspecified. Example: 6 paid for 4
                // units gives a rate of 1.5.
                if (e.getValue()[1] > bestUnits) {
                    bestUnits = e.getValue()[1];
                    usual = barterName.get(e.getKey());
                    per = e.getValue()[0] / (double) e.getValue()[1];
                }
            }
            // The display name comes from the newest sale, since each group keeps deque order.
            Sale last = list.get(list.size() - 1);
            out.put(key, new PriceSummary(key, last.name(), list.size(), units, avg,
                    low == null ? BigDecimal.ZERO : low, high == null ? BigDecimal.ZERO : high, usual, per));
        });
        // The whole map is swapped in at once, so readers never see a half-built map.
        stats = out;
        computedAt = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filtering on the END phase makes the check run once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % RECOMPUTE_TICKS == 0) get(event.getServer()).recompute();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // EMC is stored as a decimal string because a BigInteger can exceed a long.
        ListTag list = new ListTag();
        for (Sale s : sales) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("T", s.time());
            t.m_128359_("K", s.key());
            t.m_128359_("I", s.itemId());
            t.m_128359_("N", s.name());
            t.m_128405_("C", s.count());
            t.m_128359_("E", s.emc().toString());
            t.m_128359_("PI", s.priceId());
            t.m_128359_("PN", s.priceName());
            t.m_128405_("PC", s.priceCount());
            list.add(t);
        }
        tag.m_128365_("Sales", list);
        return tag;
    }

    private static MarketItemStats load(CompoundTag tag) {
        MarketItemStats h = new MarketItemStats();
        // Type 10 is the NBT compound tag, so only compound entries are read.
        ListTag list = tag.m_128437_("Sales", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            BigInteger emc;
            // A missing or malformed EMC string becomes zero, so that sale then counts as barter
            // or units only.
            try {
                emc = new BigInteger(t.m_128461_("E"));
            } catch (NumberFormatException e) {
                emc = BigInteger.ZERO;
            }
            h.sales.addLast(new Sale(t.m_128454_("T"), t.m_128461_("K"), t.m_128461_("I"),
                    t.m_128461_("N"), t.m_128451_("C"), emc, t.m_128461_("PI"),
                    t.m_128461_("PN"), t.m_128451_("PC")));
        }
        return h;
    }
}
