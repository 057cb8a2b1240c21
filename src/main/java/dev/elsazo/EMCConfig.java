/*
 * Declares every server-side tunable as a static Forge config handle and builds them all into one
 * ForgeConfigSpec while the class initialises. A single Builder is walked through named sections
 * with push and pop. Each define or defineInRange call registers a TOML key with its default,
 * comment and allowed values, and returns the handle kept in a final field. The finished spec is
 * published as SPEC, and FILE_NAME holds its file name. Callers read live values through each
 * handle's get(). Three string keys carry custom validators, one backed by validZone, and
 * ticksPerLog derives the Core's per-log interval from two core settings.
 */
package dev.elsazo;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.Arrays;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * All server-side balance, in one spec.
 */
public final class EMCConfig {
	/**
	 * Assigned last in the static block, after every define call, so the built spec holds every
	 * key declared in this class.
	 */
	public static final ForgeConfigSpec SPEC;
	/** Config file name. */
	public static final String FILE_NAME = "elsazo-common.toml";

    // ----- Core zone sizing -----
    public static final ForgeConfigSpec.IntValue ZONE_BASE_SIZE;
    /**
     * Key zone.expandedSize, default 150 blocks per side. Like the other two sizes, it is checked
     * only against its own 16–4096 range.
     */
    public static final ForgeConfigSpec.IntValue ZONE_EXPANDED_SIZE;
    /**
     * Key zone.maxSize, default 200 blocks per side, range 16–4096. Its TOML comment marks it as
     * the footprint every Core reserves when placed, whatever its plating.
     */
    public static final ForgeConfigSpec.IntValue ZONE_MAX_SIZE;
    /** Free blocks required between two zones' edges: a Core is refused if its zone would come closer than this. */
    public static final ForgeConfigSpec.IntValue ZONE_MIN_GAP;
    /** Whether Cores may only be placed in the Overworld. */
    public static final ForgeConfigSpec.BooleanValue OVERWORLD_ONLY;
    /** Blocks around world spawn no zone may reach into; 0 = off. */
    public static final ForgeConfigSpec.IntValue SPAWN_NO_CLAIM;
    /** Blocks around each stronghold (and its portal) no zone may reach into; 0 = off. */
    public static final ForgeConfigSpec.IntValue STRONGHOLD_NO_CLAIM;
    /** Blocks around the End's exit portal (the main island) no zone may reach into; 0 = off. */
    public static final ForgeConfigSpec.IntValue END_ISLAND_NO_CLAIM;

    // ----- EMC economy -----
    /** EMC ceiling for players without an active Core. Applied as a cap on gains, not a clamp. */
    public static final ForgeConfigSpec.LongValue PRE_CORE_EMC_CAP;
    /** Pick Up is only usable while the owner's EMC is at or below this. */
    public static final ForgeConfigSpec.LongValue PICKUP_EMC_THRESHOLD;

    // ----- Core fuel and lifecycle -----
    public static final ForgeConfigSpec.IntValue CORE_LOGS_PER_DAY;
    /** Server-uptime ticks in one 'day'. 1,728,000 = 24 h of uptime. */
    public static final ForgeConfigSpec.LongValue CORE_DAY_TICKS;
    /** Grace period after log supply hits 0: 72,000 ticks = 1 hour. */
    public static final ForgeConfigSpec.LongValue STARVATION_GRACE_TICKS;
    /**
     * Key core.alarmIntervalTicks, default 100 ticks, which is 5 s at 20 ticks per second. The
     * range 20–6000 runs from once a second to once every 5 minutes.
     */
    public static final ForgeConfigSpec.IntValue ALARM_INTERVAL_TICKS;
    /** Hoppers/pipes may deposit logs one-way into a Core. Logs only, no extraction. */
    public static final ForgeConfigSpec.BooleanValue CORE_HOPPER_INPUT;
    /** Ticks after placement before Pick Up is available: 1,728,000 = 24h. */
    public static final ForgeConfigSpec.LongValue PICKUP_COOLDOWN_TICKS;
    /** Ticks after a pick-up before the button works again: 36,288,000 = 3 weeks. */
    public static final ForgeConfigSpec.LongValue PICKUP_LOCKOUT_TICKS;

    // ----- Books: stealing is possible, forging and duplicating is not -----
	/** How long a stolen Book lives before it is destroyed: 432000 = 6 hours. */
    public static final ForgeConfigSpec.LongValue THEFT_EXPIRY_TICKS;
	/** How long a thief must hold on a Book before it comes out of the container. 0 = instant. */
	public static final ForgeConfigSpec.IntValue THEFT_DELAY_TICKS;

	// ----- Hijack Tool -----
    public static final ForgeConfigSpec.BooleanValue HIJACK_REQUIRES_CORE;
    public static final ForgeConfigSpec.BooleanValue HIJACK_TOOL_CONSUMED;

    // ----- ProjectE interop hooks -----
    public static final ForgeConfigSpec.BooleanValue BLOCK_TOME;
    public static final ForgeConfigSpec.BooleanValue BLOCK_KNOWLEDGE_SHARING_BOOK;

