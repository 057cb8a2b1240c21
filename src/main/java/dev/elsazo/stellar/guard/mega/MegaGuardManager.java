/*
 * Runs each owner's three mega guards from the server tick. tick walks every army and uses
 * decidePhase to keep sleeping, wake, spend a stored block or sleep. On one tick in five per owner
 * it hands the arena to tickArena, which refills or frees guard slots, rebuilds the targetable
 * players, wakes or sleeps the arena, then drives the rebirth shield and the Sun, Moon, Void and
 * alignment attacks. Fight state lives in one MegaArena per owner in a static map, and short
 * effects live in static player-to-expiry maps that the public predicates read. Paid time,
 * respawns and seen stamps use ZoneManager's clock, while cooldowns and effects use the level's
 * game time.
 */
package dev.elsazo.stellar.guard.mega;

import dev.elsazo.core.RaidLog;
import dev.elsazo.core.WardDefense;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.stellar.guard.ArmyData;
import dev.elsazo.stellar.guard.GuardController;
import dev.elsazo.stellar.guard.GuardJail;
import dev.elsazo.stellar.guard.GuardRegistry;
import dev.elsazo.stellar.guard.SentryGolem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side logic for the three mega guards: upkeep, sleep and wake,
 * arena positioning, their special attacks and the rebirth shield.
 */
public final class MegaGuardManager {

    /**
     * Only static members; the class is never instantiated.
     */
    private MegaGuardManager() {}

    // ---- Cadence & tuning -------------------------------------------------

    public static final long PAY_PERIOD = 72000L;
    public static final long WAKE_WINDOW = 6000L;
    /** Ticks an unseen guard keeps its slot while the arena is loaded. */
    public static final long UNSEEN_TIMEOUT = 1200L;
    /** Orbit height ceiling. */
    public static final double MAX_ORBIT_HEIGHT = 250.0;
    /** Orbit radius around the randomized arena centre. */
    public static final double ORBIT_RADIUS = 25.0;
    /**
     * Game ticks an arena stays awake after its last targetable player is gone. tickArena measures
     * them from wakeTick, which every arena tick that finds a player refreshes.
     */
    public static final long SLEEP_GRACE = 200L;

    // The Sun guard: beam, nearby burn and Judgment.
    public static final double SUN_RANGE = 96.0;
    /** Beam damage as a fraction of the target's max health per hit. */
    public static final double SUN_DAMAGE_RATE = 0.05;
    /** Radius of the Sun guard's constant burn. */
    public static final double SUN_FIRE_RANGE = 8.0;
    /** Damage from constant proximity to the Sun guard. */
    public static final float NEARBY_SUN_DAMAGE = 2.0F;
    /** How long a beam hit keeps a player marked. */
    public static final long MARK_TICKS = 200L;
    /** Time between Judgment executions. */
    public static final long JUDGMENT_COOLDOWN = 1200L;
    /** Ticks a player must have stayed in the arena before Judgment picks them. */
    public static final long JUDGMENT_UNSEEN_TICKS = 600L;
    /**
     * Gap in game ticks between two rounds of intruder reports to GuardController while the arena
     * is awake.
     */
    public static final long HINT_INTERVAL = 40L;
    /** Judgment's execution: fraction of max health. */
    public static final double JUDGMENT_FRACTION = 0.3;
    /**
     * Horizontal radius around the middle of the zone's centre block within which a hostile player
     * counts as protected while a supernova runs. isProtected measures it with Math.hypot on X and
     * Z only, so height never matters.
     */
    public static final double PROTECT_RANGE = 80.0;
    /**
     * Game ticks of supernova protection after the Sun guard falls; onGuardDown sets
     * supernovaUntil to game time plus this value.
     */
    public static final long SUPERNOVA_DELAY = 2400L;

    // The Moon guard: chains, crush, curse and the Umbral Pull.
    public static final int CHAIN_COUNT = 4;
    /**
     * Horizontal distance from the player to each chain anchor. With anchors at 45, 135, 225 and
     * 315 degrees, each sits about 2.12 blocks out on both X and Z (3 × cos 45°).
     */
    public static final double CHAIN_RADIUS = 3.0;
    /** How long a player is exempt from new chains after breaking free. */
    public static final long UNCHAINED_TICKS = 400L;
    public static final double MOON_PROXIMITY = 42.0;
    public static final long CRUSH_COOLDOWN = 1200L;
    public static final long CRUSH_MARK_TICKS = 100L;
    public static final long CURSE_COOLDOWN = 300L;
    public static final long CURSE_TICKS = 600L;
    public static final float BOOST_FACTOR = 1.5F;
    public static final double PULL_RANGE = 24.0;
    public static final long PULL_INTERVAL = 160L;
    public static final long MOON_HIT_WINDOW = 600L;
    public static final long SUN_PHASE_TICKS = 400L;

    // The Void guard: marks and the soul harvest.
    public static final double VOID_RANGE = 48.0;
    public static final double SOUL_HARVEST_RANGE = 16.0;
    public static final long ALIGNMENT_DELAY = 60L;
    public static final long EVENT_HORIZON_COOLDOWN = 600L;
    public static final long GROUNDED_TICKS = 200L;

    /**
     * Keys in the elsazo namespace. hurtPlayer resolves them against the level's registry on each
     * hit.
     */
    public static final ResourceKey<DamageType> SUNFIRE_TYPE = damageKey("sunfire");
    /**
     * Used for Judgment's execution hit in tickSunGuard; the other keys serve the beam and burn,
     * the wisp and the alignment strike.
     */
    public static final ResourceKey<DamageType> JUDGMENT_TYPE = damageKey("judgment");
    public static final ResourceKey<DamageType> EVENT_HORIZON_TYPE = damageKey("event_horizon");
    public static final ResourceKey<DamageType> ALIGNMENT_TYPE = damageKey("alignment");

    /** Whether the damage comes from a mega guard, a guard or a boss of this mod. */
    public static boolean isMegaDamage(DamageSource source) {
        // Tests the source against the four keys declared here plus the three that GuardJail,
        // SeraphielEntity and SolvaneEntity own. A new damage type counts as mega damage only once
        // it is added to this chain.
        return source.m_276093_(SUNFIRE_TYPE) || source.m_276093_(JUDGMENT_TYPE)
                || source.m_276093_(EVENT_HORIZON_TYPE) || source.m_276093_(ALIGNMENT_TYPE)
                || source.m_276093_(GuardJail.CELESTIUM_DAMAGE_TYPE)
                || source.m_276093_(SeraphielEntity.STARFALL_DAMAGE_TYPE)
                || source.m_276093_(SolvaneEntity.DOMINION_DAMAGE);
    }

