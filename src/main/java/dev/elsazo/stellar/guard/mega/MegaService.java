package dev.elsazo.stellar.guard.mega;

import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.core.RaidLog;
import dev.elsazo.core.WardDefense;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.stellar.guard.ArmyLedger;
import dev.elsazo.stellar.guard.GuardEntity;
import dev.elsazo.stellar.guard.GuardRegistry;
import dev.elsazo.stellar.guard.GuardService;
import dev.elsazo.stellar.guard.JailService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side brain of each owner's three mega gods (Sun, Moon, Void):
 * upkeep, waking and sleeping, targeting, their powers, death and rebirth.
 */
public final class MegaService {

    /** Upkeep time bought by one stored block. */
    public static final long HOUR = 72_000;
    /** Delay before a fallen god respawns. */
    public static final long RESPAWN = 6_000;
    /** Rebirth channel duration. */
    public static final long REBIRTH = 1_200;
    /** Highest altitude of the idle orbit. */
    public static final double IDLE_Y = 250;
    /** Idle sky orbit: radius and period. */
    public static final double ORBIT_R = 25;
    /**
     * One lap every 200 ticks. At radius 25 a lap is about 157 blocks, roughly 0.79 blocks a tick.
     */
    public static final long ORBIT_PERIOD = 200;
    /** Beam range. */
    public static final double RANGE = 96;
    /** Beam damage per hit, as a fraction of max health. */
    public static final double SUNBEAM = 0.05;
    /** Close-range aura: radius and flat damage. */
    public static final double CORONA_R = 8;
    public static final float CORONA_DMG = 2f;
    /** How long a beam hit leaves a player scorched. */
    public static final long SCORCH = 200;
    /** Judgment: cooldown, time inside before a target qualifies, warning time, and damage as a fraction of max health. */
    public static final long JUDGMENT_EVERY = 1_200, JUDGMENT_AFTER = 600, JUDGMENT_WARN = 40;
    public static final double JUDGMENT = 0.30;
    /** Supernova after the Sun's death: no-fly radius and duration. */
    public static final double SUPERNOVA_R = 80;
    public static final long SUPERNOVA = 2_400;
    /** Moon: simultaneous anchors per intruder, their radius, and re-chain cooldown. */
    public static final int CHAINS = 4;
    public static final double CHAIN_R = 3;
    public static final long CHAIN_REDO = 400;
    /** Gravity crush: radius, cadence and the ground lock applied. */
    public static final double GRAVITY_R = 42;
    public static final long GRAVITY_EVERY = 1_200, GROUND = 100;
    /** Lunar curse: cadence, duration, and the taken-damage multiplier. */
    public static final long CURSE_EVERY = 300, CURSE = 600;
    public static final float CURSE_MULT = 1.5f;
    /** Tidal wave: trigger range, cadence. */
    public static final double TIDAL_R = 24;
    public static final long TIDAL_EVERY = 160;
    /** Event horizon: summon cadence and lifetime. */
    public static final long HORIZON_EVERY = 600, HORIZON_LIFE = 400;
    /** Void's reveal range and healing range. */
    public static final double ASTRAL_R = 48;
    public static final double STARLIGHT_R = 16;
    /** The three-god alignment: cadence, charge, and damage as a fraction of max health. */
    public static final long ALIGN_EVERY = 12_000, ALIGN_CHARGE = 60;
    public static final double ALIGNMENT = 0.60;
    /** Void's orbs: cycle length and downtime per cycle. */
    public static final long ORB_CYCLE = 600, ORB_DOWN = 200;
    public static final ResourceKey<DamageType> SUNFIRE = key("sunfire");
    public static final ResourceKey<DamageType> JUDGMENT_DAMAGE = key("judgment");
    public static final ResourceKey<DamageType> HORIZON_DAMAGE = key("event_horizon");
    public static final ResourceKey<DamageType> ALIGNMENT_DAMAGE = key("alignment");
    /** Damage types that count as piercing. */
    public static boolean pierces(DamageSource src) {
        return src.m_276093_(SUNFIRE) || src.m_276093_(JUDGMENT_DAMAGE) || src.m_276093_(HORIZON_DAMAGE)
            || src.m_276093_(ALIGNMENT_DAMAGE)
            || src.m_276093_(JailService.CELL_DAMAGE)
            || src.m_276093_(SeraphielEntity.STARFALL)
            || src.m_276093_(SolvaneEntity.DOMINION);
    }
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("elsazo", path));
    }

    /** Live state of one owner's three gods. */
    static final class Trinity {
        final UUID owner;
        ServerLevel level;
        BlockPos core;
        int zoneSize;
        /** Idle orbit centre and when it moves next. */
        double cx;
        double cz;
        long orbitRerollAt;
        final MegaEntity[] gods = new MegaEntity[3];
        /** Intruders inside the zone this tick. */
        final List<ServerPlayer> intruders = new ArrayList<>();
        /** When each intruder was first spotted — Judgment hunts the longest-standing. */
        final Map<UUID, Long> entered = new HashMap<>();
        /** Who each god is hunting right now, indexed by kind. */
        final ServerPlayer[] targetOf = new ServerPlayer[3];
        boolean fighting;
        long lastFight;
        long judgmentAt, gravityAt, curseAt, tidalAt, horizonAt, alignAt, chainAt;
        long spottedAt;
        /** Judgment in flight: who, and when it strikes. */
        @Nullable UUID judgmentTarget;
        long judgmentStrikeAt;
        /** Three-god alignment: the marked player and when it strikes. */
        @Nullable UUID alignTarget;
        long alignFireAt;
        /** Which god is being reborn, and when it is done. -1 = none. */
        int rebirthKind = -1;
        long rebirthDoneAt;
        @Nullable Vec3 rebirthSpot;
        /** Where the reborn god appears. */
        @Nullable Vec3 spawnAt;
        /** No-fly window after the Sun's death. */
        long supernovaUntil;
        /** The standing Event Horizon, if any. */
        @Nullable UUID horizon;

        /** Whether the gods are currently summoned. */
        boolean awake;

        /**
         * Stays false until tick first sees this trinity, which then decides awake from the
         * ledger.
         */
        boolean stateKnown;

        Trinity(UUID owner) { this.owner = owner; }
    }

    /**
     * Keyed by owner. An entry is removed whenever its army is off, empty or fails the barracks
     * and core checks, and it is rebuilt on the next tick that passes them.
     */
    private static final Map<UUID, Trinity> TRINITIES = new HashMap<>();
    /** Burned players and the tick the burn fades. */
    private static final Map<UUID, Long> SCORCHED = new HashMap<>();
    /** Moon-cursed players and when it fades. */
    private static final Map<UUID, Long> CURSED = new HashMap<>();
    /** Grounded players and when the grounding fades. */
    private static final Map<UUID, Long> GROUNDED = new HashMap<>();
    /** Void's reveal: player id to expiry, grouped by owner. */
    private static final Map<UUID, Map<UUID, Long>> REVEALED = new HashMap<>();
    /** Freed prisoners and when they may be chained again. */
    private static final Map<UUID, Long> CHAIN_READY = new HashMap<>();

    /** Damage multiplier for the gods of a Void-hearted army. */
    public static final float VOID_TRINITY_DAMAGE = 1.5f;
    /** Idle time after the last fight before the gods go to sleep. */
    public static final long SLEEP_AFTER = 2_400;
    /** How long switching back on stays locked after switching off during a recent fight. */
    public static final long SWITCH_LOCK = 6_000;
    private MegaService() {}

    /** Whether the player is inside the owner's zone and wanted by its guards. */
    public static boolean isIntruder(MinecraftServer server, @Nullable UUID owner, ServerPlayer p) {
        if (owner == null || !p.m_6084_() || p.m_5833_()) return false;
        CoreRecord core = EmcRegistry.get(server).getCore(owner);
        if (core == null || !core.dimension.equals(p.m_9236_().m_46472_())) return false;
        if (!core.contains(p.m_20183_())) return false;
        return GuardService.wantsPlayer(server, owner, p);
    }

    /** Whether the player is hostile to the owner: not creative or spectator, not the owner or an ally. */
    private static boolean hostile(MinecraftServer server, UUID owner, ServerPlayer p) {
        if (p.m_7500_() || p.m_5833_()) return false;
        UUID id = Identity.uuid(p);
        CoreRecord core = EmcRegistry.get(server).getCore(owner);
        // With no core record, everyone but the owner counts as hostile.
        return !id.equals(owner) && (core == null || core.ally(id) == null);
    }

    /** True during the orbs' up-window of each cycle. */
    public static boolean orbsUp(long gameTime) {
        // The orbs are up for the first 400 ticks of every 600. Game time 1,000 is 400 into its
        // cycle, so the orbs are down.
        return gameTime % ORB_CYCLE < ORB_CYCLE - ORB_DOWN;
    }

    /** The owner's display name, preferring the one saved in the ledger. */
    public static String ownerName(MinecraftServer server, UUID owner) {
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        return army == null || army.ownerName.isEmpty() ? Identity.name(server, owner) : army.ownerName;
    }

    /**
     * Whether the god {@code self} is still the recorded god of its kind for
     * {@code owner}, with the celestium barracks standing and upkeep paid.
     */
    static boolean stillWanted(MinecraftServer server, UUID owner, MegaKind kind, UUID self) {
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        // The god must still be the recorded id for its slot, so a god replaced or removed from
        // the ledger is no longer wanted. Lapsed upkeep ends it too.
        return army != null && self.equals(army.megas[kind.ordinal()])
            && army.celestiumBarracks && army.barracks != null
            && army.megaPaidUntil > EmcRegistry.get(server).now();
    }

    /** The trinity this god belongs to, or null. */
    @Nullable
    private static Trinity trinity(MegaEntity m) {
        return m.ownerId() == null ? null : TRINITIES.get(m.ownerId());
    }

    public static boolean scorched(ServerPlayer p) {
        Long until = SCORCHED.get(p.m_20148_());
        return until != null && p.m_284548_().m_46467_() < until;
    }

    /**
     * Whether the player may not fly: grounded by a ward, held by Chain
     * Anchors, crushed by gravity, or near a core whose Sun just went supernova.
     */
    public static boolean noFly(ServerPlayer p) {
        if (WardDefense.grounded(p)) return true;
        if (!ChainAnchorEntity.anchorsOf(p.m_20148_()).isEmpty()) return true;
        long gt = p.m_284548_().m_46467_();
        Long until = GROUNDED.get(p.m_20148_());
        if (until != null && gt < until) return true;
        for (Trinity t : TRINITIES.values()) {
            // The no-fly circle is CORONA_R * 10 = 80 blocks, measured horizontally from the core
            // block's centre. It applies only to hostile players in the same level, until
            // supernovaUntil.
            if (t.supernovaUntil > gt && t.core != null && t.level == p.m_9236_()
                && Math.hypot(p.m_20185_() - t.core.m_123341_() - 0.5,
                    p.m_20189_() - t.core.m_123343_() - 0.5) <= CORONA_R * 10
                && hostile(p.f_8924_, t.owner, p)) return true;
        }
        return false;
    }

    /** Whether a living Moon guards a core this player is intruding. */
    public static boolean anchored(ServerPlayer p) {
        for (Trinity t : TRINITIES.values()) {
            MegaEntity moon = t.gods[MegaKind.MOON.ordinal()];
            if (moon != null && moon.m_6084_() && t.level == p.m_9236_() && isIntruder(p.f_8924_, t.owner, p)) return true;
        }
        return false;
    }

    /** Whether the owner's Void currently reveals this player. */
    public static boolean revealed(ServerPlayer p, @Nullable UUID owner) {
        if (owner == null) return false;
        Map<UUID, Long> m = REVEALED.get(owner);
        Long until = m == null ? null : m.get(p.m_20148_());
        return until != null && p.m_284548_().m_46467_() < until;
    }

    /** Whether the attacker is a god or horizon of a Void-hearted army, for the damage bonus. */
    public static boolean voidTrinity(MinecraftServer server, @Nullable Entity by) {
        UUID owner = by instanceof MegaEntity m ? m.ownerId()
            : by instanceof EventHorizonEntity h ? h.ownerId() : null;
        ArmyLedger.Army army = owner == null ? null : ArmyLedger.get(server).find(owner);
        return army != null && army.voidHeart;
    }

    /** Hurts a player with one of the gods' damage types, boosted by the curse and a Void heart. */
    static void damage(ServerLevel level, ServerPlayer p, ResourceKey<DamageType> type, float amount, @Nullable Entity by) {
        // The curse and the Void heart stack by multiplying: a 4-point hit becomes 4 × 1.5 × 1.5 =
        // 9. The curse is checked on the victim, the Void heart on the attacker's owner.
        if (cursed(p)) amount *= CURSE_MULT;
        // Void corruption
        if (voidTrinity(level.m_7654_(), by)) amount *= VOID_TRINITY_DAMAGE;
        p.m_6469_(new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), by), amount);
    }

    /** Cursed players take more damage from the gods while the curse holds. */
    public static boolean cursed(ServerPlayer p) {
        Long until = CURSED.get(p.m_20148_());
        return until != null && p.m_284548_().m_46467_() < until;
    }

    /**
     * Where the god wants to stand. Null means no opinion.
     */
    @Nullable
    static Vec3 goal(MegaEntity m) {
        Trinity t = trinity(m);
        if (t == null || t.core == null) return null;
        long gt = m.m_9236_().m_46467_();
        MegaKind k = m.kind();

        // Channelling gods hold position around the rebirth spot.
        if (m.channelling() && t.rebirthSpot != null) {
            Vec3 off = switch (k) {
                case SUN -> new Vec3(7, 4, 0);
                case MOON -> new Vec3(-7, 4, 0);
                case VOID -> new Vec3(0, 4, 7);
            };
            return t.rebirthSpot.m_82549_(off);
        }

        Vec3 core = Vec3.m_82539_(t.core);

        // Void stays close to the core.
        if (k == MegaKind.VOID) {
            if (!t.fighting) {
                // Idle: a slow bobbing circle over the core.
                double a = gt * (Math.PI / 200);
                return core.m_82520_(Math.cos(a) * 2.2, 2.6 + 0.3 * Math.sin(gt * 0.05), Math.sin(a) * 2.2);
            }

            // Fighting: lean out from the core toward its target.
            ServerPlayer target = t.targetOf[MegaKind.VOID.ordinal()];
            if (target == null) return core.m_82520_(0, 4, 0);
            Vec3 d = new Vec3(target.m_20185_() - core.f_82479_, 0, target.m_20189_() - core.f_82481_);
            double len = d.m_82553_();
            // A target straight above the core has no horizontal direction, so +X is used instead
            // of dividing by zero.
            Vec3 dir = len < 0.001 ? new Vec3(1, 0, 0) : d.m_82490_(1 / len);
            // The lean is the target's horizontal distance minus 3, kept between 2.5 and 6. A
            // target 20 blocks out puts the Void 6 out; one 4 blocks out puts it 2.5 out.
            double off = Math.max(2.5, Math.min(6.0, len - 3));
            return core.m_82549_(dir.m_82490_(off)).m_82520_(0, 2, 0);
        }

        // Sun and Moon: orbit while idle, circle their target while fighting.
        if (!t.fighting) return orbit(t, k, gt);

        ServerPlayer target = t.targetOf[k.ordinal()];
        if (target == null) return core.m_82520_(0, 24, 0);
        // One lap around the target every 300 ticks. The Sun flies at radius 14 and 10 up, the
        // Moon at 16 and 7 up on the opposite side. Only x and z are held inside the zone.
        double a = gt * (Math.PI / 150) + (k == MegaKind.MOON ? Math.PI : 0);
        double r = k == MegaKind.SUN ? 14 : 16, h = k == MegaKind.SUN ? 10 : 7;
        Vec3 want = target.m_20182_().m_82520_(Math.cos(a) * r, h, Math.sin(a) * r);
        return inZone(t, want);
    }

    /** Idle sky orbit around the rolled centre, Sun and Moon opposite each other. */
    static Vec3 orbit(Trinity t, MegaKind k, long gt) {
        // Sun and Moon sit half a lap apart. The ±3 bob is phased by the kind's ordinal so the two
        // do not bob in step.
        double a = gt * (Math.PI * 2 / ORBIT_PERIOD) + (k == MegaKind.MOON ? Math.PI : 0);
        double y = Math.min(IDLE_Y, t.level.m_151558_() - 12);
        return new Vec3(t.cx + Math.cos(a) * ORBIT_R, y + 3 * Math.sin(gt * 0.02 + k.ordinal()),
            t.cz + Math.sin(a) * ORBIT_R);
    }

    /** Approach speed: fast on long runs, otherwise by kind and fight state. */
    static double speed(MegaEntity m, double dist) {
        Trinity t = trinity(m);
        boolean fight = t != null && t.fighting;
        // Sun and Moon sprint when more than 30 away. The Void never does, as voidPowers warps it
        // once its goal is over 40 away.
        if (m.kind() != MegaKind.VOID && dist > 30) return 2.4;
        if (!fight) return m.kind() == MegaKind.VOID ? 0.3 : 1.1;
        return m.kind() == MegaKind.VOID ? 0.7 : 0.9;
    }

    /** Where the head should point: the rebirth spot while channelling, else the target. */
    @Nullable
    static Vec3 lookAt(MegaEntity m) {
        Trinity t = trinity(m);
        if (t == null) return null;
        if (m.channelling() && t.rebirthSpot != null) return t.rebirthSpot;
        ServerPlayer target = t.fighting ? t.targetOf[m.kind().ordinal()] : null;
        return target == null ? null : target.m_146892_();
    }

    /** Server tick: upkeep, waking and sleeping, and the fight for every army with gods. */
    public static void tick(MinecraftServer server) {
        ArmyLedger ledger = ArmyLedger.get(server);
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();
        boolean dirty = false;

        for (Map.Entry<UUID, ArmyLedger.Army> e : ledger.all().entrySet()) {
            UUID owner = e.getKey();
            ArmyLedger.Army army = e.getValue();
            boolean any = army.megaStored > 0 || army.megaPaidUntil > now
                || army.megas[0] != null || army.megas[1] != null || army.megas[2] != null;
            // While the gods are switched off, their ids are kept until their level is loaded, so
            // dismiss can reach the entities. The trinity is dropped on every tick regardless.
            if (army.megaOff) {
                // Switched off: dismiss any gods still on record once their level is loaded.
                if (army.megas[0] != null || army.megas[1] != null || army.megas[2] != null) {
                    ServerLevel lvl = army.dim == null ? null : server.m_129880_(army.dim);
                    if (lvl != null) { dismiss(lvl, army); dirty = true; }
                }
                TRINITIES.remove(owner);
                continue;
            }
            // With nothing banked, nothing paid and no gods on record, no trinity is kept.
            if (!any) { TRINITIES.remove(owner); continue; }

            // Learn the owner's name while they are online.
            if (army.ownerName.isEmpty() && server.m_129921_() % 20 == 0
                && Identity.find(server, owner) != null) {
                army.ownerName = Identity.name(server, owner);
                dirty = true;
            }

            ServerLevel level = army.dim == null ? null : server.m_129880_(army.dim);
            CoreRecord core = registry.getCore(owner);
            // If the level is unloaded, the core is missing, there are no celestium barracks, or
            // the core is in another dimension, the gods are dismissed and the trinity is
            // forgotten. The same happens when the barracks lie outside the zone.
            if (level == null || core == null || !army.celestiumBarracks
                    || army.barracks == null || !core.dimension.equals(army.dim)
                    || !core.contains(army.barracks)) {
                if (level != null) { dismiss(level, army); dirty = true; }
                TRINITIES.remove(owner);
                continue;
            }

            Trinity t = TRINITIES.computeIfAbsent(owner, Trinity::new);
            t.level = level;
            t.core = core.pos;
            t.zoneSize = core.zoneSize;

            // First sight of this trinity: it is awake if gods are on record.
            long gt = level.m_46467_();
            // TRINITIES lives only in memory. After a restart or clear(), the trinity counts as
            // awake if the ledger still holds god ids, and lastFight starts now, so the 2,400-tick
            // sleep timer starts over.
            if (!t.stateKnown) {
                t.stateKnown = true;
                t.awake = army.megas[0] != null || army.megas[1] != null || army.megas[2] != null;
                t.lastFight = gt;
            }
            // While asleep, the intruder scan runs only once a second. While awake, upkeep reads
            // the list left by the last run, which can be up to five ticks old.
            boolean raider = t.awake
                ? !t.intruders.isEmpty()
                : server.m_129921_() % 20 == 0 && anyIntruder(server, owner, level);
            switch (upkeep(t.awake, raider, t.fighting, gt - t.lastFight, army.megaStored, army.megaPaidUntil, now)) {
                case SLEEP_ON -> { continue; }
                // Paid time is set to now + HOUR rather than extended, since this case only
                // follows paidUntil <= now. Example: a block spent at now = 10,000 pays until
                // 82,000.
                case WAKE_AND_PAY -> { army.megaStored--; army.megaPaidUntil = now + HOUR; wake(server, level, t, gt); dirty = true; }
                case WAKE -> { wake(server, level, t, gt); dirty = true; }
                case PAY -> { army.megaStored--; army.megaPaidUntil = now + HOUR; dirty = true; }
                case SLEEP -> { sleep(server, level, army, t, now); dirty = true; continue; }
                case STAY -> {}
            }

            // Each army runs its fight logic on one server tick in five, offset by the owner's
            // hash so armies spread over different ticks. Because calls land five ticks apart,
            // every "gt % N < 5" window below catches exactly one call per N-tick cycle: gt % 10 <
            // 5 alternates beam and corona on successive calls, and gt % 20 < 5 fires once a
            // second.
            if ((server.m_129921_() + owner.hashCode()) % 5 != 0) continue;
            dirty |= run(server, level, army, t, now);
        }

        if (dirty) ledger.m_77762_();

        // Purge expired timers once a minute.
        if (server.m_129921_() % 1200 == 0) {
            long gt = server.m_129783_().m_46467_();
            SCORCHED.values().removeIf(v -> v < gt);
            CURSED.values().removeIf(v -> v < gt);
            GROUNDED.values().removeIf(v -> v < gt);
            CHAIN_READY.values().removeIf(v -> v < gt);
            REVEALED.values().forEach(m -> m.values().removeIf(v -> v < gt));
        }
    }

    private static boolean run(MinecraftServer server, ServerLevel level, ArmyLedger.Army army, Trinity t, long now) {
        boolean dirty = false;
        long gt = level.m_46467_();

        if (gt >= t.orbitRerollAt) rerollOrbit(t);

        // Only adopt and respawn in simulated chunks, so an unloaded core does
        // not mint gods out of thin air.
        boolean ticking = level.m_143340_(t.core);

        for (MegaKind k : MegaKind.values()) {
            int i = k.ordinal();
            MegaEntity m = army.megas[i] == null
                ? null
                : level.m_8791_(army.megas[i]) instanceof MegaEntity me && me.m_6084_() ? me : null;
            t.gods[i] = m;
            if (m != null) {
                army.megaSeen[i] = now;
            } else if (army.megas[i] != null && ticking && now - army.megaSeen[i] > 1_200L) {
                army.megas[i] = null;
                dirty = true;
            }
            if (army.megas[i] == null && ticking && now >= army.megaRespawnAt[i]) {
                // The rebirth spot is used only when the rebirth belongs to this slot. Otherwise
                // the Void, or any god mid-fight, appears beside the core, and an idle Sun or Moon
                // appears on its orbit.
                Vec3 at = t.rebirthSpot != null && t.spawnAt != null && t.rebirthKind == i ? t.spawnAt : spawnPoint(t, k, gt);
                // spawn returns null when the entity cannot be created. The slot's id then stays
                // null and the next call retries.
                t.gods[i] = spawn(level, t.owner, k, at, army, now);
                if (t.rebirthKind == i) { t.rebirthKind = -1; t.rebirthSpot = null; t.spawnAt = null; }
                dirty = true;
            }
        }

        // Intruder roll, plus how long each has been inside: Judgment's siege clock.
        t.intruders.clear();
        for (ServerPlayer p : level.m_6907_()) {
            if (isIntruder(server, t.owner, p)) {
                t.intruders.add(p);
                t.entered.putIfAbsent(p.m_20148_(), gt);
            }
        }
        // Anyone no longer inside loses their entry, so stepping out even briefly restarts their
        // Judgment clock from zero.
        t.entered.keySet().removeIf(id -> t.intruders.stream().noneMatch(p -> p.m_20148_().equals(id)));

        // Fighting state.
        boolean fight = !t.intruders.isEmpty();
        if (fight) {
            t.lastFight = gt;
            if (!t.fighting) { t.fighting = true; alertStart(level, t); }
        } else if (t.fighting && gt - t.lastFight > 200) {
            t.fighting = false;
            calm(level, t);
        }

        // Targets, then pose: idle form while calm, combat form while fighting or channelling.
        chooseTargets(t);
        for (MegaEntity m : t.gods) {
            if (m != null) {
                m.setForm(!t.fighting && !m.channelling() ? 0 : 1);
                // Only a fighting Sun keeps its beam.
                if (m.kind() != MegaKind.SUN || !t.fighting) m.setBeam(-1);
            }
        }

        rebirth(level, army, t, gt, now);

        if (t.fighting) {
            // Guards hear about every intruder at most once per 40 ticks. The position given is
            // the first living god's, or the core's if none is alive.
            if (gt >= t.spottedAt) {
                t.spottedAt = gt + 40;
                MegaEntity any = firstAlive(t);
                for (ServerPlayer p : t.intruders) {
                    GuardService.onSpotted(server, t.owner, p,
                        any == null ? t.core : any.m_20183_());
                }
            }
            sun(level, t, gt);
            moon(level, t, gt);
            voidPowers(level, t, gt);
            alignment(level, t, gt);
        }
        return dirty;
    }

    @Nullable
    private static MegaEntity firstAlive(Trinity t) {
        for (MegaEntity m : t.gods) if (m != null && m.m_6084_()) return m;
        return null;
    }

    // ---------------------------------------------------------------- respawn

    /** Picks a new idle orbit centre inside the zone, away from the core. */
    private static void rerollOrbit(Trinity t) {
        // The seed comes from the owner and the current game time, so the same owner rolling on
        // the same tick gets the same centre.
        Random rng = new Random(t.owner.getMostSignificantBits() ^ t.level.m_46467_());
        int h = ZoneMath.halfExtent(t.zoneSize);
        // The centre's distance from the core lies between min and reach. Half extent 30 gives
        // reach 24 and min 12. Half extent 10 gives reach 8 (the floor) and min 4.
        double reach = Math.min(45, Math.max(8, h - 6));
        double min = Math.min(20.0, reach * 0.5);
        double a = rng.nextDouble() * Math.PI * 2;
        double d = min + rng.nextDouble() * (reach - min);
        t.cx = t.core.m_123341_() + 0.5 + Math.cos(a) * d;
        t.cz = t.core.m_123343_() + 0.5 + Math.sin(a) * d;
        t.orbitRerollAt = t.level.m_46467_() + 24_000; // 20 minutes
    }

    private static Vec3 spawnPoint(Trinity t, MegaKind k, long gt) {
        if (k == MegaKind.VOID || t.fighting) return Vec3.m_82539_(t.core).m_82520_(1.5, 2.6, 1.5);
        return orbit(t, k, gt);
    }

    private static MegaEntity spawn(ServerLevel level, UUID owner, MegaKind k, Vec3 at, ArmyLedger.Army army, long now) {
        MegaEntity m = GuardRegistry.MEGA.get().m_20615_(level);
        if (m == null) return null;
        m.bind(owner, k);
        m.setEmpowered(army.voidHeart);
        m.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        level.m_7967_(m);
        army.megas[k.ordinal()] = m.m_20148_();
        army.megaSeen[k.ordinal()] = now;
        MegaFxPacket.send(level, new MegaFxPacket(0, k.ordinal(), at, at, -1, 40));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11736_,
            SoundSource.HOSTILE, 4.0F, k == MegaKind.VOID ? 0.5F : 0.8F);
        return m;
    }

    // ------------------------------------------------------------------ sleep

    /** Outcome of the upkeep check. */
    public enum Upkeep { SLEEP_ON, WAKE, WAKE_AND_PAY, STAY, PAY, SLEEP }

    /**
     * Wake, pay and sleep as one decision.
     */
    public static Upkeep upkeep(boolean awake, boolean raider, boolean fighting, long sinceFight,
                                long stored, long paidUntil, long now) {
        // Asleep: wake only when a raider is present. Waking is free while paid time remains,
        // otherwise it spends a stored block. With neither, the trinity stays asleep.
        if (!awake) {
            if (!raider) return Upkeep.SLEEP_ON;
            if (paidUntil > now) return Upkeep.WAKE;
            return stored > 0 ? Upkeep.WAKE_AND_PAY : Upkeep.SLEEP_ON;
        }
        // The quiet check comes before payment, so a trinity idle for more than SLEEP_AFTER goes
        // to sleep without spending a block, even if its time has run out.
        if (!raider && !fighting && sinceFight > SLEEP_AFTER) return Upkeep.SLEEP;
        // Paid time ran out: spend a stored block, or sleep without one.
        return paidUntil <= now ? (stored > 0 ? Upkeep.PAY : Upkeep.SLEEP) : Upkeep.STAY;
    }

    /** Whether this core's trinity is asleep and could wake now with what is banked. */
    public static boolean canWake(MinecraftServer server, UUID owner) {
        Trinity t = TRINITIES.get(owner);
        // An awake trinity never reports that it can wake.
        if (t != null && t.awake) return false;
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        return army != null && army.celestiumBarracks && !army.megaOff
            && (army.megaStored > 0 || army.megaPaidUntil > EmcRegistry.get(server).now());
    }

    /**
     * Switches the gods on or off, returning a message key. Switching off
     * dismisses all three immediately and pauses the paid time so it
     * resumes where it stopped; after a recent fight, switching back on is
     * locked for a while.
     */
    public static String toggle(MinecraftServer server, UUID owner, ArmyLedger.Army army) {
        long now = EmcRegistry.get(server).now();
        if (!army.megaOff) {
            Trinity t = TRINITIES.get(owner);
            ServerLevel level = army.dim == null ? null : server.m_129880_(army.dim);
            // The lock applies when the gods are awake and are fighting, or fought within
            // SWITCH_LOCK (6,000 ticks). It then holds off switching on for another 6,000 ticks.
            boolean recent = t != null && t.awake && level != null
                && (t.fighting || level.m_46467_() - t.lastFight < SWITCH_LOCK);
            army.megaOff = true;
            army.megaPausedLeft = Math.max(0, army.megaPaidUntil - now);
            army.megaPaidUntil = 0;
            army.megaOnAt = recent ? now + SWITCH_LOCK : 0;
            if (level != null) dismiss(level, army);
            // Switching off leaves megaStored alone. Only the paid remainder is parked in
            // megaPausedLeft. Example: 30,000 ticks left at switch-off gives paidUntil = now +
            // 30,000 when switched back on.
            TRINITIES.remove(owner);
            return recent ? "message.elsazo.mega.switched_off_fight" : "message.elsazo.mega.switched_off";
        }
        // Switching back on is locked after switching off mid-fight.
        if (now < army.megaOnAt) {
            // Remaining ticks round up to whole seconds and read as m:ss after the "|". 6,000
            // ticks gives 300 s, "5:00"; 6,001 gives 301 s, "5:01".
            long s = (army.megaOnAt - now + 19) / 20;
            return "message.elsazo.mega.switch_locked|" + (s / 60) + ":" + String.format("%02d", s % 60);
        }
        army.megaOff = false;
        army.megaOnAt = 0;
        if (army.megaPausedLeft > 0) army.megaPaidUntil = now + army.megaPausedLeft;
        army.megaPausedLeft = 0;
        return "message.elsazo.mega.switched_on";
    }

    /** Whether anyone in this level is intruding on the owner's core. */
    private static boolean anyIntruder(MinecraftServer server, UUID owner, ServerLevel level) {
        for (ServerPlayer p : level.m_6907_()) {
            if (isIntruder(server, owner, p)) return true;
        }
        return false;
    }

    /** Wakes the set and starts the fight at once. */
    private static void wake(MinecraftServer server, ServerLevel level, Trinity t, long gt) {
        t.awake = true;
        t.lastFight = gt;
        // The intruder list is refilled now so alertStart can send the Void at the first intruder.
        t.intruders.clear();
        for (ServerPlayer p : level.m_6907_()) {
            if (isIntruder(server, t.owner, p)) {
                t.intruders.add(p);
                t.entered.putIfAbsent(p.m_20148_(), gt);
            }
        }
        t.fighting = true;
        alertStart(level, t);
        level.m_5594_(null, t.core, SoundEvents.f_12563_, SoundSource.HOSTILE, 3.0F, 1.4F);
        level.m_5594_(null, t.core, SoundEvents.f_11736_, SoundSource.HOSTILE, 4.0F, 0.5F);
        ServerPlayer o = Identity.find(server, t.owner);
        if (o != null) o.m_213846_(Component.m_237115_("message.elsazo.mega.woke")
            .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    /**
     * Sleeping dismisses the set, resets the fight and any rebirth, and tells
     * the owner whether more upkeep is banked.
     */
    private static void sleep(MinecraftServer server, ServerLevel level, ArmyLedger.Army army, Trinity t, long now) {
        dismiss(level, army);
        t.awake = false;
        t.fighting = false;
        t.intruders.clear();
        // Clearing entered restarts every Judgment clock. The megaRespawnAt times scheduled by
        // deaths are left as they are.
        t.entered.clear();
        t.rebirthKind = -1;
        t.rebirthSpot = null;
        t.spawnAt = null;
        t.judgmentTarget = null;
        t.alignTarget = null;
        for (int i = 0; i < 3; i++) { t.gods[i] = null; t.targetOf[i] = null; }
        ServerPlayer o = Identity.find(server, t.owner);
        if (o != null) {
            boolean more = army.megaStored > 0 || army.megaPaidUntil > now;
            o.m_213846_(Component.m_237115_(more ? "message.elsazo.mega.slept" : "message.elsazo.mega.out_of_blocks")
                .m_130940_(more ? ChatFormatting.GRAY : ChatFormatting.RED));
        }
    }

    /** Removes any loaded gods and clears their ids from the ledger. */
    public static void dismiss(ServerLevel level, ArmyLedger.Army army) {
        // Ids are cleared even when the entity is not loaded. If that god loads later, stillWanted
        // returns false for it.
        for (int i = 0; i < 3; i++) {
            if (army.megas[i] == null) continue;
            if (level.m_8791_(army.megas[i]) instanceof MegaEntity m) {
                MegaFxPacket.send(level, new MegaFxPacket(1, i, m.core(), m.core(), -1, 30));
                // Discarded, not killed.
                m.m_146870_();
            }
            army.megas[i] = null;
        }
    }

    /** The fight begins: Void warps toward the first intruder, the gods roar, intruders are told. */
    private static void alertStart(ServerLevel level, Trinity t) {
        MegaEntity v = t.gods[MegaKind.VOID.ordinal()];
        ServerPlayer first = t.intruders.isEmpty() ? null : t.intruders.get(0);
        if (v != null && first != null) {
            t.targetOf[MegaKind.VOID.ordinal()] = first;
            Vec3 to = goal(v);
            if (to != null) warp(level, v, to);
        }
        for (MegaEntity m : t.gods) {
            if (m == null) continue;
            m.sound(SoundEvents.f_11739_, 6.0F, m.kind() == MegaKind.VOID ? 0.4F
                : (m.kind() == MegaKind.SUN ? 0.7F : 1.1F));
        }
        for (ServerPlayer p : t.intruders) {
            p.m_213846_(Component.m_237110_("message.elsazo.mega.awake",
                    Identity.name(level.m_7654_(), t.owner))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    /** The fight ends: pending strikes are dropped and beams stop. */
    private static void calm(ServerLevel level, Trinity t) {
        // Pending strikes are dropped but their cooldowns are not reset. A new fight can mark
        // again as soon as judgmentAt or alignAt has passed.
        t.judgmentTarget = null;
        t.alignTarget = null;
        for (MegaEntity m : t.gods) {
            if (m == null) continue;
            m.setBeam(-1);
            m.sound(SoundEvents.f_11738_, 3.0F, 0.7F);
        }
    }

    /** Blink with both ends flashing. */
    static void warp(ServerLevel level, MegaEntity m, Vec3 to) {
        Vec3 from = m.core();
        m.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        MegaFxPacket.send(level, new MegaFxPacket(2, m.kind().ordinal(),
            from, to.m_82520_(0, m.m_20206_() / 2, 0), -1, 30));
        level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_, SoundEvents.f_12287_,
            SoundSource.HOSTILE, 0.8F, 0.6F);
    }

    /** Each god locks its nearest intruder; the Void measures from the core. */
    private static void chooseTargets(Trinity t) {
        // Sun and Moon measure from their own body, or from the core when they are missing. Ties
        // go to the earlier player in the intruder list.
        for (MegaKind k : MegaKind.values()) {
            MegaEntity m = t.gods[k.ordinal()];
            ServerPlayer best = null;
            double bestD = Double.MAX_VALUE;
            Vec3 from = (k == MegaKind.VOID || m == null) ? Vec3.m_82539_(t.core) : m.m_20182_();
            for (ServerPlayer p : t.intruders) {
                double d = p.m_20182_().m_82557_(from);
                if (d < bestD) { bestD = d; best = p; }
            }
            t.targetOf[k.ordinal()] = best;
        }
    }

    /** Clear line of sight from the god's core to the target's eyes. */
    static boolean sees(ServerLevel level, MegaEntity m, Entity target) {
        Vec3 from = m.core();
        Vec3 to = target.m_146892_();
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, m)).m_6662_() == HitResult.Type.MISS;
    }

    @Nullable
    private static ServerPlayer nearestSeen(ServerLevel level, Trinity t, MegaEntity m, double range) {
        ServerPlayer best = null;
        // The range is inclusive and squared. The sight ray is cast only for players no farther
        // than the best so far.
        double bestD = range * range;
        for (ServerPlayer p : t.intruders) {
            double d = p.m_20238_(m.core());
            if (d <= bestD && sees(level, m, p)) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Sun: alternating beam and corona, plus Judgment on the intruder who has
     * been inside longest.
     */
    private static void sun(ServerLevel level, Trinity t, long gt) {
        MegaEntity sun = t.gods[MegaKind.SUN.ordinal()];
        if (sun == null || !sun.god()) return;

        // Beam on the nearest seen intruder during the first half of each 10-tick cycle.
        if (gt % 10 < 5) {
            ServerPlayer tgt = nearestSeen(level, t, sun, RANGE);
            sun.setBeam(tgt == null ? -1 : tgt.m_19879_());
            if (tgt != null) {
                damage(level, tgt, SUNFIRE, (float) (SUNBEAM * tgt.m_21233_()), sun);
                tgt.m_20254_(3);
                SCORCHED.put(tgt.m_20148_(), gt + SCORCH);
                if (gt % 40 < 5) level.m_6263_(null, tgt.m_20185_(), tgt.m_20186_(), tgt.m_20189_(),
                    SoundEvents.f_11705_, SoundSource.HOSTILE, 1.2F, 0.5F);
            }
        } else {
            // Corona: burns anyone close.
            for (ServerPlayer p : t.intruders) {
                if (p.m_20238_(sun.core()) <= CORONA_R * CORONA_R) {
                    damage(level, p, SUNFIRE, CORONA_DMG, sun);
                    p.m_20254_(2);
                }
            }
        }

        // Judgment picks whoever has been inside longest, once past the minimum time.
        if (t.judgmentTarget == null && gt >= t.judgmentAt) {
            ServerPlayer pick = null;
            long longest = Long.MAX_VALUE;
            for (ServerPlayer p : t.intruders) {
                long since = t.entered.getOrDefault(p.m_20148_(), gt);
                if (gt - since >= JUDGMENT_AFTER && since < longest) { longest = since; pick = p; }
            }
            if (pick != null) {
                t.judgmentTarget = pick.m_20148_();
                t.judgmentStrikeAt = gt + JUDGMENT_WARN;
                MegaFxPacket.send(level, new MegaFxPacket(3, 0,
                    pick.m_20182_(), pick.m_20182_(), pick.m_19879_(), (int) JUDGMENT_WARN));
                level.m_6263_(null, pick.m_20185_(), pick.m_20186_(), pick.m_20189_(),
                    SoundEvents.f_11739_, SoundSource.HOSTILE, 3.0F, 1.6F);
                pick.m_5661_(Component.m_237115_("message.elsazo.mega.judgment")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
            }
        }
        // The strike lands only if the marked player is still online, in this level and still an
        // intruder. Either way the cooldown starts, so a dodged Judgment still delays the next one
        // by 1,200 ticks.
        if (t.judgmentTarget != null && gt >= t.judgmentStrikeAt) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(t.judgmentTarget);
            if (p != null && p.m_9236_() == level && isIntruder(level.m_7654_(), t.owner, p)) {
                // 30% of max health is 6 on a 20-health player, before multipliers.
                damage(level, p, JUDGMENT_DAMAGE, (float) (JUDGMENT * p.m_21233_()), sun);
                ground(p, gt, SCORCH);
                MegaFxPacket.send(level, new MegaFxPacket(4, 0, p.m_20182_(), p.m_20182_(), p.m_19879_(), 30));
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12090_, SoundSource.HOSTILE, 6.0F, 0.6F);
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 3.0F, 1.4F);
            }
            t.judgmentTarget = null;
            t.judgmentAt = gt + JUDGMENT_EVERY;
        }
    }

    /** Forbids the player from flying for the given ticks. */
    public static void groundFor(ServerPlayer p, long ticks) {
        ground(p, p.m_284548_().m_46467_(), ticks);
    }

    private static void ground(ServerPlayer p, long gt, long ticks) {
        // merge keeps the later expiry, so a short grounding never cuts a longer one short.
        GROUNDED.merge(p.m_20148_(), gt + ticks, Math::max);
        // Stop any current flight or elytra glide outside creative.
        if (!p.m_7500_() && (p.m_150110_().f_35935_ || p.m_21255_())) {
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
            p.m_36321_();
        }
    }

    private static void moon(ServerLevel level, Trinity t, long gt) {
        MegaEntity moon = t.gods[MegaKind.MOON.ordinal()];
        if (moon == null || !moon.god()) return;

        // Chain every unchained intruder whose re-chain cooldown has passed.
        if (gt >= t.chainAt) {
            // Chains are checked once a second. A player counts as unchained only when no anchors
            // are bound to them and their CHAIN_READY time has passed.
            t.chainAt = gt + 20;
            for (ServerPlayer p : t.intruders) {
                Long ready = CHAIN_READY.get(p.m_20148_());
                if (ChainAnchorEntity.anchorsOf(p.m_20148_()).isEmpty()
                        && (ready == null || gt >= ready)) {
                    chain(level, t, moon, p);
                }
            }
        }

        // Gravity: slam down anyone in range who is flying, gliding or high in the air.
        if (gt >= t.gravityAt) {
            boolean any = false;
            for (ServerPlayer p : t.intruders) {
                if (p.m_20280_(moon) > GRAVITY_R * GRAVITY_R) continue;
                if (p.m_150110_().f_35935_ || p.m_21255_() || airborne(level, p)) {
                    ground(p, gt, GROUND);
                    p.m_20334_(p.m_20184_().f_82479_ * 0.2, -3.5, p.m_20184_().f_82481_ * 0.2);
                    p.f_19864_ = true;
                    p.m_5661_(Component.m_237115_("message.elsazo.mega.crushed").m_130940_(ChatFormatting.AQUA), true);
                    any = true;
                }
            }
            // The cooldown only starts once someone was actually crushed.
            if (any) {
                MegaFxPacket.send(level, new MegaFxPacket(7, 1, moon.core(), moon.core(), moon.m_19879_(), 30));
                moon.sound(SoundEvents.f_215771_, 4.0F, 0.5F);
                t.gravityAt = gt + GRAVITY_EVERY;
            }
        }

        // Curse the Moon's own target when close enough.
        if (gt >= t.curseAt) {
            ServerPlayer tgt = t.targetOf[MegaKind.MOON.ordinal()];
            // The curse reuses GRAVITY_R (42) as its reach. It lasts 600 ticks but recurs every
            // 300, so a target who stays close is renewed before it fades. The cooldown starts
            // only after a curse lands.
            if (tgt != null && tgt.m_20280_(moon) <= GRAVITY_R * GRAVITY_R) {
                CURSED.put(tgt.m_20148_(), gt + CURSE);
                MegaFxPacket.send(level, new MegaFxPacket(8, 1, tgt.m_20182_(), tgt.m_20182_(), tgt.m_19879_(), (int) CURSE));
                level.m_6263_(null, tgt.m_20185_(), tgt.m_20186_(), tgt.m_20189_(),
                    SoundEvents.f_12049_, SoundSource.HOSTILE, 2.0F, 0.6F);
                tgt.m_5661_(Component.m_237115_("message.elsazo.mega.cursed").m_130940_(ChatFormatting.GRAY), true);
                t.curseAt = gt + CURSE_EVERY;
            }
        }

        // Tide: fling intruders near the core toward a nearby Sun, or else outward from the core.
        if (gt >= t.tidalAt) {
            MegaEntity sun = t.gods[MegaKind.SUN.ordinal()];
            Vec3 core = Vec3.m_82539_(t.core);
            boolean any = false;
            for (ServerPlayer p : t.intruders) {
                if (p.m_20182_().m_82557_(core) > TIDAL_R * TIDAL_R) continue;
                // The pull goes toward the Sun when it is a god within 64 blocks of the player.
                // Otherwise the player is aimed 12 blocks further out, horizontally away from the
                // core.
                Vec3 to = sun != null && sun.god() && sun.m_20280_(p) < 64 * 64
                    ? sun.core()
                    : p.m_20182_().m_82549_(p.m_20182_().m_82546_(core).m_82542_(1, 0, 1)
                        .m_82541_().m_82490_(12));
                Vec3 v = to.m_82546_(p.m_20182_());
                // The fling is speed 1.8 along the direction plus 0.45 up. A player already at the
                // destination just gets a 0.6 hop.
                v = v.m_82556_() < 1e-4 ? new Vec3(0, 0.6, 0) : v.m_82541_().m_82490_(1.8).m_82520_(0, 0.45, 0);
                p.m_20256_(v);
                p.f_19864_ = true;
                any = true;
            }
            if (any) {
                MegaFxPacket.send(level, new MegaFxPacket(9, 1, core, moon.core(), moon.m_19879_(), 30));
                level.m_6263_(null, core.f_82479_, core.f_82480_, core.f_82481_,
                    SoundEvents.f_11880_, SoundSource.HOSTILE, 2.0F, 0.7F);
                t.tidalAt = gt + TIDAL_EVERY;
            }
        }
    }

    // ---------------------------------------------------------------- powers

    /** Surrounds a player with Chain Anchors bound to them. */
    private static void chain(ServerLevel level, Trinity t, MegaEntity moon, ServerPlayer p) {
        for (int i = 0; i < CHAINS; i++) {
            // Anchors at even angles around the player.
            double a = Math.PI / 4 + i * (Math.PI / 2);
            Vec3 want = p.m_20182_().m_82520_(Math.cos(a) * CHAIN_R, 0, Math.sin(a) * CHAIN_R);
            Vec3 spot = GuardService.standable(level, want);
            // With no standable spot, the anchor goes to the raw point, which may be in the air.
            if (spot == null) spot = want;
            ChainAnchorEntity c = GuardRegistry.CHAIN_ANCHOR.get().m_20615_(level);
            if (c == null) continue;
            c.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
            level.m_7967_(c);
            c.bind(t.owner, p);
            MegaFxPacket.send(level, new MegaFxPacket(6, 1,
                spot.m_82520_(0, 1.3, 0), moon.core(), p.m_19879_(), 20));
        }
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
            SoundEvents.f_11745_, SoundSource.HOSTILE, 2.0F, 0.5F);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
            SoundEvents.f_11739_, SoundSource.HOSTILE, 1.5F, 1.8F);
        // Flying players are grounded as well.
        if (p.m_150110_().f_35935_ || p.m_21255_()) ground(p, level.m_46467_(), GROUND);
        p.m_5661_(Component.m_237110_("message.elsazo.mega.chained", CHAINS, (int) CHAIN_R)
            .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
    }

    /** Starts the re-chain cooldown once a prisoner's anchors are gone. */
    static void onFreed(Level level, UUID prisoner, UUID owner) {
        CHAIN_READY.put(prisoner, level.m_46467_() + CHAIN_REDO);
        if (level.m_7654_() != null) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(prisoner);
            if (p != null && p.m_6084_())
                p.m_5661_(Component.m_237115_("message.elsazo.mega.unchained").m_130940_(ChatFormatting.GREEN), true);
        }
    }

    static boolean moonAlive(UUID owner) {
        Trinity t = TRINITIES.get(owner);
        MegaEntity moon = t == null ? null : t.gods[MegaKind.MOON.ordinal()];
        return moon != null && moon.m_6084_();
    }

    /** Not on ground or in water, and more than 4 blocks above the surface below. */
    private static boolean airborne(ServerLevel level, ServerPlayer p) {
        if (p.m_20096_() || p.m_20069_()) return false;
        BlockPos below = level.m_5452_(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_20183_());
        return p.m_20186_() - below.m_123342_() > 4;
    }

    /** Void: warps to its goal, opens Event Horizons, reveals intruders and heals allies. */
    private static void voidPowers(ServerLevel level, Trinity t, long gt) {
        MegaEntity v = t.gods[MegaKind.VOID.ordinal()];
        if (v == null || !v.god()) return;

        // Teleport when the goal is far away.
        Vec3 want = goal(v);
        if (want != null && v.m_20182_().m_82554_(want) > 40) warp(level, v, want);

        // One horizon at a time, aimed at the Sun's target, else the Void's own.
        Entity old = t.horizon == null ? null : level.m_8791_(t.horizon);
        ServerPlayer prey = t.targetOf[MegaKind.SUN.ordinal()] != null
            ? t.targetOf[MegaKind.SUN.ordinal()] : t.targetOf[MegaKind.VOID.ordinal()];
        // One horizon at a time: a new one opens only once the last is gone or dead and
        // HORIZON_EVERY has passed. The Sun's target is preferred over the Void's own.
        if ((old == null || !old.m_6084_()) && gt >= t.horizonAt && prey != null) {
            EventHorizonEntity h = GuardRegistry.EVENT_HORIZON.get().m_20615_(level);
            if (h != null) {
                // Open it 10 blocks from the target, on the Void's side, kept inside the zone.
                Vec3 side = v.m_20182_().m_82546_(prey.m_20182_()).m_82542_(1, 0, 1);
                // If the Void stands on the target's column, the side falls back to +X.
                side = side.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
                Vec3 at = inZone(t, prey.m_20182_().m_82549_(side.m_82490_(10)).m_82520_(0, 1, 0));
                MegaFxPacket.send(level, new MegaFxPacket(2, 2, v.core(), at.m_82520_(0, 1.2, 0), -1, 30));
                h.bind(t.owner);
                h.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                level.m_7967_(h);
                t.horizon = h.m_20148_();
                t.horizonAt = gt + HORIZON_EVERY;
                v.sound(SoundEvents.f_11860_, 2.0F, 0.5F);
            }
        }

        // Reveal intruders in range, heal the owner's hurt guards and the other gods nearby.
        if (gt % 20 < 5) {
            Map<UUID, Long> seen = REVEALED.computeIfAbsent(t.owner, k -> new HashMap<>());
            for (ServerPlayer p : t.intruders) {
                if (p.m_20280_(v) <= 48 * 48) {
                    seen.put(p.m_20148_(), gt + 40);
                    p.m_7292_(new MobEffectInstance(
                        MobEffects.f_19619_, 40, 0, false, false));
                }
            }
            for (GuardEntity g : level.m_45976_(GuardEntity.class,
                    v.m_20191_().m_82400_(STARLIGHT_R))) {
                if (t.owner.equals(g.ownerId()) && g.m_21223_() < g.m_21233_()) {
                    g.m_5634_(g.m_21233_() * 0.05f);
                    level.m_8767_(ParticleTypes.f_123810_,
                        g.m_20185_(), g.m_20186_() + 2.2, g.m_20189_(), 2, 0.3, 0.3, 0.3, 0.01);
                }
            }
            for (MegaEntity m : t.gods) {
                if (m != null && m != v && m.m_20280_(v) <= 16 * 16 && m.m_21223_() < m.m_21233_()) {
                    m.m_5634_(m.m_21233_() * 0.01f);
                    MegaFxPacket.send(level, new MegaFxPacket(17, 2, v.core(), m.core(), -1, 16));
                }
            }
        }
    }

    /**
     * Shows a hit absorbed by the Void's orbs, on the side facing the attacker.
     */
    static void orbBlock(ServerLevel level, MegaEntity v, DamageSource source) {
        // The direct entity is preferred, so a projectile's position sets the flash side rather
        // than its shooter's.
        Entity by = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        Vec3 at = by == null ? v.core() : v.core().m_82549_(
            by.m_20182_().m_82546_(v.core()).m_82541_().m_82490_(2.2));
        MegaFxPacket.send(level, new MegaFxPacket(14, 2, at, v.core(), v.m_19879_(), 10));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_276532_, SoundSource.HOSTILE, 2.0F, 1.6F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12346_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }

    /**
     * With all three gods up, marks an intruder all of them can see, then
     * strikes after the charge.
     */
    private static void alignment(ServerLevel level, Trinity t, long gt) {
        // Gods are read by fixed index, so MegaKind must keep the order SUN, MOON, VOID.
        MegaEntity sun = t.gods[0], moon = t.gods[1], vd = t.gods[2];
        boolean all = sun != null && moon != null && vd != null && sun.god() && moon.god() && vd.god();
        if (t.alignTarget == null && all && gt >= t.alignAt) {
            // The first intruder in list order who is within RANGE of all three gods and seen by
            // all three is marked. Only one is marked per cycle.
            for (ServerPlayer p : t.intruders) {
                if (!(p.m_20280_(sun) <= RANGE * RANGE) || !(p.m_20280_(moon) <= RANGE * RANGE)
                        || !(p.m_20280_(vd) <= RANGE * RANGE)
                        || !sees(level, sun, p) || !sees(level, moon, p) || !sees(level, vd, p)) continue;
                t.alignTarget = p.m_20148_();
                t.alignFireAt = gt + ALIGN_CHARGE;
                MegaFxPacket.send(level, new MegaFxPacket(10, 0, p.m_20182_(), p.m_20182_(), p.m_19879_(), (int) ALIGN_CHARGE));
                // Darkness for everyone nearby except the owner.
                for (ServerPlayer near : level.m_6907_()) {
                    if (near.m_20280_(p) < 64 * 64 && !near.m_20148_().equals(t.owner)) {
                        near.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0, false, false));
                    }
                }
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_11860_, SoundSource.HOSTILE, 6.0F, 0.5F);
                p.m_5661_(Component.m_237115_("message.elsazo.mega.alignment")
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
                break;
            }
        }
        // As with Judgment, the 12,000-tick cooldown starts whether or not the strike lands. 60%
        // of max health is 12 on a 20-health player, or 27 if the player is cursed and the army is
        // Void-hearted.
        if (t.alignTarget != null && gt >= t.alignFireAt) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(t.alignTarget);
            if (p != null && p.m_9236_() == level && isIntruder(level.m_7654_(), t.owner, p)) {
                damage(level, p, ALIGNMENT_DAMAGE, (float) (ALIGNMENT * p.m_21233_()), sun != null ? sun : moon);
                MegaFxPacket.send(level, new MegaFxPacket(11, 0, p.m_20182_(), p.m_20182_(), p.m_19879_(), 40));
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 4.0F, 0.5F);
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 4.0F, 0.8F);
            }
            t.alignTarget = null;
            t.alignAt = gt + ALIGN_EVERY;
        }
    }

    /** Clamps a point to just inside the core's zone. */
    private static Vec3 inZone(Trinity t, Vec3 v) {
        // x and z are clamped to one block inside the half extent, around the core block's centre;
        // y is left alone. Example: half extent 32 and core x 100 allow x from 69.5 to 131.5.
        int h = ZoneMath.halfExtent(t.zoneSize) - 1;
        double x = Mth.m_14008_(v.f_82479_, t.core.m_123341_() - h + 0.5, t.core.m_123341_() + h + 0.5);
        double z = Mth.m_14008_(v.f_82481_, t.core.m_123343_() - h + 0.5, t.core.m_123343_() + h + 0.5);
        return new Vec3(x, v.f_82480_, z);
    }

    // --------------------------------------------------------------- rebirth

    /**
     * While a god is being reborn, the other two channel at its death spot;
     * if fewer than two remain, the rebirth breaks.
     */
    private static void rebirth(ServerLevel level, ArmyLedger.Army army, Trinity t, long gt, long now) {
        // With no rebirth running, every channelling flag is cleared on each call, so a flag left
        // by a finished rebirth lasts at most one call.
        if (t.rebirthKind < 0) {
            for (MegaEntity m : t.gods) if (m != null) m.setChannelling(false);
            return;
        }
        int alive = 0;
        // t.gods holds only gods found alive on this call, so a helper that died or is not loaded
        // counts as gone and breaks the channel.
        for (int i = 0; i < 3; i++) if (i != t.rebirthKind && t.gods[i] != null) alive++;
        if (alive < 2 || t.rebirthSpot == null) {
            breakRebirth(level, t);
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (i != t.rebirthKind && t.gods[i] != null) t.gods[i].setChannelling(true);
        }
        if (gt % 20 < 5) {
            MegaFxPacket.send(level, new MegaFxPacket(12, t.rebirthKind, t.rebirthSpot, t.rebirthSpot, -1, 25));
        }
        // The god is not spawned here. The respawn loop in run comes before this call, so setting
        // megaRespawnAt to now makes the god appear at spawnAt on the next call. rebirthKind stays
        // set until then so that loop knows to use spawnAt. This replaces the 6,000-tick RESPAWN
        // wait with the 1,200-tick channel.
        if (gt >= t.rebirthDoneAt) {
            // Done: the god respawns right away, at the rebirth spot.
            army.megaRespawnAt[t.rebirthKind] = now;
            t.spawnAt = t.rebirthSpot;
            for (MegaEntity m : t.gods) if (m != null) m.setChannelling(false);
        }
    }

    private static void breakRebirth(ServerLevel level, Trinity t) {
        if (t.rebirthSpot != null) {
            // rebirthKind can be -1 here, so it is floored to 0 for the packet.
            MegaFxPacket.send(level, new MegaFxPacket(13, Math.max(0, t.rebirthKind), t.rebirthSpot, t.rebirthSpot, -1, 20));
            level.m_6263_(null, t.rebirthSpot.f_82479_, t.rebirthSpot.f_82480_, t.rebirthSpot.f_82481_,
                SoundEvents.f_11983_, SoundSource.HOSTILE, 3.0F, 0.5F);
        }
        t.rebirthKind = -1;
        t.rebirthSpot = null;
        t.spawnAt = null;
        for (MegaEntity m : t.gods) if (m != null) m.setChannelling(false);
    }

    /** Hurting a channelling god breaks the rebirth. */
    static void onHurt(MinecraftServer server, UUID owner, MegaKind kind) {
        Trinity t = TRINITIES.get(owner);
        // Nothing happens when no rebirth is running or the hurt god is the one being reborn. Only
        // a hurt channelling helper breaks the rebirth.
        if (t == null || t.rebirthKind < 0 || t.rebirthKind == kind.ordinal() || t.level == null) return;
        MegaEntity m = t.gods[kind.ordinal()];
        if (m == null || !m.channelling()) return;
        breakRebirth(t.level, t);
        ServerPlayer o = Identity.find(server, owner);
        if (o != null) o.m_213846_(Component.m_237115_("message.elsazo.mega.rebirth_broken").m_130940_(ChatFormatting.RED));
    }

    /**
     * A god died: log it and schedule its respawn. The Sun's death sets off a
     * supernova; with the other two alive, a rebirth begins at the death spot.
     */
    static void onDeath(ServerLevel level, UUID owner, MegaKind kind, Vec3 at, DamageSource source) {
        MinecraftServer server = level.m_7654_();
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        if (army == null) return;
        long now = EmcRegistry.get(server).now();
        long gt = level.m_46467_();
        // The ledger id is cleared and saved at once, so the respawn loop in run finds the slot
        // empty and waits for megaRespawnAt.
        army.megas[kind.ordinal()] = null;
        army.megaRespawnAt[kind.ordinal()] = now + RESPAWN;
        ArmyLedger.get(server).m_77762_();
        MegaFxPacket.send(level, new MegaFxPacket(16, kind.ordinal(), at, at, -1, 50));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12556_,
            SoundSource.HOSTILE, 3.0F, kind == MegaKind.VOID ? 0.5F : 1.2F);
        Entity killer = source.m_7639_();
        String by = killer instanceof ServerPlayer p ? p.m_36316_().getName()
            : killer != null ? killer.m_7755_().getString() : source.m_19385_();
        RaidLog.log(server, owner, RaidLog.Type.GUARD_DOWN, by, "mega " + kind.id(), BlockPos.m_274446_(at));

        Trinity t = TRINITIES.get(owner);
        if (t == null) return;
        // The god is dropped from the live set now, so the rebirth count below leaves it out.
        t.gods[kind.ordinal()] = null;
        if (kind == MegaKind.SUN) {
            t.supernovaUntil = gt + SUPERNOVA;
            MegaFxPacket.send(level, new MegaFxPacket(5, 0, at, Vec3.m_82539_(t.core), -1, 80));
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 8.0F, 0.4F);
            for (ServerPlayer p1 : level.m_6907_()) {
                // The warning reaches hostile players within RANGE (96) of the core block's
                // corner, measured horizontally. That is farther than the 80-block no-fly circle
                // in noFly.
                if (Math.hypot(p1.m_20185_() - t.core.m_123341_(), p1.m_20189_() - t.core.m_123343_()) <= RANGE
                        && hostile(server, owner, p1)) {
                    // Duration in minutes.
                    p1.m_213846_(Component.m_237110_("message.elsazo.mega.supernova", SUPERNOVA / 1200)
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                }
            }
        }
        int alive = 0;
        for (int i = 0; i < 3; i++) {
            if (i != kind.ordinal() && t.gods[i] != null && t.gods[i].m_6084_()) alive++;
        }
        // A rebirth starts only when the other two are alive and none is already running. A second
        // death during a channel leaves one helper, and the next run then breaks the first
        // rebirth.
        if (alive == 2 && t.rebirthKind < 0) {
            t.rebirthKind = kind.ordinal();
            t.rebirthDoneAt = gt + REBIRTH;
            t.rebirthSpot = at;
            ServerPlayer o = Identity.find(server, owner);
            if (o != null) {
                o.m_213846_(Component.m_237110_("message.elsazo.mega.rebirth",
                        Component.m_237115_("entity.elsazo.mega." + kind.id()))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    // --------------------------------------------------------------- queries

    public static int status(MinecraftServer server, UUID owner, int kind) {
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        long now = EmcRegistry.get(server).now();
        if (army == null) return 0;
        // Codes: 0 nothing to run, 1 idle, 2 fighting, 3 channelling, 4 asleep with upkeep banked,
        // 5 switched off. A negative code is the seconds until respawn.
        if (army.megaOff) return 5;
        Trinity t = TRINITIES.get(owner);
        if (t == null || !t.awake) return army.megaStored <= 0 && army.megaPaidUntil <= now ? 0 : 4;
        if (army.megaPaidUntil <= now) return 0;
        // Seconds until this slot respawns, rounded up and at least 1, as a negative number. 6,000
        // ticks left gives -300; an overdue respawn gives -1.
        if (army.megas[kind] == null) return -(int) Math.max(1, (army.megaRespawnAt[kind] - now + 19) / 20);
        MegaEntity m = t == null ? null : t.gods[kind];
        if (m != null && m.channelling()) return 3;
        return t != null && t.fighting ? 2 : 1;
    }

    public static int healthPercent(UUID owner, int kind) {
        Trinity t = TRINITIES.get(owner);
        MegaEntity m = t == null ? null : t.gods[kind];
        // A missing god reads as 100. Otherwise the value is rounded, e.g. 150 of 600 gives 25.
        return m == null ? 100 : Math.round(100f * m.m_21223_() / m.m_21233_());
    }

    /** The nearest intruder of the owner's core within range, or null. */
    @Nullable
    static ServerPlayer nearestIntruder(UUID owner, Vec3 at, double range) {
        Trinity t = TRINITIES.get(owner);
        if (t == null) return null;
        ServerPlayer best = null;
        // The range is exclusive here, unlike in nearestSeen.
        double bestD = range * range;
        for (ServerPlayer p : t.intruders) {
            double d = p.m_20182_().m_82557_(at);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** Drops all cached state. */
    public static void clear() {
        TRINITIES.clear();
        SCORCHED.clear();
        CURSED.clear();
        GROUNDED.clear();
        CHAIN_READY.clear();
        ChainAnchorEntity.clearAll();
        REVEALED.clear();
    }
}