    // ----- Ward Shell -----
    public static final ForgeConfigSpec.IntValue WARD_HP_1;
    /**
     * Key ward.hpTier2, default 3000, three times tier I's 1000.
     */
    public static final ForgeConfigSpec.IntValue WARD_HP_2;
    /**
     * Key ward.hpTier3, default 7500. WARD_HP_4 defaults to exactly twice this.
     */
    public static final ForgeConfigSpec.IntValue WARD_HP_3;
    /** Ward IV's base HP; the breach window stays Ward III's. */
    public static final ForgeConfigSpec.IntValue WARD_HP_4;
    /**
     * Key ward.breachTier1, default 216,000 ticks; 216,000 / 20 = 10,800 s = 3 h. The defaults
     * shorten as tiers rise: 3 h, 2 h, then 1 h for tier III.
     */
    public static final ForgeConfigSpec.LongValue WARD_BREACH_1;
    /**
     * Key ward.breachTier2: 144,000 / 20 = 7,200 s = 2 h. All three breach windows share a minimum
     * of 20 ticks, one second.
     */
    public static final ForgeConfigSpec.LongValue WARD_BREACH_2;
    /**
     * Key ward.breachTier3: 72,000 ticks = 1 h. Tier IV reuses this window, so no breachTier4 key
     * exists.
     */
    public static final ForgeConfigSpec.LongValue WARD_BREACH_3;
    /**
     * Key ward.emcPerBonusHp, at least 1. As its TOML comment describes it, with the default
     * 100,000 and a pre-Core cap of 10,000, a player holding 1,010,000 EMC is 1,000,000 above the
     * cap, worth 10 bonus HP. The +50% limit on tier I's 1000 base would stop the bonus at 500.
     */
    public static final ForgeConfigSpec.LongValue WARD_EMC_PER_BONUS_HP;
    // Regeneration per minute while damaged and not breached.
    public static final ForgeConfigSpec.IntValue WARD_REGEN_1;
    /**
     * Key ward.regenPerMinuteTier2, default 60 per minute, three times tier I's 20. Every regen
     * key allows 0.
     */
    public static final ForgeConfigSpec.IntValue WARD_REGEN_2;
    /**
     * Key ward.regenPerMinuteTier3, default 180 per minute. Refilling a full 7500 HP at this rate
     * takes 7500 / 180 ≈ 41.7 minutes.
     */
    public static final ForgeConfigSpec.IntValue WARD_REGEN_3;
    /**
     * Key ward.regenPerMinuteTier4, default 360 per minute. This is twice tier III, matching the
     * doubled HP, so a full refill still takes 15000 / 360 ≈ 41.7 minutes.
     */
    public static final ForgeConfigSpec.IntValue WARD_REGEN_4;
    /** Outsiders can't use buckets within this many blocks of a hostile shell wall. */
    public static final ForgeConfigSpec.IntValue WARD_BUCKET_BAN_RANGE;
    /** Siege Charge detonations are audible this many blocks out (and positionally). */
    public static final ForgeConfigSpec.IntValue SIEGE_SOUND_RANGE;
    /** Projectiles that are not the owner's are deflected at the shell. */
    public static final ForgeConfigSpec.BooleanValue WARD_BLOCK_PROJECTILES;
    /** Announce a breach server-wide (dedicated servers only — LAN/singleplayer never). */
    public static final ForgeConfigSpec.BooleanValue WARD_BREACH_BROADCAST;
    /**
     * Key ward.siegeChargeShellDamage, default 500. Against the default base HPs, that is 2
     * charges for tier I, 6 for tier II, 15 for tier III and 30 for tier IV, before bonus HP,
     * regen or offline reduction.
     */
    public static final ForgeConfigSpec.IntValue SIEGE_CHARGE_DAMAGE;
    /** Minutes all of a base's members must be offline before its shell takes less Siege Charge damage; 0 = off. */
    public static final ForgeConfigSpec.IntValue WARD_OFFLINE_MINUTES;
    /**
     * Key ward.offlineDamagePercent, range 0–100. At the default 50, a 500-damage charge removes
     * 250, doubling the charges needed. At 100, offline protection changes nothing.
     */
    public static final ForgeConfigSpec.IntValue WARD_OFFLINE_DAMAGE_PERCENT;
    /** New-player shield: a first base stays protected this many hours. Attacking ends it. */
    public static final ForgeConfigSpec.IntValue NEW_PLAYER_SHIELD_HOURS;
    /** How close a laid charge must be to the zone edge to hit it (blocks). */
    public static final ForgeConfigSpec.IntValue SIEGE_CHARGE_RANGE;
    /** Fuse of a laid Siege Charge, in ticks. */
    public static final ForgeConfigSpec.IntValue SIEGE_CHARGE_FUSE_TICKS;
    /** Push item entities touching the shell from outside away from it. */
    public static final ForgeConfigSpec.BooleanValue WARD_ITEM_PUSH;
    /** Seconds between item-lag clean-ups just outside a shell. 0 = never. */
    public static final ForgeConfigSpec.IntValue WARD_ITEM_CLEAN_SECONDS;
    /** How far outside the shell the item clean-up reaches (blocks). */
    public static final ForgeConfigSpec.IntValue WARD_ITEM_CLEAN_RADIUS;

    // ----- Stellarite Driller -----
    /** Smallest signed Contract a Driller accepts while its pool is empty: 50M. */
    public static final ForgeConfigSpec.LongValue DRILLER_MIN_CONTRACT;
    /** EMC a running Driller burns per minute (500k). */
    public static final ForgeConfigSpec.LongValue DRILLER_EMC_PER_MINUTE;
    /** Percent chance per running minute that a Stellarite Driller produces one Bit. */
    public static final ForgeConfigSpec.IntValue DRILLER_BIT_CHANCE;
    /** Pooled EMC at which a Stellarite Driller becomes a Celestium Driller in place: 1,000,000,000. */
    public static final ForgeConfigSpec.LongValue DRILLER_CELESTIUM_THRESHOLD;
    /** EMC an Astral Driller burns per running minute. */
    public static final ForgeConfigSpec.LongValue DRILLER_ASTRAL_EMC_PER_MINUTE;
    /** Running minutes per Stellarite Ingot from an Astral Driller; 5 = 12 Drillers make one Celestium Ingot's worth every 4 hours. */
    public static final ForgeConfigSpec.DoubleValue DRILLER_ASTRAL_MINUTES_PER_INGOT;
    /** Celestium Ingots put into a Celestium Driller to make it an Astral Driller. */
    public static final ForgeConfigSpec.IntValue DRILLER_ASTRAL_INGOTS;

    // ----- Special Map -----
    /** Within this many blocks the map reveals the 3x3 chunk instead of a direction. */
    public static final ForgeConfigSpec.IntValue MAP_REVEAL_RADIUS;
    /** Base active-use lifetime in ticks: 216,000 = 3 h. */
    public static final ForgeConfigSpec.IntValue MAP_DURABILITY_TICKS;

    /**
     * Key guide.giveOnFirstJoin, default true. It sits alone in its own guide section.
     */
    public static final ForgeConfigSpec.BooleanValue GUIDE_ON_FIRST_JOIN;

