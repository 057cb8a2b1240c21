package dev.elsazo.data;

import dev.elsazo.CommonConfig;
import dev.elsazo.ElsaZo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.proxy.IEMCProxy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The world ledger: every Core, chest and book row, the player states, pending
 * EMC, personas and the audit trail. One instance per world, stored in the
 * overworld data storage.
 */
public final class ZoneManager extends SavedData {
    /**
     * This is also the name get() passes when looking the registry up, so it must stay the same
     * for a world's saved registry to be found again.
     */
    public static final String NAME = "elsazo_registry";

    /**
     * Once the log holds this many entries, each new entry drops the oldest one.
     */
    private static final int AUDIT_CAP = 5000;

    // Server tick counter, advanced once per tick and saved with the registry.
    private long serverTicks;

    /**
     * Any negative value means no override, because scaleCooldown() only honours values >= 0. A zero
     * override is valid.
     */
    private long cooldownOverride = -1L; // -1 when no override is set.

    // ---- records --------------------------------------------------------------------------------------------------
    private final Map<UUID, ZoneState> cores = new HashMap<>();
    /**
     * Insertion order is kept, so getChests() and the saved list follow it. load re-inserts in
     * saved order, so the order survives a reload.
     */
    private final Map<ChestKey, ChestLocation> chests = new LinkedHashMap<>();
    /**
     * Insertion order is kept, as for chests.
     */
    private final Map<UUID, ClaimEntry> books = new LinkedHashMap<>();

    // Derived indexes, rebuilt from `books` and never persisted.
    private final Map<ItemInfo, List<ClaimEntry>> booksByItem = new HashMap<>();
    /**
     * A key is present only while that owner has at least one row. unindex removes emptied lists,
     * which lets hasAnyBook use containsKey.
     */
    private final Map<UUID, List<ClaimEntry>> booksByOwner = new HashMap<>();

    /**
     * An entry is created on the first progressOf() call and is saved from then on.
     */
    private final Map<UUID, PlayerProgress> players = new HashMap<>();

    // EMC granted while offline, delivered on join.
    private final Map<UUID, BigInteger> pendingEmcDelta = new HashMap<>();

    // Items given back at respawn, one ListTag of item NBT per player.
    private final Map<UUID, ListTag> respawnStash = new HashMap<>();

    // Stars' EMC queued per victim, with the player (if any) who receives it.
    public record StarTransfer(@Nullable UUID target) {}
        
    /**
     * Each victim has at most one pending drain. Queueing again replaces the earlier beneficiary.
     */
    private final Map<UUID, StarTransfer> pendingStarDrain = new HashMap<>();

    // Personas: a real player played under several identities (see {@link PlayerIdentity}).
    // Only non-default persona indexes are stored; each persona's EMC is parked here.
    private final Map<UUID, Integer> personaIndex = new HashMap<UUID, Integer>();
    /**
     * Keyed by persona identity UUID, not by the account UUID.
     */
    private final Map<UUID, BigInteger> personaEmc = new HashMap<UUID, BigInteger>();

    // The conscience. Bounded; oldest entries fall off.
    private final List<String> audit = new ArrayList<>();

    // ---- access ---------------------------------------------------------------------------------------------------

