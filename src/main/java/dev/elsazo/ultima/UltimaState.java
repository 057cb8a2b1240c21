/*
 * Keeps the single Ultima's persistent state as world saved data, fetched through get: whether it
 * exists, which location kind holds it and who owns that location, plus wielder, cooldown, mode,
 * the soul ledger and each owner's Soul chest position. The methods here that change state mark
 * the data dirty so the server writes it again. m_7176_ writes every field to NBT and load reads
 * them back, turning an Ultima with no serial or no location owner into a non-existing one.
 * restoreFrom reuses load to overwrite this live instance, rebuilding the per-victim counts
 * through addSoul.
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
 * World saved data for the Ultima: whether it exists, where it is and who
 * has it, plus the souls taken and each owner's Soul chest.
 */
public class UltimaState extends SavedData {
    /**
     * Key under which get stores and finds the data in the overworld's data storage.
     */
    private static final String NAME = "elsazo_ultima";

    /**
     * NONE means the Ultima is nowhere; load also falls back to NONE for an unreadable name.
     */
    public enum Where { NONE, INVENTORY, CHEST, BACKPACK }

    /** Where an owner's Soul chest stands. */
    public record ChestPos(ResourceKey<Level> dim, BlockPos pos) {}

    /** A soul taken in a kill, with its victim and killer. */
    public static final class Soul {
        public final UUID id;
        public final UUID victim;
        public final String victimName, killerName;
        public final long at;
        /** Who carries this soul, if anyone. */
        public @Nullable UUID carrier;
        /** Until when the soul is burned; zero if it is not. */
        public long burnedUntil;
        /**
         * Compares burnedUntil with zero, not with the game clock, so a soul stays unavailable
         * until that field is set back to zero.
         */
        public boolean available() { return carrier == null && burnedUntil == 0; }
        public Soul(UUID id, UUID victim, String victimName, String killerName, long at) {
            this.id = id; this.victim = victim; this.victimName = victimName;
            this.killerName = killerName; this.at = at;
        }
    }

    public static int MAX_SOULS = 20000;

    public boolean exists;
    public @Nullable UUID serial;

    public Where where = Where.NONE;
    public @Nullable UUID holder;
    public String holderName = "";
    public @Nullable UUID chestOwner;
    /** The scythe's current wielder, if any. */
    public @Nullable UUID wielder;

    /**
     * Returns the owner field that matches where, e.g. where CHEST gives chestOwner even when
     * holder is still set; null when the Ultima does not exist or where is NONE.
     */
    public @Nullable UUID owner() {
        if (!exists) return null;
        return switch (where) {
            case INVENTORY -> holder;
            case CHEST -> chestOwner;
            case BACKPACK -> backpackOwner;
            default -> null;
        };
    }

    public @Nullable UUID backpackOwner;

    /** Hand it back to its holder on respawn. */
    public boolean returnOnRespawn;
    public long scytheCooldownUntil;
    public int mode;

    // --- souls, and how many are held per victim
    public final LinkedHashMap<UUID, Soul> souls = new LinkedHashMap<>();
    /**
     * Number of held souls per victim; an entry is dropped when its count reaches zero, so
     * containsKey means at least one soul. Only addSoul, removeSoul and restoreFrom keep it in
     * step with souls.
     */
    private final Map<UUID, Integer> victims = new HashMap<>();
    /** Each owner's Soul chest position. */
    public final Map<UUID, ChestPos> chests = new HashMap<>();