    // ----- ULTIMA -----
    /** How near other players must be to see the "wielded" message. */
    public static final ForgeConfigSpec.DoubleValue ULTIMA_WIELD_RADIUS;
    /** The Soul Chest vault holds at most this many Souls. */
    public static final ForgeConfigSpec.IntValue ULTIMA_MAX_SOULS;
    /** The scythe's hit damage. */
    public static final ForgeConfigSpec.DoubleValue ULTIMA_SCYTHE_DAMAGE;
    /** A bow arrow's damage. */
    public static final ForgeConfigSpec.DoubleValue ULTIMA_ARROW_DAMAGE;
    /** A bow arrow's flight speed in blocks per tick. */
    public static final ForgeConfigSpec.DoubleValue ULTIMA_ARROW_SPEED;
    /** Range of the bow's lock-on. */
    public static final ForgeConfigSpec.DoubleValue ULTIMA_LOCK_RANGE;
    /** Range of the charged shot's beam. */
    public static final ForgeConfigSpec.DoubleValue ULTIMA_BEAM_RANGE;
    // ----- Scythe abilities -----
    /** Soul Burn's price. */
    public static final ForgeConfigSpec.IntValue SCYTHE_BURN_SOULS;
    /**
     * Key scythe.soulBurnWraiths, default 5, range 1–50. With soulBurnSouls also at 5, Soul Burn
     * costs one Soul per Wraith by default.
     */
    public static final ForgeConfigSpec.IntValue SCYTHE_WRAITHS;
    /**
     * Key scythe.wraithLifeTicks, range 20–72,000 ticks, one second to one hour.
     */
    public static final ForgeConfigSpec.IntValue SCYTHE_WRAITH_LIFE;
    /** The Reaper form's price. */
    public static final ForgeConfigSpec.IntValue SCYTHE_REAPER_SOULS;
    /**
     * Key scythe.reaperTicks: 400 ticks = 20 s, range 20–72,000.
     */
    public static final ForgeConfigSpec.IntValue SCYTHE_REAPER_TICKS;
    /** Half-size of the cube in which the Reaper makes players Scared. */
    public static final ForgeConfigSpec.DoubleValue SCYTHE_SCARED_RADIUS;
    /** Both Scythe abilities share this cooldown. */
    public static final ForgeConfigSpec.LongValue SCYTHE_COOLDOWN;
    /** How long burned Souls stay gone before they come back. */
    public static final ForgeConfigSpec.LongValue SCYTHE_SOUL_RETURN;
    // ----- Blood Moons -----
    /** Whether Blood Moons come on their own. */
    public static final ForgeConfigSpec.BooleanValue BLOOD_MOON_ENABLED;
    /**
     * Key bloodMoon.minNights, default 10, range 1–1000.
     */
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_MIN_NIGHTS;
    /**
     * Key bloodMoon.maxNights, default 40, range 1–1000. With both defaults, Blood Moons are 10 to
     * 40 nights apart.
     */
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_MAX_NIGHTS;
    /** Share of its max HP every Ward Shell is cut down to by a Blood Moon. */
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_WARD_LEFT;

    /**
     * Key rift.cooldownTicks, default 2,400 ticks = 2 min. 0 is allowed.
     */
    public static final ForgeConfigSpec.LongValue RIFT_COOLDOWN;

    // ----- Raid Log -----
    public static final ForgeConfigSpec.LongValue RAID_LOG_KEEP_DAYS;
    /** Most entries kept per base. */
    public static final ForgeConfigSpec.IntValue RAID_LOG_MAX_PER_BASE;

    // ----- Recall Crystal -----
    public static final ForgeConfigSpec.IntValue RECALL_COOLDOWN_MINUTES;
    /**
     * Key recall.combatSeconds, default 30, range 0–3,600. 0 seconds leaves no lock window after a
     * hit.
     */
    public static final ForgeConfigSpec.IntValue RECALL_COMBAT_SECONDS;

    // ----- Stellarite veins -----
    public static final ForgeConfigSpec.IntValue STELLARITE_CHANCE;

    // ----- Stellar pickaxe -----
    public static final ForgeConfigSpec.IntValue PICKAXE_BLOCKS_PER_PLAYER;
    /**
     * Key pickaxe.blocksPerTickTotal, default 4000, shared evenly. With 10 players swinging at
     * once, each gets 400 per tick, under the 500 per-player limit. With 4 players, each share
     * would be 1000, so the per-player 500 is the tighter limit.
     */
    public static final ForgeConfigSpec.IntValue PICKAXE_BLOCKS_TOTAL;

    // ----- Auto restart -----
    public static final ForgeConfigSpec.BooleanValue RESTART_ENABLED;
    /**
     * Key autoRestart.day. Its validator accepts only a String equal to a DayOfWeek name, ignoring
     * case, so "sunday" and "Sunday" pass but "Sun" or a number do not.
     */
    public static final ForgeConfigSpec.ConfigValue<String> RESTART_DAY;
    /**
     * Key autoRestart.time. The regex needs two hour digits from 00 to 23 and two minute digits
     * from 00 to 59, so "04:00" and "23:59" pass while "4:00" and "24:00" fail.
     */
    public static final ForgeConfigSpec.ConfigValue<String> RESTART_TIME;
    public static final ForgeConfigSpec.BooleanValue RESTART_WIPE_MINING;

    // ----- Seasons -----
    public static final ForgeConfigSpec.IntValue SEASON_DAYS;

    // ----- Bosses -----
    public static final ForgeConfigSpec.BooleanValue BOSS_ENABLED;
    /**
     * Key bosses.timeZone, accepted only when validZone can parse it as a java ZoneId.
     */
    public static final ForgeConfigSpec.ConfigValue<String> BOSS_TIME_ZONE;
    /**
     * Key bosses.startHour, range 0–23, read in the timeZone above.
     */
    public static final ForgeConfigSpec.IntValue BOSS_HOUR;
    /**
     * Key bosses.sameDayStellariteHour, default 19. On a shared event day, with startHour at its
     * default 17, the Celestium portals open at 17 and the Stellarite ones two hours later.
     */
    public static final ForgeConfigSpec.IntValue BOSS_SAME_DAY_STELLARITE_HOUR;
    /**
     * Key bosses.stellariteDays, default 10, range 1–365.
     */
    public static final ForgeConfigSpec.IntValue BOSS_STELLARITE_DAYS;
    /**
     * Key bosses.celestiumDays, default 30, range 1–365.
     */
    public static final ForgeConfigSpec.IntValue BOSS_CELESTIUM_DAYS;
    /**
     * Key bosses.maxFighters, default 30, range 1–200. Reaching this count starts the wave at
     * once.
     */
    public static final ForgeConfigSpec.IntValue BOSS_MAX_FIGHTERS;
    /**
     * Key bosses.minFighters, default 1, so by default a single fighter is enough once the wait
     * runs out.
     */
    public static final ForgeConfigSpec.IntValue BOSS_MIN_FIGHTERS;
    /**
     * Key bosses.firstWaitMinutes, default 10, range 1–120.
     */
    public static final ForgeConfigSpec.IntValue BOSS_FIRST_WAIT_MINUTES;
    /**
     * Key bosses.nextWaitMinutes, default 3 minutes, applied to each wave after a failed one.
     */
    public static final ForgeConfigSpec.IntValue BOSS_NEXT_WAIT_MINUTES;
    /**
     * Key bosses.fightMinutes, default 10, range 1–120.
     */
    public static final ForgeConfigSpec.IntValue BOSS_FIGHT_MINUTES;
    /**
     * Key bosses.heartSeconds, range 5–600, default 60.
     */
    public static final ForgeConfigSpec.IntValue BOSS_GRAB_SECONDS;
    /**
     * Key bosses.rewardPercent, a double percent. With Seraphiel's default 2,000,000 health, the
     * default 2.0 means 40,000 damage; with Solvane's 3,500,000 it means 70,000. 0 sets no minimum
     * share.
     */
    public static final ForgeConfigSpec.DoubleValue BOSS_REWARD_PERCENT;
    /**
     * Key bosses.outOfBoundsPercent. The range stops at 99, one short of a whole share. At the
     * default 20, a fighter on 50 health drops to 40.
     */
    public static final ForgeConfigSpec.IntValue BOSS_OUT_OF_BOUNDS_PERCENT;
    /**
     * Key bosses.seraphielHealth, range 1000 to 900,000,000, default 2,000,000.
     */
    public static final ForgeConfigSpec.DoubleValue SERAPHIEL_HEALTH;
    /**
     * Key bosses.seraphielRewardBlocks, default 32. 0 gives no blocks.
     */
    public static final ForgeConfigSpec.IntValue SERAPHIEL_REWARD_BLOCKS;
    /**
     * Key bosses.seraphielRewardLevels. Levels are counted from level 0, so the amount of
     * experience is the same whatever level the fighter already has.
     */
    public static final ForgeConfigSpec.IntValue SERAPHIEL_REWARD_LEVELS;
    /**
     * Key bosses.solvaneHealth, default 3,500,000, 1.75 times Seraphiel's default.
     */
    public static final ForgeConfigSpec.DoubleValue SOLVANE_HEALTH;
    /**
     * Key bosses.solvaneRewardIngots, default 4, range 0–6400.
     */
    public static final ForgeConfigSpec.IntValue SOLVANE_REWARD_INGOTS;
    /**
     * Key bosses.solvaneRewardLevels, default 300, twice Seraphiel's, also counted from level 0.
     */
    public static final ForgeConfigSpec.IntValue SOLVANE_REWARD_LEVELS;