    public static ZoneManager get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ZoneManager::load, ZoneManager::new, NAME);
    }

    public long now() {
        return serverTicks;
    }

    public void tick() {
        serverTicks++;
        // This is true once every 256 ticks (256, 512, ...). The tick counter alone therefore
        // triggers m_77762_ only that often.
        if ((serverTicks & 0xFF) == 0) { // periodic, cheap
            m_77762_();
        }
    }
    // ---- cores ----------------------------------------------------------------------------------------------------

    public @Nullable ZoneState getZone(UUID owner) {
        return cores.get(owner);
    }

    public boolean hasCore(UUID owner) {
        return cores.containsKey(owner);
    }

    public List<ZoneState> allZones() {
        // The cached copy is unmodifiable and is handed out unchanged until coresChanged() clears
        // it.
        List<ZoneState> s = snapshot;
        if (s == null) s = snapshot = List.copyOf(cores.values());
        return s;
    }

    public void addZone(ZoneState core) {
        // Keyed by owner, so one Core per owner. Putting a second Core for the same owner replaces
        // the first.
        cores.put(core.ownerId, core);
        coresChanged();
        m_77762_();
    }

    public @Nullable ZoneState removeZone(UUID owner) {
        ZoneState r = cores.remove(owner);
        coresChanged();
        m_77762_();
        return r;
    }

    /** Cell size exponent: 64-block buckets. A lookup hashes a position onto one bucket and scans just that. */
    private static final int CELL_SHIFT = 6;

    /** How far outside a Core's own zone it must still appear in the grid. */
    public static final int INDEX_MARGIN = 16;

    /**
     * This field and the two below are not written by m_7176_. A null here means rebuild on the
     * next allZones().
     */
    private transient @Nullable List<ZoneState> snapshot;

    /** dimension → cell → Cores registered in it. */
    private transient @Nullable Map<ResourceKey<Level>, Map<Long, List<ZoneState>>> index;

    /** The tick of the last index rebuild. */
    private transient long indexBuiltAt = Long.MIN_VALUE;

    /** A Core changed. Invalidate the snapshot and index; rebuild lazily on next query. */
    private void coresChanged() {
        snapshot = null;
        index = null;
    }

    private Map<ResourceKey<Level>, Map<Long, List<ZoneState>>> index() {
        // Rebuilt when invalidated or older than 600 ticks.
        if (index == null || serverTicks - indexBuiltAt > 600L) {
            Map<ResourceKey<Level>, Map<Long, List<ZoneState>>> idx = new HashMap<>();
            // Index by the BIGGEST zone a Core could have, not its current one:
            // a Core growing into range must already be visible everywhere it
            // eventually will be.
            int max = CommonConfig.maxZoneSize.get();
            for (ZoneState c : cores.values()) {
                // cell range = half extent + INDEX_MARGIN, shifted down to cells
                int h = ZoneGeometry.halfRange(Math.max(c.zoneSize, max)) + INDEX_MARGIN;
                // The upper bound reaches block pos + h + 1. That block lands in the next cell
                // when pos + h is 63 modulo 64.
                int x0 = (c.pos.m_123341_() - h) >> CELL_SHIFT, x1 = (c.pos.m_123341_() + h + 1) >> CELL_SHIFT;
                int z0 = (c.pos.m_123343_() - h) >> CELL_SHIFT, z1 = (c.pos.m_123343_() + h + 1) >> CELL_SHIFT;
                Map<Long, List<ZoneState>> cells = idx.computeIfAbsent(c.dimension, k -> new HashMap<>());
                for (int cx = x0; cx <= x1; cx++) {
                    for (int cz = z0; cz <= z1; cz++) {
                        // Keys must be built with the same ChunkPos.m_45589_ call that both zonesNear
                        // lookups use, or lookups miss.
                        cells.computeIfAbsent(ChunkPos.m_45589_(cx, cz), k -> new ArrayList<>(2)).add(c);
                    }
                }
            }
            // The index is published only after it is fully built.
            index = idx;
            indexBuiltAt = serverTicks;
        }
        return index;
    }

    /**
     * Cores whose zone could contain {@code (x, z)} - the Cores registered in
     * the single cell holding that point.
     */
    public List<ZoneState> zonesNear(ResourceKey<Level> dim, double x, double z) {
        // This returns the index's own list, not a copy, so callers must not modify it. Its Cores
        // only might contain the point, so callers still test containment.
        Map<Long, List<ZoneState>> cells = index().get(dim);
        if (cells == null) return List.of();
        // The position is floored before shifting so negative coordinates land in the right cell.
        // For x = -0.5, a plain cast gives 0, while floor gives -1, which is cell -1.
        List<ZoneState> list = cells.get(ChunkPos.m_45589_((((int) Math.floor(x)) >> CELL_SHIFT), ((int) Math.floor(z) >> CELL_SHIFT)));
        return list == null ? List.of() : list;
    }

    /** Cores within {@code range} blocks of a point - for machine sweeps, same grid, more cells. */
    public List<ZoneState> zonesNear(ResourceKey<Level> dim, double x, double z, double range) {
        // One cell is enough here. Every Core is registered INDEX_MARGIN blocks beyond its largest
        // zone, so any Core that near the point is already in the point's cell.
        if (range <= INDEX_MARGIN) return zonesNear(dim, x, z);
        Map<Long, List<ZoneState>> cells = index().get(dim);
        if (cells == null) return List.of();
        // Duplicates are removed here, because a Core appears in every cell it spans. First-seen
        // order is kept.
        LinkedHashSet<ZoneState> out = new LinkedHashSet<>();
        int x0 = ((int) Math.floor(x - range)) >> CELL_SHIFT, x1 = ((int) Math.floor(x + range)) >> CELL_SHIFT;
        int z0 = ((int) Math.floor(z - range)) >> CELL_SHIFT, z1 = ((int) Math.floor(z + range)) >> CELL_SHIFT;
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++) {
                List<ZoneState> list = cells.get(ChunkPos.m_45589_(cx, cz));
                if (list != null) out.addAll(list);
            }
        // Unlike the three-argument zonesNear, this result is a fresh list.
        return new ArrayList<>(out);
    }

    /** The Core whose zone contains {@code pos}, if any - cells only, no fallback walk. */
    public @Nullable ZoneState getZoneAt(ResourceKey<Level> dim, BlockPos pos) {
        // The +0.5 puts the query at the block centre, and flooring it returns the block's own
        // coordinate.
        for (ZoneState c : zonesNear(dim, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5))
            if (c.isWithinZone(pos)) return c;
        return null;
    }

    /** True if a Core at {@code centre} with {@code size} would overlap any existing core's reserved square plus the minimum gap. */
    public boolean overlapsZone(ResourceKey<Level> dim, BlockPos centre, int size, @Nullable UUID exclude) {
        for (ZoneState c : cores.values()) {
            if (exclude != null && c.ownerId.equals(exclude)) continue;
            // Existing Cores are treated at their largest possible size, matching the index, so a
            // new Core cannot sit where a neighbour could later grow. The candidate is tested at
            // its given size.
            int reserved = Math.max(c.zoneSize, CommonConfig.maxZoneSize.get());
            if (!c.dimension.equals(dim)) continue;
            if (ZoneGeometry.overlaps(centre, size, c.pos, reserved, CommonConfig.minZoneGap.get())) return true;
        }
        return false;
    }
    // ---- chests ---------------------------------------------------------------------------------------------------

    public @Nullable ChestLocation locationOf(ChestKey key) {
        return chests.get(key);
    }

    public void addChest(ChestLocation chest) {
        chests.put(chest.key, chest);
        m_77762_();
    }

    public void removeChest(ChestKey key) {
        chests.remove(key);
        m_77762_();
    }

    /** All chests of one owner, sorted by tier, then by index. */
    public List<ChestLocation> chestsOf(UUID owner) {
        return chests.values().stream()
                .filter(c -> c.key.owner().equals(owner))
                .sorted(Comparator.<ChestLocation>comparingInt(c -> c.key.tier().ordinal())
                        .thenComparingInt(c -> c.key.index()))
                .collect(Collectors.toList());
    }

    public List<ChestLocation> getChests() {
        return new ArrayList<>(chests.values());
    }

    public int countOwned(UUID owner, ChestTier tier) {
        int n = 0;
        for (ChestKey k : chests.keySet()) if (k.owner().equals(owner) && k.tier() == tier) n++;
        return n;
    }

    public int nextIndex(UUID owner, ChestTier tier) {
        int i = 1;
        while (chests.containsKey(new ChestKey(owner, tier, i))) i++;
        return i;
    }
    // ---- books ----------------------------------------------------------------------------------------------------

    public @Nullable ClaimEntry claimEntry(UUID bookId) {
        return books.get(bookId);
    }

    public void addEntry(ClaimEntry row) {
        // The replaced row may carry a different info or owner. It is unindexed first so the new
        // row is never listed twice.
        ClaimEntry old = books.put(row.claimId, row);
        if (old != null) unindex(old);
        index(row);
        m_77762_();
    }

    public void removeClaim(UUID bookId) {
        ClaimEntry old = books.remove(bookId);
        if (old != null) unindex(old);
        m_77762_();
    }

    /** Whether this owner currently has any book row at all. */
    public boolean hasAnyBook(UUID owner) {
        // This counts claimed and unclaimed rows alike.
        return booksByOwner.containsKey(owner);
    }

    /** Hand a book row to another owner, keeping its bookId and value. */
    public void reassign(ClaimEntry row, UUID owner) {
        // Must run before the owner changes, because unindex finds the row under row.ownerId.
        // Running it afterwards would leave the row under the old owner.
        unindex(row);
        row.ownerId = owner;
        index(row);
        m_77762_();
    }

    private void index(ClaimEntry row) {
        // unindex relies on info and owner being unchanged since this call. Changing either field
        // outside reassignBook or putBook leaves stale entries.
        booksByItem.computeIfAbsent(row.item, k -> new ArrayList<>()).add(row);
        booksByOwner.computeIfAbsent(row.ownerId, k -> new ArrayList<>()).add(row);
    }

    private void unindex(ClaimEntry row) {
        List<ClaimEntry> byItem = booksByItem.get(row.item);
        if (byItem != null && byItem.remove(row) && byItem.isEmpty()) booksByItem.remove(row.item);
        List<ClaimEntry> byOwner = booksByOwner.get(row.ownerId);
        if (byOwner != null && byOwner.remove(row) && byOwner.isEmpty()) booksByOwner.remove(row.ownerId);
    }

    public List<ClaimEntry> allEntries() {
        return new ArrayList<>(books.values());
    }

    public List<ClaimEntry> claimsOf(UUID owner) {
        List<ClaimEntry> out = new ArrayList<>();
        for (ClaimEntry r : booksByOwner.getOrDefault(owner, List.of()))
            if (r.isClaimed() && r.ownerId.equals(owner)) out.add(r);
        return out;
    }

    public List<ClaimEntry> booksInChest(ChestKey key) {
        List<ClaimEntry> out = new ArrayList<>();
        // This scans every book row.
        for (ClaimEntry r : books.values())
            if (r.isClaimed() && key.equals(r.home)) out.add(r);
        return out;
    }

    /**
     * May {@code player} bind an item of type {@code info}? True only if they own
     * a claimed book of exactly that item type. This is the whole authorization
     * story: no list to maintain, can't drift from the data.
     */
    public boolean isAllowed(UUID player, ItemInfo info) {
        // Lookup and comparison both use the getPersistentInfo form, so a row matches only if its
        // info was stored in that form.
        ItemInfo cleaned = IEMCProxy.INSTANCE.getPersistentInfo(info);
        for (ClaimEntry r : booksByItem.getOrDefault(cleaned, List.of())) {
            if (r.isClaimed() && r.ownerId.equals(player) && r.item.equals(cleaned)) return true;
        }
        return false;
    }

    public boolean isAllowed(UUID player, ItemStack stack) {
        // An empty stack is never authorized.
        return !stack.m_41619_() && isAllowed(player, ItemInfo.fromStack(stack));
    }
    // ---- players --------------------------------------------------------------------------------------------------

    public PlayerProgress progressOf(UUID player) {
        // This creates and keeps a default state without calling m_77762_.
        return players.computeIfAbsent(player, p -> new PlayerProgress());
    }

    public BigInteger getBankEmc(UUID player) {
        return pendingEmcDelta.getOrDefault(player, BigInteger.ZERO);
    }

    public void creditEmc(UUID player, BigInteger delta) {
        // Repeated grants add to one running total.
        pendingEmcDelta.merge(player, delta, BigInteger::add);
        m_77762_();
    }

    /** Claim and clear the pending total. */
    public BigInteger pendingEmcOf(UUID player) {
        // This returns ZERO when nothing is pending and calls m_77762_ only when an entry was
        // removed.
        BigInteger v = pendingEmcDelta.remove(player);
        if (v != null) m_77762_();
        return v == null ? BigInteger.ZERO : v;
    }

    // ---- personas -------------------------------------------------------------------------------------------------

    /** The active persona index for {@code real}; 0 - the real identity - when
     *  they have never switched. */
    public int activePersonaIndex(UUID real) {
        return personaIndex.getOrDefault(real, 0);
    }

    /** {@link PlayerIdentity#getPlayerUuid}'s backing lookup. */
    public UUID resolveId(UUID real) {
        return PlayerIdentity.personaOf(real, activePersonaIndex(real));
    }

    public void setPersona(UUID real, int index) {
        // Index 0 or below is the account itself, so no entry is kept and personaIndex() falls
        // back to 0.
        if (index <= 0) personaIndex.remove(real); else personaIndex.put(real, index);
        m_77762_();
    }

    /** A parked persona's stored EMC, {@code null} when none was stored. */
    public @Nullable BigInteger loadEmc(UUID identity) {
        return personaEmc.get(identity);
    }

    public void saveEmc(UUID identity, BigInteger emc) {
        personaEmc.put(identity, emc);
        m_77762_();
    }

    // ---- star hunt drain ------------------------------------------------------------------------------------------

    /** Queue a Stars drain for this victim; {@code beneficiary} may be {@code null}. */
    public void transferZone(UUID victim, @Nullable UUID beneficiary) {
        pendingStarDrain.put(victim, new StarTransfer(beneficiary));
        m_77762_();
    }

    public @Nullable StarTransfer starTransferOf(UUID victim) {
        StarTransfer d = pendingStarDrain.remove(victim);
        if (d != null) m_77762_();
        return d;
    }

    public void addKeptItem(UUID player, ItemStack stack) {
        // Repeated stashes append to the same list until keptItems clears it.
        respawnStash.computeIfAbsent(player, p -> new ListTag()).add(stack.m_41739_(new CompoundTag()));
        m_77762_();
    }

    public List<ItemStack> keptItems(UUID player) {
        ListTag list = respawnStash.remove(player);
        List<ItemStack> out = new ArrayList<>();
        if (list != null) {
            for (Tag t : list) {
                // Stacks for which m_41619_() is true are left out of the result.
                ItemStack s = ItemStack.m_41712_((CompoundTag) t);
                if (!s.m_41619_()) out.add(s);
            }
            m_77762_();
        }
        return out;
    }

    // ---- audit ----------------------------------------------------------------------------------------------------

    public void log(String line) {
        // The stored entry looks like "[t=1234] text". The log line omits the tick prefix.
        String entry = "[t=" + serverTicks + "] " + line;
        audit.add(entry);
        if (audit.size() > AUDIT_CAP) audit.remove(0);
        ElsaZo.LOGGER.info("[audit] {}", line);
        m_77762_();
    }

    public List<String> getAuditLog() {
        // A copy is returned so callers cannot alter the stored log.
        return List.copyOf(audit);
    }

    // ---- cooldown override ----------------------------------------------------------------------------------------

    /** The override when one is set (>= 0), otherwise {@code own}. */
    public long scaleCooldown(long own) {
        return cooldownOverride >= 0 ? cooldownOverride : own;
    }

    public long getWeaponCooldownOverride() {
        return cooldownOverride;
    }

    public void setWeaponCooldownOverride(long ticks) {
        this.cooldownOverride = ticks;
        m_77762_();
    }

    // ---- serialization --------------------------------------------------------------------------------------------

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128356_("ticks", serverTicks);
        tag.m_128356_("cooldownOverride", cooldownOverride);
        ListTag coreList = new ListTag();
        cores.values().forEach(c -> coreList.add(c.save(new CompoundTag())));
        tag.m_128365_("cores", coreList);
        ListTag chestList = new ListTag();
        chests.values().forEach(c -> chestList.add(c.save(new CompoundTag())));
        tag.m_128365_("chests", chestList);
        ListTag bookList = new ListTag();
        books.values().forEach(b -> bookList.add(b.save(new CompoundTag())));
        tag.m_128365_("books", bookList);
        CompoundTag pl = new CompoundTag();
        players.forEach((u, s) -> pl.m_128365_(u.toString(), s.save(new CompoundTag())));
        tag.m_128365_("players", pl);
        CompoundTag pending = new CompoundTag();
        // Stored as a decimal string because the value can exceed a long.
        pendingEmcDelta.forEach((u, v) -> pending.m_128359_(u.toString(), v.toString()));
        tag.m_128365_("pendingEmc", pending);
        CompoundTag stash = new CompoundTag();
        respawnStash.forEach((u, l) -> stash.m_128365_(u.toString(), l.m_6426_()));
        tag.m_128365_("respawnStash", stash);
        CompoundTag drains = new CompoundTag();
        pendingStarDrain.forEach((u, d) -> {
            CompoundTag e = new CompoundTag();
            // The "to" key is absent when there is no beneficiary, and load reads absence as null.
            if (d.target() != null) e.m_128362_("to", d.target());
            drains.m_128365_(u.toString(), e);
        });
        tag.m_128365_("starDrains", drains);
        CompoundTag personas = new CompoundTag();
        // Only positive indexes exist in this map.
        personaIndex.forEach((u, n) -> personas.m_128405_(u.toString(), n));
        tag.m_128365_("personas", personas);
        CompoundTag parked = new CompoundTag();
        personaEmc.forEach((u, v) -> parked.m_128359_(u.toString(), v.toString()));
        tag.m_128365_("personaEmc", parked);
        ListTag auditList = new ListTag();
        audit.forEach(line -> auditList.add(StringTag.m_129297_(line)));
        tag.m_128365_("audit", auditList);
        return tag;
    }

    public static ZoneManager load(CompoundTag tag) {
        ZoneManager r = new ZoneManager();
        r.serverTicks = tag.m_128454_("ticks");
        // A tag without this key loads as no override.
        r.cooldownOverride = tag.m_128441_("cooldownOverride") ? tag.m_128454_("cooldownOverride") : -1L;
        // 10 is the NBT compound tag type. The audit list below uses 8, the string type.
        for (Tag t : tag.m_128437_("cores", 10)) {
            ZoneState c = ZoneState.load((CompoundTag) t);
            r.cores.put(c.ownerId, c);
        }
        for (Tag t : tag.m_128437_("chests", 10)) {
            ChestLocation c = ChestLocation.load((CompoundTag) t);
            r.chests.put(c.key, c);
        }
        for (Tag t : tag.m_128437_("books", 10)) {
            ClaimEntry row = ClaimEntry.load((CompoundTag) t);
            if (row != null) {
                r.books.put(row.claimId, row);
                // The derived book indexes are rebuilt here, since they are never saved.
                r.index(row);
            } else { // the row's item no longer exists - drop it
                ElsaZo.LOGGER.warn("Dropping Registry row for an item that no longer exists: {}", t);
            }
        }
        CompoundTag pl = tag.m_128469_("players");
        for (String k : pl.m_128431_()) r.players.put(UUID.fromString(k), PlayerProgress.load(pl.m_128469_(k)));
        CompoundTag pending = tag.m_128469_("pendingEmc");
        for (String k : pending.m_128431_())
            r.pendingEmcDelta.put(UUID.fromString(k), new BigInteger(pending.m_128461_(k)));
        CompoundTag stash = tag.m_128469_("respawnStash");
        for (String k : stash.m_128431_())
            r.respawnStash.put(UUID.fromString(k), stash.m_128437_(k, 10));
        CompoundTag drains = tag.m_128469_("starDrains");
        for (String k : drains.m_128431_()) {
            CompoundTag e = drains.m_128469_(k);
            r.pendingStarDrain.put(UUID.fromString(k),
                new StarTransfer(e.m_128403_("to") ? e.m_128342_("to") : null));
        }
        CompoundTag personas = tag.m_128469_("personas");
        for (String k : personas.m_128431_())
            r.personaIndex.put(UUID.fromString(k), personas.m_128451_(k));
        CompoundTag parked = tag.m_128469_("personaEmc");
        for (String k : parked.m_128431_())
            r.personaEmc.put(UUID.fromString(k), new BigInteger(parked.m_128461_(k)));
        for (Tag t : tag.m_128437_("audit", 8)) r.audit.add(t.m_7916_());
        return r;
    }
}