    /**
     * Loads the data from the overworld's storage on first use, or creates an empty instance when
     * none is saved.
     */
    public static UltimaState get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            UltimaState::load, UltimaState::new, NAME);
    }

    /** Assigns a new serial. */
    public UUID reissue() {
        serial = UUID.randomUUID();
        m_77762_();
        return serial;
    }

    /** Marks the Ultima as gone and clears where it was. */
    public void destroy() {
        // Leaves wielder, cooldown, mode, souls and chests as they are.
        exists = false; serial = null; where = Where.NONE; holder = null;
        holderName = ""; chestOwner = null; backpackOwner = null;
        returnOnRespawn = false;
        m_77762_();
    }

    /**
     * True while at least one soul of this victim is held.
     */
    public boolean cursed(UUID victim) { return victims.containsKey(victim); }

    public void addSoul(Soul s) {
        souls.put(s.id, s);
        victims.merge(s.victim, 1, Integer::sum);
        m_77762_();
    }

    public @Nullable Soul removeSoul(UUID id) {
        Soul s = souls.remove(id);
        if (s != null) {
            // Counts the victim down, removing the entry at the last soul: a count of 3 becomes 2,
            // a count of 1 is removed.
            victims.computeIfPresent(s.victim, (k, n) -> n <= 1 ? null : n - 1);
            m_77762_();
        }
        return s;
    }

    /**
     * Copies the parsed values onto this instance instead of replacing it, so callers holding the
     * object from get see the restored state.
     */
    public void restoreFrom(CompoundTag tag) {
        UltimaState o = load(tag);
        exists = o.exists; serial = o.serial; where = o.where;
        holder = o.holder; holderName = o.holderName; chestOwner = o.chestOwner;
        wielder = o.wielder; backpackOwner = o.backpackOwner; returnOnRespawn = o.returnOnRespawn;
        scytheCooldownUntil = o.scytheCooldownUntil; mode = o.mode;
        souls.clear(); victims.clear();
        // Re-adds through addSoul so the victim counts, cleared above, are rebuilt from the loaded
        // souls.
        o.souls.values().forEach(this::addSoul);
        chests.clear(); chests.putAll(o.chests);
        m_77762_();
    }

    public static UltimaState fromTag(CompoundTag tag) {
        return load(tag);
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128379_("Exists", exists);
        // Null UUIDs are left out; load reads a missing key back as null.
        if (serial != null) tag.m_128362_("Serial", serial);
        tag.m_128359_("Where", where.name());
        if (holder != null) tag.m_128362_("Holder", holder);
        tag.m_128359_("HolderName", holderName);
        if (chestOwner != null) tag.m_128362_("ChestOwner", chestOwner);
        if (wielder != null) tag.m_128362_("Wielder", wielder);
        if (backpackOwner != null) tag.m_128362_("BackpackOwner", backpackOwner);
        tag.m_128379_("ReturnOnRespawn", returnOnRespawn);
        tag.m_128405_("Mode", mode);
        tag.m_128356_("ScytheCooldown", scytheCooldownUntil);
        ListTag sl = new ListTag();
        for (Soul s : souls.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", s.id); t.m_128362_("Victim", s.victim);
            t.m_128359_("VictimName", s.victimName); t.m_128359_("KillerName", s.killerName);
            t.m_128356_("At", s.at);
            if (s.carrier != null) t.m_128362_("Carrier", s.carrier);
            // Only a positive burn time is written; load reads the missing key as zero.
            if (s.burnedUntil > 0) t.m_128356_("BurnedUntil", s.burnedUntil);
            sl.add(t);
        }
        tag.m_128365_("Souls", sl);

        ListTag cl = new ListTag();
        chests.forEach((owner, c) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Owner", owner);
            t.m_128359_("Dim", c.dim().m_135782_().toString());
            // Position is packed into one long and unpacked with BlockPos.m_122022_ in load.
            t.m_128356_("Pos", c.pos().m_121878_());
            cl.add(t);
        });
        tag.m_128365_("Chests", cl);
        return tag;
    }

    private static UltimaState load(CompoundTag tag) {
        UltimaState s = new UltimaState();
        s.exists = tag.m_128471_("Exists");
        s.serial = tag.m_128403_("Serial") ? tag.m_128342_("Serial") : null;
        // A missing Where string reads as empty, so valueOf throws and where becomes NONE.
        try { s.where = Where.valueOf(tag.m_128461_("Where")); }
        catch (IllegalArgumentException e) { s.where = Where.NONE; }
        s.holder = tag.m_128403_("Holder") ? tag.m_128342_("Holder") : null;
        s.holderName = tag.m_128461_("HolderName");
        s.chestOwner = tag.m_128403_("ChestOwner") ? tag.m_128342_("ChestOwner") : null;
        s.wielder = tag.m_128403_("Wielder") ? tag.m_128342_("Wielder") : null;
        s.backpackOwner = tag.m_128403_("BackpackOwner") ? tag.m_128342_("BackpackOwner") : null;
        s.returnOnRespawn = tag.m_128471_("ReturnOnRespawn");
        s.mode = tag.m_128451_("Mode");
        s.scytheCooldownUntil = tag.m_128454_("ScytheCooldown");
        // Asks for the list as compound tags (type 10), so the casts below hold.
        for (Tag t0 : tag.m_128437_("Souls", 10)) {
            CompoundTag t = (CompoundTag) t0;
            Soul soul = new Soul(t.m_128342_("Id"), t.m_128342_("Victim"),
                t.m_128461_("VictimName"), t.m_128461_("KillerName"), t.m_128454_("At"));
            soul.carrier = t.m_128403_("Carrier") ? t.m_128342_("Carrier") : null;
            soul.burnedUntil = t.m_128454_("BurnedUntil");
            // Goes through addSoul so the victim counts follow the souls.
            s.addSoul(soul);
        }
        for (Tag t0 : tag.m_128437_("Chests", 10)) {
            CompoundTag t = (CompoundTag) t0;
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(t.m_128461_("Dim")));
            s.chests.put(t.m_128342_("Owner"), new ChestPos(dim, BlockPos.m_122022_(t.m_128454_("Pos"))));
        }
        // An existing Ultima needs a serial and a location whose owner is set.
        if (s.exists && (s.serial == null || s.where == Where.NONE
            || s.where == Where.INVENTORY && s.holder == null
            || s.where == Where.CHEST && s.chestOwner == null
            || s.where == Where.BACKPACK && s.backpackOwner == null)) {
            s.exists = false;
            s.where = Where.NONE;
        }
        return s;
    }
}
