/*
 * Holds what is persisted about one protection zone: owner, placement, timers, upgrade tiers,
 * defense budget, display toggles and a per-ally permission map. The constructor sets defaults,
 * save writes every field except reserve into one tag with allies as a list, and load rebuilds the
 * zone, restoring the constructor's defaults for defBudget and the three toggles when their keys
 * are absent. Membership and ally lookup delegate to ZoneGeometry and the allies map.
 */
package dev.elsazo.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Месторасположение защитной зоны, кому принадлежит и какие у неё настройки. */
public final class ZoneState {
    public final UUID ownerId;
    public ResourceKey<Level> dimension;
    public BlockPos pos;
    public int zoneSize;

    public long placedAt;
    public long nextLogAt;
    /**
     * isStarving treats any positive value as starving, so setting it back to 0 ends starvation.
     */
    public long starveAt;       // 0 — зона не голодает
    public long lastAlarmAt;

    public int alarmTier;
    public int wardTier;
    public int reinforceTier;
    public long wardHp;
    public long homeSeen;
    public long newbieUntil;
    public boolean newbieOff;

    public long defBudget;      // по умолчанию 25 000 000
    public long defSpent;
    public long defWindow;

    public long wardBreachedUntil;

    public boolean camo;
    public boolean defense;

    /**
     * Neither save nor load touches it, so a loaded zone always starts with 0.0 here.
     */
    public double reserve;      // не сохраняется

    public boolean hologram;    // показ границ зоны

    public boolean alarmSound;  // звук тревоги

    public boolean fuelAlerts;  // оповещения о топливе

    /**
     * LinkedHashMap keeps insertion order, so the saved list and the reloaded map keep allies in
     * the order they were added.
     */
    public final Map<UUID, AccessSettings> allies = new LinkedHashMap<>();

    /**
     * Only defBudget and the three display toggles get non-default values; every other number or
     * flag starts at 0 or false.
     */
    public ZoneState(UUID ownerId, ResourceKey<Level> dimension, BlockPos pos, int zoneSize, long placedAt, long nextLogAt) {
        this.defBudget = 25_000_000L;
        this.hologram = true;
        this.alarmSound = true;
        this.fuelAlerts = true;
        this.ownerId = ownerId;
        this.dimension = dimension;
        this.pos = pos;
        this.zoneSize = zoneSize;
        this.placedAt = placedAt;
        this.nextLogAt = nextLogAt;
    }

    public boolean isStarving() {
        return this.starveAt > 0L;
    }

    /**
     * Compares only X and Z against half the zone size, ignoring height and dimension; with
     * zoneSize 33 the half is 16, so a block 16 east of pos is inside and one 17 east is outside.
     */
    public boolean isWithinZone(BlockPos target) {
        return ZoneGeometry.isInRange(this.pos, this.zoneSize, target);
    }

    @Nullable
    public AccessSettings getAlly(@Nullable UUID playerId) {
        return playerId == null ? null : this.allies.get(playerId);
    }

    public CompoundTag save(CompoundTag tag) {
        tag.m_128362_("owner", this.ownerId);
        tag.m_128359_("dim", this.dimension.m_135782_().toString());
        tag.m_128365_("pos", NbtUtils.m_129224_(this.pos));
        tag.m_128405_("zone", this.zoneSize);
        tag.m_128356_("placed", this.placedAt);
        tag.m_128356_("nextLog", this.nextLogAt);
        tag.m_128356_("starveAt", this.starveAt);
        tag.m_128356_("lastAlarm", this.lastAlarmAt);
        tag.m_128405_("alarmTier", this.alarmTier);
        tag.m_128405_("wardTier", this.wardTier);
        tag.m_128405_("reinforceTier", this.reinforceTier);
        tag.m_128356_("wardHp", this.wardHp);
        tag.m_128356_("homeSeen", this.homeSeen);
        tag.m_128356_("newbieUntil", this.newbieUntil);
        tag.m_128379_("newbieOff", this.newbieOff);
        tag.m_128379_("camo", this.camo);
        tag.m_128379_("defense", this.defense);
        tag.m_128356_("defBudget", this.defBudget);
        tag.m_128356_("defSpent", this.defSpent);
        tag.m_128356_("defWindow", this.defWindow);
        tag.m_128356_("wardBreachedUntil", this.wardBreachedUntil);
        tag.m_128379_("hologram", this.hologram);
        tag.m_128379_("alarmSound", this.alarmSound);
        tag.m_128379_("fuelAlerts", this.fuelAlerts);
        ListTag list = new ListTag();
        this.allies.forEach((uuid, ally) -> {
            CompoundTag allyTag = ally.save(new CompoundTag());
            // The ally's UUID goes under "id" beside its settings fields, which is why
            // AccessSettings keys must not use "id".
            allyTag.m_128362_("id", uuid);
            list.add(allyTag);
        });
        tag.m_128365_("allies", list);
        return tag;
    }

    public static ZoneState load(CompoundTag tag) {
        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.parse(tag.m_128461_("dim")));
        ZoneState zone = new ZoneState(
            tag.m_128342_("owner"),
            dim,
            NbtUtils.m_129239_(tag.m_128469_("pos")),
            tag.m_128451_("zone"),
            tag.m_128454_("placed"),
            tag.m_128454_("nextLog"));

        zone.starveAt = tag.m_128454_("starveAt");
        zone.lastAlarmAt = tag.m_128454_("lastAlarm");
        zone.alarmTier = tag.m_128451_("alarmTier");
        zone.wardTier = tag.m_128451_("wardTier");
        zone.reinforceTier = tag.m_128451_("reinforceTier");
        zone.wardHp = tag.m_128454_("wardHp");
        zone.homeSeen = tag.m_128454_("homeSeen");
        zone.newbieUntil = tag.m_128454_("newbieUntil");
        zone.newbieOff = tag.m_128471_("newbieOff");
        zone.camo = tag.m_128471_("camo");
        zone.defense = tag.m_128471_("defense");
        // A missing key gives 25,000,000 as in the constructor, while a stored 0 stays 0.
        zone.defBudget = tag.m_128441_("defBudget") ? tag.m_128454_("defBudget") : 25_000_000L;
        zone.defSpent = tag.m_128454_("defSpent");
        zone.defWindow = tag.m_128454_("defWindow");
        zone.wardBreachedUntil = tag.m_128454_("wardBreachedUntil");
        // A missing toggle reads as true, so only an explicitly saved false turns it off.
        zone.hologram = !tag.m_128441_("hologram") || tag.m_128471_("hologram");
        zone.alarmSound = !tag.m_128441_("alarmSound") || tag.m_128471_("alarmSound");
        zone.fuelAlerts = !tag.m_128441_("fuelAlerts") || tag.m_128471_("fuelAlerts");

        // Type 10 is the NBT compound type, so the list holds compound elements and the cast below
        // matches.
        ListTag list = tag.m_128437_("allies", 10);
        for (Tag entry : list) {
            CompoundTag allyTag = (CompoundTag) entry;
            // Entries without an id are skipped rather than stored under an unusable key.
            if (allyTag.m_128403_("id")) {
                zone.allies.put(allyTag.m_128342_("id"), AccessSettings.load(allyTag));
            }
        }
        return zone;
    }
}
