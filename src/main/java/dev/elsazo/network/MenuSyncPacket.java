package dev.elsazo.network;

import dev.elsazo.ultima.SoulChestBlock;
import dev.elsazo.ultima.SoulLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server → Client: one page of the soul ledger's entries plus whether the
 * ledger is currently open in this player's chest or inventory box.
 * <p>
 * On the client the packet opens the screen; since the screen is client-only,
 * the open is deferred via {@link DistExecutor}.
 */
public record MenuSyncPacket(BlockPos pos, boolean boxOpen,
                             boolean soulBoxOpen, int total, String search,
                             int page, int pageCount, List<Entry> entries) {

    /** Entries per page. */
    public static final int PAGE_SIZE = 8;

    /**
     * label carries the entry's killerName and hasTarget is true when the entry has a carrier.
     * ticksLeft holds the rounded burn figure computed in send(), not a raw tick count.
     */
    public record Entry(UUID owner, String name, String label, boolean hasTarget, int ticksLeft) {
    }

    /** Server-side: build `player`'s current view and send it. */
    public static void send(ServerPlayer player, BlockPos pos, String search, int page) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        java.util.UUID self = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);

        // A null or blank search matches every entry. The match is a case-insensitive substring
        // test on the trimmed text, but the untrimmed text is what gets echoed back to the client.
        String query = search == null ? "" : search.trim().toLowerCase();
        List<SoulLedger.SoulEntry> matches = new ArrayList<>();
        for (SoulLedger.SoulEntry e : ledger.souls.values()) {
            if (!query.isEmpty() && !e.victimName.toLowerCase().contains(query)) continue;
            matches.add(e);
        }

        // Ceiling division with at least one page. For example, 17 matches gives (17 + 7) / 8 = 3
        // pages, and 0 matches still gives 1 page.
        int pageCount = Math.max(1, (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // An out-of-range request is pulled into range. With 3 pages, page -1 becomes 0 and page 9
        // becomes 2. The clamped value is the page sent back.
        int clamped = Math.max(0, Math.min(pageCount - 1, page));
        List<Entry> rows = new ArrayList<>();
        int from = clamped * PAGE_SIZE;
        // For the last page of 17 matches, from = 16 and to = 17, so the final page can be short.
        int to = Math.min(matches.size(), from + PAGE_SIZE);
        for (int i = from; i < to; i++) {
            SoulLedger.SoulEntry e = matches.get(i);
            long now = player.f_8924_.m_129783_().m_46467_();
            // Remaining burn in 1200-tick units, rounded up so a running burn never shows 0.
            int burnDays = e.burnedUntil > 0 ? (int) Math.max(1, (e.burnedUntil - now + 1199) / 1200) : 0;
            rows.add(new Entry(e.id, e.victimName, e.killerName, e.carrier != null, burnDays));
        }

        // Open state comes from the ledger: active and held by this player,
        // either in a chest or in the inventory.
        boolean boxOpen = ledger.active && ledger.where == SoulLedger.SoulLocation.CHEST
                && self.equals(ledger.chestOwner);
        boolean soulBoxOpen = ledger.active && ledger.where == SoulLedger.SoulLocation.INVENTORY
                && self.equals(ledger.holder);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MenuSyncPacket(pos, boxOpen, soulBoxOpen, ledger.souls.size(), search == null ? "" : search,
                        clamped, pageCount, rows));
    }

    // ── codec ──────────────────────────────────────────────────────────

    public static void write(MenuSyncPacket p, FriendlyByteBuf b) {
        // The field order here must match read() exactly. Any field added to one method needs the
        // same position in the other.
        b.m_130064_(p.pos);
        b.writeBoolean(p.boxOpen);
        b.writeBoolean(p.soulBoxOpen);
        b.m_130130_(p.total);
        b.m_130072_(p.search, 32);
        b.m_130130_(p.page);
        b.m_130130_(p.pageCount);
        b.m_130130_(p.entries.size());
        for (Entry e : p.entries) {
            b.m_130077_(e.owner);
            b.m_130072_(e.name, 32);
            b.m_130072_(e.label, 32);
            b.writeBoolean(e.hasTarget);
            b.m_130130_(e.ticksLeft);
        }
    }

    public static MenuSyncPacket read(FriendlyByteBuf b) {
        BlockPos pos = b.m_130135_();
        boolean boxOpen = b.readBoolean();
        boolean soulBoxOpen = b.readBoolean();
        int total = b.m_130242_();
        String search = b.m_130136_(32);
        int page = b.m_130242_();
        int pageCount = b.m_130242_();
        int n = b.m_130242_();
        List<Entry> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so reading them in argument
            // order matches the order write() uses for each entry.
            rows.add(new Entry(b.m_130259_(), b.m_130136_(32), b.m_130136_(32), b.readBoolean(),
                    b.m_130242_()));
        }
        return new MenuSyncPacket(pos, boxOpen, soulBoxOpen, total, search, page, pageCount, rows);
    }

    public static void handle(MenuSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The work runs on the client's main thread. The nested supplier means the client-only
        // screen class is only touched when running on the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.ultima.SoulChestScreen.open(packet)));
        ctx.get().setPacketHandled(true);
    }

    /** True only if the player is within 8 blocks of a soul chest they own
     *  and is also the ledger's current wielder. */
    public static boolean canAccess(ServerPlayer player, BlockPos pos) {
        // Each check returns false as soon as it fails. The position must hold a
        // SoulChestBlockEntity, not just any block entity.
        if (player.m_20238_(pos.m_252807_()) > 64.0) return false;
        BlockEntity be = player.m_9236_().m_7702_(pos);
        if (!(be instanceof SoulChestBlock.SoulChestBlockEntity soulChest)) return false;
        java.util.UUID self = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        // This requires the ledger's wielder, which is a different field from the chestOwner and
        // holder that send() uses for the open flags.
        return self.equals(soulChest.getOwner())
                && self.equals(SoulLedger.load(player.f_8924_).wielder);
    }

    /** True while the server has an Ultima Core holder. */
    static boolean hasCore(ServerPlayer player) {
        return dev.elsazo.ultima.UltimaManager.findHolder(player.f_8924_) != null;
    }

    public BlockPos pos() {
        return pos;
    }

    public boolean boxOpen() {
        return boxOpen;
    }

    public boolean soulBoxOpen() {
        return soulBoxOpen;
    }

    public int total() {
        return total;
    }

    public String search() {
        return search;
    }

    public int page() {
        return page;
    }

    public int pageCount() {
        return pageCount;
    }

    public List<Entry> entries() {
        return entries;
    }
}
