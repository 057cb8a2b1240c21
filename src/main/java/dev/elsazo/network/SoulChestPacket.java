/*
 * Builds one page of the soul chest's listing on the server and carries it to the client screen.
 * open filters the shared UltimaState souls by a case-insensitive victim-name match, clamps the
 * page, turns each soul into a Row and sends the result to that one player. encode and decode must
 * write and read the fields in the same order. handle passes the decoded packet to SoulChestScreen
 * on the client thread, and allowed gates soul-chest actions by distance, chest ownership and
 * wielder.
 */
package dev.elsazo.network;

import dev.elsazo.client.ultima.SoulChestScreen;
import dev.elsazo.data.Identity;
import dev.elsazo.ultima.SoulChestBlock;
import dev.elsazo.ultima.UltimaService;
import dev.elsazo.ultima.UltimaState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server → client: the state of the soul chest plus one page of stored souls, filtered by
 * the victim-name query.
 */
public record SoulChestPacket(BlockPos pos, boolean ultimaHere, boolean holding, int total, String query, int page, int pages,
        List<Row> rows) {

    /**
     * One listed soul: out is true when the soul has a carrier, and burnedMins is 0 when the soul
     * has no burn time.
     */
    public record Row(UUID id, String victim, String killer, boolean out, int burnedMins) {}

    /**
     * Rows per page. Both the page count and each page's slice in open are computed from it.
     */
    public static final int PAGE_SIZE = 8;

    public static void open(ServerPlayer p, BlockPos pos, String query, int page) {
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        // A null query becomes empty, and an empty query matches every soul.
        String q = query == null ? "" : query.trim().toLowerCase();

        List<UltimaState.Soul> matches = new ArrayList<>();
        for (UltimaState.Soul s : st.souls.values()) {
            if (!q.isEmpty() && !s.victimName.toLowerCase().contains(q)) continue;
            matches.add(s);
        }
        // Ceiling division with at least one page: 17 matches gives (17+7)/8 = 3 pages, and 0
        // matches still gives 1.
        int pages = Math.max(1, (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps a requested page into 0..pages-1, so with 3 pages a request for 9 shows page 2
        // and -1 shows page 0.
        int pageNo = Math.max(0, Math.min(pages - 1, page));

        List<Row> rows = new ArrayList<>();
        // Slice of matches for this page: page 2 of 17 covers indices 16 to 16, the single last
        // soul.
        for (int i = pageNo * PAGE_SIZE; i < Math.min(matches.size(), (pageNo + 1) * PAGE_SIZE); i++) {
            UltimaState.Soul s = matches.get(i);
            long now = p.f_8924_.m_129783_().m_46467_();
            // remaining burn time in whole minutes, rounded up
            int mins = s.burnedUntil > 0 ? (int) Math.max(1, (s.burnedUntil - now + 1199) / 1200L) : 0;
            rows.add(new Row(s.id, s.victimName, s.killerName, s.carrier != null, mins));
        }

        // The two flags depend on where the state puts the item: in a chest owned by this player,
        // or in the inventory of this player as holder.
        boolean here = st.exists && st.where == UltimaState.Where.CHEST && me.equals(st.chestOwner);
        boolean holding = st.exists && st.where == UltimaState.Where.INVENTORY && me.equals(st.holder);
        // total counts every stored soul, not only the matches, and the query is echoed untrimmed.
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SoulChestPacket(pos,
                here, holding, st.souls.size(), query == null ? "" : query, pageNo, pages, rows));
    }

    /**
     * The field order here is the wire format, and decode reads it back in exactly this order.
     */
    public static void encode(SoulChestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        buf.writeBoolean(pkt.ultimaHere);
        buf.writeBoolean(pkt.holding);
        buf.m_130130_(pkt.total);
        // The 32 length bound must match the one decode uses for the same string.
        buf.m_130072_(pkt.query, 32);
        buf.m_130130_(pkt.page);
        buf.m_130130_(pkt.pages);
        // The row count goes first so decode knows how many rows follow.
        buf.m_130130_(pkt.rows.size());
        for (Row r : pkt.rows) {
            buf.m_130077_(r.id);
            buf.m_130072_(r.victim, 32);
            buf.m_130072_(r.killer, 32);
            buf.writeBoolean(r.out);
            buf.m_130130_(r.burnedMins);
        }
    }

    public static SoulChestPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        boolean here = buf.readBoolean();
        boolean holding = buf.readBoolean();
        int total = buf.m_130242_();
        String q = buf.m_130136_(32);
        int page = buf.m_130242_();
        int pages = buf.m_130242_();
        int n = buf.m_130242_();
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments evaluate left to right, so the reads follow the per-row order that encode
            // writes.
            rows.add(new Row(buf.m_130259_(), buf.m_130136_(32), buf.m_130136_(32), buf.readBoolean(), buf.m_130242_()));
        }
        return new SoulChestPacket(pos, here, holding, total, q, page, pages, rows);
    }

    /**
     * enqueueWork moves the work onto the main thread, and DistExecutor keeps the client-only
     * screen class from loading on a server.
     */
    public static void handle(SoulChestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SoulChestScreen.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /** A soul-chest action is only honoured within 8 blocks of a soul chest the player owns, while they are the wielder. */
    public static boolean allowed(ServerPlayer p, BlockPos pos) {
        // 64 is the squared distance, so this is the 8-block limit.
        if (p.m_20238_(pos.m_252807_()) > 64) return false;
        // The block at pos must be a soul chest entity, and the player must be both its owner and
        // the current wielder.
        return p.m_9236_().m_7702_(pos) instanceof SoulChestBlock.ChestEntity c
                && Identity.uuid(p).equals(c.owner())
                && Identity.uuid(p).equals(UltimaState.get(p.f_8924_).wielder);
    }

    /** True if UltimaService finds an online holder. */
    static boolean holderOnline(ServerPlayer p) {
        // True when UltimaService.holderOnline returns a non-null value for this server.
        return UltimaService.holderOnline(p.f_8924_) != null;
    }
}
