/*
 * Keeps every owner's army in one map of owner UUID to Army and stores it as world saved data
 * under a fixed name. Callers get the shared instance through get, then read or change Army
 * objects through getOrCreate, find or all. The save method turns each army into a compound tag
 * inside an "armies" list, and load rebuilds the map from that list field by field. GuardTier and
 * TargetMode are stored by ordinal, so reordering their constants changes what existing saves
 * mean.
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
 * Persistent army state, keyed by owner UUID.
 */
public final class ArmyData extends SavedData {
    /**
     * Name of the saved-data entry; get looks saves up by this name, so changing it finds no
     * earlier saves and starts with an empty map.
     */
    private static final String DATA_NAME = "elsazo_armies";

    /** Payment currency; {@link #tier()} is the ordinal minus one. */
    public enum GuardTier {
        NONE, BITS, STELLARITE, CELESTIUM;
        /**
         * Gives NONE -1, BITS 0, STELLARITE 1 and CELESTIUM 2.
         */
        public int tier() { return ordinal() - 1; }
        public static GuardTier byOrdinal(int ordinal) {
            // Any ordinal outside 0..3 falls back to NONE, so a bad or missing stored value never
            // throws; for example 7 maps to NONE, and a missing int key reads as 0, which is also
            // NONE.
            return ordinal >= 0 && ordinal < GuardTier.values().length ? GuardTier.values()[ordinal] : NONE;
        }
    }

    /** Guard role a marked spot is assigned. */
    public enum GuardRole { PATROL, SENTRY }

    /** A guard spot marked in the world. */
    public static final class Marker {
        /**
         * New markers start as patrol spots; load restores SENTRY only for a stored role of 1 and
         * PATROL for any other number.
         */
        public GuardRole role = GuardRole.PATROL;
        public int sentries;
    }

    /**
     * A tracked guard of the army, stored in the army's roster.
     */
    public static final class RosterEntry {
        /**
         * Null when no guard is recorded; save then omits the "guard" key and load restores null
         * by checking for it.
         */
        public @Nullable UUID guard;
        public long respawnAt;
        public long lastSeen;
        /** Last known position. */
        public @Nullable BlockPos lastPos;
    }

    /**
     * All state of one owner's army; fields are public and changed directly by callers, who must
     * then flag the ArmyData as changed for the edit to persist.
     */
    public static final class Army {
        public @Nullable ResourceKey<Level> dimension;
        public @Nullable BlockPos barracks;
        public boolean celestium;

        public GuardTier currency = GuardTier.NONE;
        public long stored;
        public GuardTier paidTier = GuardTier.NONE;
        public int paidGuards;
        public long paidUntil;

        /**
         * Guard count; placing a barracks lowers it to that barracks' capacity.
         */
        public int guards;
        public int responders;
        public TargetMode mode = TargetMode.EVERYONE_NOT_ALLY;

        /** Stored army names. */
        public final List<String> names = new ArrayList<>();
        /** Guard spots marked in the world, keyed by packed block position. */
        public final LinkedHashMap<Long, Marker> markers = new LinkedHashMap<>();
        /** The army's tracked guards. */
        public final LinkedHashMap<String, RosterEntry> roster = new LinkedHashMap<>();

        public long megaStored;
        public long megaPaidUntil;
        public String ownerName = "";
        public boolean voidHeart;
        public boolean megaOff;
        public long megaPausedLeft;
        public long megaOnAt;
        /**
         * Three fixed mega slots kept in parallel: index i of megaGuards, megaRespawn and megaSeen
         * describes the same slot, and save and load loop over exactly three indices.
         */
        public final UUID[] megaGuards = new UUID[3];
        public final long[] megaRespawn = new long[3];
        public final long[] megaSeen = new long[3];

        /** Guard capacity: 100 for a Celestium barracks, 20 otherwise. */
        public int capacity() { return celestium ? 100 : 20; }
    }

