/*
 * Declares the mod's shared settings as one Forge config spec whose values come from a TOML file.
 * A static initializer feeds a single builder section by section: each push opens a TOML table,
 * each define or defineInRange adds a key with its default, its comment and either a range or a
 * validator, and each pop closes the table again. Every define returns a value handle, stored in a
 * static final field that other code reads with get(). The spec is built only after every section
 * is closed. ticksPerLog is the one derived value, and isZoneId is the validator for the boss time
 * zone.
 */
package dev.elsazo;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.Arrays;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * All tunable numbers, one place.
 */
public final class CommonConfig {

    /**
     * Assigned as the very last step of the static block, so it covers every key defined before
     * it; a define placed after build() would not be part of this spec.
     */
    public static final ForgeConfigSpec spec;

    /**
     * A constant file name for the TOML file that holds this spec; nothing in this class reads it.
     */
    public static final String configFileName = "elsazo-common.toml";

    // --- Zone ---
    public static final ForgeConfigSpec.IntValue baseZoneSize;
    /**
     * The three sizes defaults step 100, 150, 200 blocks from a bare Core to full plating, but
     * each range is checked on its own (16 to 4096), so the spec keeps no order between them.
     */
    public static final ForgeConfigSpec.IntValue expandedZoneSize;
    /**
     * The default of 200 is the footprint the description says every Core reserves, whatever
     * plating it has.
     */
    public static final ForgeConfigSpec.IntValue maxZoneSize;
    /**
     * May be 0, which by the description lets two zones' edges touch.
     */
    public static final ForgeConfigSpec.IntValue minZoneGap;
    public static final ForgeConfigSpec.BooleanValue overworldOnly;
    /**
     * The range goes up to 100,000, far beyond the 4096 ceiling of the zone sizes, because it is
     * measured from world spawn rather than across a zone.
     */
    public static final ForgeConfigSpec.IntValue spawnNoClaimRadius;
    public static final ForgeConfigSpec.IntValue strongholdNoClaimDistance;
    /**
     * Defaults to 300 blocks around the End's exit portal; 0 switches the check off.
     */
    public static final ForgeConfigSpec.IntValue endIslandNoClaimRadius;

    // --- EMC ---
    public static final ForgeConfigSpec.LongValue preCoreEmcCap;
    /**
     * Shares its default of 10,000 with preCoreEmcCap, but the two are separate keys and can be
     * tuned apart.
     */
    public static final ForgeConfigSpec.LongValue pickupEmcThreshold;

    // --- Core supply ---
    public static final ForgeConfigSpec.IntValue logsPerDay;
    /**
     * Longs with a floor of 20 ticks, so a Core day can never be shorter than one second at the
     * normal 20 ticks per second.
     */
    public static final ForgeConfigSpec.LongValue dayTicks;
    /**
     * Counted from the moment the log supply reaches 0, per the description written to the file.
     */
    public static final ForgeConfigSpec.LongValue starvationGraceTicks;
    /**
     * An int between 20 and 6000 ticks, that is between once a second and once every five minutes
     * at 20 ticks per second.
     */
    public static final ForgeConfigSpec.IntValue alarmIntervalTicks;
    public static final ForgeConfigSpec.BooleanValue hopperInput;
    /**
     * Both Pick Up timers allow 0, which removes the wait.
     */
    public static final ForgeConfigSpec.LongValue pickupCooldownTicks;
    /**
     * The default of 36,288,000 is 21 Core days of 1,728,000 ticks, the three weeks the
     * description names.
     */
    public static final ForgeConfigSpec.LongValue pickupLockoutTicks;

    // --- Books ---
    public static final ForgeConfigSpec.LongValue theftExpiryTicks;
    /** Ticks a thief must hold on a Book before it comes out of the chest. 0 = instant. */
    public static final ForgeConfigSpec.IntValue theftDelayTicks;

    // --- Hijack ---
    public static final ForgeConfigSpec.BooleanValue requiresCore;
    /**
     * Read as a plain boolean; true takes the Hijack Tool away on confirm.
     */
    public static final ForgeConfigSpec.BooleanValue toolConsumed;

    // --- ProjectE ---
    public static final ForgeConfigSpec.BooleanValue blockTome;
    /**
     * Both block switches default to true, so the refusal is on out of the box.
     */
    public static final ForgeConfigSpec.BooleanValue blockKnowledgeSharingBook;

