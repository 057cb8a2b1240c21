/*
 * Carries one market result from server to client, plus a nested search request going the other
 * way. encode and decode must handle the fields in the same order and with the same string limits:
 * the check stack, a flag and optional stats, the top-seller count and entries, then the row count
 * and rows. decode caps both counts, and handle passes the packet to MarketScreen on the client.
 * Query travels to the server and reruns MarketService.query only while the sender still has a
 * MarketMenu open.
 */
package dev.elsazo.market;

import dev.elsazo.shop.Listing;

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

public record MarketViewPacket(ItemStack check, @Nullable dev.elsazo.market.SalesHistory.Stats stats,
        java.util.List<dev.elsazo.market.SalesHistory.Stats> top, List<MarketService.Row> rows) {
    /**
     * Fields go in the order readStats expects; the BigDecimal values travel as plain strings
     * without exponent, up to 64 characters each.
     */
    private static void writeStats(FriendlyByteBuf buf, dev.elsazo.market.SalesHistory.Stats s) {
        buf.m_130072_(s.key(), 256);
        buf.m_130072_(s.name(), 128);
        buf.m_130130_(s.sales());
        buf.m_130103_(s.units());
        buf.m_130072_(s.avgEmc().toPlainString(), 64);
        buf.m_130072_(s.lowEmc().toPlainString(), 64);
        buf.m_130072_(s.highEmc().toPlainString(), 64);
        buf.m_130072_(s.usualPrice(), 128);
        buf.writeDouble(s.usualPerUnit());
    }

    /**
     * Argument order mirrors writeStats; changing the order or a length limit on only one side
     * shifts every later field in the packet.
     */
    private static dev.elsazo.market.SalesHistory.Stats readStats(FriendlyByteBuf buf) {
        return new dev.elsazo.market.SalesHistory.Stats(buf.m_130136_(256), buf.m_130136_(128),
                buf.m_130242_(), buf.m_130258_(),
                new java.math.BigDecimal(buf.m_130136_(64)), new java.math.BigDecimal(buf.m_130136_(64)),
                new java.math.BigDecimal(buf.m_130136_(64)), buf.m_130136_(128), buf.readDouble());
    }

    /** Variable-width: check stack, optional stats, top sellers and up to 60 rows. */
    public static void encode(MarketViewPacket p, FriendlyByteBuf buf) {
        buf.m_130055_(p.check);
        // The flag tells decode whether a stats block follows.
        buf.writeBoolean(p.stats != null);
        if (p.stats != null) writeStats(buf, p.stats);
        buf.m_130130_(p.top.size());
        for (var s : p.top) writeStats(buf, s);
        buf.m_130130_(p.rows.size());
        for (MarketService.Row r : p.rows) {
            buf.m_130072_(r.owner(), 64);
            buf.m_130072_(r.dim(), 64);
            buf.m_130064_(r.pos());
            buf.m_130130_(r.distance() + 1); // -1 (other dim) → 0
            // Listing.write must stay paired with Listing.read at the same position in decode.
            r.listing().write(buf);
        }
    }

    public static MarketViewPacket decode(FriendlyByteBuf buf) {
        ItemStack check = buf.m_130267_();
        var stats = buf.readBoolean() ? readStats(buf) : null;
        int n = Math.min(buf.m_130242_(), 16); // cap the counts read from the wire
        java.util.List<dev.elsazo.market.SalesHistory.Stats> top = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) top.add(readStats(buf));
        // Rows use the same limit the server trims to, so a valid packet is read in full.
        int size = Math.min(buf.m_130242_(), MarketService.MAX_ROWS);
        List<MarketService.Row> rows = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            MarketService.Row r = new MarketService.Row(
                    buf.m_130136_(64), buf.m_130136_(64), buf.m_130135_(),
                    buf.m_130242_() - 1, Listing.read(buf));
            rows.add(r);
        }
        return new MarketViewPacket(check, stats, top, rows);
    }

    @Nullable
    public dev.elsazo.market.SalesHistory.Stats stats() { return stats; }

    /**
     * enqueueWork moves the update onto the main thread, and DistExecutor runs
     * MarketScreen.receive only on the client dist.
     */
    public static void handle(MarketViewPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.market.MarketScreen.receive(p)));
        ctx.get().setPacketHandled(true);
    }

    /** Client→server: search request for the open market menu. */
    public record Query(String search) {
        /**
         * The search is limited to 48 characters on both the write and the read.
         */
        public static void encode(Query q, FriendlyByteBuf buf) { buf.m_130072_(q.search, 48); }
        public static Query decode(FriendlyByteBuf buf) { return new Query(buf.m_130136_(48)); }
        public static void handle(Query q, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // A query runs only for a player who still has the market open, and only if
                // RateLimiter allows it under the key "market".
                if (p != null && p.f_36096_ instanceof MarketMenu
                        && dev.elsazo.network.RateLimiter.tryAcquire(p, "market", 20)) {
                    // query reads the ghost slot of this same open menu, so an item placed there
                    // overrides the search text.
                    MarketService.query(p, q.search);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
