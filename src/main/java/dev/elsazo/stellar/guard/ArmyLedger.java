/*
 * Keeps one Army record per owner UUID in a single saved-data object and converts the whole map to
 * NBT and back. get fetches the shared instance from the server's data storage under NAME,
 * building it through load or the empty constructor. of and find hand out the live Army objects,
 * which callers change in place. m_7176_ writes every army as one compound in an "armies" list,
 * and load reads the same keys back, so a new Army field needs a matching write and read.
 */
package dev.elsazo.stellar.guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every owner's guard army, kept as overworld saved data and keyed by the owner's UUID.
 */
public final class ArmyLedger extends SavedData {
    /**
     * The saved-data key passed to get; changing it means get no longer finds armies saved under
     * the old name.
     */
    private static final String NAME = "elsazo_armies";

    /** How guard pay is counted; {@link #tier()} is -1 for NONE. */
    public enum Currency {
        NONE, BITS, STELLARITE, CELESTIUM;

        /**
         * Ordinal minus one gives NONE -1, BITS 0, STELLARITE 1 and CELESTIUM 2. Reordering the
         * constants shifts these tiers and also the ordinals written to disk.
         */
        public int tier() { return ordinal() - 1; }

        /**
         * Any out-of-range ordinal, such as 7 or -1, falls back to NONE instead of throwing, so an
         * unexpected saved value still loads.
         */
        public static Currency byOrdinal(int i) {
            return i >= 0 && i < values().length ? values()[i] : NONE;
        }
    }

    public enum Role {
        /**
         * Saved by ordinal, but load turns only 1 into SENTRY and every other value into PATROL.
         */
        PATROL, SENTRY;
    }

    /** One posted marker: its role and how many sentries it holds. */
    public static final class Marker {
        public Role role = Role.PATROL;
        public int sentries;
    }

    /** One roster slot. {@code guard} is null when no guard holds it. */
    public static final class Slot {
        @Nullable public UUID guard;
        /** Game time before the slot's guard may respawn. */
        public long respawnAt;
        /** Game time the holder was last sighted. */
        public long lastSeen;
        @Nullable public BlockPos lastPos;
    }

    public static final class Army {
        /** The dimension this army stands watch in. */
        @Nullable public ResourceKey<Level> dim;
        @Nullable public BlockPos barracks;
        public boolean celestiumBarracks;
        public Currency currency = Currency.NONE;
        public long stored;            // banked pay
        public Currency paidTier = Currency.NONE;
        public int paidGuards;         // the roster size the current payment covers
        public long paidUntil;         // when the current payment runs out
        /** How many guards the owner asked to muster. */
        public int guardCount;
        public int responders; // how many closest guards answer the leader's own calls
        public TargetMode mode = TargetMode.EVERYONE_NOT_ALLY;
        /** Guard names. */
        public final List<String> names = new ArrayList<>();
        /**
         * Keyed by a long written as "pos". Saving writes entries in iteration order and loading
         * re-inserts them in that order, so marker order survives a restart.
         */
        public final LinkedHashMap<Long, Marker> markers = new LinkedHashMap<>();
        /**
         * Keyed by the string saved as "key"; insertion order round-trips the same way as markers.
         */
        public final LinkedHashMap<String, Slot> roster = new LinkedHashMap<>();

        public long megaStored;
        public long megaPaidUntil;
        public String ownerName = ""; // the owner's name
        public boolean voidHeart;
        public boolean megaOff;
        public long megaPausedLeft;
        public long megaOnAt;
        /**
         * These three arrays are parallel: index i of each describes the same entry and is saved
         * under the keys "mega" + i, "megaRespawn" + i and "megaSeen" + i.
         */
        public final UUID[] megas = new UUID[3];
        public final long[] megaRespawnAt = new long[3];
        public final long[] megaSeen = new long[3];

        /**
         * The cap depends only on the barracks kind: 100 with celestium barracks, otherwise 20.
         */
        public int pool() { return celestiumBarracks ? 100 : 20; }
    }

    private final Map<UUID, Army> armies = new HashMap<>();

