/*
 * Persists the state of one Ultima item per world: whether it exists, which kind of container
 * holds it and that container's owner, its serial, mode and scythe cooldown, the soul entries, and
 * each owner's placed chest location. The save method writes every field into NBT, and parse reads
 * them back into a new instance, turning any active record that lacks the serial or owner for its
 * location into an inactive NONE record. The mutators mark the data changed. victimCounts is never
 * saved; it is rebuilt from the soul list because every soul goes through addSoul.
 */
package dev.elsazo.ultima;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * World-saved record of whether Ultima exists and where it is, together with the soul entries
 * and the placed chest locations.
 */
public class SoulLedger extends SavedData {

    private static final String dataName = "elsazo_ultima";

    public static int maxSouls = 20000;
    public boolean active;
    /** Replaced with a fresh random value by regenerateSerial(). */
    @Nullable
    public UUID serial;

    /**
     * Which container holds the item; getOwner reads the owner field that matches it, and NONE
     * means no container.
     */
    public enum SoulLocation {
        NONE,
        INVENTORY,
        CHEST,
        BACKPACK,
    }

    public int mode;
    public SoulLocation where = SoulLocation.NONE;
    /** Inventory holder. */
    @Nullable
    public UUID holder;
    public String holderName = "";
    /** Owner of the chest that stores it. */
    @Nullable
    public UUID chestOwner;
    @Nullable
    public UUID wielder;
    /** Owner of the backpack that carries it. */
    @Nullable
    public UUID backpackOwner;

    public boolean returnOnRespawn;

    /**
     * Saved and loaded as a long under ScytheCooldown; nothing in this class reads it otherwise.
     */
    public long scytheCooldown;

    /**
     * Insertion order is kept, so save writes souls in the order they were added and parse re-adds
     * them in that same order.
     */
    public final LinkedHashMap<UUID, SoulEntry> souls = new LinkedHashMap<>();
    /**
     * Number of soul entries per victim UUID; a victim with no entries has no key, which is what
     * hasVictim tests.
     */
    private final Map<UUID, Integer> victimCounts = new HashMap<>();

    /** Chest owner → placed chest location. */
    public final Map<UUID, ChestLocation> chests = new HashMap<>();

    /**
     * Chooses the owner field by where, so an active CHEST record returns chestOwner even if
     * holder is still set; returns null when inactive or NONE.
     */
    @Nullable
    public UUID getOwner() {
        if (!active) return null;
        return switch (where) {
            case INVENTORY -> holder;
            case CHEST -> chestOwner;
            case BACKPACK -> backpackOwner;
            default -> null;
        };
    }