    // --- Wards ---
    public static final ForgeConfigSpec.IntValue wardHpTier1;
    /**
     * Each tier's base HP is its own key with a floor of 1. Tier IV's default of 15,000 is twice
     * tier III's 7,500, matching its description, but the spec does not tie the two together.
     */
    public static final ForgeConfigSpec.IntValue wardHpTier2;
    public static final ForgeConfigSpec.IntValue wardHpTier3;
    public static final ForgeConfigSpec.IntValue wardHpTier4;
    /**
     * There are only three breach windows: by its description Ward Shell IV uses the tier III
     * window rather than a key of its own.
     */
    public static final ForgeConfigSpec.LongValue breachTier1Ticks;
    public static final ForgeConfigSpec.LongValue breachTier2Ticks;
    public static final ForgeConfigSpec.LongValue breachTier3Ticks;
    /**
     * Floor of 1, so the amount of EMC per bonus HP is never zero.
     */
    public static final ForgeConfigSpec.LongValue emcPerBonusHp;
    /** Shell HP regenerated per minute, per tier. */
    public static final ForgeConfigSpec.IntValue regenPerMinuteTier1;
    public static final ForgeConfigSpec.IntValue regenPerMinuteTier2;
    public static final ForgeConfigSpec.IntValue regenPerMinuteTier3;
    public static final ForgeConfigSpec.IntValue regenPerMinuteTier4;
    /** Blocks from a hostile shell's wall within which players without build permission cannot use buckets. */
    public static final ForgeConfigSpec.IntValue bucketBanRange;
    /** How far the Siege Charge detonation sound carries (it is positioned, so listeners hear direction and
     * distance), in blocks. */
    public static final ForgeConfigSpec.IntValue siegeSoundRange;
    /** Every projectile that is not the owner's is deflected at the shell. */
    public static final ForgeConfigSpec.BooleanValue blockProjectiles;
    /** A breach (the shell coming down) is chat-broadcast to the whole server. */
    public static final ForgeConfigSpec.BooleanValue breachBroadcast;
    /**
     * Floor of 1, so every Siege Charge takes at least one HP off the shell before offline
     * protection scales it down.
     */
    public static final ForgeConfigSpec.IntValue siegeChargeShellDamage;
    /**
     * Capped at 24 * 60 = 1440 minutes, one day; 0 turns the offline protection off.
     */
    public static final ForgeConfigSpec.IntValue offlineMinutes;
    /**
     * Percent from 0 to 100. With the defaults a charge worth 500 HP would take 250 from an
     * offline base, and 0 would make offline shells immune to charges.
     */
    public static final ForgeConfigSpec.IntValue offlineDamagePercent;
    /** Brand-new players get a grace period (their first base counts as behind an unbreakable shell) of this many hours. 0 = none. */
    public static final ForgeConfigSpec.IntValue newPlayerShieldHours;
    /** Seasons: the counted /top boards reset every this many days and each board's #1 gets a permanent
     * title (e.g. a [S1 Raider] prefix). 0 = off. */
    public static final ForgeConfigSpec.IntValue seasonDays;
    // --- Boss events ---
    /** Whether the realm bosses hold events on their own at all. Off: no event starts by itself; commands
     * still work. */
    public static final ForgeConfigSpec.BooleanValue bossEventsEnabled;
    /** Time zone the start hour is in (a java ZoneId). */
    public static final ForgeConfigSpec.ConfigValue<String> bossTimeZone;
    /** Hour (0-23, in bossTimeZone) the portals OPEN on an event day (the wait for the first wave starts
     * then). */
    public static final ForgeConfigSpec.IntValue bossStartHour;
    /** On a day both events fall on, Solvane (Celestium) opens at startHour and Seraphiel (Stellarite) at
     * this hour. */
    public static final ForgeConfigSpec.IntValue sameDayStellariteHour;
    /** Real days between two events of the same boss. */
    public static final ForgeConfigSpec.IntValue stellariteDays;
    /**
     * Each event period is from 1 to 365 days. With the defaults of 10 and 30 days, both events
     * can fall on the same day, which is what sameDayStellariteHour exists for.
     */
    public static final ForgeConfigSpec.IntValue celestiumDays;
    /** How many fill a wave (the fight starts the moment they are in), how many are enough when the
     * wait runs out (else the event ends), minutes the portals wait (first vs after a failed wave),
     * minutes a wave may fight, and seconds to pick up the Heart after a kill. */
    public static final ForgeConfigSpec.IntValue maxFighters;
    /**
     * Both fighter counts range from 1 to 200 and are checked on their own, so the spec does not
     * force minFighters to stay at or below maxFighters.
     */
    public static final ForgeConfigSpec.IntValue minFighters;
    /**
     * The first wait (default 10 minutes) is separate from the shorter wait of 3 minutes that
     * follows a failed wave.
     */
    public static final ForgeConfigSpec.IntValue firstWaitMinutes;
    public static final ForgeConfigSpec.IntValue nextWaitMinutes;
    /**
     * Ranges from 1 to 120 minutes; there is no zero, so a wave always gets some fighting time.
     */
    public static final ForgeConfigSpec.IntValue fightMinutes;
    /**
     * At least 5 seconds; once this runs out, by its description the Heart goes to the top damage
     * dealer.
     */
    public static final ForgeConfigSpec.IntValue heartSeconds;
    /** A fighter that dealt at least this percent of the boss's health gets its reward. */
    public static final ForgeConfigSpec.DoubleValue rewardPercent;
    /**
     * The range stops at 99, so a single trip out of the arena never takes a fighter's whole
     * current health.
     */
    public static final ForgeConfigSpec.IntValue outOfBoundsPercent;
    // --- Seraphiel (Stellarite event). Health is one fixed number (not scaled per fighter); rewards are
    // per rewarded fighter. ---
    public static final ForgeConfigSpec.DoubleValue seraphielHealth;
    /**
     * Seraphiel's health is a double from 1,000 to 900,000,000. At the default 2,000,000 and
     * rewardPercent 2.0, a fighter needs 40,000 damage to qualify; the reward counts apply to each
     * fighter who does.
     */
    public static final ForgeConfigSpec.IntValue seraphielRewardBlocks;
    public static final ForgeConfigSpec.IntValue seraphielRewardLevels;
    // --- Solvane (Celestium event). Health is one fixed number (not scaled per fighter); rewards are
    // per rewarded fighter. ---
    public static final ForgeConfigSpec.DoubleValue solvaneHealth;
    /**
     * With Solvane's default health of 3,500,000, the same 2 percent comes to 70,000 damage.
     */
    public static final ForgeConfigSpec.IntValue solvaneRewardIngots;
    public static final ForgeConfigSpec.IntValue solvaneRewardLevels;
    /** How close to a shielded zone's edge a Siege Charge must be placed, in blocks. */
    public static final ForgeConfigSpec.IntValue siegeChargeRange;
    /** Fuse of a placed Siege Charge, in ticks. 100 = 5 s. */
    public static final ForgeConfigSpec.IntValue siegeChargeFuseTicks;
    /** Dropped items touching a shell from outside are pushed away from it. */
    public static final ForgeConfigSpec.BooleanValue itemPush;
    /** A shell clears dropped items lying just outside itself every this many seconds. 0 = never. */
    public static final ForgeConfigSpec.IntValue itemCleanupSeconds;
    /** How far past the wall the clean-up reaches, in blocks. */
    public static final ForgeConfigSpec.IntValue itemCleanupRadius;

