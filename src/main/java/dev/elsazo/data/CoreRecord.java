/*
 * Keeps the saved state of one placed core: its position and zone size, upkeep and alarm timing,
 * ward health and tiers, new-player shield, defense spending, display toggles and a map of allies.
 * write lays every scalar out under short keys in one compound tag and appends the allies as a
 * list of compound entries, each carrying its ally's id, and read reverses this. Zone tests go
 * through ZoneMath, and ally lookups go through the allies map.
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

/** Saved state of one placed core and its zone. */
public final class CoreRecord {

  public final UUID owner;
  public ResourceKey<Level> dimension;
  public BlockPos pos;
  public int zoneSize;
  public long placedTick;

  //=== upkeep ======================================================================================

  public long nextLogTick;
  /** 0 means not starving; >0 is the deadline tick. */
  public long starvationDeadlineTick;
  public long lastAlarmTick;
  public int alarmTier;
  public int wardTier;
  public int reinforceTier;

  //=== ward ========================================================================================

  public long wardHp;

  //=== newbie shield, camera, defenses ==============================================================

  public long homeSeenTick;
  public long newPlayerShieldUntil;
  public boolean newPlayerShieldOff;
  public boolean camouflage;
  public boolean selfDefense;
  /**
   * This is the default spending allowance for defenses, and read restores the same value when the
   * tag has no defBudget entry.
   */
  public long defenseBudget = 25_000_000L;
  public long defenseSpent;
  public long defenseWindowUntil;
  /** Tick until which the ward counts as breached; 0 = whole. */
  public long wardBreachedUntilTick;
  /** Fractional ward-HP accrual carried between updates. */
  public double wardRegenCarry;

  //=== toggles ======================================================================================

  public boolean hologram = true;
  public boolean alarmSound = true;
  public boolean fuelAlerts = true;

  //=== allies, keyed by UUID =======================================================================

  public final Map<UUID, AllyPerms> allies = new LinkedHashMap<>();

  /**
   * Only the placement facts are taken here. Every other field starts at its initializer or the
   * Java default of 0 or false, so starvation, breach and shield ticks begin at 0 and the three
   * toggles begin on.
   */
  public CoreRecord(UUID owner, ResourceKey<Level> dimension, BlockPos pos,
                    int zoneSize, long placedTick, long nextLogTick) {
    this.owner = owner;
    this.dimension = dimension;
    this.pos = pos;
    this.zoneSize = zoneSize;
    this.placedTick = placedTick;
    this.nextLogTick = nextLogTick;
  }

  /**
   * Any positive deadline counts as starving, and 0, the default, means not.
   */
  public boolean isStarving() { return starvationDeadlineTick > 0; }

  /**
   * Delegates to ZoneMath using this core's position and zone size.
   */
  public boolean contains(BlockPos p) { return ZoneMath.contains(pos, zoneSize, p); }

  @Nullable
  public AllyPerms ally(@Nullable UUID identity) {
    // Returns null both for a null identity and for an identity that is not in the map, so callers
    // cannot tell the two apart.
    return identity == null ? null : allies.get(identity);
  }

  public CompoundTag write(CompoundTag tag) {
    tag.m_128362_("owner", owner);
    tag.m_128359_("dim", dimension.m_135782_().toString());
    tag.m_128365_("pos", NbtUtils.m_129224_(pos));
    tag.m_128405_("zone", zoneSize);
    tag.m_128356_("placed", placedTick);
    tag.m_128356_("nextLog", nextLogTick);
    tag.m_128356_("starveAt", starvationDeadlineTick);
    tag.m_128356_("lastAlarm", lastAlarmTick);
    tag.m_128405_("alarmTier", alarmTier);
    tag.m_128405_("wardTier", wardTier);
    tag.m_128405_("reinforceTier", reinforceTier);
    tag.m_128356_("wardHp", wardHp);
    tag.m_128356_("homeSeen", homeSeenTick);
    tag.m_128356_("newbieUntil", newPlayerShieldUntil);
    tag.m_128379_("newbieOff", newPlayerShieldOff);
    tag.m_128379_("camo", camouflage);
    tag.m_128379_("defense", selfDefense);
    tag.m_128356_("defBudget", defenseBudget);
    tag.m_128356_("defSpent", defenseSpent);
    tag.m_128356_("defWindow", defenseWindowUntil);
    tag.m_128356_("wardBreachedUntil", wardBreachedUntilTick);
    tag.m_128379_("hologram", hologram);
    tag.m_128379_("alarmSound", alarmSound);
    tag.m_128379_("fuelAlerts", fuelAlerts);

    ListTag list = new ListTag();
    // The map is a LinkedHashMap, so allies are written in the order they were added and read back
    // in that same order.
    allies.forEach((id, p) -> {
      CompoundTag t = p.write(new CompoundTag());
      // The id is added to the entry that AllyPerms wrote, so it shares one compound with the
      // permission fields.
      t.m_128362_("id", id);
      list.add(t);
    });
    tag.m_128365_("allies", list);
    return tag;
  }

  public static CoreRecord read(CompoundTag tag) {
    var dim = ResourceKey.m_135785_(Registries.f_256858_,
        ResourceLocation.parse(tag.m_128461_("dim")));
    // The dimension string is parsed back into a ResourceKey the same way ChestRecord does it.
    CoreRecord r = new CoreRecord(
        tag.m_128342_("owner"), dim,
        NbtUtils.m_129239_(tag.m_128469_("pos")),
        tag.m_128451_("zone"), tag.m_128454_("placed"), tag.m_128454_("nextLog"));
    r.starvationDeadlineTick = tag.m_128454_("starveAt");
    r.lastAlarmTick = tag.m_128454_("lastAlarm");
    r.alarmTier = tag.m_128451_("alarmTier");
    r.wardTier = tag.m_128451_("wardTier");
    r.reinforceTier = tag.m_128451_("reinforceTier");
    r.wardHp = tag.m_128454_("wardHp");
    r.homeSeenTick = tag.m_128454_("homeSeen");
    r.newPlayerShieldUntil = tag.m_128454_("newbieUntil");
    r.newPlayerShieldOff = tag.m_128471_("newbieOff");
    r.camouflage = tag.m_128471_("camo");
    r.selfDefense = tag.m_128471_("defense");
    // A tag without defBudget gets the 25,000,000 default instead of reading as 0.
    r.defenseBudget = tag.m_128441_("defBudget") ? tag.m_128454_("defBudget") : 25_000_000L;
    r.defenseSpent = tag.m_128454_("defSpent");
    r.defenseWindowUntil = tag.m_128454_("defWindow");
    r.wardBreachedUntilTick = tag.m_128454_("wardBreachedUntil");
    // Default-true toggles: an absent key reads as on.
    r.hologram = !tag.m_128441_("hologram") || tag.m_128471_("hologram");
    r.alarmSound = !tag.m_128441_("alarmSound") || tag.m_128471_("alarmSound");
    r.fuelAlerts = !tag.m_128441_("fuelAlerts") || tag.m_128471_("fuelAlerts");
    // Each list entry is cast to CompoundTag and read as one ally.
    for (Tag t : tag.m_128437_("allies", 10)) {
      CompoundTag c = (CompoundTag) t;
      // Entries without an id are skipped. If an id repeats, the last entry is kept, because put
      // replaces the earlier value.
      if (c.m_128403_("id")) {
        r.allies.put(c.m_128342_("id"), AllyPerms.read(c));
      }
    }
    return r;
  }
}
