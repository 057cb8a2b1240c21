/*
 * Collects each player's shop transactions into one in-memory session per shop and turns a
 * finished session into a receipt item. record is called once per transaction. It reuses the
 * player's session when the shop position and dimension match; otherwise it ends the old session
 * first and opens a new one. endSession removes the session and issues a receipt through
 * ReceiptSavedData only when at least one transaction was counted. Logout, death, dimension change
 * and a once-a-second distance check all call endSession, so the static sessions map is the state
 * shared by record and the event handlers.
 */
package dev.elsazo.shop;

import dev.elsazo.receipt.ReceiptSavedData;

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
 * Groups a player's shop transactions into one session per shop - and one receipt:
 * several purchases at the same shop end up on a single receipt that lists
 * everything that changed hands.
 *
 * <p>Sessions are kept in memory only.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ShopSessions {

    // Walk a few steps away and you have left the shop.
    static final double MAX_DISTANCE = 12.0;

    /**
     * One open sitting at one shop: identity fields fixed when it opens, plus running totals that
     * record adds to on every call.
     */
    static final class ShopSession {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final String title;
        final java.util.UUID owner;
        /**
         * Holds the side argument of the record call that opened the session; later transactions
         * in the same session never change it.
         */
        final String note;

        /**
         * Entries are merged by addStack, so a stack matching an existing entry grows that entry
         * instead of adding a line.
         */
        final List<ItemStack> items = new ArrayList<>();
        final List<ItemStack> payments = new ArrayList<>();
        BigInteger emcGiven = BigInteger.ZERO;
        BigInteger emcReceived = BigInteger.ZERO;
        /**
         * Counts record calls; endSession issues no receipt while it is zero.
         */
        int transactions;

        ShopSession(ResourceKey<Level> dimension, BlockPos pos, String title,
                    java.util.UUID owner, String note) {
            this.dimension = dimension;
            this.pos = pos;
            this.title = title;
            this.owner = owner;
            this.note = note;
        }
    }

    /**
     * Keyed by the UUID from m_20148_, so a player has at most one open session at a time.
     */
    private static final Map<java.util.UUID, ShopSession> sessions = new HashMap<>();

    private ShopSessions() {
    }

    // ---- recording transactions ----

    static void record(ServerPlayer player, ShopBlockEntity shop, String side,
                       @Nullable ItemStack item, BigInteger emcGiven,
                       @Nullable ItemStack payment, BigInteger emcReceived) {
        ShopSession session = sessions.get(player.m_20148_());
        // A different shop means a different receipt.
        if (session != null && !(session.pos.equals(shop.m_58899_())
                && session.dimension.equals(player.m_9236_().m_46472_()))) {
            // Ending here issues the previous shop's receipt before the new session is created, so
            // one receipt never mixes two shops.
            endSession(player);
            session = null;
        }
        if (session == null) {
            // A null shop.owner falls back to new UUID(0, 0), and an ownerName X gives the title
            // "X's shop".
            session = new ShopSession(player.m_9236_().m_46472_(),
                    shop.m_58899_().m_7949_(),
                    shop.ownerName + "'s shop",
                    shop.owner != null ? shop.owner : new java.util.UUID(0, 0),
                    side);
            sessions.put(player.m_20148_(), session);
        }
        addStack(session.items, item);
        addStack(session.payments, payment);
        // Totals are BigInteger, so many large amounts add up without overflow. Both amount
        // arguments must be non-null, and a zero leaves the totals unchanged.
        session.emcGiven = session.emcGiven.add(emcGiven);
        session.emcReceived = session.emcReceived.add(emcReceived);
        session.transactions++;
    }

    /**
     * Skips a null stack and any stack for which m_41619_ is true. The first kept entry that
     * ItemStack.m_150942_ matches is grown by m_41769_ with the new count; if none matches, the
     * result of m_41777_ is appended as a new entry.
     */
    private static void addStack(List<ItemStack> list, @Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        for (ItemStack kept : list) {
            if (ItemStack.m_150942_(kept, stack)) {
                kept.m_41769_(stack.m_41613_());
                return;
            }
        }
        list.add(stack.m_41777_());
    }

    /**
     * True from the first record call until endSession or the tick cleanup removes the entry.
     */
    public static boolean isTracking(ServerPlayer player) {
        return sessions.containsKey(player.m_20148_());
    }

    // ---- closing a session ----

    /** Ends a sitting and hands over its receipt, if anything actually happened. */
    public static void endSession(ServerPlayer player) {
        // The entry is removed before the zero check, so even an empty session is discarded, and a
        // second call for the same player returns at once.
        ShopSession session = sessions.remove(player.m_20148_());
        if (session == null || session.transactions == 0) return; // nothing to show

        // items with emcGiven form the first entry list and payments with emcReceived the second;
        // the note is the side string from the session's first transaction.
        ReceiptSavedData.ReceiptRecord record = new ReceiptSavedData.ReceiptRecord(
                UUID.randomUUID(),
                "SHOP",
                System.currentTimeMillis(),
                session.title,
                session.owner,
                player.m_36316_().getName(),
                player.m_20148_(),
                describeEntries(session.items, session.emcGiven),
                describeEntries(session.payments, session.emcReceived),
                session.note);
        ItemStack receipt = ReceiptSavedData.issue(player.f_8924_, record);
        // When m_36054_ returns false, the receipt goes to m_36176_ instead, so a failed add still
        // hands it over.
        if (!player.m_150109_().m_36054_(receipt)) {
            player.m_36176_(receipt, false);
        }
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11713_, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** Turns a session's stacks and EMC into the lines a receipt shows. */
    private static List<String> describeEntries(List<ItemStack> items, BigInteger emc) {
        List<String> lines = new ArrayList<>();
        for (ItemStack stack : items) {
            lines.add(ReceiptSavedData.describe(stack));
        }
        // Adds an EMC line only for a positive total, so 0 leaves just the item lines, while 1500
        // adds ShopHandler.formatNumber(1500) followed by " EMC".
        if (emc.signum() > 0) {
            lines.add(ShopHandler.formatNumber(emc) + " EMC");
        }
        return lines;
    }

    // ---- when do you stop shopping? ----

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Highest priority makes the receipt get issued before lower-priority handlers of the
        // logout event run.
        if (event.getEntity() instanceof ServerPlayer player) {
            endSession(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Also at highest priority, so the receipt is handed over before lower-priority death
        // handlers run.
        if (event.getEntity() instanceof ServerPlayer player) {
            endSession(player);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Ends the session right away instead of waiting up to a second for the tick check, which
        // would also catch the dimension mismatch.
        if (event.getEntity() instanceof ServerPlayer player) {
            endSession(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Works only in the END phase and returns at once when no session is open.
        if (event.phase != TickEvent.Phase.END || sessions.isEmpty()) return;
        // Passes only when m_129921_ is divisible by 20: a value of 40 runs the check, 41 returns.
        if (server.m_129921_() % 20 != 0) return; // once a second

        // Loops over a copy of the keys because endSession and the missing-player branch remove
        // entries during the loop; removing through the live key set's iteration would throw
        // ConcurrentModificationException.
        for (java.util.UUID id : new ArrayList<>(sessions.keySet())) {
            ShopSession session = sessions.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A player that m_11259_ does not find loses the session without any receipt.
            if (player == null) {
                sessions.remove(id);
                continue;
            }
            // Compares against MAX_DISTANCE * MAX_DISTANCE = 144, so m_20238_ must yield a squared
            // distance: a value of 169 (13 blocks) ends the session, 100 keeps it. A different
            // dimension ends it regardless of distance.
            boolean away = !player.m_9236_().m_46472_().equals(session.dimension)
                    || player.m_20238_(Vec3.m_82512_(session.pos)) > MAX_DISTANCE * MAX_DISTANCE;
            if (away) {
                endSession(player);
            }
        }
    }
}