    // --- Recall Crystal ---
    public static final ForgeConfigSpec.IntValue recallCooldownMinutes;
    /**
     * Two clocks apply: the cooldown in minutes and a combat lock in seconds, where 0 turns either
     * one off.
     */
    public static final ForgeConfigSpec.IntValue recallCombatSeconds;
    /** % chance per fresh mountain chunk that a Stellarite vein appears. */
    public static final ForgeConfigSpec.IntValue stellariteChancePercent;

    // --- Driller ---
    public static final ForgeConfigSpec.LongValue drillerEmcPerMinute;
    /**
     * Percent from 0 to 100, applied per running minute and only to the Stellarite Driller.
     */
    public static final ForgeConfigSpec.IntValue bitChancePercent;
    /**
     * Floor of 1, so a pool of EMC always has a reachable target for the upgrade to a Celestium
     * Driller.
     */
    public static final ForgeConfigSpec.LongValue celestiumThreshold;
    /**
     * The Astral burn rate is its own key: the default of 1,500,000 is three times
     * drillerEmcPerMinute's 500,000.
     */
    public static final ForgeConfigSpec.LongValue astralEmcPerMinute;
    /** Running minutes per Stellarite Ingot of an Astral Driller. Fractional. */
    public static final ForgeConfigSpec.DoubleValue astralMinutesPerIngot;
    /**
     * Counted as Celestium Ingots placed in the slot, from 1 to 64 (one stack at most).
     */
    public static final ForgeConfigSpec.IntValue astralIngots;

    // --- Special Map ---
    public static final ForgeConfigSpec.IntValue revealRadius;
    /**
     * An int of ticks of active use. The default of 216,000 is 3 hours at 72,000 ticks per hour.
     */
    public static final ForgeConfigSpec.IntValue mapDurabilityTicks;

    // --- Guide Book ---
    public static final ForgeConfigSpec.BooleanValue giveOnFirstJoin;

    // --- ULTIMA ---
    public static final ForgeConfigSpec.DoubleValue ultimaWieldRadius;
    /**
     * Between 1 and 1,000,000 Souls; reaperSouls below is capped at 20,000, the same as the
     * default vault size.
     */
    public static final ForgeConfigSpec.IntValue maxSouls;
    public static final ForgeConfigSpec.DoubleValue scytheDamage;
    public static final ForgeConfigSpec.DoubleValue arrowDamage;
    public static final ForgeConfigSpec.DoubleValue arrowSpeed;
    /**
     * Both bow distances are doubles in blocks; the beam can reach up to 1000 blocks, while
     * lock-on stops at 256.
     */
    public static final ForgeConfigSpec.DoubleValue lockRange;
    public static final ForgeConfigSpec.DoubleValue beamRange;
    /**
     * The Soul Burn cost and the number of Wraiths it summons are independent keys that both
     * default to 5.
     */
    public static final ForgeConfigSpec.IntValue soulBurnSouls;
    public static final ForgeConfigSpec.IntValue soulBurnWraiths;
    /**
     * From 20 ticks to 72,000 ticks, one second up to one hour.
     */
    public static final ForgeConfigSpec.IntValue wraithLifeTicks;
    public static final ForgeConfigSpec.IntValue reaperSouls;
    public static final ForgeConfigSpec.IntValue reaperTicks;
    /**
     * A half-size, so the default of 50 covers a cube 100 blocks across around the Reaper.
     */
    public static final ForgeConfigSpec.DoubleValue scaredRadius;
    /** The SHARED cooldown of both Scythe abilities. 18,000 = 15 min. */
    public static final ForgeConfigSpec.LongValue scytheCooldownTicks;
    /**
     * At least 20 ticks; the default of 72,000 is one hour, the same as the grace period after a
     * Core starves.
     */
    public static final ForgeConfigSpec.LongValue soulReturnTicks;
    /** Sword Rift cooldown. 2,400 = 2 min. */
    public static final ForgeConfigSpec.LongValue riftCooldownTicks;

    // --- Blood Moon ---
    public static final ForgeConfigSpec.BooleanValue bloodMoonEnabled;
    /**
     * Both night counts range from 1 to 1000 and are checked on their own, so the spec does not
     * keep minNights at or below maxNights.
     */
    public static final ForgeConfigSpec.IntValue minNights;
    public static final ForgeConfigSpec.IntValue maxNights;
    /**
     * A fraction from 0.0 to 1.0, not a percent; 0.6 leaves a 1,000 HP shell at 600.
     */
    public static final ForgeConfigSpec.DoubleValue wardHpLeft;

    // --- Raid Log ---
    public static final ForgeConfigSpec.LongValue keepDays;
    /**
     * At least 10 entries per base, up to 100,000; keepDays limits the same log by age, from 1 to
     * 365 days.
     */
    public static final ForgeConfigSpec.IntValue maxEntriesPerBase;

    // --- Backpack graveyard ---
    public static final ForgeConfigSpec.BooleanValue backpackEnabled;

