package dev.elsazo.shop;

import dev.elsazo.receipt.ReceiptLedger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps a player's running tab at a shop and settles it once, on departure, as a
 * single EMC Deal Receipt instead of one receipt per trade.
 *
 * A {@link Tab} accumulates through {@link #add}; {@link #close} fires on logout,
 * death, dimension change, or walking out of range, and issues one
 * {@link ReceiptLedger} record (type SHOP) covering everything.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ShopTabs {
    /** Settle the tab when the player strays this far from the shop block. */
    static final double WALK_OFF = 12d;

    /**
     * One open session per player at one shop block. EMC totals are BigInteger, so long sessions
     * cannot overflow, and deals counts the calls to add.
     */
    static final class Tab {
        final ResourceKey<Level> dim;
        final BlockPos pos;
        final String shopName;
        final UUID shopOwner;
        final String where;
        final List<ItemStack> shopGave = new ArrayList<>();      // shop -> customer
        final List<ItemStack> customerGave = new ArrayList<>();  // customer -> shop
        BigInteger shopEmc = BigInteger.ZERO;
        BigInteger customerEmc = BigInteger.ZERO;
        int deals;

        Tab(ResourceKey<Level> dim, BlockPos pos, String shopName, UUID shopOwner, String where) {
            this.dim = dim; this.pos = pos; this.shopName = shopName; this.shopOwner = shopOwner; this.where = where;
        }
    }

    /**
     * Keyed by the player's UUID, so a player has at most one open tab at a time.
     */
    private static final Map<UUID, Tab> TABS = new HashMap<>();

    private ShopTabs() {}

    /** Fold one executed shop trade into the player's open tab. {@code shopGave} is which shop
     *  item the customer just received (null if none); {@code customerGave} is what they gave. */
    static void add(ServerPlayer p, ShopBlockEntity be, String where,
                    @Nullable ItemStack shopGave, BigInteger shopEmc,
                    @Nullable ItemStack customerGave, BigInteger customerEmc) {
        Tab t = TABS.get(p.m_20148_());
        // Different shop or different place: settle the old tab before starting a new one.
        if (t != null && (!t.pos.equals(be.m_58899_()) || !t.dim.equals(p.m_9236_().m_46472_()))) {
            close(p);
            t = null;
        }
        if (t == null) {
            t = new Tab(p.m_9236_().m_46472_(), be.m_58899_().m_7949_(), be.ownerName + "'s shop",
                be.owner == null ? new UUID(0, 0) : be.owner, where);
            TABS.put(p.m_20148_(), t);
        }
        merge(t.shopGave, shopGave);
        merge(t.customerGave, customerGave);
        t.shopEmc = t.shopEmc.add(shopEmc);
        t.customerEmc = t.customerEmc.add(customerEmc);
        t.deals++;
    }

    private static void merge(List<ItemStack> into, @Nullable ItemStack s) {
        if (s == null || s.m_41619_()) return;
        for (ItemStack have : into) {
            // Merges into the first entry m_150942_ accepts, so matching trades share one receipt
            // line. Anything unmatched is appended as the stack from m_41777_.
            if (ItemStack.m_150942_(have, s)) { have.m_41769_(s.m_41613_()); return; }
        }
        into.add(s.m_41777_());
    }

    public static boolean hasTab(ServerPlayer p) { return TABS.containsKey(p.m_20148_()); }

    /** Settle the session into one SHOP receipt and give it to the player. Idempotent. */
    public static void close(ServerPlayer p) {
        // Removing before the deals check makes a second call a no-op, so every departure trigger
        // can call this without checking hasTab first.
        Tab t = TABS.remove(p.m_20148_());
        // A tab with no deals is dropped without issuing a receipt.
        if (t == null || t.deals == 0) return;
        ReceiptLedger.Record r = new ReceiptLedger.Record(UUID.randomUUID(), "SHOP", System.currentTimeMillis(),
            t.shopName, t.shopOwner, p.m_36316_().getName(), p.m_20148_(),
            lines(t.shopGave, t.shopEmc), lines(t.customerGave, t.customerEmc), t.where);
        ItemStack slip = ReceiptLedger.issue(p.f_8924_, r);
        if (!p.m_150109_().m_36054_(slip)) p.m_36176_(slip, false);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
            SoundEvents.f_11713_, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    private static List<String> lines(List<ItemStack> items, BigInteger emc) {
        List<String> out = new ArrayList<>();
        for (ItemStack s : items) out.add(ReceiptLedger.describe(s));
        // The EMC line appears only for a positive total. A side that paid nothing in EMC lists
        // only items.
        if (emc.signum() > 0) out.add(ShopService.fmt(emc) + " EMC");
        return out;
    }

    // ---- departure triggers ----

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGHEST priority settles the tab before normal-priority logout listeners run.
        if (event.getEntity() instanceof ServerPlayer p) close(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // HIGHEST priority, as for logout, so the tab settles before normal-priority death
        // listeners.
        if (event.getEntity() instanceof ServerPlayer p) close(p);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) close(p);
    }

    /** Once a second: settle the tab when its player has left the shop's dimension
     *  or walked out of range. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END || TABS.isEmpty() || server.m_129921_() % 20 != 0) return;
        // Iterates a copy of the keys because close() removes entries from TABS during the loop.
        for (UUID id : new ArrayList<>(TABS.keySet())) {
            // Never null here: only the current id can be removed inside the loop.
            Tab t = TABS.get(id);
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) { TABS.remove(id); continue; } // gone since; already settled at logout
            if (!p.m_9236_().m_46472_().equals(t.dim)
                || p.m_20238_(Vec3.m_82512_(t.pos)) > WALK_OFF * WALK_OFF) {
                close(p);
            }
        }
    }
}