    /**
     * The key only names the type in the elsazo namespace. hurtPlayer resolves it against the
     * level's registry when damage is dealt, so a missing data entry shows up at hit time rather
     * than here.
     */
    private static ResourceKey<DamageType> damageKey(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("elsazo", name));
    }

    /**
     * A null owner fails at once, as do the two player-state checks on the first line. The player
     * must then be inside the owner's zone, in that zone's dimension, and be accepted by
     * GuardController.isTargetPlayer; an owner with no zone fails. Every arena player list and
     * both timed strikes are filtered through this test.
     */
    public static boolean isTargetable(MinecraftServer server, @Nullable UUID ownerId,
                                ServerPlayer player) {
        if (ownerId == null || !player.m_6084_() || player.m_5833_()) return false;
        ZoneState zone = ZoneManager.get(server).getZone(ownerId);
        return zone != null
                && zone.dimension.equals(player.m_9236_().m_46472_())
                && zone.isWithinZone(player.m_20183_())
                && GuardController.isTargetPlayer(server, ownerId, player);
    }

    /** A player an awake guard's special may harm: not the owner, not an
     *  allied player, not in creative/spectator. */
    private static boolean isHostileTo(MinecraftServer server, UUID ownerId,
                                       ServerPlayer player) {
        // Creative and spectator players are exempt before any lookup is made.
        if (player.m_7500_() || player.m_5833_()) return false;
        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        ZoneState zone = ZoneManager.get(server).getZone(ownerId);
        // The owner is never hostile, and neither is anyone the owner's zone lists as an ally.
        // With no zone recorded, every player other than the owner counts as hostile.
        return !uuid.equals(ownerId) && (zone == null || zone.getAlly(uuid) == null);
    }

    /** True for the first 400 ticks of every 600-tick cycle. */
    public static boolean isSunPhase(long gameTime) {
        // Example: game time 1000 gives 1000 % 600 = 400, the first tick outside the phase. 1199
        // gives 599, and 1200 starts the next phase at 0.
        return gameTime % 600 < 400;
    }

    /** The owner's stored name, or the owner's display name until one is stored. */
    public static String getGuardName(MinecraftServer server, UUID ownerId) {
        // An owner with no army also falls back to the display name.
        ArmyData.Army army = ArmyData.get(server).find(ownerId);
        return army != null && !army.ownerName.isEmpty()
                ? army.ownerName : PlayerIdentity.displayName(server, ownerId);
    }

    /** Is this mega slot currently paid-for and wakeable for the owner? */
    static boolean isSlotHeld(MinecraftServer server, UUID ownerId,
                              MegaGuardType kind, UUID slotUuid) {
        // Five conditions must all hold: the army exists, this slot's saved UUID equals slotUuid,
        // celestium is set, barracks is non-null, and paid time on the zone clock is still ahead.
        // A guard whose UUID has since been replaced or cleared from the slot therefore fails.
        ArmyData.Army army = ArmyData.get(server).find(ownerId);
        return army != null
                && slotUuid.equals(army.megaGuards[kind.ordinal()])
                && army.celestium && army.barracks != null
                && army.megaPaidUntil > ZoneManager.get(server).now();
    }

    // ---- Arena data -------------------------------------------------------

    static final class MegaArena {
        /**
         * Key of this arena in the arenas map; it does not change for the arena's life.
         */
        final UUID ownerId;
        /**
         * level, center and range are overwritten from the army and zone on every server tick the
         * owner passes tick's checks, so a moved or resized zone is picked up at once.
         */
        ServerLevel level;
        BlockPos center;
        int range;
        /** Randomized arena center, re-rolled daily. */
        double centerX, centerZ;
        /**
         * Game time at which tickArena rerolls centerX and centerZ. It starts at 0, so the first
         * arena tick always rolls.
         */
        long resetTick;
        /**
         * Indexed by MegaGuardType ordinal; tickAlignment reads 0, 1 and 2 as Sun, Moon and Void.
         * Each arena tick refills it from the army's UUID slots, leaving null where no live guard
         * was found.
         */
        final MegaBossEntity[] guards = new MegaBossEntity[3];
        /**
         * Targetable players found by the latest arena tick or by activate. It is rebuilt from
         * scratch each time, so between rebuilds it can still hold a player who has since left.
         */
        final List<ServerPlayer> players = new ArrayList<>();
        /**
         * Holds the game tick at which each player was first found in their current unbroken stay.
         * putIfAbsent keeps the earliest value, and an entry is dropped as soon as a rebuild
         * misses that player; Judgment picks by this value.
         */
        final Map<UUID, Long> lastSeen = new HashMap<>();
        /** Each guard's own nearest player. */
        final ServerPlayer[] targets = new ServerPlayer[3];
        /**
         * True while players are present or while SLEEP_GRACE has not yet run out after the last
         * one left. It is separate from fighting, which covers the whole paid fight across naps.
         */
        boolean awake;
        /**
         * Game time of the last activation or of the last arena tick that found a player. It feeds
         * both the SLEEP_GRACE test and decidePhase's idle count.
         */
        long wakeTick;
        /**
         * Each attack tick field below holds a game time before which that attack stays on
         * cooldown. They all start at 0, so every attack is ready on the first awake arena tick.
         */
        long judgmentTick;
        long crushTick;
        long cursedTick;
        long pullTick;
        /**
         * Gates the Void guard's Event Horizon wisp, not the Moon's chains, which use
         * moonPulseTick.
         */
        long chainTick;
        long alignmentTick;
        long moonPulseTick;
        long hintTick;
        /**
         * Player picked for a pending Judgment. While it is set no new pick is made; it is cleared
         * when the strike fires, in clearLinks and in deactivate.
         */
        @Nullable UUID judgedId;
        /**
         * Game time at which the pending Judgment lands, 40 ticks after the pick.
         */
        long judgmentStrikeTick;
        /**
         * Player picked for a pending alignment strike, and below, the game time at which it
         * fires, 60 ticks after the pick.
         */
        @Nullable UUID alignedId;
        long alignmentStrikeTick;
        /** Rebirth: the fallen slot, when it reforms, and where it fell. */
        int rebirthSlot = -1;
        /**
         * Game time at which tickShield hands the fallen slot back for respawn, 1200 ticks after
         * the death.
         */
        long rebirthReadyTick;
        @Nullable Vec3 rebirthPos;
        /** Where the reformed guard spawns. */
        @Nullable Vec3 rebirthTarget;
        /** Supernova protection expiry (the Sun guard's death blast). */
        long supernovaUntil;
        /**
         * UUID of the current Event Horizon wisp. A new wisp is spawned only once this UUID no
         * longer resolves in the level or the entity is no longer alive.
         */
        @Nullable UUID linkedEntityId;
        /** Whether a paid fight is running. */
        boolean fighting;
        /** Whether the fight state was taken over from the saved slots. */
        boolean initialized;

        MegaArena(UUID ownerId) {
            this.ownerId = ownerId;
        }
    }

    /** One arena per owner. */
    private static final Map<UUID, MegaArena> arenas = new HashMap<>();

    // ---- Status maps the combat entities read -----------------------------

    /** Players hit by the Sun guard's beam: player → expiry tick. */
    private static final Map<UUID, Long> sunMarked = new HashMap<>();
    /** Players cursed by the Moon guard: player → expiry tick. */
    private static final Map<UUID, Long> cursedUntil = new HashMap<>();
    /** Players whose flight is suppressed: player → expiry tick. */
    private static final Map<UUID, Long> shieldedUntil = new HashMap<>();
    /** Players marked by the Void guard. */
    private static final Map<UUID, Map<UUID, Long>> voidMarks = new HashMap<>(); // ownerUuid → playerUuid→expiry
    /** Players momentarily out of the Moon's chain network: player → expiry. */
    private static final Map<UUID, Long> unchainedUntil = new HashMap<>();

    /** Damage multiplier for cursed players and for Void Heart guards. */
    public static final float EXTRA_DAMAGE_FACTOR = 1.5F;

    // ---- Public read-side API ---------------------------------------------

    public static boolean isSunMarked(ServerPlayer player) {
        Long end = sunMarked.get(player.m_20148_());
        // An expired entry still in the map reads as false; tick sweeps such entries only every
        // 1200 server ticks.
        return end != null && player.m_284548_().m_46467_() < end;
    }

    /**
     * A cursed player takes 1.5 times the damage in hurtPlayer, on top of any Void Heart boost.
     */
    public static boolean isCursed(ServerPlayer player) {
        Long end = cursedUntil.get(player.m_20148_());
        return end != null && player.m_284548_().m_46467_() < end;
    }

    /** Ward cooldown, chained, flight-suppressed, or hostile and near a
     *  fresh supernova. */
    public static boolean isProtected(ServerPlayer player) {
        // The checks run cheapest first: ward cooldown, any anchors listed for the player, an
        // unexpired flight-suppression entry, then a scan of all arenas. The first three protect
        // any player, the owner included; only the supernova clause asks isHostileTo.
        if (WardDefense.isOnCooldown(player)) return true;
        if (!GuardAnchor.getAnchors(player.m_20148_()).isEmpty()) return true;
        long now = player.m_284548_().m_46467_();
        Long shielded = shieldedUntil.get(player.m_20148_());
        if (shielded != null && now < shielded) return true;
        for (MegaArena arena : arenas.values()) {
            // The supernova clause needs an unexpired supernovaUntil, the player in the arena's
            // level, a horizontal distance of at most PROTECT_RANGE from the middle of the centre
            // block, and a hostile player. Example: a player 60 blocks east and 60 north of it is
            // about 84.9 away, so this clause does not protect them.
            if (arena.supernovaUntil > now && arena.center != null
                    && arena.level == player.m_9236_()
                    && Math.hypot(player.m_20185_() - arena.center.m_123341_() - 0.5,
                    player.m_20189_() - arena.center.m_123343_() - 0.5)
                    <= PROTECT_RANGE
                    && isHostileTo(player.f_8924_, arena.ownerId, player)) {
                return true;
            }
        }
        return false;
    }

    /** Targetable by an arena whose Moon guard is alive. */
    public static boolean isNearMoon(ServerPlayer player) {
        // Any arena in the player's level counts, not just one owner's. arena.level stays null
        // until the owner's first passing tick, so a brand-new arena never matches.
        for (MegaArena arena : arenas.values()) {
            MegaBossEntity moon = arena.guards[MegaGuardType.MOON.ordinal()];
            if (moon != null && moon.m_6084_() && arena.level == player.m_9236_()
                    && isTargetable(player.f_8924_, arena.ownerId, player)) {
                return true;
            }
        }
        return false;
    }

    /** Per-owner Void marks. */
    public static boolean isVoidMarkedBy(ServerPlayer player, @Nullable UUID ownerId) {
        // Marks are grouped by owner, so a mark from one owner's Void guard never answers for
        // another owner.
        if (ownerId == null) return false;
        Map<UUID, Long> marks = voidMarks.get(ownerId);
        Long end = marks == null ? null : marks.get(player.m_20148_());
        return end != null && player.m_284548_().m_46467_() < end;
    }

    /** Whether the entity is a mega guard or wisp whose owner has the Void Heart. */
    public static boolean isGuardOwned(MinecraftServer server,
            @Nullable Entity entity) {
        // Any other entity type, or a null entity, yields no owner and so false; an owner without
        // an army is also false.
        UUID owner = entity instanceof MegaBossEntity boss
                ? boss.getOwner()
                : entity instanceof GuardWisp wisp
                ? wisp.getOwnerUuid() : null;
        ArmyData.Army army = owner == null ? null
                : ArmyData.get(server).find(owner);
        return army != null && army.voidHeart;
    }

    /** Deals mega guard damage, boosted for cursed players and Void Heart guards. */
    static void hurtPlayer(net.minecraft.server.level.ServerLevel level,
            net.minecraft.server.level.ServerPlayer player,
            net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource
                    .DamageType> type, float amount,
            @Nullable net.minecraft.world.entity.Entity attacker) {
        // The two boosts stack: a cursed player hit by a Void Heart guard takes 1.5 × 1.5 = 2.25
        // times the amount, so 4 becomes 9.
        if (isCursed(player)) amount *= EXTRA_DAMAGE_FACTOR;
        if (isGuardOwned(level.m_7654_(), attacker)) {
            amount *= EXTRA_DAMAGE_FACTOR;
        }
        player.m_6469_(new net.minecraft.world.damagesource.DamageSource(
                level.m_9598_().m_175515_(net.minecraft.core.registries
                        .Registries.f_268580_).m_246971_(type), attacker),
                amount);
    }

    // ---- Position & focus for the entity ----------------------------------

    /**
     * Where a guard wants to be right now: in formation over the rebirth
     * site, circling the arena while asleep, or orbiting its nearest player
     * while awake. Returns null when the guard has no arena.
     */
    @Nullable
    static Vec3 getGuardTarget(MegaBossEntity boss) {
        // An arena whose center is still null has not yet passed tick's checks, so the guard gets
        // no position.
        MegaArena arena = getArena(boss);
        if (arena == null || arena.center == null) return null;
        long now = boss.m_9236_().m_46467_();
        MegaGuardType kind = boss.getKind();
        // The shielding guards hold formation over the fallen guard.
        if (boss.isSpecialActive() && arena.rebirthPos != null) {
            // Offsets put the Sun 7 blocks along +X, the Moon 7 along −X and the Void 7 along +Z
            // of the fallen guard's position, each 4 blocks up. The fallen slot's own guard never
            // has the flag set, so only the two shielding guards take formation.
            return arena.rebirthPos.m_82549_(switch (kind) {
                case SUN -> new Vec3(7, 4, 0);
                case MOON -> new Vec3(-7, 4, 0);
                case VOID -> new Vec3(0, 4, 7);
            });
        }
        Vec3 center = Vec3.m_82539_(arena.center);
        if (kind == MegaGuardType.VOID) {
            // Asleep, the Void guard circles the zone centre; awake, it keeps
            // 2.5-6 blocks from the centre toward its player.
            if (!arena.awake) {
                // 0.0157 radians per tick is one full circle every 400 ticks: a 2.2-block circle
                // that bobs 0.3 blocks around a height 2.6 above the centre.
                double a = now * 0.015707963267948967;
                return center.m_82520_(Math.cos(a) * 2.2, 2.6
                        + 0.3 * Math.sin(now * 0.05), Math.sin(a) * 2.2);
            }
            ServerPlayer close = arena.targets[MegaGuardType.VOID.ordinal()];
            // Awake but with no player assigned: hover 4 blocks above the centre.
            if (close == null) return center.m_82520_(0, 4, 0);
            Vec3 out = new Vec3(close.m_20185_() - center.f_82479_, 0,
                    close.m_20189_() - center.f_82481_);
            double dist = out.m_82553_();
            // A player standing on the centre column gives no horizontal direction, so +X is used
            // to avoid dividing by zero.
            Vec3 dir = dist < 0.001 ? new Vec3(1, 0, 0)
                    : out.m_82490_(1.0 / dist);
            // Distance from the centre is the player's horizontal distance minus 3, held between
            // 2.5 and 6. A player 7 blocks out gives 4, 20 out gives 6, and 4 out gives 2.5.
            Vec3 hz = center.m_82549_(dir.m_82490_(
                    Math.max(2.5, Math.min(6.0, dist - 3.0))));
            return hz.m_82520_(0, 2, 0);
        }
        // Sleeping Sun and Moon guards circle the randomized orbit centre instead of the zone
        // centre.
        if (!arena.awake) {
            return getOrbitPosition(arena, kind, now);
        }
        ServerPlayer target = arena.targets[kind.ordinal()];
        // Awake with no player assigned, for example during SLEEP_GRACE after everyone left, the
        // guard waits 24 blocks above the zone centre.
        if (target == null) return center.m_82520_(0, 24, 0);
        // 0.0209 radians per tick is one turn every 300 ticks. The Moon is offset by π, so if both
        // guards track the same player they circle on opposite sides.
        double angle = now * 0.020943951023931952 + (kind == MegaGuardType.MOON ? Math.PI : 0);
        // The Sun circles 14 blocks out and 10 up, the Moon 16 out and 7 up. Only X and Z are
        // clamped to the zone, so the height follows the target.
        double radius = kind == MegaGuardType.SUN ? 14 : 16;
        double height = kind == MegaGuardType.SUN ? 10 : 7;
        return clampToArena(arena, target.m_20182_().m_82520_(
                Math.cos(angle) * radius, height, Math.sin(angle) * radius));
    }

    /** Sleeping guards circle the randomized arena centre high in the sky. */
    static Vec3 getOrbitPosition(MegaArena arena, MegaGuardType kind, long now) {
        // 0.0314 radians per tick is one turn every 200 ticks, with the Moon half a turn ahead of
        // the Sun.
        double angle = now * 0.031415926535897934
                + (kind == MegaGuardType.MOON ? Math.PI : 0);
        // The height is the lower of MAX_ORBIT_HEIGHT and the level's value less 12. A ±3 block
        // bob is added whose phase shifts by the kind's ordinal, so the guards do not bob in step.
        double y = Math.min(MAX_ORBIT_HEIGHT, arena.level.m_151558_() - 12);
        return new Vec3(arena.centerX + Math.cos(angle) * ORBIT_RADIUS,
                y + 3.0 * Math.sin(now * 0.02 + kind.ordinal()),
                arena.centerZ + Math.sin(angle) * ORBIT_RADIUS);
    }

    /** Clamps a position to the zone's horizontal bounds. */
    private static Vec3 clampToArena(MegaArena arena, Vec3 pos) {
        // Half the zone's range less one block, measured from the middle of the centre block.
        // Example: if halfRange returns 32, X and Z are held within centre ± 31, so the result
        // stays one block inside the edge.
        int radius = dev.elsazo.data.ZoneGeometry.halfRange(arena.range) - 1;
        double x = Mth.m_14008_(pos.f_82479_, arena.center.m_123341_() - radius + 0.5,
                arena.center.m_123341_() + radius + 0.5);
        double z = Mth.m_14008_(pos.f_82481_, arena.center.m_123343_() - radius + 0.5,
                arena.center.m_123343_() + radius + 0.5);
        return new Vec3(x, pos.f_82480_, z);
    }

    /** Damage multiplier by guard kind, distance and whether the arena is awake. */
    static double getDamageFactor(MegaBossEntity boss, double distSq) {
        // Sun and Moon take 2.4 whenever distSq exceeds 30 (about 5.5 blocks), whatever the arena
        // state. Nearer, or for the Void at any distance, a sleeping arena gives 1.10 (Void 0.30)
        // and an awake one 0.90 (Void 0.70). A guard with no arena counts as asleep.
        MegaArena arena = getArena(boss);
        boolean awake = arena != null && arena.awake;
        if (boss.getKind() != MegaGuardType.VOID && distSq > 30.0) {
            return 2.4;
        }
        if (!awake) {
            return boss.getKind() == MegaGuardType.VOID ? 0.30 : 1.10;
        }
        return boss.getKind() == MegaGuardType.VOID ? 0.70 : 0.90;
    }

    @Nullable
    static Vec3 getGuardFocus(MegaBossEntity boss) {
        // Shielding guards face the rebirth site. Otherwise only an awake arena's assigned player
        // gives a focus; a sleeping or unassigned guard gets null.
        MegaArena arena = getArena(boss);
        if (arena == null) return null;
        if (boss.isSpecialActive() && arena.rebirthPos != null) {
            return arena.rebirthPos;
        }
        ServerPlayer target = arena.awake ? arena.targets[boss.getKind().ordinal()] : null;
        return target == null ? null : target.m_146892_();
    }

    /** The arena of the boss's owner, or null. */
    @Nullable
    private static MegaArena getArena(MegaBossEntity boss) {
        return boss.getOwner() == null ? null : arenas.get(boss.getOwner());
    }

    // ---- The server tick ---------------------------------------------------

    public static void tick(MinecraftServer server) {
        // dirty collects whether any army field changed, so ArmyData is flagged once after the
        // loop rather than once per owner.
        ArmyData armies = ArmyData.get(server);
        ZoneManager zones = ZoneManager.get(server);
        long zoneNow = zones.now();
        boolean dirty = false;

        for (var entry : armies.all().entrySet()) {
            UUID ownerId = entry.getKey();
            ArmyData.Army army = entry.getValue();
            // held means the owner still has something to fight with: a stored block, paid time
            // still ahead, or any saved guard UUID. Without it the arena is dropped.
            boolean held = army.megaStored > 0 || army.megaPaidUntil > zoneNow
                    || army.megaGuards[0] != null || army.megaGuards[1] != null
                    || army.megaGuards[2] != null;

            if (army.megaOff) {
                // Switched off: live guards are dismissed, the arena dropped.
                if (army.megaGuards[0] != null || army.megaGuards[1] != null
                        || army.megaGuards[2] != null) {
                    // Guards can be removed only if their saved dimension is loaded. Otherwise
                    // their UUIDs stay in the slots, while the arena is dropped either way.
                    net.minecraft.server.level.ServerLevel l =
                            army.dimension == null ? null
                                    : server.m_129880_(army.dimension);
                    if (l != null) { clearGuardSlots(l, army); dirty = true; }
                }
                arenas.remove(ownerId);
                continue;
            }
            if (!held) {
                arenas.remove(ownerId);
                continue;
            }

            // Once a second, if no name is stored and the owner can be found online, the display
            // name is cached for getGuardName.
            if (army.ownerName.isEmpty() && server.m_129921_() % 20 == 0
                    && PlayerIdentity.findPlayer(server, ownerId) != null) {
                army.ownerName = PlayerIdentity.displayName(server, ownerId);
                dirty = true;
            }

            net.minecraft.server.level.ServerLevel level =
                    army.dimension == null ? null : server.m_129880_(army.dimension);
            ZoneState zone = zones.getZone(ownerId);
            // Any broken precondition removes live guards and forgets the arena, losing its fight
            // state and any rebirth. These are: dimension not loaded, no zone, no celestium, no
            // barracks, a zone in another dimension, or barracks outside the zone.
            if (level == null || zone == null || !army.celestium
                    || army.barracks == null
                    || !zone.dimension.equals(army.dimension)
                    || !zone.isWithinZone(army.barracks)) {
                if (level != null) { clearGuardSlots(level, army); dirty = true; }
                arenas.remove(ownerId);
                continue;
            }

            // The zone-mirroring fields are refreshed before any arena code runs, so level and
            // center are non-null whenever tickArena, activate or deactivate see this arena.
            MegaArena arena = arenas.computeIfAbsent(ownerId, MegaArena::new);
            arena.level = level;
            arena.center = zone.pos;
            arena.range = zone.zoneSize;
            // now is this level's game time and drives cooldowns and wake timing. zoneNow is
            // ZoneManager's clock and drives paid time, respawns and seen stamps; the two are not
            // interchangeable.
            long now = level.m_46467_();

            // A fresh arena counts as fighting if guards were still saved.
            if (!arena.initialized) {
                // After a restart the arenas map is empty. Saved guard UUIDs make the new arena
                // resume as fighting, so it keeps paying instead of waiting for a fresh wake.
                arena.initialized = true;
                arena.fighting = army.megaGuards[0] != null
                        || army.megaGuards[1] != null
                        || army.megaGuards[2] != null;
                arena.wakeTick = now;
            }
            // A running fight uses the tracked players; otherwise scan once a second.
            boolean hasTarget = arena.fighting
                    ? !arena.players.isEmpty()
                    : server.m_129921_() % 20 == 0
                            && hasNearbyTarget(server, ownerId, level);
            // Example: not fighting, a target found, paid time already past, two stored blocks.
            // WAKE_AND_PAY spends one block, leaving one, and sets paid time to zoneNow + 72000.
            var phase = decidePhase(arena.fighting, hasTarget, arena.awake,
                    now - arena.wakeTick, army.megaStored,
                    army.megaPaidUntil, zoneNow);
            switch (phase) {
                // SLEEP_ON skips the arena tick entirely, so a sleeping arena neither spawns
                // guards nor updates players.
                case SLEEP_ON -> { continue; }
                case WAKE_AND_PAY -> {
                    army.megaStored--;
                    army.megaPaidUntil = zoneNow + PAY_PERIOD;
                    activate(server, level, arena, now);
                    dirty = true;
                }
                case WAKE -> {
                    activate(server, level, arena, now);
                    dirty = true;
                }
                case PAY -> {
                    army.megaStored--;
                    army.megaPaidUntil = zoneNow + PAY_PERIOD;
                    dirty = true;
                }
                case SLEEP -> {
                    // SLEEP despawns the guards and resets the fight but keeps the arena object,
                    // so the next wake still needs a target plus paid or stored time.
                    deactivate(server, level, army, arena, zoneNow);
                    dirty = true;
                    continue;
                }
                case STAY -> {}
            }

            // The arena itself only runs every fifth tick per owner.
            if ((server.m_129921_() + ownerId.hashCode()) % 5 != 0) continue;

            dirty |= tickArena(server, level, army, arena, zoneNow);
        }

        if (dirty) armies.m_77762_();

        // Every 1200 server ticks the expiry maps drop past entries. The per-owner void-mark maps
        // themselves stay, and only their entries go.
        if (server.m_129921_() % 1200 == 0) {
            long gt = server.m_129783_().m_46467_();
            sunMarked.values().removeIf(exp -> exp < gt);
            cursedUntil.values().removeIf(exp -> exp < gt);
            shieldedUntil.values().removeIf(exp -> exp < gt);
            unchainedUntil.values().removeIf(exp -> exp < gt);
            voidMarks.values().forEach(m -> m.values().removeIf(exp -> exp < gt));
        }
    }

    /** One arena's tick - spawn-if-due, targeting, wake-on-awareness and
     *  the special attacks. Returns whether the army data changed. */
    private static boolean tickArena(MinecraftServer server,
            net.minecraft.server.level.ServerLevel level, ArmyData.Army army,
            MegaArena arena, long zoneNow) {
        // The steps run in a fixed order: slot upkeep and spawning, player rebuild, wake or sleep,
        // target assignment, form updates, the shield, then the attacks. Each later step reads the
        // guards and targets an earlier step set in the same call.
        boolean dirty = false;
        long now = level.m_46467_();
        // After the first roll the centre moves once every 24000 game ticks.
        if (now >= arena.resetTick) randomizeArena(arena);
        // Freeing a lost slot and respawning one both require this check on the zone centre to
        // pass.
        boolean inLoaded = level.m_143340_(arena.center);

        for (MegaGuardType kind : MegaGuardType.values()) {
            int slot = kind.ordinal();
            // A slot counts as live only if its saved UUID resolves in this level to a
            // MegaBossEntity that is alive.
            MegaBossEntity live = army.megaGuards[slot] != null
                    && level.m_8791_(army.megaGuards[slot]) instanceof
                    MegaBossEntity found && found.m_6084_() ? found : null;
            arena.guards[slot] = live;
            if (live != null) {
                // megaSeen is stamped on the zone clock, so UNSEEN_TIMEOUT is measured in zoneNow
                // units.
                army.megaSeen[slot] = zoneNow;
            } else if (army.megaGuards[slot] != null && inLoaded
                    && zoneNow - army.megaSeen[slot] > UNSEEN_TIMEOUT) {
                // Lost guard: free the slot.
                army.megaGuards[slot] = null;
                dirty = true;
            }
            // Respawn waits for megaRespawn. onGuardDown sets it 6000 after a death, and
            // tickShield can pull it forward to the current time. A lost slot freed just above
            // respawns in the same pass if its respawn time has already passed.
            if (army.megaGuards[slot] == null && inLoaded
                    && zoneNow >= army.megaRespawn[slot]) {
                // A reforming guard appears where the last one fell only when this is the rebirth
                // slot and tickShield has released it by setting rebirthTarget; otherwise
                // initialPosition picks the spot.
                Vec3 site = arena.rebirthPos != null && arena.rebirthTarget != null
                        && arena.rebirthSlot == slot
                        ? arena.rebirthTarget : initialPosition(arena, kind, now);
                // If creation fails, spawnGuard returns null and the slot stays empty, so the next
                // arena tick tries again.
                arena.guards[slot] = spawnGuard(level, arena.ownerId,
                        kind, site, army, zoneNow);
                // Spawning the rebirth slot ends the rebirth state.
                if (arena.rebirthSlot == slot) {
                    arena.rebirthSlot = -1;
                    arena.rebirthPos = null;
                    arena.rebirthTarget = null;
                }
                dirty = true;
            }
        }

        // Awareness + nearest-player targeting.
        arena.players.clear();
        for (ServerPlayer p : level.m_6907_()) {
            if (isTargetable(server, arena.ownerId, p)) {
                arena.players.add(p);
                arena.lastSeen.putIfAbsent(p.m_20148_(), now);
            }
        }
        // Anyone missing from this rebuild loses their entry, so stepping out of the zone for one
        // arena tick restarts their Judgment clock.
        arena.lastSeen.keySet().removeIf(id -> arena.players.stream()
                .noneMatch(p -> p.m_20148_().equals(id)));

        // Any targetable player keeps the arena awake and refreshes wakeTick. Sleep comes only
        // once more than SLEEP_GRACE game ticks have passed with nobody.
        boolean shouldWake = !arena.players.isEmpty();
        if (shouldWake) {
            arena.wakeTick = now;
            if (!arena.awake) {
                arena.awake = true;
                // announceAwake reads players and guards, which is why it comes after both
                // rebuilds.
                announceAwake(level, arena);
            }
        } else if (arena.awake && now - arena.wakeTick > SLEEP_GRACE) {
            arena.awake = false;
            // Going to sleep cancels any pending Judgment or alignment strike.
            clearLinks(level, arena);
        }
        // This runs after the wake decision; an arena with no players gets null for all three
        // targets.
        assignNearestPlayers(arena);
        for (MegaBossEntity g : arena.guards) {
            if (g != null) {
                // Form 1 while the arena is awake or the guard is shielding a rebirth, 0
                // otherwise.
                g.setForm(arena.awake || g.isSpecialActive() ? 1 : 0);
                // Only the awake Sun guard keeps its beam target.
                if (g.getKind() != MegaGuardType.SUN || !arena.awake) {
                    // Charge ticks carry the Sun beam's victim entity id, which tickSunGuard sets,
                    // with -1 meaning none. Every other guard, and a sleeping Sun, is reset to -1
                    // on each arena tick.
                    g.setChargeTicks(-1);
                }
            }
        }

        // The shield runs whether the arena is awake or asleep.
        tickShield(level, army, arena, now, zoneNow);
        if (arena.awake) {
            // Report intruders to the guard controller every few ticks.
            if (now >= arena.hintTick) {
                // Intruders are reported at the position of the first live guard, or at the zone
                // centre when none is live.
                arena.hintTick = now + HINT_INTERVAL;
                MegaBossEntity any = anyLiveGuard(arena);
                for (ServerPlayer p : arena.players) {
                    GuardController.recordIntruder(server,
                            arena.ownerId, p,
                            any == null ? arena.center
                                    : any.m_20183_());
                }
            }
            // The attacks run in a fixed order; tickAlignment comes last and only reads the guards
            // that the Sun, Moon and Void ticks leave.
            tickSunGuard(level, arena, now);
            tickMoonGuard(level, arena, now);
            tickVoidGuard(level, arena, now);
            tickAlignment(level, arena, now);
        }
        return dirty;
    }

    /** The arena's first live guard, or null. */
    @Nullable
    private static MegaBossEntity anyLiveGuard(MegaArena arena) {
        for (MegaBossEntity g : arena.guards) {
            if (g != null && g.m_6084_()) return g;
        }
        return null;
    }

    // ---- The randomized arena ---------------------------------------------

    /** New orbit centre: a random direction and distance from the zone
     *  centre, re-rolled after a day. */
    private static void randomizeArena(MegaArena arena) {
        // The seed is the owner UUID's high bits XOR the game time of the roll, so the same owner
        // rolling at the same game time always gets the same centre.
        java.util.Random r = new java.util.Random(
                arena.ownerId.getMostSignificantBits()
                        ^ arena.level.m_46467_());
        int half = dev.elsazo.data.ZoneGeometry.halfRange(arena.range);
        // The maximum distance is halfRange − 6, clamped to 8..45, and the minimum is half of
        // that, capped at 20. Example: halfRange 32 gives max 26 and min 13, so the centre lands
        // 13 to 26 blocks from the zone centre; halfRange 10 gives max 8 and min 4.
        double max = Math.min(45, Math.max(8, half - 6));
        double min = Math.min(20.0, max * 0.5);
        double angle = r.nextDouble() * Math.PI * 2;
        double dist = min + r.nextDouble() * (max - min);
        arena.centerX = arena.center.m_123341_() + 0.5 + Math.cos(angle) * dist;
        arena.centerZ = arena.center.m_123343_() + 0.5 + Math.sin(angle) * dist;
        arena.resetTick = arena.level.m_46467_() + 24000;
    }

    private static Vec3 initialPosition(MegaArena arena, MegaGuardType kind, long now) {
        // The Void guard, and any guard spawned while the arena is awake, appears 1.5 blocks off
        // the zone centre on X and Z and 2.6 up; sleeping Sun and Moon start at their orbit point.
        if (kind == MegaGuardType.VOID || arena.awake) {
            return Vec3.m_82539_(arena.center).m_82520_(1.5, 2.6, 1.5);
        }
        return getOrbitPosition(arena, kind, now);
    }

    private static MegaBossEntity spawnGuard(net.minecraft.server.level.ServerLevel level,
            UUID ownerId, MegaGuardType kind, Vec3 pos, ArmyData.Army army,
            long zoneNow) {
        // Returns null without touching the slot when no instance is created. Otherwise the slot's
        // UUID and seen stamp are written at once, so the next arena tick finds the guard live.
        MegaBossEntity guard = GuardRegistry.megaEntity.get().m_20615_(level);
        if (guard == null) return null;
        guard.init(ownerId, kind);
        // Empowerment is copied from voidHeart when this method spawns the guard.
        guard.setEmpowered(army.voidHeart);
        guard.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0);
        level.m_7967_(guard);
        army.megaGuards[kind.ordinal()] = guard.m_20148_();
        army.megaSeen[kind.ordinal()] = zoneNow;
        MegaPacket.sendToNearby(level, new MegaPacket(
                MegaPacket.ARRIVE, kind.ordinal(), pos, pos, -1, 40));
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11736_,
                net.minecraft.sounds.SoundSource.HOSTILE, 4.0f, kind == MegaGuardType.VOID ? 0.5f : 0.8f);
        return guard;
    }

    /** What a tick asks of the fight: keep sleeping, wake, wake and pay,
     *  keep going, spend a stored block, or sleep. */
    public enum Phase { SLEEP_ON, WAKE, WAKE_AND_PAY, STAY, PAY, SLEEP }

    /** Pure phase decision: a fight sleeps after idling too long with nobody
     *  around, and pays a stored block whenever the paid time runs out. */
    public static Phase decidePhase(boolean fighting, boolean hasTarget,
            boolean awake, long idleTicks, long stored, long paidUntil, long now) {
        // Not fighting: a target wakes the arena, as WAKE if paid time remains or as WAKE_AND_PAY
        // if a stored block can be spent. Otherwise the arena keeps sleeping.
        if (!fighting) {
            if (!hasTarget) return Phase.SLEEP_ON;
            return paidUntil > now ? Phase.WAKE
                    : stored > 0 ? Phase.WAKE_AND_PAY : Phase.SLEEP_ON;
        }
        // Fighting: the arena sleeps early only when nobody is targetable, it is not awake, and
        // idleTicks exceeds SLEEP_HRS. Otherwise lapsed paid time spends a block (PAY) or, with
        // none left, ends the fight. Example: idle 2401 with paid time left gives SLEEP, while
        // idle 2400 gives STAY.
        if (!hasTarget && !awake && idleTicks > SLEEP_HRS) return Phase.SLEEP;
        return paidUntil > now ? Phase.STAY
                : stored > 0 ? Phase.PAY : Phase.SLEEP;
    }

    /** Idle ticks after which a fight with nobody around goes to sleep. */
    public static final long SLEEP_HRS = 2400L;
    /** How long switching back on stays locked after switching off mid-fight. */
    public static final long SHUTDOWN_WINDOW = 6000L;

    /** Whether the owner's mega guards are held and switched on but not fighting. */
    public static boolean shielding(MinecraftServer server, UUID ownerId) {
        // A running fight always answers false. Otherwise the owner needs celestium, the switch
        // on, and a stored block or paid time.
        MegaArena arena = arenas.get(ownerId);
        if (arena != null && arena.fighting) return false;
        ArmyData.Army army = ArmyData.get(server).find(ownerId);
        return army != null && army.celestium && !army.megaOff
                && (army.megaStored > 0
                || army.megaPaidUntil > ZoneManager.get(server).now());
    }

    /** The power switch. Returns the translation key for the player's feedback. */
    public static String toggleSwitch(MinecraftServer server, UUID ownerId,
            ArmyData.Army army) {
        // Switching off pauses paid time instead of spending it. The remainder is saved, paid time
        // is zeroed, the guards are removed and the arena is forgotten.
        long now = ZoneManager.get(server).now();
        if (!army.megaOff) {
            // Switching off during or just after a fight locks the switch.
            MegaArena arena = arenas.get(ownerId);
            net.minecraft.server.level.ServerLevel level =
                    army.dimension == null ? null
                            : server.m_129880_(army.dimension);
            // The lock applies when a fight is running and the arena is either awake or woke
            // within SHUTDOWN_WINDOW game ticks. megaOnAt is then stored on the zone clock,
            // SHUTDOWN_WINDOW ahead.
            boolean warn = arena != null && arena.fighting
                    && level != null
                    && (arena.awake || level.m_46467_() - arena.wakeTick
                            < SHUTDOWN_WINDOW);
            army.megaOff = true;
            // The remaining paid time is held until switched back on.
            army.megaPausedLeft =
                    Math.max(0, army.megaPaidUntil - now);
            army.megaPaidUntil = 0;
            army.megaOnAt = warn ? now + SHUTDOWN_WINDOW : 0;
            if (level != null) clearGuardSlots(level, army);
            arenas.remove(ownerId);
            return warn ? "message.elsazo.mega.switched_off_fight"
                    : "message.elsazo.mega.switched_off";
        }
        if (now < army.megaOnAt) {
            // Ticks left are rounded up to whole seconds at 20 per second and appended as m:ss
            // after a '|'. Example: 1201 ticks gives (1201 + 19) / 20 = 61 seconds, shown as 1:01.
            long left = (army.megaOnAt - now + 19) / 20;
            return "message.elsazo.mega.switch_locked|"
                    + (left / 60) + ":" + String.format("%02d", left % 60);
        }
        army.megaOff = false;
        army.megaOnAt = 0;
        // With nothing paused, megaPaidUntil stays 0, so the next wake must spend a stored block.
        if (army.megaPausedLeft > 0) {
            army.megaPaidUntil = now + army.megaPausedLeft;
        }
        army.megaPausedLeft = 0;
        return "message.elsazo.mega.switched_on";
    }

    private static boolean hasNearbyTarget(MinecraftServer server, UUID ownerId,
                                           net.minecraft.server.level.ServerLevel level) {
        for (ServerPlayer p : level.m_6907_()) {
            if (isTargetable(server, ownerId, p)) return true;
        }
        return false;
    }

    // ---- Activation / deactivation ----------------------------------------

    private static void activate(MinecraftServer server,
                                 net.minecraft.server.level.ServerLevel level,
                                 MegaArena arena, long now) {
        // Starts the fight and rebuilds players the same way tickArena does, then wakes and
        // announces. It spawns nothing; spawning is left to tickArena's slot loop.
        arena.fighting = true;
        arena.wakeTick = now;
        arena.players.clear();
        for (ServerPlayer p : level.m_6907_()) {
            if (isTargetable(server, arena.ownerId, p)) {
                arena.players.add(p);
                arena.lastSeen.putIfAbsent(p.m_20148_(), now);
            }
        }
        arena.awake = true;
        announceAwake(level, arena);
        level.m_5594_(null, arena.center, SoundEvents.f_12563_,
                net.minecraft.sounds.SoundSource.HOSTILE, 3.0f, 1.4f);
        level.m_5594_(null, arena.center, SoundEvents.f_11736_,
                net.minecraft.sounds.SoundSource.HOSTILE, 4.0f, 0.5f);
        // The woke notice goes to the owner only if PlayerIdentity finds them.
        ServerPlayer owner = PlayerIdentity.findPlayer(server, arena.ownerId);
        if (owner != null) {
            owner.m_213846_(Component.m_237115_("message.elsazo.mega.woke")
                    .m_130944_(net.minecraft.ChatFormatting.LIGHT_PURPLE,
                            net.minecraft.ChatFormatting.BOLD));
        }
    }

    private static void deactivate(MinecraftServer server,
                                   net.minecraft.server.level.ServerLevel level,
                                   ArmyData.Army army, MegaArena arena, long zoneNow) {
        // Guards are despawned first. The reset then clears every per-fight field except the
        // attack cooldown ticks, supernovaUntil, linkedEntityId and wakeTick, which carry into the
        // next fight.
        clearGuardSlots(level, army);
        arena.fighting = false;
        arena.awake = false;
        arena.players.clear();
        arena.lastSeen.clear();
        arena.rebirthSlot = -1;
        arena.rebirthPos = null;
        arena.rebirthTarget = null;
        arena.judgedId = null;
        arena.alignedId = null;
        for (int i = 0; i < 3; i++) {
            arena.guards[i] = null;
            arena.targets[i] = null;
        }
        ServerPlayer owner = PlayerIdentity.findPlayer(server, arena.ownerId);
        if (owner != null) {
            // The owner is told the guards slept if another wake can still be paid for, or that
            // they ran out of blocks otherwise.
            boolean stored = army.megaStored > 0
                    || army.megaPaidUntil > zoneNow;
            owner.m_213846_(Component.m_237115_(stored
                    ? "message.elsazo.mega.slept" : "message.elsazo.mega.out_of_blocks")
                    .m_130940_(stored ? net.minecraft.ChatFormatting.GRAY
                            : net.minecraft.ChatFormatting.RED));
        }
    }

    /** Removes the live mega guards and empties their slots. */
    public static void clearGuardSlots(net.minecraft.server.level.ServerLevel level,
            ArmyData.Army army) {
        // A UUID that does not resolve in this level is still cleared from its slot, so an
        // unloaded guard is forgotten rather than removed.
        for (int i = 0; i < 3; i++) {
            if (army.megaGuards[i] == null) continue;
            if (level.m_8791_(army.megaGuards[i]) instanceof MegaBossEntity boss) {
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.LEAVE, i, boss.getCenter(),
                        boss.getCenter(), -1, 30));
                boss.m_146870_();
            }
            army.megaGuards[i] = null;
        }
    }

    private static void announceAwake(net.minecraft.server.level.ServerLevel level, MegaArena arena) {
        // The Void guard jumps straight to the first player on waking.
        MegaBossEntity v = arena.guards[MegaGuardType.VOID.ordinal()];
        // The Void guard snaps to the first player in the rebuilt list, not to the nearest one.
        ServerPlayer first = arena.players.isEmpty() ? null
                : arena.players.get(0);
        if (v != null && first != null) {
            arena.targets[MegaGuardType.VOID.ordinal()] = first;
            // Setting the target first makes getGuardTarget return the awake Void position toward
            // that player; both callers set awake to true before calling here.
            Vec3 snap = getGuardTarget(v);
            if (snap != null) moveGuard(level, v, snap);
        }
        for (MegaBossEntity g : arena.guards) {
            if (g != null) g.playBossSound(SoundEvents.f_11739_, 6.0f,
                    g.getKind() == MegaGuardType.VOID ? 0.4f :
                            g.getKind() == MegaGuardType.SUN ? 0.7f : 1.1f);
        }
        // Every arena player gets the warning with the owner's display name.
        for (ServerPlayer p : arena.players) {
            p.m_213846_(Component.m_237110_("message.elsazo.mega.awake",
                            PlayerIdentity.displayName(level.m_7654_(), arena.ownerId))
                    .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        }
    }

    private static void clearLinks(net.minecraft.server.level.ServerLevel level, MegaArena arena) {
        // Pending strikes are cancelled without starting their cooldowns, so Judgment and
        // alignment can pick again as soon as the arena wakes.
        arena.judgedId = null;
        arena.alignedId = null;
        for (MegaBossEntity g : arena.guards) {
            if (g != null) {
                g.setChargeTicks(-1);
                g.playBossSound(SoundEvents.f_11738_, 3.0f, 0.7f);
            }
        }
    }

    // ---- Guard movement (entity asks; manager moves) ----------------------

    /** Teleports a guard and sends the blink effect to nearby clients. */
    static void moveGuard(net.minecraft.server.level.ServerLevel level,
            MegaBossEntity guard, Vec3 to) {
        // The WARP packet runs from the guard's old centre to a point above the destination, so
        // clients can draw the blink between them.
        Vec3 from = guard.getCenter();
        guard.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        MegaPacket.sendToNearby(level, new MegaPacket(
                MegaPacket.WARP, guard.getKind().ordinal(), from,
                to.m_82520_(0, guard.m_20206_() / 2.0f, 0), -1, 30));
        level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_,
                SoundEvents.f_12287_, net.minecraft.sounds.SoundSource
                        .HOSTILE, 0.8f, 0.6f);
    }

    private static void assignNearestPlayers(MegaArena arena) {
        // Sun and Moon measure from their own position; the Void guard, or a missing guard,
        // measures from the zone centre. The strict < keeps the earlier player on a tie, and with
        // no players every target is null.
        for (MegaGuardType kind : MegaGuardType.values()) {
            MegaBossEntity g = arena.guards[kind.ordinal()];
            ServerPlayer nearest = null;
            double best = Double.MAX_VALUE;
            Vec3 from = kind == MegaGuardType.VOID || g == null
                    ? Vec3.m_82539_(arena.center) : g.m_20182_();
            for (ServerPlayer p : arena.players) {
                double d = p.m_20182_().m_82557_(from);
                if (d < best) {
                    best = d;
                    nearest = p;
                }
            }
            arena.targets[kind.ordinal()] = nearest;
        }
    }

    // ---- Shared predicates -------------------------------------------------

    static boolean hasLineOfSight(net.minecraft.server.level.ServerLevel level,
            MegaBossEntity guard, Entity player) {
        // Only block collision shapes stop the ray and fluids never do; a MISS means nothing lies
        // between the guard's centre and the player.
        Vec3 from = guard.getCenter();
        Vec3 to = player.m_146892_();
        return level.m_45547_(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block
                .COLLIDER, net.minecraft.world.level.ClipContext.Fluid
                .NONE, guard)).m_6662_()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    @Nullable
    private static ServerPlayer findNearestPlayer(net.minecraft.server.level.ServerLevel level,
            MegaArena arena, MegaBossEntity guard, double maxDist) {
        ServerPlayer nearest = null;
        // maxDist is squared once. Because of <=, a player exactly at range qualifies, and of two
        // equally near visible players the later one wins. The ray test runs only for players at
        // least as close as the best so far.
        double best = maxDist * maxDist;
        for (ServerPlayer p : arena.players) {
            double d = p.m_20238_(guard.getCenter());
            if (d <= best && hasLineOfSight(level, guard, p)) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    // =====================================================================
    //  Special attacks - Sun
    // =====================================================================

    private static void tickSunGuard(net.minecraft.server.level.ServerLevel level,
            MegaArena arena, long now) {
        MegaBossEntity sun = arena.guards[MegaGuardType.SUN.ordinal()];
        // Nothing happens unless the Sun guard exists and reports its secondary form.
        if (sun == null || !sun.isSecondaryForm()) return;

        // The Corona Beam: for half of every ten ticks it locks onto the
        // nearest visible player; the other half it burns everyone close by.
        if (now % 10 < 5) {
            // Beam half: the nearest visible player within SUN_RANGE takes 5% of max health before
            // boosts. Example: 20 max health takes 1.0, or 2.25 with both boosts. The victim's
            // entity id goes into charge ticks, or -1 with no victim.
            ServerPlayer victim = findNearestPlayer(level, arena, sun,
                    SUN_RANGE);
            sun.setChargeTicks(victim == null ? -1 : victim.m_19879_());
            if (victim != null) {
                double frac = SUN_DAMAGE_RATE;
                hurtPlayer(level, victim, MegaGuardManager.SUNFIRE_TYPE,
                        (float) (frac * victim.m_21233_()), sun);
                victim.m_20254_(3);
                // Each hit pushes the sun mark to MARK_TICKS past this tick.
                sunMarked.put(victim.m_20148_(), now + MARK_TICKS);
                if (now % 40 < 5) {
                    level.m_6263_(null, victim.m_20185_(),
                            victim.m_20186_(), victim.m_20189_(),
                            SoundEvents.f_11705_, net.minecraft.sounds
                                    .SoundSource.HOSTILE, 1.2f, 0.5f);
                }
            }
        } else {
            // Burn half: every arena player within 8 blocks of the Sun guard's centre takes a flat
            // 2.0 before boosts; line of sight is not needed.
            for (ServerPlayer p : arena.players) {
                if (p.m_20238_(sun.getCenter()) <= SUN_FIRE_RANGE
                        * SUN_FIRE_RANGE) {
                    hurtPlayer(level, p, MegaGuardManager
                            .SUNFIRE_TYPE, NEARBY_SUN_DAMAGE, sun);
                    p.m_20254_(2);
                }
            }
        }

        // Judgment picks the player who has stayed in the arena longest.
        if (arena.judgedId == null && now >= arena.judgmentTick) {
            // Candidates must have been present at least JUDGMENT_UNSEEN_TICKS, and the earliest
            // first-seen tick wins. Example: players first seen at 1000 and 1300, now 1800: only
            // the first qualifies, since 800 ≥ 600 but 500 < 600. A player with no entry defaults
            // to now and cannot qualify.
            ServerPlayer judged = null;
            long least = Long.MAX_VALUE;
            for (ServerPlayer p : arena.players) {
                long seen = arena.lastSeen.getOrDefault(p.m_20148_(), now);
                if (now - seen >= JUDGMENT_UNSEEN_TICKS && seen < least) {
                    least = seen;
                    judged = p;
                }
            }
            if (judged != null) {
                arena.judgedId = judged.m_20148_();
                // The strike lands 40 ticks after the pick, giving the marked player time to
                // react.
                arena.judgmentStrikeTick = now + 40;
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.JUDGMENT_MARK, 0, judged.m_20182_(),
                        judged.m_20182_(), judged.m_19879_(), 40));
                level.m_6263_(null, judged.m_20185_(), judged.m_20186_(),
                        judged.m_20189_(), SoundEvents.f_11739_,
                        net.minecraft.sounds.SoundSource.HOSTILE,
                        3.0f, 1.6f);
                judged.m_5661_(Component.m_237115_("message.elsazo.mega.judgment")
                        .m_130944_(net.minecraft.ChatFormatting.GOLD,
                                net.minecraft.ChatFormatting.BOLD), true);
            }
        }
        // The player is looked up again by UUID, since they may have left, died or changed level
        // during the 40 ticks. Hit or not, the cooldown starts and the pick is cleared.
        if (arena.judgedId != null && now >= arena.judgmentStrikeTick) {
            ServerPlayer judged = level.m_7654_().m_6846_()
                    .m_11259_(arena.judgedId);
            long next = now + JUDGMENT_COOLDOWN;
            if (judged != null && judged.m_9236_() == level
                    && isTargetable(level.m_7654_(), arena.ownerId, judged)) {
                // 30% of max health before boosts, then flight suppression for MARK_TICKS.
                hurtPlayer(level, judged, MegaGuardManager.JUDGMENT_TYPE,
                        (float) (JUDGMENT_FRACTION * judged.m_21233_()), sun);
                applyVoidMark(judged, now, MARK_TICKS);
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.JUDGMENT_STRIKE, 0, judged.m_20182_(),
                        judged.m_20182_(), judged.m_19879_(), 30));
                level.m_6263_(null, judged.m_20185_(), judged.m_20186_(),
                        judged.m_20189_(), SoundEvents.f_12090_,
                        net.minecraft.sounds.SoundSource.HOSTILE,
                        6.0f, 0.6f);
                level.m_6263_(null, judged.m_20185_(), judged.m_20186_(),
                        judged.m_20189_(), SoundEvents.f_11738_,
                        net.minecraft.sounds.SoundSource.HOSTILE,
                        3.0f, 1.4f);
            }
            arena.judgedId = null;
            arena.judgmentTick = next;
        }
    }

    /** Suppresses the player's flight for the given number of ticks. */
    public static void markSunBlind(ServerPlayer player, long duration) {
        applyVoidMark(player, player.m_284548_().m_46467_(), duration);
    }

    private static void applyVoidMark(ServerPlayer player, long now, long duration) {
        // Despite its name, this writes shieldedUntil, not voidMarks. Merging with max never
        // shortens a suppression: a 100-tick call during a 200-tick one keeps the later expiry.
        shieldedUntil.merge(player.m_20148_(), now + duration, Math::max);
        // A non-creative player caught by either movement check loses the ability flag, and the
        // two calls that follow push the change out.
        if (!player.m_7500_() && (player.m_150110_().f_35935_
                || player.m_21255_())) {
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            player.m_36321_();
        }
    }

    // =====================================================================
    //  Special attacks - Moon
    // =====================================================================

    private static void tickMoonGuard(net.minecraft.server.level.ServerLevel level,
            MegaArena arena, long now) {
        MegaBossEntity moon = arena.guards[MegaGuardType.MOON.ordinal()];
        if (moon == null || !moon.isSecondaryForm()) return;

        // The chains: every second, unchained players get four new ones.
        if (now >= arena.moonPulseTick) {
            arena.moonPulseTick = now + 20;
            for (ServerPlayer p : arena.players) {
                // Players who just broke free are skipped for a while.
                Long unchained = unchainedUntil.get(p.m_20148_());
                if (GuardAnchor.getAnchors(p.m_20148_()).isEmpty()
                        && (unchained == null || now >= unchained)) {
                    spawnChains(level, arena, moon, p);
                }
            }
        }

        // The Crush: players flying or high above the ground are slammed down.
        if (now >= arena.crushTick) {
            boolean crushed = false;
            for (ServerPlayer p : arena.players) {
                // Crush: players within 42 blocks of the Moon guard who pass either movement check
                // or are more than 4 blocks above the surface. They get 100 ticks of flight
                // suppression and a velocity of −3.5 downward, with horizontal speed cut to 20%.
                if (p.m_20280_(moon) <= 42 * 42 && (p.m_150110_().f_35935_
                        || p.m_21255_() || isHighAbove(level, p))) {
                    applyVoidMark(p, now, 100);
                    p.m_20334_(p.m_20184_().f_82479_ * 0.2, -3.5,
                            p.m_20184_().f_82481_ * 0.2);
                    p.f_19864_ = true;
                    p.m_5661_(Component.m_237115_("message.elsazo.mega.crushed")
                            .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
                    crushed = true;
                }
            }
            // The cooldown starts only if someone was crushed, so the check repeats on every arena
            // tick until it lands.
            if (crushed) {
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.GRAVITY, 1, moon.getCenter(),
                        moon.getCenter(), moon.m_19879_(), 30));
                moon.playBossSound(SoundEvents.f_215771_, 4.0f, 0.5f);
                arena.crushTick = now + 1200;
            }
        }

        // The Hex - the Moon guard's nearest player, 30s, server-tracked.
        if (now >= arena.cursedTick) {
            // Hex: the Moon's assigned nearest player, if within 42 blocks, is cursed for 600
            // ticks. The 300-tick cooldown starts only when cast, so the curse can be renewed on
            // the same player before it runs out.
            ServerPlayer victim = arena.targets[MegaGuardType.MOON.ordinal()];
            if (victim != null && victim.m_20280_(moon) <= 42 * 42) {
                cursedUntil.put(victim.m_20148_(), now + 600);
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.CURSE, 1, victim.m_20182_(),
                        victim.m_20182_(), victim.m_19879_(), 600));
                level.m_6263_(null, victim.m_20185_(), victim.m_20186_(),
                        victim.m_20189_(), SoundEvents.f_12049_,
                        net.minecraft.sounds.SoundSource.HOSTILE,
                        2.0f, 0.6f);
                victim.m_5661_(Component.m_237115_("message.elsazo.mega.cursed")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
                arena.cursedTick = now + 300;
            }
        }

        // The Umbral Pull - players near the centre are flung toward the Sun
        // guard, or outward when it is not close.
        if (now >= arena.pullTick) {
            // Pull: players within PULL_RANGE of the zone centre get a velocity of 1.8 toward a
            // bias point, plus 0.45 upward. The bias point is the Sun guard's centre when it is in
            // secondary form and within 64 blocks of the player. Otherwise it lies 12 blocks
            // further out along the player's horizontal line from the centre.
            MegaBossEntity sun = arena.guards[MegaGuardType.SUN.ordinal()];
            Vec3 origin = Vec3.m_82539_(arena.center);
            boolean fired = false;
            for (ServerPlayer p : arena.players) {
                if (p.m_20182_().m_82557_(origin) > PULL_RANGE * PULL_RANGE) continue;
                Vec3 biasPoint = (sun != null && sun.isSecondaryForm()
                        && sun.m_20280_(p) < 64 * 64)
                        ? sun.getCenter()
                        : p.m_20182_().m_82549_(p.m_20182_().m_82546_(origin)
                        .m_82542_(1, 0, 1).m_82541_()
                        .m_82490_(12));
                Vec3 drift = biasPoint.m_82546_(p.m_20182_());
                // A near-zero drift, with the player on the bias point, becomes a straight 0.6
                // upward push.
                p.m_20256_(drift.m_82556_() < 0.0001
                        ? new Vec3(0, 0.6, 0)
                        : drift.m_82541_().m_82490_(1.8)
                        .m_82520_(0, 0.45, 0));
                p.f_19864_ = true;
                fired = true;
            }
            if (fired) {
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.TIDAL, 1, origin,
                        moon.getCenter(), moon.m_19879_(), 30));
                level.m_6263_(null, origin.f_82479_, origin.f_82480_,
                        origin.f_82481_, SoundEvents.f_11880_,
                        net.minecraft.sounds.SoundSource.HOSTILE,
                        2.0f, 0.7f);
                // As with the crush, the cooldown starts only when at least one player was pulled.
                arena.pullTick = now + PULL_INTERVAL;
            }
        }
    }

    /** Four chain anchors placed around the player. */
    private static void spawnChains(net.minecraft.server.level.ServerLevel level,
            MegaArena arena, MegaBossEntity moon, ServerPlayer player) {
        // Anchors go at 45, 135, 225 and 315 degrees around the player. Each is snapped by
        // GuardController.findStandable, or left at the raw spot when that returns null. A failed
        // entity creation skips only that anchor.
        for (int i = 0; i < CHAIN_COUNT; i++) {
            double a = Math.PI / 4 + i * (Math.PI / 2);
            Vec3 spot = player.m_20182_().m_82520_(Math.cos(a) * CHAIN_RADIUS,
                    0, Math.sin(a) * CHAIN_RADIUS);
            Vec3 ground = GuardController.findStandable(level, spot);
            if (ground == null) ground = spot;
            GuardAnchor chain = GuardRegistry.chainAnchorEntity
                    .get().m_20615_(level);
            if (chain == null) continue;
            chain.m_7678_(ground.f_82479_, ground.f_82480_,
                    ground.f_82481_, 0, 0);
            level.m_7967_(chain);
            chain.bindToPlayer(arena.ownerId, player);
            MegaPacket.sendToNearby(level, new MegaPacket(
                    MegaPacket.CHAINS, 1,
                    ground.m_82520_(0, 1.3, 0), moon.getCenter(),
                    player.m_19879_(), 20));
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(),
                player.m_20189_(), SoundEvents.f_11745_,
                net.minecraft.sounds.SoundSource.HOSTILE,
                2.0f, 0.5f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(),
                player.m_20189_(), SoundEvents.f_11739_,
                net.minecraft.sounds.SoundSource.HOSTILE,
                1.5f, 1.8f);
        // Chaining a flying player also suppresses their flight.
        if (player.m_150110_().f_35935_ || player.m_21255_()) {
            applyVoidMark(player, level.m_46467_(), 100);
        }
        // The message is given CHAIN_COUNT and the number 3 as its two arguments.
        player.m_5661_(Component.m_237110_("message.elsazo.mega.chained",
                CHAIN_COUNT, 3).m_130944_(net.minecraft.ChatFormatting.AQUA,
                net.minecraft.ChatFormatting.BOLD), true);
    }

    /** Exempts a player who broke free from new chains for a while. */
    static void markUnchained(Level level, UUID playerId, UUID ownerId) {
        // The exemption is keyed by player alone, so it holds against every owner's Moon guard. It
        // is recorded even when the level has no server, and only the chat notice needs one.
        unchainedUntil.put(playerId, level.m_46467_() + UNCHAINED_TICKS);
        if (level.m_7654_() != null) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(playerId);
            if (p != null && p.m_6084_()) {
                p.m_5661_(Component.m_237115_("message.elsazo.mega.unchained")
                        .m_130940_(net.minecraft.ChatFormatting.GREEN), true);
            }
        }
    }

    /** True while the arena owner's Moon guard is alive. */
    static boolean isMoonActive(UUID ownerId) {
        MegaArena arena = arenas.get(ownerId);
        MegaBossEntity moon = arena == null ? null
                : arena.guards[MegaGuardType.MOON.ordinal()];
        return moon != null && moon.m_6084_();
    }

    private static boolean isHighAbove(net.minecraft.server.level.ServerLevel level,
            ServerPlayer p) {
        // A player who passes the first two checks is high when their Y exceeds the heightmap top
        // at their column by more than 4; leaves are ignored, so a canopy below does not count.
        // Example: Y 70 over a top at 65 gives 5, which is high.
        if (p.m_20096_() || p.m_20069_()) return false;
        BlockPos ground = level.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types
                        .MOTION_BLOCKING_NO_LEAVES, p.m_20183_());
        return p.m_20186_() - ground.m_123342_() > 4;
    }

    // =====================================================================
    //  Special attacks - Void
    // =====================================================================

    private static void tickVoidGuard(net.minecraft.server.level.ServerLevel level,
            MegaArena arena, long now) {
        MegaBossEntity vguard = arena.guards[MegaGuardType.VOID.ordinal()];
        if (vguard == null || !vguard.isSecondaryForm()) return;

        // Blink back when the guard has drifted far from its station.
        Vec3 point = getGuardTarget(vguard);
        if (point != null && vguard.m_20182_().m_82554_(point) > 40.0) {
            moveGuard(level, vguard, point);
        }

        // The Event Horizon: one wisp at a time, placed ten blocks from the
        // target toward the guard.
        Entity linked = arena.linkedEntityId == null ? null
                : level.m_8791_(arena.linkedEntityId);
        // The wisp aims at the Sun guard's assigned player when there is one, else at the Void's
        // own.
        ServerPlayer target = arena.targets[MegaGuardType.SUN.ordinal()] != null
                ? arena.targets[MegaGuardType.SUN.ordinal()]
                : arena.targets[MegaGuardType.VOID.ordinal()];
        // A new wisp needs no living linked wisp, the EVENT_HORIZON_COOLDOWN stored in chainTick
        // to have passed, and a target.
        if ((linked == null || !linked.m_6084_()) && now >= arena.chainTick
                && target != null) {
            GuardWisp wisp = GuardRegistry.eventHorizonEntity
                    .get().m_20615_(level);
            if (wisp != null) {
                // The wisp is placed 10 blocks from the target toward the guard horizontally and 1
                // block up, then clamped into the zone; a guard straight above the target gives
                // the +X direction.
                Vec3 fromTo = vguard.m_20182_().m_82546_(target.m_20182_())
                        .m_82542_(1, 0, 1);
                Vec3 toward = fromTo.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0)
                        : fromTo.m_82541_();
                Vec3 fire = clampToArena(arena, target.m_20182_()
                        .m_82549_(toward.m_82490_(10)).m_82520_(0, 1, 0));
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.WARP, 2, vguard.getCenter(),
                        fire.m_82520_(0, 1.2, 0), -1, 30));
                wisp.setOwnerUuid(arena.ownerId);
                wisp.m_7678_(fire.f_82479_, fire.f_82480_,
                        fire.f_82481_, 0, 0);
                level.m_7967_(wisp);
                arena.linkedEntityId = wisp.m_20148_();
                arena.chainTick = now + EVENT_HORIZON_COOLDOWN;
                vguard.playBossSound(SoundEvents.f_11860_, 2.0f, 0.5f);
            }
        }

        // In these windows the Void marks last 40 ticks, so with one window every 20 ticks they
        // are renewed before they lapse for as long as a player stays within VOID_RANGE. Each
        // marked player also gets a 40-tick effect with both flags off.
        if (now % 20 < 5) {
            // Void marks on every player in range.
            Map<UUID, Long> marks = voidMarks
                    .computeIfAbsent(arena.ownerId, k -> new HashMap<>());
            for (ServerPlayer p : arena.players) {
                if (p.m_20280_(vguard) <= VOID_RANGE * VOID_RANGE) {
                    marks.put(p.m_20148_(), now + 40);
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19619_,
                            40, 0, false, false));
                }
            }

            // Soul Harvest - the owner's nearby sentries are healed.
            for (SentryGolem sentry : level.m_45976_(SentryGolem.class,
                    vguard.m_20191_().m_82400_(SOUL_HARVEST_RANGE))) {
                // Only the owner's sentries below max health, inside the guard's box grown by 16
                // blocks, heal 5% of their max per window.
                if (arena.ownerId.equals(sentry.getOwner())
                        && sentry.m_21223_() < sentry.m_21233_()) {
                    sentry.m_5634_(sentry.m_21233_() * 0.05f);
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes
                                    .f_123810_, sentry.m_20185_(),
                            sentry.m_20186_() + 2.2, sentry.m_20189_(), 2,
                            0.3, 0.3, 0.3, 0.01);
                }
            }

            // Mutual repair: the Void guard slowly mends the other guards nearby.
            for (MegaBossEntity other : arena.guards) {
                // Other guards within 16 blocks heal 1% of their max per window; the Void guard
                // does not heal itself.
                if (other != null && other != vguard
                        && other.m_20280_(vguard) <= 16 * 16
                        && other.m_21223_() < other.m_21233_()) {
                    other.m_5634_(other.m_21233_() * 0.01f);
                    MegaPacket.sendToNearby(level, new MegaPacket(
                            MegaPacket.STARLIGHT, 2, vguard.getCenter(),
                            other.getCenter(), -1, 16));
                }
            }
        }
    }

    /** Hit effect on the guard, shown on the side facing the attacker. */
    static void onGuardHurt(net.minecraft.server.level.ServerLevel level,
            MegaBossEntity guard,
            net.minecraft.world.damagesource.DamageSource source) {
        // The first non-null of the source's two entities, checked in the order written, sets the
        // direction. The effect point is 2.2 blocks from the guard's centre toward that entity, or
        // the centre itself when neither exists.
        Entity origin = source.m_7640_() != null ? source.m_7640_()
                : source.m_7639_();
        Vec3 at = origin == null ? guard.getCenter()
                : guard.getCenter().m_82549_(origin.m_20182_()
                        .m_82546_(guard.getCenter()).m_82541_()
                        .m_82490_(2.2));
        MegaPacket.sendToNearby(level, new MegaPacket(
                MegaPacket.ORB_BLOCK, 2, at, guard.getCenter(),
                guard.m_19879_(), 10));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_276532_, SoundSource.HOSTILE,
                2.0f, 1.6f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12346_, SoundSource.HOSTILE,
                1.0f, 0.6f);
    }

    // =====================================================================
    //  Special attacks - Synchronized Alignment
    // =====================================================================

    public static final long ALIGNMENT_COOLDOWN = 12000L;
    public static final double VOID_FRACTION = 0.60;

    private static void tickAlignment(net.minecraft.server.level.ServerLevel level,
            MegaArena arena, long now) {
        // Slots 0, 1 and 2 are read as Sun, Moon and Void.
        MegaBossEntity sun = arena.guards[0];
        MegaBossEntity moon = arena.guards[1];
        MegaBossEntity v = arena.guards[2];
        boolean aligned = sun != null && moon != null && v != null
                && sun.isSecondaryForm() && moon.isSecondaryForm()
                && v.isSecondaryForm();

        // Detection - all three in range and in sight of one player.
        if (arena.alignedId == null && aligned && now >= arena.alignmentTick) {
            for (ServerPlayer p : arena.players) {
                double max = 96 * 96;
                if (p.m_20280_(sun) <= max && p.m_20280_(moon) <= max
                        && p.m_20280_(v) <= max
                        && hasLineOfSight(level, sun, p)
                        && hasLineOfSight(level, moon, p)
                        && hasLineOfSight(level, v, p)) {
                    arena.alignedId = p.m_20148_();
                    arena.alignmentStrikeTick = now + 60;
                    MegaPacket.sendToNearby(level, new MegaPacket(
                            MegaPacket.ALIGN_CHARGE, 0, p.m_20182_(),
                            p.m_20182_(), p.m_19879_(), 60));
                    // Everyone near the target except the owner is darkened.
                    for (ServerPlayer nearby : level.m_6907_()) {
                        if (nearby.m_20280_(p) < 64 * 64
                                && !nearby.m_20148_().equals(arena.ownerId)) {
                            nearby.m_7292_(new MobEffectInstance(
                                    MobEffects.f_216964_, 100, 0, false,
                                    false));
                        }
                    }
                    level.m_6263_(null, p.m_20185_(), p.m_20186_(),
                            p.m_20189_(), SoundEvents.f_11860_,
                            net.minecraft.sounds.SoundSource.HOSTILE,
                            6.0f, 0.5f);
                    p.m_5661_(Component.m_237115_("message.elsazo.mega.alignment")
                            .m_130944_(net.minecraft.ChatFormatting.LIGHT_PURPLE,
                                    net.minecraft.ChatFormatting.BOLD), true);
                    break;
                }
            }
        }
        // The target is looked up again. The strike deals 60% of max health before boosts,
        // attributed to the Sun guard or to the Moon when the Sun is gone. Example: 20 max health
        // takes 12, or 18 if cursed. The ALIGNMENT_COOLDOWN starts whether or not the strike
        // lands.
        if (arena.alignedId != null && now >= arena.alignmentStrikeTick) {
            ServerPlayer target = level.m_7654_().m_6846_()
                    .m_11259_(arena.alignedId);
            long next = now + ALIGNMENT_COOLDOWN;
            if (target != null && target.m_9236_() == level
                    && isTargetable(level.m_7654_(), arena.ownerId, target)) {
                hurtPlayer(level, target, MegaGuardManager.ALIGNMENT_TYPE,
                        (float) (VOID_FRACTION * target.m_21233_()), sun != null ? sun : moon);
                MegaPacket.sendToNearby(level, new MegaPacket(
                        MegaPacket.ALIGN_FIRE, 0, target.m_20182_(),
                        target.m_20182_(), target.m_19879_(), 40));
                level.m_6263_(null, target.m_20185_(), target.m_20186_(),
                        target.m_20189_(), SoundEvents.f_11913_,
                        net.minecraft.sounds.SoundSource.HOSTILE,
                        4.0f, 0.5f);
                level.m_6263_(null, target.m_20185_(), target.m_20186_(),
                        target.m_20189_(), SoundEvents.f_215771_,
                        net.minecraft.sounds.SoundSource.HOSTILE,
                        4.0f, 0.8f);
            }
            arena.alignedId = null;
            arena.alignmentTick = next;
        }
    }

    // =====================================================================
    //  The shared mind - Rebirth Shield
    // =====================================================================

    /** While a fallen guard reforms, the other two shield its site; the
     *  shield breaks when fewer than two of them remain. */
    private static void tickShield(net.minecraft.server.level.ServerLevel level,
            ArmyData.Army army, MegaArena arena, long now, long zoneNow) {
        // With no rebirth pending, every guard's special flag is cleared on each arena tick.
        if (arena.rebirthSlot < 0) {
            for (MegaBossEntity g : arena.guards) if (g != null)
                g.setSpecialActive(false);
            return;
        }
        // The guards array already reflects this tick's liveness check, so only present guards
        // outside the fallen slot are counted.
        int others = 0;
        for (int i = 0; i < 3; i++) {
            if (i != arena.rebirthSlot && arena.guards[i] != null) others++;
        }
        // With only two other slots, fewer than two means either one is missing, so the shield
        // breaks the moment either shielding guard falls or is lost.
        if (others < 2 || arena.rebirthPos == null) {
            clearShield(level, arena);
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (i != arena.rebirthSlot && arena.guards[i] != null) {
                arena.guards[i].setSpecialActive(true);
            }
        }
        if (now % 20 < 5) {
            MegaPacket.sendToNearby(level, new MegaPacket(
                    MegaPacket.REBIRTH, arena.rebirthSlot,
                    arena.rebirthPos, arena.rebirthPos, -1, 25));
        }
        // After rebirthReadyTick, respawn is pulled forward to now on the zone clock and the site
        // recorded. The slot loop runs before this step, so the guard reforms on the next arena
        // tick; until then this block repeats.
        if (now >= arena.rebirthReadyTick) {
            // The slot may respawn now, at the site where the guard fell.
            army.megaRespawn[arena.rebirthSlot] = zoneNow;
            arena.rebirthTarget = arena.rebirthPos;
            for (MegaBossEntity g : arena.guards) if (g != null)
                g.setSpecialActive(false);
        }
    }

    private static void clearShield(net.minecraft.server.level.ServerLevel level, MegaArena arena) {
        // The break effect and sound play only when a site was recorded; Math.max keeps the
        // packet's slot non-negative when no rebirth is pending.
        if (arena.rebirthPos != null) {
            MegaPacket.sendToNearby(level, new MegaPacket(
                    MegaPacket.REBIRTH_BREAK, Math.max(0, arena.rebirthSlot),
                    arena.rebirthPos, arena.rebirthPos, -1, 20));
            level.m_6263_(null, arena.rebirthPos.f_82479_,
                    arena.rebirthPos.f_82480_, arena.rebirthPos.f_82481_,
                    SoundEvents.f_11983_, net.minecraft.sounds.SoundSource
                            .HOSTILE, 3.0f, 0.5f);
        }
        arena.rebirthSlot = -1;
        arena.rebirthPos = null;
        arena.rebirthTarget = null;
        for (MegaBossEntity g : arena.guards) if (g != null)
            g.setSpecialActive(false);
    }

    /** Hitting a shielding guard breaks the rebirth. */
    static void breakRebirth(MinecraftServer server, UUID ownerId,
                             MegaGuardType aggressor) {
        MegaArena arena = arenas.get(ownerId);
        // Nothing happens unless a rebirth is pending and the aggressor is one of the shielding
        // guards, not the fallen slot. The arena must also have a level, and that guard must exist
        // with its special flag set.
        if (arena == null || arena.rebirthSlot < 0
                || arena.rebirthSlot == aggressor.ordinal()
                || arena.level == null
                || arena.guards[aggressor.ordinal()] == null
                || !arena.guards[aggressor.ordinal()].isSpecialActive()) return;
        clearShield(arena.level, arena);
        ServerPlayer owner = PlayerIdentity.findPlayer(server, ownerId);
        if (owner != null) {
            owner.m_213846_(Component.m_237115_("message.elsazo.mega.rebirth_broken")
                    .m_130940_(net.minecraft.ChatFormatting.RED));
        }
    }

    /** Called from the boss's death hook: frees the slot, logs the kill,
     *  and arms the supernova and the rebirth. */
    static void onGuardDown(net.minecraft.server.level.ServerLevel level, UUID ownerId,
                            MegaGuardType kind, Vec3 pos,
                            net.minecraft.world.damagesource.DamageSource source) {
        MinecraftServer server = level.m_7654_();
        // The army-side bookkeeping runs even without an arena: the slot is freed, respawn set
        // 6000 zone ticks out, the data flagged, the death effect played and a raid-log entry
        // written.
        ArmyData.Army army = ArmyData.get(server).find(ownerId);
        if (army == null) return;
        long zoneNow = ZoneManager.get(server).now();
        long now = level.m_46467_();
        army.megaGuards[kind.ordinal()] = null;
        army.megaRespawn[kind.ordinal()] = zoneNow + 6000L;
        ArmyData.get(server).m_77762_();
        MegaPacket.sendToNearby(level, new MegaPacket(
                MegaPacket.DEATH, kind.ordinal(), pos, pos, -1, 50));
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_12556_, SoundSource.HOSTILE,
                3.0f, kind == MegaGuardType.VOID ? 0.5f : 1.2f);
        Entity cause = source.m_7639_();
        // A player cause is named by profile name; otherwise the name string comes from the cause
        // entity, or from the source itself when there is no entity.
        String causeName = cause instanceof ServerPlayer p
                ? p.m_36316_().getName()
                : cause != null ? cause.m_7755_().getString()
                : source.m_19385_();
        RaidLog.log(server, ownerId, RaidLog.EventType.GUARD_DOWN,
                causeName, "mega " + kind.id(),
                net.minecraft.core.BlockPos.m_274446_(pos));

        MegaArena arena = arenas.get(ownerId);
        if (arena == null) return;
        // Clearing the slot here keeps the fallen guard out of the count of others below.
        arena.guards[kind.ordinal()] = null;

        // The Sun's death starts the supernova.
        if (kind == MegaGuardType.SUN) {
            // supernovaUntil feeds isProtected. The chat warning reaches hostile players in this
            // level within 96 blocks horizontally of the zone centre.
            arena.supernovaUntil = now + SUPERNOVA_DELAY;
            MegaPacket.sendToNearby(level, new MegaPacket(
                    MegaPacket.SUPERNOVA, 0, pos, Vec3.m_82539_(arena.center),
                    -1, 80));
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE,
                    8.0f, 0.4f);
            for (ServerPlayer p : level.m_6907_()) {
                if (Math.hypot(p.m_20185_() - arena.center.m_123341_(),
                        p.m_20189_() - arena.center.m_123343_()) <= 96.0
                        && isHostileTo(server, ownerId, p)) {
                    p.m_213846_(Component.m_237110_("message.elsazo.mega.supernova",
                                    2L)
                            .m_130944_(net.minecraft.ChatFormatting.GOLD,
                                    net.minecraft.ChatFormatting.BOLD));
                }
            }
        }

        // Rebirth arms only when the other two are still alive.
        int others = 0;
        for (int i = 0; i < 3; i++) {
            if (i != kind.ordinal() && arena.guards[i] != null
                    && arena.guards[i].m_6084_()) others++;
        }
        // Rebirth needs both other guards alive and none already pending, so a second death during
        // a rebirth arms nothing; a Sun death can arm both the supernova and a rebirth.
        if (others == 2 && arena.rebirthSlot < 0) {
            arena.rebirthSlot = kind.ordinal();
            // The shield holds for 1200 game ticks before the slot is released.
            arena.rebirthReadyTick = now + 1200L;
            arena.rebirthPos = pos;
            ServerPlayer owner = PlayerIdentity.findPlayer(server, ownerId);
            if (owner != null) {
                owner.m_213846_(Component.m_237110_("message.elsazo.mega.rebirth",
                                Component.m_237115_("entity.elsazo.mega."
                                + kind.id()))
                        .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    // ---- GUI state ---------------------------------------------------------

    /** 0 = idle, 1 = sleeping, 2 = awake, 3 = the rebirth shield,
     *  4 = held but not fighting, 5 = switched off, negative = seconds
     *  until a dead slot respawns. */
    public static int getSwitchState(MinecraftServer server, UUID ownerId, int slot) {
        ArmyData.Army army = ArmyData.get(server).find(ownerId);
        long zoneNow = ZoneManager.get(server).now();
        if (army == null) return 0;
        if (army.megaOff) return 5;
        MegaArena arena = arenas.get(ownerId);
        if (arena != null && arena.fighting) {
            // A fight whose paid time has run out shows as idle.
            if (army.megaPaidUntil <= zoneNow) return 0;
            if (army.megaGuards[slot] == null) {
                // Negative seconds until respawn, rounded up and at least 1. Example: 101 zone
                // ticks left gives -(120 / 20) = -6; a respawn time already past shows -1 until
                // the slot fills.
                return -(int) Math.max(1,
                        (army.megaRespawn[slot] - zoneNow + 19) / 20);
            }
            MegaArena live = arenas.get(ownerId);
            MegaBossEntity guard = live == null ? null
                    : live.guards[slot];
            if (guard != null && guard.isSpecialActive()) return 3;
            return live != null && live.awake ? 2 : 1;
        }
        // Outside a fight, the state is 4 while stored blocks or paid time remain and 0 otherwise;
        // states 1 to 3 appear only during a fight.
        return army.megaStored <= 0 && army.megaPaidUntil <= zoneNow
                ? 0 : 4;
    }

    public static int getGuardHealthPercent(UUID ownerId, int slot) {
        // A missing arena or guard reads as 100%. Otherwise the value is rounded, so 37.5 of 120
        // gives 31.
        MegaArena arena = arenas.get(ownerId);
        MegaBossEntity guard = arena == null ? null : arena.guards[slot];
        return guard == null ? 100
                : Math.round(100f * guard.m_21223_() / guard.m_21233_());
    }

    /** The nearest arena player within range. */
    @Nullable
    static ServerPlayer findClosestTarget(UUID ownerId, Vec3 from, double maxDist) {
        // The strict < excludes a player exactly at maxDist, unlike findNearestPlayer, and there
        // is no line-of-sight test.
        MegaArena arena = arenas.get(ownerId);
        if (arena == null) return null;
        ServerPlayer best = null;
        double bestDist = maxDist * maxDist;
        for (ServerPlayer p : arena.players) {
            double d = p.m_20182_().m_82557_(from);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** Clears all arenas and status maps. */
    public static void clearAll() {
        // GuardAnchor's own state is cleared too. Every fight is dropped, and the next tick
        // rebuilds fresh arenas that resume from the saved slots.
        arenas.clear();
        sunMarked.clear();
        cursedUntil.clear();
        shieldedUntil.clear();
        unchainedUntil.clear();
        GuardAnchor.clearAll();
        voidMarks.clear();
    }
}