    /**
     * A long number of real days, from 1 to 365, counted in days rather than ticks, unlike most
     * timers here.
     */
    public static final ForgeConfigSpec.LongValue backpackLifetimeDays;
    // --- Auto restart ---
    public static final ForgeConfigSpec.BooleanValue autoRestartEnabled;
    /**
     * Day and time are kept as validated Strings, not as DayOfWeek or time objects, so any code
     * reading them still has to parse them.
     */
    public static final ForgeConfigSpec.ConfigValue<String> autoRestartDay;
    public static final ForgeConfigSpec.ConfigValue<String> autoRestartTime;
    /**
     * Read as a plain boolean; by its description the wipe happens as the server starts again.
     */
    public static final ForgeConfigSpec.BooleanValue wipeMiningWorld;

    // --- Mining World ---
    public static final ForgeConfigSpec.BooleanValue miningWorldEnabled;
    /**
     * The time budget adds up over all visits; the cooldown may be 0, while the time inside is at
     * least one minute.
     */
    public static final ForgeConfigSpec.IntValue miningWorldMinutes;
    public static final ForgeConfigSpec.IntValue miningWorldCooldownMinutes;
    /**
     * An int from 0 to 25,000,000, measured on X or Z as its description says.
     */
    public static final ForgeConfigSpec.IntValue miningWorldMinDistance;

    // --- Performance ---
    /** Most blocks one player's Stellar pickaxe swings break per tick. */
    public static final ForgeConfigSpec.IntValue blocksPerPlayerPerTick;
    /** Hard ceiling over all pickaxe swings per tick, shared evenly between players. */
    public static final ForgeConfigSpec.IntValue blocksPerTickTotal;