    /**
     * Returns the one instance held by the server's data storage, loading it on first access or
     * creating an empty ledger if nothing is saved.
     */
    public static ArmyLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(ArmyLedger::load, ArmyLedger::new, NAME);
    }

    /**
     * Unlike find, this never returns null: the first lookup for an owner inserts a fresh Army
     * with default fields.
     */
    public Army of(UUID owner) { return armies.computeIfAbsent(owner, o -> new Army()); }

    @Nullable public Army find(UUID owner) { return armies.get(owner); }

    /**
     * The returned map is the ledger's own, not a copy, so edits through it change what is saved.
     */
    public Map<UUID, Army> all() { return armies; }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        armies.forEach((owner, army) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("owner", owner);
            // The dimension is written as its resource location string, and the barracks position
            // as a single long that BlockPos rebuilds on load.
            if (army.dim != null) t.m_128359_("dim", army.dim.m_135782_().toString());
            if (army.barracks != null) t.m_128356_("barracks", army.barracks.m_121878_());
            t.m_128379_("celestium", army.celestiumBarracks);
            t.m_128405_("currency", army.currency.ordinal());
            t.m_128356_("stored", army.stored);
            t.m_128405_("paidTier", army.paidTier.ordinal());
            t.m_128405_("paidGuards", army.paidGuards);
            t.m_128356_("paidUntil", army.paidUntil);
            t.m_128405_("guards", army.guardCount);
            t.m_128405_("responders", army.responders);
            t.m_128405_("mode", army.mode.ordinal());
            ListTag names = new ListTag();
            army.names.forEach(n -> names.add(StringTag.m_129297_(n)));
            t.m_128365_("names", names);
            ListTag markers = new ListTag();
            army.markers.forEach((pos, m) -> {
                CompoundTag mt = new CompoundTag();
                mt.m_128356_("pos", pos);
                mt.m_128405_("role", m.role.ordinal());
                mt.m_128405_("sentries", m.sentries);
                markers.add(mt);
            });
            t.m_128365_("markers", markers);
            ListTag roster = new ListTag();
            army.roster.forEach((key, slot) -> {
                CompoundTag st = new CompoundTag();
                st.m_128359_("key", key);
                // A null guard writes no "guard" key; load checks for it and restores null.
                if (slot.guard != null) st.m_128362_("guard", slot.guard);
                st.m_128356_("respawnAt", slot.respawnAt);
                st.m_128356_("lastSeen", slot.lastSeen);
                if (slot.lastPos != null) st.m_128356_("lastPos", slot.lastPos.m_121878_());
                roster.add(st);
            });
            t.m_128365_("roster", roster);
            t.m_128356_("megaStored", army.megaStored);
            t.m_128359_("ownerName", army.ownerName);
            t.m_128356_("megaPaidUntil", army.megaPaidUntil);
            t.m_128379_("voidHeart", army.voidHeart);
            t.m_128379_("megaOff", army.megaOff);
            t.m_128356_("megaPausedLeft", army.megaPausedLeft);
            t.m_128356_("megaOnAt", army.megaOnAt);
            // The bound of 3 must match the length of the three mega arrays declared in Army.
            for (int i = 0; i < 3; i++) {
                if (army.megas[i] != null) t.m_128362_("mega" + i, army.megas[i]);
                t.m_128356_("megaRespawn" + i, army.megaRespawnAt[i]);
                t.m_128356_("megaSeen" + i, army.megaSeen[i]);
            }
            list.add(t);
        });
        tag.m_128365_("armies", list);
        return tag;
    }

    public static ArmyLedger load(CompoundTag tag) {
        ArmyLedger ledger = new ArmyLedger();
        // 10 = compound tag, 8 = string tag
        for (Tag element : tag.m_128437_("armies", 10)) {
            CompoundTag t = (CompoundTag) element;
            // Going through of merges repeated owner entries into one Army: later scalars
            // overwrite earlier ones, names are appended again, and markers or roster slots with
            // equal keys are replaced.
            Army army = ledger.of(t.m_128342_("owner"));
            if (t.m_128441_("dim")) {
                army.dim = ResourceKey.m_135785_(Registries.f_256858_,
                        ResourceLocation.parse(t.m_128461_("dim")));
            }
            // A missing "barracks" key loads as null instead of the position decoded from a
            // default long.
            army.barracks = t.m_128441_("barracks") ? BlockPos.m_122022_(t.m_128454_("barracks")) : null;
            army.celestiumBarracks = t.m_128471_("celestium");
            // A missing currency key reads as 0, which byOrdinal maps to NONE.
            army.currency = Currency.byOrdinal(t.m_128451_("currency"));
            army.stored = t.m_128454_("stored");
            army.paidTier = Currency.byOrdinal(t.m_128451_("paidTier"));
            army.paidGuards = t.m_128451_("paidGuards");
            army.paidUntil = t.m_128454_("paidUntil");
            army.guardCount = t.m_128451_("guards");
            army.responders = t.m_128451_("responders");
            army.mode = TargetMode.byOrdinal(t.m_128451_("mode"));
            for (Tag n : t.m_128437_("names", 8)) army.names.add(n.m_7916_());
            for (Tag e : t.m_128437_("markers", 10)) {
                CompoundTag mt = (CompoundTag) e;
                Marker m = new Marker();
                m.role = mt.m_128451_("role") == 1 ? Role.SENTRY : Role.PATROL;
                m.sentries = mt.m_128451_("sentries");
                // Reusing the saved long as the map key restores the same key the save loop wrote.
                army.markers.put(mt.m_128454_("pos"), m);
            }
            for (Tag e : t.m_128437_("roster", 10)) {
                CompoundTag st = (CompoundTag) e;
                Slot slot = new Slot();
                // Optional fields are read only when present, so a slot saved without a guard or
                // position comes back with nulls.
                slot.guard = st.m_128403_("guard") ? st.m_128342_("guard") : null;
                slot.respawnAt = st.m_128454_("respawnAt");
                slot.lastSeen = st.m_128454_("lastSeen");
                slot.lastPos = st.m_128441_("lastPos") ? BlockPos.m_122022_(st.m_128454_("lastPos")) : null;
                army.roster.put(st.m_128461_("key"), slot);
            }
            army.megaStored = t.m_128454_("megaStored");
            army.ownerName = t.m_128461_("ownerName");
            army.megaPaidUntil = t.m_128454_("megaPaidUntil");
            army.voidHeart = t.m_128471_("voidHeart");
            army.megaOff = t.m_128471_("megaOff");
            army.megaPausedLeft = t.m_128454_("megaPausedLeft");
            army.megaOnAt = t.m_128454_("megaOnAt");
            for (int i = 0; i < 3; i++) {
                // Each of the three slots is rebuilt independently, so a missing UUID at one index
                // leaves that entry null while its times still load.
                army.megas[i] = t.m_128403_("mega" + i) ? t.m_128342_("mega" + i) : null;
                army.megaRespawnAt[i] = t.m_128454_("megaRespawn" + i);
                army.megaSeen[i] = t.m_128454_("megaSeen" + i);
            }
        }
        return ledger;
    }
}