    /**
     * Fetches the ledger from the server's level data storage under dataName, either parsing the
     * stored tag or creating an empty ledger.
     */
    public static SoulLedger load(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SoulLedger::parse, SoulLedger::new, dataName);
    }

    /** Assigns a new random serial. */
    public UUID regenerateSerial() {
        this.serial = UUID.randomUUID();
        m_77762_();
        return this.serial;
    }

    /**
     * Leaves wielder, mode, scytheCooldown, souls and chests unchanged; only the existence and
     * location fields are cleared.
     */
    public void reset() {
        active = false;
        serial = null;
        where = SoulLocation.NONE;
        holder = null;
        holderName = "";
        chestOwner = null;
        backpackOwner = null;
        returnOnRespawn = false;
        m_77762_();
    }

    public boolean hasVictim(UUID playerId) {
        return victimCounts.containsKey(playerId);
    }

    public void addSoul(SoulEntry entry) {
        souls.put(entry.id, entry);
        victimCounts.merge(entry.victim, 1, Integer::sum);
        m_77762_();
    }

    /** Removes a soul. Returns the entry if one was removed, null otherwise. */
    @Nullable
    public SoulEntry removeSoul(UUID soulId) {
        SoulEntry removed = souls.remove(soulId);
        if (removed != null) {
            // Returning null from computeIfPresent drops the key, so a count of 1 removes the
            // victim and a count of 3 becomes 2.
            victimCounts.computeIfPresent(removed.victim, (key, count) -> count <= 1 ? null : count - 1);
            m_77762_();
        }
        return removed;
    }

    /** Copies a freshly parsed ledger over this one. */
    public void readFrom(CompoundTag tag) {
        // Parses into a separate instance and copies the fields across, so code holding this
        // ledger sees the new state; the self-heal in parse has already run.
        SoulLedger incoming = parse(tag);
        this.active = incoming.active;
        this.serial = incoming.serial;
        this.where = incoming.where;
        this.holder = incoming.holder;
        this.holderName = incoming.holderName;
        this.chestOwner = incoming.chestOwner;
        this.wielder = incoming.wielder;
        this.backpackOwner = incoming.backpackOwner;
        this.returnOnRespawn = incoming.returnOnRespawn;
        this.scytheCooldown = incoming.scytheCooldown;
        this.mode = incoming.mode;
        this.souls.clear();
        // Counts are cleared before the re-adds so that addSoul rebuilds them from the incoming
        // souls alone.
        this.victimCounts.clear();
        incoming.souls.values().forEach(this::addSoul);
        this.chests.clear();
        this.chests.putAll(incoming.chests);
        m_77762_();
    }

    /** Parses a ledger from a tag. */
    public static SoulLedger fromTag(CompoundTag tag) {
        // Returns a new ledger and leaves any loaded instance untouched, unlike readFrom.
        return parse(tag);
    }

    // SavedData#save
    @NotNull
    @Override
    public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128379_("Exists", active);
        // A null UUID is left out of the tag, and parse turns a missing UUID key back into null.
        if (serial != null) tag.m_128362_("Serial", serial);
        // Stored by enum constant name; parse maps a name that matches no constant to NONE.
        tag.m_128359_("Where", where.name());
        if (holder != null) tag.m_128362_("Holder", holder);
        tag.m_128359_("HolderName", holderName);
        if (chestOwner != null) tag.m_128362_("ChestOwner", chestOwner);
        if (wielder != null) tag.m_128362_("Wielder", wielder);
        if (backpackOwner != null) tag.m_128362_("BackpackOwner", backpackOwner);
        tag.m_128379_("ReturnOnRespawn", returnOnRespawn);
        tag.m_128405_("Mode", mode);
        tag.m_128356_("ScytheCooldown", scytheCooldown);
        ListTag list = new ListTag();
        for (SoulEntry entry : souls.values()) {
            CompoundTag node = new CompoundTag();
            node.m_128362_("Id", entry.id);
            node.m_128362_("Victim", entry.victim);
            node.m_128359_("VictimName", entry.victimName);
            node.m_128359_("KillerName", entry.killerName);
            node.m_128356_("At", entry.at);
            if (entry.carrier != null) node.m_128362_("Carrier", entry.carrier);
            // Only positive times are written, and a missing key reads back as 0, so any
            // non-positive value reloads as 0, meaning not burned.
            if (entry.burnedUntil > 0L) node.m_128356_("BurnedUntil", entry.burnedUntil);
            list.add(node);
        }
        tag.m_128365_("Souls", list);
        ListTag chestList = new ListTag();
        chests.forEach((ownerId, loc) -> {
            CompoundTag node = new CompoundTag();
            node.m_128362_("Owner", ownerId);
            // The dimension is saved as its resource location string, and the position is packed
            // into a single long that parse unpacks with BlockPos.
            node.m_128359_("Dim", loc.level().m_135782_().toString());
            node.m_128356_("Pos", loc.pos().m_121878_());
            chestList.add(node);
        });
        tag.m_128365_("Chests", chestList);
        return tag;
    }

    private static SoulLedger parse(CompoundTag tag) {
        SoulLedger data = new SoulLedger();
        data.active = tag.m_128471_("Exists");
        data.serial = tag.m_128403_("Serial") ? tag.m_128342_("Serial") : null;
        try {
            data.where = SoulLocation.valueOf(tag.m_128461_("Where"));
        } catch (IllegalArgumentException ignored) {
            data.where = SoulLocation.NONE;
        }
        data.holder = tag.m_128403_("Holder") ? tag.m_128342_("Holder") : null;
        data.holderName = tag.m_128461_("HolderName");
        data.chestOwner = tag.m_128403_("ChestOwner") ? tag.m_128342_("ChestOwner") : null;
        data.wielder = tag.m_128403_("Wielder") ? tag.m_128342_("Wielder") : null;
        data.backpackOwner = tag.m_128403_("BackpackOwner") ? tag.m_128342_("BackpackOwner") : null;
        data.returnOnRespawn = tag.m_128471_("ReturnOnRespawn");
        data.mode = tag.m_128451_("Mode");
        data.scytheCooldown = tag.m_128454_("ScytheCooldown");
        // 10 = compound tag type
        for (Tag raw : tag.m_128437_("Souls", 10)) {
            CompoundTag node = (CompoundTag) raw;
            SoulEntry entry = new SoulEntry(
                    node.m_128342_("Id"),
                    node.m_128342_("Victim"),
                    node.m_128461_("VictimName"),
                    node.m_128461_("KillerName"),
                    node.m_128454_("At"));
            entry.carrier = node.m_128403_("Carrier") ? node.m_128342_("Carrier") : null;
            entry.burnedUntil = node.m_128454_("BurnedUntil");
            data.addSoul(entry);
        }
        for (Tag raw : tag.m_128437_("Chests", 10)) {
            CompoundTag node = (CompoundTag) raw;
            ResourceKey<Level> dimension =
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(node.m_128461_("Dim")));
            data.chests.put(
                    node.m_128342_("Owner"),
                    new ChestLocation(dimension, BlockPos.m_122022_(node.m_128454_("Pos"))));
        }
        // Self-heal an inconsistent record into a clean NONE.
        if (data.active
                && (data.serial == null
                        || data.where == SoulLocation.NONE
                        || (data.where == SoulLocation.INVENTORY && data.holder == null)
                        || (data.where == SoulLocation.CHEST && data.chestOwner == null)
                        || (data.where == SoulLocation.BACKPACK && data.backpackOwner == null))) {
            data.active = false;
            data.where = SoulLocation.NONE;
        }
        return data;
    }

    /**
     * One soul record: its own id used as the map key, the victim's UUID and name, the killer's
     * name and the time stored as At.
     */
    public static final class SoulEntry {
        public final UUID id;
        public final UUID victim;
        public final String victimName;
        public final String killerName;
        public final long at;
        /** Player carrying the soul, if any. */
        @Nullable
        public UUID carrier;
        /** 0 when not burned. */
        public long burnedUntil;

        /**
         * Any non-zero burnedUntil counts as burned, even a time already past, until it is set
         * back to 0.
         */
        public boolean isFree() {
            return carrier == null && burnedUntil == 0L;
        }

        public SoulEntry(UUID id, UUID victim, String victimName, String killerName, long at) {
            this.id = id;
            this.victim = victim;
            this.victimName = victimName;
            this.killerName = killerName;
            this.at = at;
        }
    }

    /** Dimension and block position of a placed chest. */
    public record ChestLocation(ResourceKey<Level> level, BlockPos pos) {}
}
