/*
 * Keeps, per owner UUID, a BigInteger pool and sets of controller and pane positions, and persists
 * them as world saved data. get returns the shared instance, handing the storage load for a saved
 * copy and the constructor for a fresh one. of and addPool change entries in the live map, and
 * m_7176_ and load turn that map into and out of an "owners" list of compound tags.
 */
package dev.elsazo.stellar.forcefield;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Server-global ledger of every player's forcefield: the pool, and the positions of their
 * controllers and panes.
 */
public final class ForcefieldLedger extends SavedData {

    public static final int MAX_CONTROLLERS = 5;

    /**
     * Storage key used by get; data saved under any other key is not found, so renaming it starts
     * every owner from an empty entry.
     */
    private static final String NAME = "elsazo_forcefields";

    public static final class Entry {
        public BigInteger pool = BigInteger.ZERO;
        public final Set<BlockPos> controllers = new HashSet<>();
        public final Set<BlockPos> panes = new HashSet<>();
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    public static ForcefieldLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ForcefieldLedger::load, ForcefieldLedger::new, NAME);
    }

    public Entry of(UUID owner) {
        // Looking up an unknown owner inserts an empty Entry, which m_7176_ drops at save time
        // unless it has gained pool or positions.
        return entries.computeIfAbsent(owner, k -> new Entry());
    }

    public Map<UUID, Entry> all() {
        return entries;
    }

    /** Adds to an owner's pool. */
    public void addPool(UUID owner, BigInteger amount) {
        Entry e = of(owner);
        e.pool = e.pool.add(amount);
        // m_77762_ runs after the new sum is stored; amount may be negative, e.g. 10 + (-4) leaves
        // 6.
        m_77762_();
    }

    // ---- persistence ------------------------------------------------------------------------

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        entries.forEach((owner, e) -> {
            // Empty shells don't survive a restart.
            if (e.pool.signum() == 0 && e.controllers.isEmpty() && e.panes.isEmpty()) return;
            CompoundTag t = new CompoundTag();
            t.m_128362_("owner", owner);
            // Written as a decimal string so pools beyond the long range, such as 2^70, are saved
            // in full.
            t.m_128359_("pool", e.pool.toString());
            t.m_128365_("controllers", new LongArrayTag(e.controllers.stream().mapToLong(BlockPos::m_121878_).toArray()));
            t.m_128365_("panes", new LongArrayTag(e.panes.stream().mapToLong(BlockPos::m_121878_).toArray()));
            list.add(t);
        });
        tag.m_128365_("owners", list);
        return tag;
    }

    public static ForcefieldLedger load(CompoundTag tag) {
        ForcefieldLedger l = new ForcefieldLedger();
        for (Tag raw : tag.m_128437_("owners", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            // Duplicate owner records share one Entry: the later pool replaces the earlier one,
            // and positions from both are merged.
            Entry e = l.of(t.m_128342_("owner"));
            try {
                // A malformed pool string throws NumberFormatException and sets the pool to zero
                // instead of aborting the whole load.
                e.pool = new BigInteger(t.m_128461_("pool"));
            } catch (NumberFormatException ex) {
                e.pool = BigInteger.ZERO;
            }
            for (long p : t.m_128467_("controllers")) e.controllers.add(BlockPos.m_122022_(p));
            for (long p : t.m_128467_("panes")) e.panes.add(BlockPos.m_122022_(p));
        }
        return l;
    }
}