    // ----- Mining World -----
    public static final ForgeConfigSpec.BooleanValue MINING_ENABLED;
    /**
     * Key miningWorld.minutes, a budget summed over all visits, default 120.
     */
    public static final ForgeConfigSpec.IntValue MINING_MINUTES;
    /**
     * Key miningWorld.cooldownMinutes, default 120. 0 is allowed.
     */
    public static final ForgeConfigSpec.IntValue MINING_COOLDOWN_MINUTES;
    /**
     * Key miningWorld.minDistance, default 4,000,000, range 0–25,000,000 blocks.
     */
    public static final ForgeConfigSpec.IntValue MINING_MIN_DISTANCE;

    // ----- Backpack -----
    public static final ForgeConfigSpec.BooleanValue BACKPACK_ENABLED;
    /** Real days until an unclaimed backpack — and ULTIMA in it — is gone. */
    public static final ForgeConfigSpec.LongValue BACKPACK_LIFETIME_DAYS;

    static {
        // One builder collects every section. Each push opens a TOML table named by its argument
        // and the matching pop closes it, so a key defined between them lands under that table,
        // e.g. zone.baseSize.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Every push below is closed by a pop before the next push. An unmatched push would nest
        // every later section inside this one and change all their TOML paths.
        b.push("zone");
        // defineInRange(name, default, min, max) returns the handle stored in the final field.
        // Here the default is 100 blocks per side within 16–4096.
        ZONE_BASE_SIZE = b.comment("Side length of a freshly placed Core's claimed zone (blocks, X/Z).")
            .defineInRange("baseSize", 100, 16, 4096);
        ZONE_EXPANDED_SIZE = b.comment("Zone size with Stellarite Plating.")
            .defineInRange("expandedSize", 150, 16, 4096);
        ZONE_MAX_SIZE = b.comment("Zone size with Celestium Plating. Hard cap; every Core reserves this footprint when placed.")
            .defineInRange("maxSize", 200, 16, 4096);
        // 0 is allowed, letting zones touch edge to edge. The default is 50.
        ZONE_MIN_GAP = b.comment("Minimum free blocks between two zones' edges. A Core is refused if its zone would come closer than this to another zone.")
            .defineInRange("minGap", 50, 0, 4096);
        OVERWORLD_ONLY = b.comment("Cores can only be placed in the Overworld (not the Nether, the End or the Rift). Existing ones stay.")
            .define("overworldOnly", true);
        // Range up to 100,000. The default 500 reaches 500 blocks each way from spawn.
        SPAWN_NO_CLAIM = b.comment("No zone may reach within this many blocks of world spawn (a square, each way). 0 = off.")
            .defineInRange("spawnNoClaimRadius", 500, 0, 100_000);
        // Capped at 4096, while the spawn and End radii allow up to 100,000.
        STRONGHOLD_NO_CLAIM = b.comment("No zone may come closer than this many blocks to a stronghold (and its End portal). 0 = off.")
            .defineInRange("strongholdNoClaimDistance", 160, 0, 4096);
        END_ISLAND_NO_CLAIM = b.comment("No zone may reach within this many blocks of the End's exit portal (the main island). 0 = off.")
            .defineInRange("endIslandNoClaimRadius", 300, 0, 100_000);
        // Closes the zone table. The next push opens emc at top level.
        b.pop();

        b.push("emc");
        // The long range runs from 0 to Long.MAX_VALUE, so 0 is an accepted cap.
        PRE_CORE_EMC_CAP = b.comment("EMC ceiling for players without an active Core. Applied as a cap on gains, not a clamp (SPEC-REVIEW B1).")
            .defineInRange("preCoreCap", 10_000L, 0L, Long.MAX_VALUE);
        // Same default of 10,000 as preCoreCap.
        PICKUP_EMC_THRESHOLD = b.comment("Pick Up is only usable while the owner's EMC is at or below this.")
            .defineInRange("pickupThreshold", 10_000L, 0L, Long.MAX_VALUE);
        b.pop();

        b.push("core");
        // The minimum of 1 keeps ticksPerLog's divisor above zero.
        CORE_LOGS_PER_DAY = b.comment("Logs a Core consumes per 'day' of server uptime.")
            .defineInRange("logsPerDay", 100, 1, 10_000);
        // Minimum 20 ticks, one second. 1,728,000 / 20 = 86,400 s.
        CORE_DAY_TICKS = b.comment("Length of a Core 'day' in ticks. 1,728,000 = 24 h of uptime.")
            .defineInRange("dayTicks", 1_728_000L, 20L, Long.MAX_VALUE);
        STARVATION_GRACE_TICKS = b.comment("Grace period after the log supply hits 0. 72,000 = 1 h.")
            .defineInRange("starvationGraceTicks", 72_000L, 20L, Long.MAX_VALUE);
        ALARM_INTERVAL_TICKS = b.comment("How often the zone-wide starvation alarm sounds.")
            .defineInRange("alarmIntervalTicks", 100, 20, 6000);
		// Booleans use define, not defineInRange: the key holds true or false with no range.
		CORE_HOPPER_INPUT = b.comment("Let hoppers and pipes push logs into a Core (logs only, nothing can be pulled out).")
			.define("hopperInput", true);
        // 0 is allowed, making Pick Up available right after placement.
        PICKUP_COOLDOWN_TICKS = b.comment("Ticks after placement before Pick Up becomes available. 1,728,000 = 24 h.")
            .defineInRange("pickupCooldownTicks", 1_728_000L, 0L, Long.MAX_VALUE);
        // 36,288,000 / 20 = 1,814,400 s = 21 days.
        PICKUP_LOCKOUT_TICKS = b.comment("Ticks after a Pick Up before the button can be used again. 36,288,000 = 3 weeks.")
            .defineInRange("pickupLockoutTicks", 36_288_000L, 0L, Long.MAX_VALUE);
        b.pop();

        b.push("books");
        // 432,000 / 20 = 21,600 s = 6 h. The minimum is 20 ticks.
        THEFT_EXPIRY_TICKS = b.comment("Ticks a stolen Book stays alive before it is destroyed if not claimed. 432,000 = 6 h.")
            .defineInRange("theftExpiryTicks", 432_000L, 20L, Long.MAX_VALUE);
        // An int range of 0–12,000 ticks, up to 10 minutes.
        THEFT_DELAY_TICKS = b.comment("Ticks a thief must hold on a Book before it comes out of the chest (progress bar). 60 = 3 s. 0 = instant.")
            .defineInRange("theftDelayTicks", 60, 0, 12000);
        b.pop();

        b.push("hijack");
        HIJACK_REQUIRES_CORE = b.comment("Raider must own an active Core to hijack (SPEC-REVIEW B8).")
            .define("requiresCore", true);
        HIJACK_TOOL_CONSUMED = b.comment("Consume the Hijack Tool on confirm.")
            .define("toolConsumed", true);
        b.pop();

        b.push("projecte");
        // Default true.
        BLOCK_TOME = b.comment("Refuse learning ProjectE's Tome of Knowledge (it grants full knowledge, bypassing the Registry).")
            .define("blockTome", true);
        BLOCK_KNOWLEDGE_SHARING_BOOK = b.comment("Refuse use of Project Expansion's Knowledge Sharing Book (copies knowledge without firing the learn event).")
            .define("blockKnowledgeSharingBook", true);
        b.pop();

        // The ward table holds the most keys: per-tier HP, breach windows and regen, plus siege,
        // bucket, projectile and item rules.
        b.push("ward");
		// All four HP tiers range from 1 to Integer.MAX_VALUE.
		WARD_HP_1 = b.comment("Ward Shell I base HP.").defineInRange("hpTier1", 1000, 1, Integer.MAX_VALUE);
		WARD_HP_2 = b.comment("Ward Shell II base HP.").defineInRange("hpTier2", 3000, 1, Integer.MAX_VALUE);
		WARD_HP_3 = b.comment("Ward Shell III base HP.").defineInRange("hpTier3", 7500, 1, Integer.MAX_VALUE);
		WARD_HP_4 = b.comment("Ward Shell IV base HP (a Ward III crafted with a Celestium Heart: twice tier III). Its breach window is tier III's.")
			.defineInRange("hpTier4", 15000, 1, Integer.MAX_VALUE);
		WARD_BREACH_1 = b.comment("Ticks the shell stays open after a breach, tier I. 216,000 = 3 h.")
			.defineInRange("breachTier1", 216_000L, 20L, Long.MAX_VALUE);
		WARD_BREACH_2 = b.comment("Tier II breach window. 144,000 = 2 h.")
			.defineInRange("breachTier2", 144_000L, 20L, Long.MAX_VALUE);
		WARD_BREACH_3 = b.comment("Tier III breach window. 72,000 = 1 h.")
			.defineInRange("breachTier3", 72_000L, 20L, Long.MAX_VALUE);
		// The minimum of 1 EMC per HP.
		WARD_EMC_PER_BONUS_HP = b.comment("EMC banked above the pre-Core cap per 1 bonus shell HP (bonus capped at +50% of base).")
			.defineInRange("emcPerBonusHp", 100_000L, 1L, Long.MAX_VALUE);
		WARD_REGEN_1 = b.comment("Ward Shell I HP regenerated per minute while damaged and not breached. The Shield slot is locked until the shell is full again.")
			.defineInRange("regenPerMinuteTier1", 20, 0, 1_000_000);
		WARD_REGEN_2 = b.comment("Ward Shell II HP regenerated per minute.")
			.defineInRange("regenPerMinuteTier2", 60, 0, 1_000_000);
		WARD_REGEN_3 = b.comment("Ward Shell III HP regenerated per minute.")
			.defineInRange("regenPerMinuteTier3", 180, 0, 1_000_000);
		WARD_REGEN_4 = b.comment("Ward Shell IV HP regenerated per minute (twice tier III).")
			.defineInRange("regenPerMinuteTier4", 360, 0, 1_000_000);
		// Range 0–64, default 8.
		WARD_BUCKET_BAN_RANGE = b.comment("Players without build permission cannot use buckets within this many blocks of a hostile shell's wall (stops water/lava being poured across it).")
			.defineInRange("bucketBanRange", 8, 0, 64);
		// Range 16–4096 blocks.
		SIEGE_SOUND_RANGE = b.comment("Blocks in every direction a Siege Charge detonation can be heard (positioned, so listeners can tell where it came from).")
			.defineInRange("siegeSoundRange", 500, 16, 4096);
		WARD_BLOCK_PROJECTILES = b.comment("Deflect every projectile (arrows, tridents, pearls, potions, fireballs...) that is not the owner's at the shell.")
			.define("blockProjectiles", true);
		WARD_BREACH_BROADCAST = b.comment("Announce a breach to the whole server. Only on dedicated servers; singleplayer / LAN hosts never broadcast.")
			.define("breachBroadcast", true);
		SIEGE_CHARGE_DAMAGE = b.comment("Shell HP removed per Siege Charge.")
			.defineInRange("siegeChargeShellDamage", 500, 1, Integer.MAX_VALUE);
		// comment takes several strings, and each becomes its own comment line in the TOML file.
		// The range 0–1440 minutes allows up to one day.
		WARD_OFFLINE_MINUTES = b.comment("Offline protection: once a base's owner and every ally have been offline this many minutes,",
				"Siege Charges do less to its shell (offlineDamagePercent). 0 = no offline protection.")
			.defineInRange("offlineMinutes", 10, 0, 1440);
		WARD_OFFLINE_DAMAGE_PERCENT = b.comment("Offline protection: percent of the normal Siege Charge damage an offline base's shell takes.")
			.defineInRange("offlineDamagePercent", 50, 0, 100);
		// Range 0–720 hours, up to 30 days. The default 72 is 3 days.
		NEW_PLAYER_SHIELD_HOURS = b.comment("New-player shield: a brand-new player's first base is protected (like an unbreakable shell) this",
				"many hours; it ends early if they attack anyone. 0 = off.")
			.defineInRange("newPlayerShieldHours", 72, 0, 720);
		// Range 1–64 blocks.
		SIEGE_CHARGE_RANGE = b.comment("How close (blocks) to a shielded zone's edge a Siege Charge must be placed.")
			.defineInRange("siegeChargeRange", 6, 1, 64);
		// Range 20–1200 ticks, one second to one minute.
		SIEGE_CHARGE_FUSE_TICKS = b.comment("Fuse of a placed Siege Charge. 100 = 5 s.")
			.defineInRange("siegeChargeFuseTicks", 100, 20, 1200);
		WARD_ITEM_PUSH = b.comment("Dropped items touching a shell from outside are pushed away from it.")
			.define("itemPush", true);
		// 86,400 s, one day, is the longest interval.
		WARD_ITEM_CLEAN_SECONDS = b.comment("Every this many seconds a shell clears the dropped items lying just outside it (lag). 0 = never.")
			.defineInRange("itemCleanupSeconds", 60, 0, 86_400);
		// Range 1–64 blocks, default 7.
		WARD_ITEM_CLEAN_RADIUS = b.comment("How far outside the shell the item clean-up reaches (blocks).")
			.defineInRange("itemCleanupRadius", 7, 1, 64);
        b.pop();

        b.push("driller");
        // At the default 500,000 EMC per minute, a 50,000,000 contract keeps a Driller running 100
        // minutes.
        DRILLER_MIN_CONTRACT = b.comment("Smallest signed Contract a Driller accepts while its pool is empty. 50,000,000 = 50 M.")
            .defineInRange("minContract", 50_000_000L, 1L, Long.MAX_VALUE);
		// 1,200 ticks is 60 s at 20 ticks per second.
		DRILLER_EMC_PER_MINUTE = b.comment("EMC a running Driller burns per minute (1,200 ticks).")
			.defineInRange("emcPerMinute", 500_000L, 1L, Long.MAX_VALUE);
		// At 10% per minute, a Stellarite Driller averages one Bit per 10 running minutes.
		DRILLER_BIT_CHANCE = b.comment("Percent chance per running minute that a Stellarite Driller produces one Bit (a Celestium Driller always does).")
			.defineInRange("bitChancePercent", 10, 0, 100);
        // The default threshold is 20 times the default minContract.
        DRILLER_CELESTIUM_THRESHOLD = b.comment("When a Driller's pool reaches this it becomes a Celestium Driller in place. 1,000,000,000 = 1 B.")
			.defineInRange("celestiumThreshold", 1_000_000_000L, 1L, Long.MAX_VALUE);
		// Default 1,500,000, three times the normal Driller rate.
		DRILLER_ASTRAL_EMC_PER_MINUTE = b.comment("EMC a running Astral Driller burns per minute.")
			.defineInRange("astralEmcPerMinute", 1_500_000L, 1L, Long.MAX_VALUE);
		// A double, 0.1–10,000. Checking the default: 4 h = 240 min, 240 / 5 = 48 ingots per
		// Driller, and 48 × 12 = 576.
		DRILLER_ASTRAL_MINUTES_PER_INGOT = b.comment("Running minutes per Stellarite Ingot from an Astral Driller. 5 = twelve Astral Drillers make",
				"one Celestium Ingot's worth (576 Stellarite Ingots) every 4 hours.")
			.defineInRange("astralMinutesPerIngot", 5.0, 0.1, 10_000.0);
		// Range 1–64 ingots, default 3.
		DRILLER_ASTRAL_INGOTS = b.comment("Celestium Ingots put into a Celestium Driller's slot to make it an Astral Driller.")
			.defineInRange("astralIngots", 3, 1, 64);
        b.pop();

        b.push("map");
        // Range 16–2048 blocks.
        MAP_REVEAL_RADIUS = b.comment("Within this many blocks the Special Map reveals the 3x3 chunk instead of a direction.")
            .defineInRange("revealRadius", 128, 16, 2048);
        // An int range, unlike most tick keys here, which are longs. 216,000 / 20 = 10,800 s = 3
        // h.
        MAP_DURABILITY_TICKS = b.comment("Active-use lifetime of a Special Map. 216,000 = 3 h.")
            .defineInRange("durabilityTicks", 216_000, 20, Integer.MAX_VALUE);
        b.pop();

        b.push("guide");
        GUIDE_ON_FIRST_JOIN = b.comment("Give every player a Guide Book the first time they join.")
            .define("giveOnFirstJoin", true);
        b.pop();

        b.push("ultima");
        // The ULTIMA keys are doubles. This radius spans 16 to 30,000,000 blocks.
        ULTIMA_WIELD_RADIUS = b.comment("Players within this many blocks of ULTIMA's holder see the 'wielded' message when it changes form.")
            .defineInRange("wieldRadius", 500.0, 16.0, 30_000_000.0);
        // Range 1–1,000,000 Souls, default 20,000.
        ULTIMA_MAX_SOULS = b.comment("Most Souls the Soul Chest vault holds.")
            .defineInRange("maxSouls", 20_000, 1, 1_000_000);
        ULTIMA_SCYTHE_DAMAGE = b.comment("Scythe hit damage.")
            .defineInRange("scytheDamage", 1500.0, 0.0, 1_000_000.0);
        ULTIMA_ARROW_DAMAGE = b.comment("Bow arrow damage.")
            .defineInRange("arrowDamage", 100.0, 0.0, 1_000_000.0);
        // Range 0.5–20 blocks per tick. The default 6 is 120 blocks per second.
        ULTIMA_ARROW_SPEED = b.comment("Bow arrow speed (blocks per tick).")
            .defineInRange("arrowSpeed", 6.0, 0.5, 20.0);
        ULTIMA_LOCK_RANGE = b.comment("Bow lock-on range (blocks).")
            .defineInRange("lockRange", 64.0, 4.0, 256.0);
        // Range 8–1000 blocks, default 400.
        ULTIMA_BEAM_RANGE = b.comment("Charged beam length (blocks).")
            .defineInRange("beamRange", 400.0, 8.0, 1000.0);
        b.pop();

        b.push("scythe");
        SCYTHE_BURN_SOULS = b.comment("Souls Soul Burn costs.")
            .defineInRange("soulBurnSouls", 5, 1, 1000);
        SCYTHE_WRAITHS = b.comment("Wraiths Soul Burn summons.")
            .defineInRange("soulBurnWraiths", 5, 1, 50);
        // 1,200 ticks = 60 s.
        SCYTHE_WRAITH_LIFE = b.comment("Wraith lifetime in ticks. 1,200 = 1 min.")
            .defineInRange("wraithLifeTicks", 1200, 20, 72_000);
        SCYTHE_REAPER_SOULS = b.comment("Souls the Reaper form costs.")
            .defineInRange("reaperSouls", 100, 1, 20_000);
        SCYTHE_REAPER_TICKS = b.comment("Reaper form duration in ticks. 400 = 20 s.")
            .defineInRange("reaperTicks", 400, 20, 72_000);
        // A half-size, so the default 50 gives a cube 100 blocks on a side. 0 is allowed.
        SCYTHE_SCARED_RADIUS = b.comment("Half-size of the cube in which the Reaper makes players Scared.")
            .defineInRange("scaredRadius", 50.0, 0.0, 256.0);
        // 18,000 / 20 = 900 s = 15 min. 0 is allowed.
        SCYTHE_COOLDOWN = b.comment("Shared cooldown of both Scythe abilities in ticks. 18,000 = 15 min.")
            .defineInRange("cooldownTicks", 18_000L, 0L, Long.MAX_VALUE);
        // 72,000 ticks = 1 h, with a minimum of 20.
        SCYTHE_SOUL_RETURN = b.comment("Ticks until burned Souls come back. 72,000 = 1 h.")
            .defineInRange("soulReturnTicks", 72_000L, 20L, Long.MAX_VALUE);
        b.pop();

        b.push("rift");
        RIFT_COOLDOWN = b.comment("Sword Rift cooldown in ticks. 2,400 = 2 min.")
            .defineInRange("cooldownTicks", 2400L, 0L, Long.MAX_VALUE);
        b.pop();

        b.push("bloodMoon");
        BLOOD_MOON_ENABLED = b.comment("Blood Moons come on their own. Off: only /elsazo bloodmoon start.")
            .define("enabled", true);
        BLOOD_MOON_MIN_NIGHTS = b.comment("Fewest nights between two Blood Moons.")
            .defineInRange("minNights", 10, 1, 1000);
        BLOOD_MOON_MAX_NIGHTS = b.comment("Most nights between two Blood Moons.")
            .defineInRange("maxNights", 40, 1, 1000);
        BLOOD_MOON_WARD_LEFT = b.comment("A Blood Moon cuts every Ward Shell down to this share of its max HP (0.6 = 60 %).")
            .defineInRange("wardHpLeft", 0.6, 0.0, 1.0);
        b.pop();

        b.push("raidLog");
        // A long range of 1–365 days.
        RAID_LOG_KEEP_DAYS = b.comment("Days a Raid Log entry is kept.")
            .defineInRange("keepDays", 7L, 1L, 365L);
        // Range 10–100,000 entries.
        RAID_LOG_MAX_PER_BASE = b.comment("Most entries kept per base.")
            .defineInRange("maxEntriesPerBase", 3000, 10, 100_000);
        b.pop();

        b.push("recall");
        RECALL_COOLDOWN_MINUTES = b.comment("Recall Crystal cooldown (minutes, kept across logins).")
            .defineInRange("cooldownMinutes", 5, 0, 10_000);
        RECALL_COMBAT_SECONDS = b.comment("No recalling this many seconds after hitting or being hit by something living.")
            .defineInRange("combatSeconds", 30, 0, 3_600);
        b.pop();

        b.push("stellarite");
        // Range 0–100 percent, default 90.
        STELLARITE_CHANCE = b.comment("Chance (%) that a newly generated chunk with high enough rock (mountain tops, Y 130-155) gets a Stellarite vein.")
            .defineInRange("chancePercent", 90, 0, 100);
        b.pop();

        b.push("pickaxe");
        // Range 16–100,000. Blocks past the limit carry over into later ticks.
        PICKAXE_BLOCKS_PER_PLAYER = b.comment("Most blocks one player's Stellar pickaxe swings break per tick; the rest of a big swing follows over the next ticks.")
            .defineInRange("blocksPerPlayerPerTick", 500, 16, 100_000);
        PICKAXE_BLOCKS_TOTAL = b.comment("Most blocks all Stellar pickaxe swings together break per tick (shared evenly between players).")
            .defineInRange("blocksPerTickTotal", 4000, 64, 1_000_000);
        b.pop();

        b.push("autoRestart");
        RESTART_ENABLED = b.comment("Dedicated servers: stop once a week at the day and time below (server clock), with warnings. Your host starts it again.")
            .define("enabled", true);
        // define with a predicate in place of a range: the spec checks any value against it, and a
        // value the predicate rejects fails validation.
        RESTART_DAY = b.comment("MONDAY .. SUNDAY")
            .define("day", "SUNDAY", o -> o instanceof String s
                && Arrays.stream(DayOfWeek.values()).anyMatch(d -> d.name().equalsIgnoreCase(s)));
        RESTART_TIME = b.comment("24-hour clock, HH:MM")
            .define("time", "04:00", o -> o instanceof String s && s.matches("([01]\\d|2[0-3]):[0-5]\\d"));
        RESTART_WIPE_MINING = b.comment("Wipe the Mining World as the server starts again.")
            .define("wipeMiningWorld", true);
        b.pop();

        b.push("seasons");
        // Two strings give two TOML comment lines. 0 turns seasons off, and the longest season is
        // 3650 days.
        SEASON_DAYS = b.comment("Seasons: every this many days the counted /top boards start again and each board's #1 gets a",
                "permanent chat title (e.g. [S1 Raider]). 0 = no seasons.")
            .defineInRange("days", 60, 0, 3650);
        b.pop();

        b.push("bosses");
        BOSS_ENABLED = b.comment("Realm boss events (StarGates open on a schedule). Off = no events start on their own (commands still work).")
            .define("enabled", true);
        // The predicate pattern-matches a String and then asks validZone, so a non-string value is
        // rejected before parsing.
        BOSS_TIME_ZONE = b.comment("Time zone the start hour is in (a java ZoneId, e.g. America/Chicago = US Central).")
            .define("timeZone", "America/Chicago", o -> o instanceof String s && validZone(s));
        BOSS_HOUR = b.comment("Hour (0-23, in timeZone) the portals open on an event day.")
            .defineInRange("startHour", 17, 0, 23);
        BOSS_SAME_DAY_STELLARITE_HOUR = b.comment("When both events fall on the same day, the Celestium one opens at startHour and the",
                "Stellarite one at this hour.")
            .defineInRange("sameDayStellariteHour", 19, 0, 23);
        BOSS_STELLARITE_DAYS = b.comment("Real days between two Stellarite (Seraphiel) events.")
            .defineInRange("stellariteDays", 10, 1, 365);
        BOSS_CELESTIUM_DAYS = b.comment("Real days between two Celestium (Solvane) events.")
            .defineInRange("celestiumDays", 30, 1, 365);
        BOSS_MAX_FIGHTERS = b.comment("Fighters per wave: the fight starts the moment this many are in.")
            .defineInRange("maxFighters", 30, 1, 200);
        BOSS_MIN_FIGHTERS = b.comment("When the wait runs out, the fight starts with whoever is in if at least this many (else the event ends).")
            .defineInRange("minFighters", 1, 1, 200);
        BOSS_FIRST_WAIT_MINUTES = b.comment("Minutes the portals stay open for the first wave.")
            .defineInRange("firstWaitMinutes", 10, 1, 120);
        BOSS_NEXT_WAIT_MINUTES = b.comment("Minutes they stay open for each wave after a failed one.")
            .defineInRange("nextWaitMinutes", 3, 1, 120);
        BOSS_FIGHT_MINUTES = b.comment("Minutes a wave has to kill the boss.")
            .defineInRange("fightMinutes", 10, 1, 120);
        BOSS_GRAB_SECONDS = b.comment("After a kill: seconds the survivors have to pick up the Heart (then it goes to the top damage dealer).")
            .defineInRange("heartSeconds", 60, 5, 600);
        BOSS_REWARD_PERCENT = b.comment("Share of the boss's health a fighter must have dealt to be rewarded (percent).")
            .defineInRange("rewardPercent", 2.0, 0.0, 100.0);
        BOSS_OUT_OF_BOUNDS_PERCENT = b.comment("Leaving the arena (the barrier, or falling) puts a fighter back and takes this share of their current health.")
            .defineInRange("outOfBoundsPercent", 20, 0, 99);
        // Both boss health keys are doubles from 1000 to 900,000,000.
        SERAPHIEL_HEALTH = b.comment("Seraphiel, the Starfall Seraph: health (not scaled by the number of fighters).")
            .defineInRange("seraphielHealth", 2_000_000.0, 1000.0, 900_000_000.0);
        SERAPHIEL_REWARD_BLOCKS = b.comment("Stellarite Blocks each rewarded fighter gets.")
            .defineInRange("seraphielRewardBlocks", 32, 0, 6400);
        SERAPHIEL_REWARD_LEVELS = b.comment("Experience worth this many levels (counted from level 0) each rewarded fighter gets.")
            .defineInRange("seraphielRewardLevels", 150, 0, 10_000);
        SOLVANE_HEALTH = b.comment("Solvane, Emperor of the Stars: health (not scaled by the number of fighters). Tuned so 30 fighters in full",
                "Celestium have about an even chance in 10 minutes.")
            .defineInRange("solvaneHealth", 3_500_000.0, 1000.0, 900_000_000.0);
        SOLVANE_REWARD_INGOTS = b.comment("Celestium Ingots each rewarded fighter gets.")
            .defineInRange("solvaneRewardIngots", 4, 0, 6400);
        SOLVANE_REWARD_LEVELS = b.comment("Experience worth this many levels (counted from level 0) each rewarded fighter gets.")
            .defineInRange("solvaneRewardLevels", 300, 0, 10_000);
        b.pop();

        b.push("miningWorld");
        MINING_ENABLED = b.comment("The Mining World can be entered from a Stellar pickaxe's G menu.")
            .define("enabled", true);
        MINING_MINUTES = b.comment("Minutes a player may spend inside, over all visits, before being sent back.")
            .defineInRange("minutes", 120, 1, 100_000);
        MINING_COOLDOWN_MINUTES = b.comment("Minutes out before the time refills (and the wait after using it all).")
            .defineInRange("cooldownMinutes", 120, 0, 100_000);
        MINING_MIN_DISTANCE = b.comment("Players land at random coordinates at least this far out (on X or Z).")
            .defineInRange("minDistance", 4_000_000, 0, 25_000_000);
        b.pop();

        b.push("backpack");
        BACKPACK_ENABLED = b.comment("Survival players who log out leave a lootable backpack with everything they carry.")
            .define("enabled", true);
        // A long range of 1–365 real days, default 21.
        BACKPACK_LIFETIME_DAYS = b.comment("Real days until an unclaimed backpack (and ULTIMA in it) is gone.")
            .defineInRange("lifetimeDays", 21L, 1L, 365L);
        b.pop();

        // build() turns the collected keys into the spec. Every static final above must already be
        // assigned by the end of this initializer, which Java enforces.
        SPEC = b.build();
    }

    /**
     * Private constructor: the class has only static members and no instances.
     */
    private EMCConfig(){}

    /**
     * Backs the bosses.timeZone validator. The caller's instanceof check means s is never null
     * here.
     */
    private static boolean validZone(String s) {
        // ZoneId.of accepts region IDs and offset forms such as UTC or +02:00, and throws
        // DateTimeException for malformed or unknown text.
        try {
            // The parsed zone is discarded; only whether parsing throws matters.
            ZoneId.of(s);
            return true;
        } catch (RuntimeException e) {
            // Catching RuntimeException covers DateTimeException and its subclass
            // ZoneRulesException, so unparsable text yields false and does not escape the
            // validator.
            return false;
        }
    }

    /**
     * Returns the ticks between two consumed logs, derived from the day length and the logs per
     * day.
     */
    public static long ticksPerLog() {
        // A long divided by an int, in long arithmetic. With defaults, 1,728,000 / 100 = 17,280
        // ticks, 14.4 minutes per log. Division truncates, so dayTicks 20 with logsPerDay 100
        // gives 0, which max raises to 1. Since logsPerDay is at least 1, the division never sees
        // zero.
        return Math.max(1, CORE_DAY_TICKS.get() / CORE_LOGS_PER_DAY.get());
    }
}