    /**
     * Owner UUID to army; a HashMap, so armies are written in no fixed order, unlike the
     * insertion-ordered markers and roster inside each army.
     */
    private final Map<UUID, Army> armies = new HashMap<>();

    /**
     * Returns the shared instance from the server's data storage, calling load when a tag already
     * exists under DATA_NAME and the no-argument constructor otherwise.
     */
    public static ArmyData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(ArmyData::load, ArmyData::new, DATA_NAME);
    }

    /**
     * Creates and stores an empty Army on first access, so using it for a plain lookup adds an
     * entry that will be saved; find checks without that side effect.
     */
    public Army getOrCreate(UUID owner) {
        return armies.computeIfAbsent(owner, id -> new Army());
    }

    /**
     * Returns null when the owner has no army, without creating one.
     */
    public @Nullable Army find(UUID owner) {
        return armies.get(owner);
    }

    /**
     * Returns the live backing map, not a copy, so changes made through it alter the saved state.
     */
    public Map<UUID, Army> all() {
        return armies;
    }

    @Override
    @NotNull
    public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // Writes one compound per army into the "armies" list; nullable values (dimension,
        // barracks, roster guard and position, mega slots) are written only when set, so load can
        // tell absent from zero.
        ListTag list = new ListTag();
        armies.forEach((owner, a) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("owner", owner);
            // The dimension is stored as its resource location text and parsed back into a level
            // key in load.
            if (a.dimension != null) t.m_128359_("dim", a.dimension.m_135782_().toString());
            if (a.barracks != null) t.m_128356_("barracks", a.barracks.m_121878_());
            t.m_128379_("celestium", a.celestium);
            t.m_128405_("currency", a.currency.ordinal());
            t.m_128356_("stored", a.stored);
            t.m_128405_("paidTier", a.paidTier.ordinal());
            t.m_128405_("paidGuards", a.paidGuards);
            t.m_128356_("paidUntil", a.paidUntil);
            t.m_128405_("guards", a.guards);
            t.m_128405_("responders", a.responders);
            t.m_128405_("mode", a.mode.ordinal());
            ListTag nl = new ListTag();
            a.names.forEach(n -> nl.add(StringTag.m_129297_(n)));
            t.m_128365_("names", nl);
            ListTag ml = new ListTag();
            // Markers and roster entries are written in map order, which the LinkedHashMaps keep
            // as insertion order, so load rebuilds them in the same order.
            a.markers.forEach((pos, m) -> {
                CompoundTag mt = new CompoundTag();
                mt.m_128356_("pos", pos);
                mt.m_128405_("role", m.role.ordinal());
                mt.m_128405_("sentries", m.sentries);
                ml.add(mt);
            });
            t.m_128365_("markers", ml);
            ListTag rl = new ListTag();
            a.roster.forEach((key, e) -> {
                CompoundTag et = new CompoundTag();
                et.m_128359_("key", key);
                if (e.guard != null) et.m_128362_("guard", e.guard);
                et.m_128356_("respawnAt", e.respawnAt);
                et.m_128356_("lastSeen", e.lastSeen);
                if (e.lastPos != null) et.m_128356_("lastPos", e.lastPos.m_121878_());
                rl.add(et);
            });
            t.m_128365_("roster", rl);
            t.m_128356_("megaStored", a.megaStored);
            t.m_128359_("ownerName", a.ownerName);
            t.m_128356_("megaPaidUntil", a.megaPaidUntil);
            t.m_128379_("voidHeart", a.voidHeart);
            t.m_128379_("megaOff", a.megaOff);
            t.m_128356_("megaPausedLeft", a.megaPausedLeft);
            t.m_128356_("megaOnAt", a.megaOnAt);
            for (int i = 0; i < 3; i++) {
                // Slot keys are built as "mega0" to "mega2" with matching "megaRespawn" and
                // "megaSeen" suffixes; load reads the same names.
                if (a.megaGuards[i] != null) t.m_128362_("mega" + i, a.megaGuards[i]);
                t.m_128356_("megaRespawn" + i, a.megaRespawn[i]);
                t.m_128356_("megaSeen" + i, a.megaSeen[i]);
            }
            list.add(t);
        });
        tag.m_128365_("armies", list);
        return tag;
    }

    public static ArmyData load(CompoundTag tag) {
        ArmyData data = new ArmyData();
        // List type 10 keeps only compound entries, which the cast below relies on.
        for (Tag raw : tag.m_128437_("armies", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // Goes through getOrCreate, so if the list holds the same owner twice, later scalar
            // values overwrite earlier ones while names, markers and roster entries from both
            // accumulate.
            Army a = data.getOrCreate(t.m_128342_("owner"));
            if (t.m_128441_("dim"))
                a.dimension = ResourceKey.m_135785_(Registries.f_256858_,
                        ResourceLocation.parse(t.m_128461_("dim")));
            // A missing key leaves the field null instead of decoding a packed 0 into a position.
            a.barracks = t.m_128441_("barracks") ? BlockPos.m_122022_(t.m_128454_("barracks")) : null;
            a.celestium = t.m_128471_("celestium");
            // Stored ordinals pass through byOrdinal, so an out-of-range number becomes NONE
            // rather than throwing.
            a.currency = GuardTier.byOrdinal(t.m_128451_("currency"));
            a.stored = t.m_128454_("stored");
            a.paidTier = GuardTier.byOrdinal(t.m_128451_("paidTier"));
            a.paidGuards = t.m_128451_("paidGuards");
            a.paidUntil = t.m_128454_("paidUntil");
            a.guards = t.m_128451_("guards");
            a.responders = t.m_128451_("responders");
            a.mode = TargetMode.byOrdinal(t.m_128451_("mode"));
            // List type 8 keeps only string entries.
            for (Tag n : t.m_128437_("names", 8)) a.names.add(n.m_7916_());
            for (Tag mt : t.m_128437_("markers", 10)) {
                CompoundTag m = (CompoundTag) mt;
                Marker mk = new Marker();
                mk.role = m.m_128451_("role") == 1 ? GuardRole.SENTRY : GuardRole.PATROL;
                mk.sentries = m.m_128451_("sentries");
                // The stored long is used unchanged as the key, matching the packed-position keys
                // that save wrote.
                a.markers.put(m.m_128454_("pos"), mk);
            }
            for (Tag rl : t.m_128437_("roster", 10)) {
                CompoundTag e = (CompoundTag) rl;
                RosterEntry re = new RosterEntry();
                re.guard = e.m_128403_("guard") ? e.m_128342_("guard") : null;
                re.respawnAt = e.m_128454_("respawnAt");
                re.lastSeen = e.m_128454_("lastSeen");
                re.lastPos = e.m_128441_("lastPos") ? BlockPos.m_122022_(e.m_128454_("lastPos")) : null;
                a.roster.put(e.m_128461_("key"), re);
            }
            a.megaStored = t.m_128454_("megaStored");
            // A missing ownerName reads back as an empty string, matching the field's default.
            a.ownerName = t.m_128461_("ownerName");
            a.megaPaidUntil = t.m_128454_("megaPaidUntil");
            a.voidHeart = t.m_128471_("voidHeart");
            a.megaOff = t.m_128471_("megaOff");
            a.megaPausedLeft = t.m_128454_("megaPausedLeft");
            a.megaOnAt = t.m_128454_("megaOnAt");
            for (int i = 0; i < 3; i++) {
                // An absent slot key restores null, matching save skipping empty slots.
                a.megaGuards[i] = t.m_128403_("mega" + i) ? t.m_128342_("mega" + i) : null;
                a.megaRespawn[i] = t.m_128454_("megaRespawn" + i);
                a.megaSeen[i] = t.m_128454_("megaSeen" + i);
            }
        }
        return data;
    }
}