    static {
        // Each push must be matched by a pop before the next section opens; a missing pop would
        // nest every key that follows inside the previous table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("zone");
        // The field name and the TOML key differ (baseZoneSize is stored as zone.baseSize);
        // renaming a key makes existing files fall back to the default for it.
        baseZoneSize = b.comment("Side length of a freshly placed Core's claimed zone (blocks, X/Z).")
                .defineInRange("baseSize", 100, 16, 4096);
        expandedZoneSize = b.comment("Zone size with Stellarite Plating.")
                .defineInRange("expandedSize", 150, 16, 4096);
        // The maximum size shares the 16 to 4096 range with the two smaller sizes, so nothing in
        // the spec keeps it the largest.
        maxZoneSize = b.comment("Zone size with Celestium Plating. Hard cap; every Core reserves this footprint when placed.")
                .defineInRange("maxSize", 200, 16, 4096);
        minZoneGap = b.comment("Minimum free blocks between two zones' edges. A Core is refused if its zone would come closer than this to another zone.")
                .defineInRange("minGap", 50, 0, 4096);
        // define without a range gives a boolean whose default, true, is written to a new file.
        overworldOnly = b.comment("Cores can only be placed in the Overworld (not the Nether, the End or the Rift). Existing ones stay.")
                .define("overworldOnly", true);
        spawnNoClaimRadius = b.comment("No zone may reach within this many blocks of world spawn (a square, each way). 0 = off.")
                .defineInRange("spawnNoClaimRadius", 500, 0, 100_000);
        strongholdNoClaimDistance = b.comment("No zone may come closer than this many blocks to a stronghold (and its End portal). 0 = off.")
                .defineInRange("strongholdNoClaimDistance", 160, 0, 4096);
        endIslandNoClaimRadius = b.comment("No zone may reach within this many blocks of the End's exit portal (the main island). 0 = off.")
                .defineInRange("endIslandNoClaimRadius", 300, 0, 100_000);
        b.pop();

        b.push("emc");
        // Long bounds from 0 to Long.MAX_VALUE; the L suffixes keep this on the long overload of
        // defineInRange, which returns a LongValue.
        preCoreEmcCap = b.comment(
                "EMC ceiling for players without an active Core. Applied as a cap on gains, not a clamp (SPEC-REVIEW B1).")
                .defineInRange("preCoreCap", 10_000L, 0L, Long.MAX_VALUE);
        pickupEmcThreshold = b.comment("Pick Up is only usable while the owner's EMC is at or below this.")
                .defineInRange("pickupThreshold", 10_000L, 0L, Long.MAX_VALUE);
        b.pop();

        b.push("core");
        logsPerDay = b.comment("Logs a Core consumes per 'day' of server uptime.")
                .defineInRange("logsPerDay", 100, 1, 10_000);
        // Default 1,728,000 ticks = 24 hours × 72,000 ticks per hour at 20 ticks per second.
        dayTicks = b.comment("Length of a Core 'day' in ticks. 1,728,000 = 24 h of uptime.")
                .defineInRange("dayTicks", 1_728_000L, 20L, Long.MAX_VALUE);
        starvationGraceTicks = b.comment("Grace period after the log supply hits 0. 72,000 = 1 h.")
                .defineInRange("starvationGraceTicks", 72_000L, 20L, Long.MAX_VALUE);
        alarmIntervalTicks = b.comment("How often the zone-wide starvation alarm sounds.")
                .defineInRange("alarmIntervalTicks", 100, 20, 6000);
        hopperInput = b.comment(
                "Let hoppers and pipes push logs into a Core (logs only, nothing can be pulled out).")
                .define("hopperInput", true);
        pickupCooldownTicks = b.comment("Ticks after placement before Pick Up becomes available. 1,728,000 = 24 h.")
                .defineInRange("pickupCooldownTicks", 1_728_000L, 0L, Long.MAX_VALUE);
        pickupLockoutTicks = b.comment("Ticks after a Pick Up before the button can be used again. 36,288,000 = 3 weeks.")
                .defineInRange("pickupLockoutTicks", 36_288_000L, 0L, Long.MAX_VALUE);
        b.pop();

        b.push("books");
        theftExpiryTicks = b.comment("Ticks a stolen Book stays alive before it is destroyed if not claimed. 432,000 = 6 h.")
                .defineInRange("theftExpiryTicks", 432_000L, 20L, Long.MAX_VALUE);
        // A range that starts at 0 allows the instant case; 12,000 ticks (10 minutes) is the
        // longest hold allowed.
        theftDelayTicks = b.comment(
                "Ticks a thief must hold on a Book before it comes out of the chest (progress bar). 60 = 3 s. 0 = instant.")
                .defineInRange("theftDelayTicks", 60, 0, 12_000);
        b.pop();

        b.push("hijack");
        requiresCore = b.comment("Raider must own an active Core to hijack (SPEC-REVIEW B8).")
                .define("requiresCore", true);
        toolConsumed = b.comment("Consume the Hijack Tool on confirm.")
                .define("toolConsumed", true);
        b.pop();

        b.push("projecte");
        blockTome = b.comment(
                "Refuse learning ProjectE's Tome of Knowledge (it grants full knowledge, bypassing the Registry).")
                .define("blockTome", true);
        blockKnowledgeSharingBook = b.comment(
                "Refuse use of Project Expansion's Knowledge Sharing Book (copies knowledge without firing the learn event).")
                .define("blockKnowledgeSharingBook", true);
        b.pop();

        b.push("ward");
        wardHpTier1 = b.comment("Ward Shell I base HP.").defineInRange("hpTier1", 1_000, 1, Integer.MAX_VALUE);
        wardHpTier2 = b.comment("Ward Shell II base HP.").defineInRange("hpTier2", 3_000, 1, Integer.MAX_VALUE);
        wardHpTier3 = b.comment("Ward Shell III base HP.").defineInRange("hpTier3", 7_500, 1, Integer.MAX_VALUE);
        // A comment built by joining two strings with + becomes one line in the file, while the
        // varargs form used further down writes each string on its own line.
        wardHpTier4 = b.comment("Ward Shell IV base HP (a Ward III crafted with a Celestium Heart: twice tier III). "
                + "Its breach window is tier III's.")
                .defineInRange("hpTier4", 15_000, 1, Integer.MAX_VALUE);
        breachTier1Ticks = b.comment("Ticks the shell stays open after a breach, tier I. 216,000 = 3 h.")
                .defineInRange("breachTier1", 216_000L, 20L, Long.MAX_VALUE);
        breachTier2Ticks = b.comment("Tier II breach window. 144,000 = 2 h.")
                .defineInRange("breachTier2", 144_000L, 20L, Long.MAX_VALUE);
        breachTier3Ticks = b.comment("Tier III breach window. 72,000 = 1 h.")
                .defineInRange("breachTier3", 72_000L, 20L, Long.MAX_VALUE);
        // At least 1, so there is never zero EMC per bonus HP.
        emcPerBonusHp = b.comment("EMC banked above the pre-Core cap per 1 bonus shell HP (bonus capped at +50% of base).")
                .defineInRange("emcPerBonusHp", 100_000L, 1L, Long.MAX_VALUE);
        regenPerMinuteTier1 = b.comment("Ward Shell I HP regenerated per minute while damaged and not breached. "
                + "The Shield slot is locked until the shell is full again.")
                .defineInRange("regenPerMinuteTier1", 20, 0, 1_000_000);
        regenPerMinuteTier2 = b.comment("Ward Shell II HP regenerated per minute.")
                .defineInRange("regenPerMinuteTier2", 60, 0, 1_000_000);
        regenPerMinuteTier3 = b.comment("Ward Shell III HP regenerated per minute.")
                .defineInRange("regenPerMinuteTier3", 180, 0, 1_000_000);
        regenPerMinuteTier4 = b.comment("Ward Shell IV HP regenerated per minute (twice tier III).")
                .defineInRange("regenPerMinuteTier4", 360, 0, 1_000_000);
        bucketBanRange = b.comment("Players without build permission cannot use buckets within this many blocks "
                + "of a hostile shell's wall (stops water/lava being poured across it).")
                .defineInRange("bucketBanRange", 8, 0, 64);
        siegeSoundRange = b.comment("Blocks in every direction a Siege Charge detonation can be heard (positioned, "
                + "so listeners can tell where it came from).")
                .defineInRange("siegeSoundRange", 500, 16, 4096);
        blockProjectiles = b.comment("Deflect every projectile (arrows, tridents, pearls, potions, fireballs...) "
                + "that is not the owner's at the shell.")
                .define("blockProjectiles", true);
        // Only the switch lives here; the limit to dedicated servers is stated in the comment but
        // not enforced anywhere in this class.
        breachBroadcast = b.comment("Announce a breach to the whole server. Only on dedicated servers; "
                + "singleplayer / LAN hosts never broadcast.")
                .define("breachBroadcast", true);
        siegeChargeShellDamage = b.comment("Shell HP removed per Siege Charge.")
                .defineInRange("siegeChargeShellDamage", 500, 1, Integer.MAX_VALUE);
        // Passing several strings to comment writes each one as a separate comment line in the
        // TOML file.
        offlineMinutes = b.comment(
                "Offline protection: once a base's owner and every ally have been offline this many minutes,",
                "Siege Charges do less to its shell (offlineDamagePercent). 0 = no offline protection.")
                .defineInRange("offlineMinutes", 10, 0, 24 * 60);
        offlineDamagePercent = b.comment(
                "Offline protection: percent of the normal Siege Charge damage an offline base's shell takes.")
                .defineInRange("offlineDamagePercent", 50, 0, 100);
        // The upper bound of 24 * 30 = 720 hours is thirty days.
        newPlayerShieldHours = b.comment(
                "New-player shield: a brand-new player's first base is protected (like an unbreakable shell) this",
                "many hours; it ends early if they attack anyone. 0 = off.")
                .defineInRange("newPlayerShieldHours", 72, 0, 24 * 30);
        siegeChargeRange = b.comment("How close (blocks) to a shielded zone's edge a Siege Charge must be placed.")
                .defineInRange("siegeChargeRange", 6, 1, 64);
        siegeChargeFuseTicks = b.comment("Fuse of a placed Siege Charge. 100 = 5 s.")
                .defineInRange("siegeChargeFuseTicks", 100, 20, 1200);
        itemPush = b.comment("Dropped items touching a shell from outside are pushed away from it.")
                .define("itemPush", true);
        // 86,400 seconds is one day, the longest interval allowed; 0 turns the clean-up off.
        itemCleanupSeconds = b.comment("Every this many seconds a shell clears the dropped items lying just "
                + "outside it (lag). 0 = never.")
                .defineInRange("itemCleanupSeconds", 60, 0, 86_400);
        itemCleanupRadius = b.comment("How far outside the shell the item clean-up reaches (blocks).")
                .defineInRange("itemCleanupRadius", 7, 1, 64);
        b.pop();

        b.push("driller");
        // Stored per minute, and its description counts a minute as 1,200 ticks.
        drillerEmcPerMinute = b.comment("EMC a running Driller burns per minute (1,200 ticks).")
                .defineInRange("emcPerMinute", 500_000L, 1L, Long.MAX_VALUE);
        bitChancePercent = b.comment(
                "Percent chance per running minute that a Stellarite Driller produces one Bit (a Celestium Driller always does).")
                .defineInRange("bitChancePercent", 10, 0, 100);
        celestiumThreshold = b.comment(
                "When a Driller's pool reaches this it becomes a Celestium Driller in place. 1,000,000,000 = 1 B.")
                .defineInRange("celestiumThreshold", 1_000_000_000L, 1L, Long.MAX_VALUE);
        astralEmcPerMinute = b.comment("EMC a running Astral Driller burns per minute.")
                .defineInRange("astralEmcPerMinute", 1_500_000L, 1L, Long.MAX_VALUE);
        // A double between 0.1 and 10,000 minutes. Worked default: 4 hours is 240 minutes, 240 / 5
        // = 48 ingots per driller, and 48 × 12 drillers = 576.
        astralMinutesPerIngot = b.comment(
                "Running minutes per Stellarite Ingot from an Astral Driller. 5 = twelve Astral Drillers make",
                "one Celestium Ingot's worth (576 Stellarite Ingots) every 4 hours.")
                .defineInRange("astralMinutesPerIngot", 5.0, 0.1, 10_000.0);
        astralIngots = b.comment(
                "Celestium Ingots put into a Celestium Driller's slot to make it an Astral Driller.")
                .defineInRange("astralIngots", 3, 1, 64);
        b.pop();

        b.push("map");
        revealRadius = b.comment("Within this many blocks the Special Map reveals the 3x3 chunk instead of a direction.")
                .defineInRange("revealRadius", 128, 16, 2048);
        // defineInRange with int bounds, so the lifetime tops out at Integer.MAX_VALUE ticks,
        // unlike the long tick timers elsewhere.
        mapDurabilityTicks = b.comment("Active-use lifetime of a Special Map. 216,000 = 3 h.")
                .defineInRange("durabilityTicks", 216_000, 20, Integer.MAX_VALUE);
        b.pop();

        b.push("guide");
        giveOnFirstJoin = b.comment("Give every player a Guide Book the first time they join.")
                .define("giveOnFirstJoin", true);
        b.pop();

        b.push("ultima");
        // A double in blocks, from 16 up to 30,000,000.
        ultimaWieldRadius = b.comment("Players within this many blocks of ULTIMA's holder see the 'wielded' message when it changes form.")
                .defineInRange("wieldRadius", 500.0, 16.0, 30_000_000.0);
        maxSouls = b.comment("Most Souls the Soul Chest vault holds.")
                .defineInRange("maxSouls", 20_000, 1, 1_000_000);
        scytheDamage = b.comment("Scythe hit damage.")
                .defineInRange("scytheDamage", 1500.0, 0.0, 1_000_000.0);
        arrowDamage = b.comment("Bow arrow damage.")
                .defineInRange("arrowDamage", 100.0, 0.0, 1_000_000.0);
        arrowSpeed = b.comment("Bow arrow speed (blocks per tick).")
                .defineInRange("arrowSpeed", 6.0, 0.5, 20.0);
        lockRange = b.comment("Bow lock-on range (blocks).")
                .defineInRange("lockRange", 64.0, 4.0, 256.0);
        beamRange = b.comment("Charged beam length (blocks).")
                .defineInRange("beamRange", 400.0, 8.0, 1000.0);
        b.pop();

        // Scythe and Rift both use the key cooldownTicks; this is allowed because they sit in
        // different tables (scythe.cooldownTicks and rift.cooldownTicks).
        b.push("scythe");
        soulBurnSouls = b.comment("Souls Soul Burn costs.")
                .defineInRange("soulBurnSouls", 5, 1, 1000);
        soulBurnWraiths = b.comment("Wraiths Soul Burn summons.")
                .defineInRange("soulBurnWraiths", 5, 1, 50);
        wraithLifeTicks = b.comment("Wraith lifetime in ticks. 1,200 = 1 min.")
                .defineInRange("wraithLifeTicks", 1200, 20, 72_000);
        reaperSouls = b.comment("Souls the Reaper form costs.")
                .defineInRange("reaperSouls", 100, 1, 20_000);
        reaperTicks = b.comment("Reaper form duration in ticks. 400 = 20 s.")
                .defineInRange("reaperTicks", 400, 20, 72_000);
        scaredRadius = b.comment("Half-size of the cube in which the Reaper makes players Scared.")
                .defineInRange("scaredRadius", 50.0, 0.0, 256.0);
        // The default of 18,000 ticks is 15 minutes; 0 removes the shared cooldown.
        scytheCooldownTicks = b.comment("Shared cooldown of both Scythe abilities in ticks. 18,000 = 15 min.")
                .defineInRange("cooldownTicks", 18_000L, 0L, Long.MAX_VALUE);
        soulReturnTicks = b.comment("Ticks until burned Souls come back. 72,000 = 1 h.")
                .defineInRange("soulReturnTicks", 72_000L, 20L, Long.MAX_VALUE);
        b.pop();

        b.push("rift");
        riftCooldownTicks = b.comment("Sword Rift cooldown in ticks. 2,400 = 2 min.")
                .defineInRange("cooldownTicks", 2_400L, 0L, Long.MAX_VALUE);
        b.pop();

        b.push("bloodMoon");
        // The key enabled is also used in the autoRestart, bosses, miningWorld and backpack
        // tables; each one is a separate setting.
        bloodMoonEnabled = b.comment("Blood Moons come on their own. Off: only /elsazo bloodmoon start.")
                .define("enabled", true);
        minNights = b.comment("Fewest nights between two Blood Moons.")
                .defineInRange("minNights", 10, 1, 1000);
        maxNights = b.comment("Most nights between two Blood Moons.")
                .defineInRange("maxNights", 40, 1, 1000);
        // A double from 0.0 to 1.0; 0.0 would bring every shell down to zero HP.
        wardHpLeft = b.comment("A Blood Moon cuts every Ward Shell down to this share of its max HP (0.6 = 60 %).")
                .defineInRange("wardHpLeft", 0.6, 0.0, 1.0);
        b.pop();

        b.push("raidLog");
        // Long days, from 1 to 365.
        keepDays = b.comment("Days a Raid Log entry is kept.")
                .defineInRange("keepDays", 7L, 1L, 365L);
        maxEntriesPerBase = b.comment("Most entries kept per base.")
                .defineInRange("maxEntriesPerBase", 3_000, 10, 100_000);
        b.pop();

        b.push("recall");
        recallCooldownMinutes = b.comment("Recall Crystal cooldown (minutes, kept across logins).")
                .defineInRange("cooldownMinutes", 5, 0, 10_000);
        recallCombatSeconds = b.comment("No recalling this many seconds after hitting or being hit by something living.")
                .defineInRange("combatSeconds", 30, 0, 3600);
        b.pop();

        b.push("stellarite");
        // Percent from 0 to 100, per newly generated chunk that has high enough rock.
        stellariteChancePercent = b.comment(
                "Chance (%) that a newly generated chunk with high enough rock (mountain tops, Y 130-155) gets a Stellarite vein.")
                .defineInRange("chancePercent", 90, 0, 100);
        b.pop();

        b.push("pickaxe");
        // Floor of 16 per player. The total below has a floor of 64, and the two ranges are
        // checked on their own.
        blocksPerPlayerPerTick = b.comment(
                "Most blocks one player's Stellar pickaxe swings break per tick; the rest of a big swing follows over the next ticks.")
                .defineInRange("blocksPerPlayerPerTick", 500, 16, 100_000);
        blocksPerTickTotal = b.comment(
                "Most blocks all Stellar pickaxe swings together break per tick (shared evenly between players).")
                .defineInRange("blocksPerTickTotal", 4_000, 64, 1_000_000);
        b.pop();

    // The indent differs from the other sections, but the push and pop still pair up the same way.
    b.push("autoRestart");
        autoRestartEnabled = b.comment("Dedicated servers: stop once a week at the day and time below (server clock), "
                + "with warnings. Your host starts it again.")
                .define("enabled", true);
        // The validator receives an Object: it accepts a String equal to a DayOfWeek name in any
        // case, such as "sunday" or "Friday", and rejects abbreviations like "SUN" as well as
        // non-strings.
        autoRestartDay = b.comment("MONDAY .. SUNDAY").define("day", "SUNDAY",
                value -> value instanceof String text
                        && Arrays.stream(DayOfWeek.values())
                                .anyMatch(week -> week.name().equalsIgnoreCase(text)));
        // The pattern takes 00 to 19 or 20 to 23 for the hour, then 00 to 59 for the minute;
        // "4:00" fails because it needs two digits, and so does "24:00".
        autoRestartTime = b.comment("24-hour clock, HH:MM").define("time", "04:00",
                value -> value instanceof String text && text.matches("([01]\\d|2[0-3]):[0-5]\\d"));
        wipeMiningWorld = b.comment("Wipe the Mining World as the server starts again.")
                .define("wipeMiningWorld", true);
        b.pop();

        b.push("seasons");
        // Ranges from 0 to 3650 days; 0 turns seasons off.
        seasonDays = b.comment(
                "Seasons: every this many days the counted /top boards start again and each board's #1 gets a",
                "permanent chat title (e.g. [S1 Raider]). 0 = no seasons.")
                .defineInRange("days", 60, 0, 3650);
        b.pop();

        b.push("bosses");
        bossEventsEnabled = b.comment("Realm boss events (StarGates open on a schedule). Off = no events start on "
                + "their own (commands still work).")
                .define("enabled", true);
        // The validator hands the check to isZoneId, so any ID that ZoneId.of accepts passes,
        // whether it is a region name or a fixed offset such as "+02:00".
        bossTimeZone = b.comment("Time zone the start hour is in (a java ZoneId, e.g. America/Chicago = US Central).")
                .define("timeZone", "America/Chicago", value -> value instanceof String text && isZoneId(text));
        bossStartHour = b.comment("Hour (0-23, in timeZone) the portals open on an event day.")
                .defineInRange("startHour", 17, 0, 23);
        // Hours from 0 to 23; the spec does not require this hour to differ from startHour.
        sameDayStellariteHour = b.comment(
                "When both events fall on the same day, the Celestium one opens at startHour and the",
                "Stellarite one at this hour.")
                .defineInRange("sameDayStellariteHour", 19, 0, 23);
        stellariteDays = b.comment("Real days between two Stellarite (Seraphiel) events.")
                .defineInRange("stellariteDays", 10, 1, 365);
        celestiumDays = b.comment("Real days between two Celestium (Solvane) events.")
                .defineInRange("celestiumDays", 30, 1, 365);
        maxFighters = b.comment("Fighters per wave: the fight starts the moment this many are in.")
                .defineInRange("maxFighters", 30, 1, 200);
        minFighters = b.comment("When the wait runs out, the fight starts with whoever is in if at least this many "
                + "(else the event ends).")
                .defineInRange("minFighters", 1, 1, 200);
        firstWaitMinutes = b.comment("Minutes the portals stay open for the first wave.")
                .defineInRange("firstWaitMinutes", 10, 1, 120);
        nextWaitMinutes = b.comment("Minutes they stay open for each wave after a failed one.")
                .defineInRange("nextWaitMinutes", 3, 1, 120);
        fightMinutes = b.comment("Minutes a wave has to kill the boss.")
                .defineInRange("fightMinutes", 10, 1, 120);
        heartSeconds = b.comment("After a kill: seconds the survivors have to pick up the Heart (then it goes to the top damage dealer).")
                .defineInRange("heartSeconds", 60, 5, 600);
        // A double percent from 0.0 to 100.0; 0.0 would reward any fighter at all.
        rewardPercent = b.comment("Share of the boss's health a fighter must have dealt to be rewarded (percent).")
                .defineInRange("rewardPercent", 2.0, 0.0, 100.0);
        outOfBoundsPercent = b.comment("Leaving the arena (the barrier, or falling) puts a fighter back and takes this share of their current health.")
                .defineInRange("outOfBoundsPercent", 20, 0, 99);
        // A double from 1,000 to 900,000,000 that stays fixed whatever the number of fighters, per
        // its description.
        seraphielHealth = b.comment("Seraphiel, the Starfall Seraph: health (not scaled by the number of fighters).")
                .defineInRange("seraphielHealth", 2_000_000.0, 1_000.0, 900_000_000.0);
        seraphielRewardBlocks = b.comment("Stellarite Blocks each rewarded fighter gets.")
                .defineInRange("seraphielRewardBlocks", 32, 0, 6400);
        // Counted in levels from 0, so 150 means the experience it takes to go from level 0 to
        // level 150.
        seraphielRewardLevels = b.comment("Experience worth this many levels (counted from level 0) each rewarded fighter gets.")
                .defineInRange("seraphielRewardLevels", 150, 0, 10_000);
        solvaneHealth = b.comment(
                "Solvane, Emperor of the Stars: health (not scaled by the number of fighters). Tuned so 30 fighters in full",
                "Celestium have about an even chance in 10 minutes.")
                .defineInRange("solvaneHealth", 3_500_000.0, 1_000.0, 900_000_000.0);
        solvaneRewardIngots = b.comment("Celestium Ingots each rewarded fighter gets.")
                .defineInRange("solvaneRewardIngots", 4, 0, 6400);
        solvaneRewardLevels = b.comment("Experience worth this many levels (counted from level 0) each rewarded fighter gets.")
                .defineInRange("solvaneRewardLevels", 300, 0, 10_000);
        b.pop();

        b.push("miningWorld");
        miningWorldEnabled = b.comment("The Mining World can be entered from a Stellar pickaxe's G menu.")
                .define("enabled", true);
        // A limit on time inside that adds up across visits, from 1 to 100,000 minutes.
        miningWorldMinutes = b.comment("Minutes a player may spend inside, over all visits, before being sent back.")
                .defineInRange("minutes", 120, 1, 100_000);
        miningWorldCooldownMinutes = b.comment(
                "Minutes out before the time refills (and the wait after using it all).")
                .defineInRange("cooldownMinutes", 120, 0, 100_000);
        miningWorldMinDistance = b.comment("Players land at random coordinates at least this far out (on X or Z).")
                .defineInRange("minDistance", 4_000_000, 0, 25_000_000);
        b.pop();

        b.push("backpack");
        backpackEnabled = b.comment("Survival players who log out leave a lootable backpack with everything they carry.")
                .define("enabled", true);
        backpackLifetimeDays = b.comment("Real days until an unclaimed backpack (and ULTIMA in it) is gone.")
                .defineInRange("lifetimeDays", 21L, 1L, 365L);
        b.pop();

        // Runs only after the last pop, so the builder is back at the top level when the spec is
        // built.
        spec = b.build();
    }

    /**
     * Private and empty, so the class is never instantiated; everything in it is static.
     */
    private CommonConfig() {
    }

    /**
     * ZoneId.of throws a DateTimeException (or its subclass ZoneRulesException for an unknown
     * region), and both are RuntimeExceptions, so each failure comes back as false. For example
     * "UTC" and "Europe/Paris" pass, while "Nowhere/Place" fails.
     */
    private static boolean isZoneId(String text) {
        try {
            ZoneId.of(text);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * The consume rate as a "one log every X ticks" interval: {@code dayTicks / logsPerDay}, never below 1
     * so that a day shorter than its log count still eats logs instead of never.
     */
    public static long ticksPerLog() {
        // Both values are read at call time, and the long result divided by the int count
        // truncates. Defaults: 1,728,000 / 100 = 17,280 ticks per log. With dayTicks at 20 and
        // logsPerDay at 100, 20 / 100 = 0, which max raises to 1.
        return Math.max(1L, dayTicks.get() / logsPerDay.get());
    }
}
