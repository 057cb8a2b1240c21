/*
 * Runs the guard armies that belong to zone barracks. Once every CHECK_INTERVAL_TICKS, tickGuards
 * walks each army in order: it settles fuel, turns the paid guard count into slot keys, spawns or
 * removes golems to match, rebuilds the patrol loop, drops stale intruder sightings and shares the
 * crew out among intruders. Static maps keyed by zone id hold routes, patrol slot counts,
 * sightings, target assignments and attack bearings. The tick writes these maps, and the public
 * per-guard queries (patrolPosition, separationSteer, planAttack, isHostileTo) read them. Fuel
 * must be settled first, because buildSlotKeys reads paidGuards and paidTier.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.core.FuelMessages;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.drone.ScoutDrone;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.CelestialArtAbilities;
import dev.elsazo.stellar.StellarSword;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state: every value is in the static maps below, keyed by zone id, and the
 * private constructor prevents instances.
 */
public final class GuardController {

    /** How often, in ticks, the guards are updated. */
    public static final int CHECK_INTERVAL_TICKS = 20;
  
    public static final int MAX_ROUTE_SAMPLES = 100;

    public static final int SLOT_SPACING = 5;

    /**
     * Length of one paid period. updateFuel sets paidUntil to now plus this on each full payment;
     * at 20 ticks a second, 72,000 ticks is one hour.
     */
    public static final long PAY_PERIOD_TICKS = 72_000L;
   
    /**
     * When paidUntil is this close (6,000 ticks, five minutes) and stored fuel cannot cover
     * another full period, the owner gets one low-fuel message.
     */
    public static final long WARNING_TICKS = 6_000L;

    /**
     * A zone's whole Watch is removed only once no new sighting has been recorded for longer than
     * this. Until then hasIntruders stays true, even after every sighting in it has been pruned.
     */
    public static final long INTRUDER_MEMORY_TICKS = 6_000L;

    /** Respawn delays used when the tier sets none of its own. */
    public static final long DEFAULT_RESPAWN_TICKS = 20L * 60;
    /**
     * Also the abandonment threshold in syncSlots: a slot whose golem has been unseen for more
     * than twice this (1,200 ticks) in a loaded chunk is freed for an immediate respawn.
     */
    public static final long FAST_RESPAWN_TICKS = 20L * 30;

    /** Most guards sent after a single intruder. */
    public static final int MAX_CHUNK_GUARDS = 10;
 
    /**
     * Only used by separationSteer: a crewmate sample older than this many ticks does not count
     * toward the crew, although the sample stays stored for up to 240 ticks.
     */
    private static final long SIGHTING_WINDOW = 60L;
  
    /**
     * Lower bound of the random radius in randomSpot, which picks radii from 3 up to 20 blocks
     * around the barracks.
     */
    public static final double MIN_PATROL_RADIUS = 3.0;
  
    public static final double BASE_REACH = 20.0;
 
    /**
     * Added to a finite intruder reach in clampRange, so that attackers stand just outside it.
     */
    public static final double RANGE_PADDING = 5.0;
  
    /**
     * Standoff distance used in place of an infinite reach, such as a bow's, before the tier's
     * range cap applies.
     */
    public static final double MAX_ATTACK_RANGE = 32.0;
 
    /**
     * Bearing offsets in radians that findAttackPosition tries in this order. They alternate sides
     * of the preferred bearing and widen to about 60 degrees either way.
     */
    private static final double[] ANGLE_OFFSETS = {
            0.0, 0.35, -0.35, 0.7, -0.7, 1.05, -1.05
    };

    /**
     * One intruder at a zone. Position and reach are refreshed on every check by pruneIntruders.
     * seenAt keeps the time of the last recordIntruder call and decides when the sighting expires.
     * reach may be infinite.
     */
    private record Sighting(UUID playerId, Vec3 position, long seenAt, double reach) {}

    /**
     * Per-zone intruder state. Sightings are keyed by player id, and their insertion order becomes
     * the target order in assignTargets. lastSeen is the time of the most recent recordIntruder
     * call.
     */
    private static final class Watch {
        final LinkedHashMap<UUID, Sighting> sightings = new LinkedHashMap<>();
        long lastSeen;
    }

    /**
     * A closed patrol loop. cumulative has one more entry than points: cumulative[i] is the
     * walking distance from point 0 to point i, and the last entry equals length, which includes
     * the leg from the last point back to the first.
     */
    private record Route(List<Vec3> points, boolean[] flags, double[] cumulative, double length) {}

    /** Where an attacking guard goes, and whether it should sprint. */
    public record AttackGoal(Vec3 position, boolean urgent) {}

    /**
     * Intruder watch per zone, created by recordIntruder and dropped by pruneIntruders or
     * clearGuard.
     */
    private static final Map<UUID, Watch> watches = dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());
    /**
     * Patrol loop per zone. It is rebuilt each check but replaced only when its points change.
     */
    private static final Map<UUID, Route> routes = dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());
    /**
     * Number of "P:" slots from the latest syncSlots. patrolPosition divides the loop by this
     * count.
     */
    private static final Map<UUID, Integer> slotCounts = dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());
    /** Last route offset and tick per patrol slot, used for separation steering. */
    private static final Map<UUID, Map<String, double[]>> angleSamples = dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());
    /** Which sighting each slot is answering this check, so stacked sightings get split up. */
    private static final Map<UUID, Map<String, UUID>> assignments = dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());
    /** Attack bearing per slot around its target, so the crew spreads out to flank. */
    private static final Map<UUID, Map<String, Double>> assignedAngles = dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());
    /**
     * Time of the last owner alert, keyed by "zone|player" or "zone|drone|owner". Alerts repeat at
     * most every 600 ticks per key. tickGuards empties the map once it passes 512 entries, which
     * also resets every cooldown.
     */
    private static final Map<String, Long> alertCooldowns = new HashMap<>();
    /**
     * Zones that already got the low-fuel warning in the current paid period. A zone is added only
     * when the message was actually sent, and removed when a new period is paid.
     */
    private static final java.util.Set<UUID> warnedBarracks = dev.elsazo.core.TrackedCollections.registerCollection(new java.util.HashSet<>());
    /** Barracks that already raised the lapsed message, so it cannot spam every tick. */
    private static final java.util.Set<UUID> unpaidBarracks = dev.elsazo.core.TrackedCollections.registerCollection(new java.util.HashSet<>());

    private GuardController() {}

    /**
     * CELESTIUM charges one unit per ten guards, rounded up: 11 guards cost (11 + 9) / 10 = 2.
     * Every other tier charges one per guard. Zero or negative guard counts cost nothing.
     */
    public static long fuelCost(ArmyData.GuardTier tier, int guards) {
        if (guards <= 0) {
            return 0;
        }
        return tier == ArmyData.GuardTier.CELESTIUM ? (guards + 9) / 10 : guards;
    }

    @Nullable
    public static ArmyData.GuardTier fuelFromStack(ItemStack stack) {
        if (stack.m_150930_(ItemRegistry.stellariteBit.get())) {
            return ArmyData.GuardTier.BITS;
        }
        if (stack.m_150930_(ItemRegistry.stellariteIngot.get())) {
            return ArmyData.GuardTier.STELLARITE;
        }
        if (stack.m_150930_(ItemRegistry.celestiumIngot.get())) {
            return ArmyData.GuardTier.CELESTIUM;
        }
        return null;
    }

    /**
     * Any tier other than STELLARITE or CELESTIUM, including BITS and NONE, maps to the bit item.
     */
    public static Item fuelItem(ArmyData.GuardTier tier) {
        return switch (tier) {
            case STELLARITE -> ItemRegistry.stellariteIngot.get();
            case CELESTIUM -> ItemRegistry.celestiumIngot.get();
            default -> ItemRegistry.stellariteBit.get();
        };
    }

    public static void tickGuards(MinecraftServer server) {
        // The tick counter is checked first, so the whole update runs only on every 20th tick.
        if (server.m_129921_() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        ArmyData armies = ArmyData.get(server);
        ZoneManager zones = ZoneManager.get(server);
        long now = zones.now();
        for (Map.Entry<UUID, ArmyData.Army> entry : armies.all().entrySet()) {
            ArmyData.Army army = entry.getValue();
            // Armies without a placed barracks or a dimension are skipped, and any golems they
            // have are left as they are.
            if (army.barracks == null || army.dimension == null) {
                continue;
            }
            // An army whose dimension has no loaded level is skipped this check.
            ServerLevel level = server.m_129880_(army.dimension);
            if (level == null) {
                continue;
            }
            UUID uuid = entry.getKey();
            ZoneState zone = zones.getZone(uuid);
            // If the zone is gone, is in another dimension, or no longer contains the barracks,
            // every golem is removed and the roster is emptied. If the zone comes back, the slots
            // start again from nothing.
            if (zone == null || !zone.dimension.equals(army.dimension) || !zone.isWithinZone(army.barracks)) {
                despawnAll(level, army);
                continue;
            }
            // Fuel comes first because buildSlotKeys reads paidGuards and paidTier. syncSlots then
            // spawns patrollers using the route and slot count from earlier checks, because
            // buildPatrolRoute runs after it.
            updateFuel(server, uuid, army, now);
            syncSlots(server, level, uuid, army, buildSlotKeys(army), now);
            buildPatrolRoute(server, uuid, army);
            pruneIntruders(server, uuid, now);
            assignTargets(level, uuid, army);
        }
        armies.m_77762_();
        // Clearing the whole map, instead of expiring entries one by one, bounds its size but lets
        // a repeat alert through early.
        if (alertCooldowns.size() > 512) {
            alertCooldowns.clear();
        }
    }

    /**
     * Keeps the paid state in step with the guard count. While a period is running it charges only
     * for added guards and trims paidGuards when guards drop. When no period is running it tries
     * to pay a full new one, and otherwise marks the army unpaid, so buildSlotKeys then yields no
     * keys.
     */
    private static void updateFuel(MinecraftServer server, UUID uuid, ArmyData.Army army, long now) {
        int guards = army.guards;
        if (guards <= 0) {
            army.paidGuards = 0;
            army.paidUntil = 0L;
            army.paidTier = ArmyData.GuardTier.NONE;
            return;
        }
        // paidUntil of 0 means no period is running; otherwise a period lasts until now reaches
        // paidUntil.
        if (army.paidUntil != 0L && now < army.paidUntil) {
            // A mid-period raise costs only the difference, and only in the same currency:
            // STELLARITE going from 4 to 6 guards costs 2, CELESTIUM going from 4 to 11 costs 2 -
            // 1 = 1. If stored fuel is short, or the currency changed, paidGuards stays put and
            // the extra guards wait for the next period.
            if (guards > army.paidGuards && army.currency == army.paidTier) {
                long delta = fuelCost(army.currency, guards) - fuelCost(army.currency, army.paidGuards);
                if (army.stored >= delta) {
                    army.stored -= delta;
                    army.paidGuards = guards;
                }
            } else if (guards < army.paidGuards) {
                army.paidGuards = guards;
            }
            // A warning is due when the period ends within WARNING_TICKS and stored fuel cannot
            // pay a full renewal. The set keeps it to one message per period.
            if (army.paidUntil - now <= WARNING_TICKS
                    && army.stored < fuelCost(army.currency, guards)
                    && !warnedBarracks.contains(uuid)) {
                if (FuelMessages.sendFuelMessage(server, uuid, Component.m_237110_("message.elsazo.fuel.barracks_low",
                        guards, fuelCost(army.currency, guards), army.stored))) {
                    warnedBarracks.add(uuid);
                }
            }
            return;
        }
        // The period has expired or never started, so the full cost for the current guard count is
        // charged, now in the current currency.
        long cost = fuelCost(army.currency, guards);
        // NONE currency never pays, even if fuel is stored.
        if (army.currency != ArmyData.GuardTier.NONE && army.stored >= cost) {
            army.stored -= cost;
            army.paidTier = army.currency;
            army.paidGuards = guards;
            army.paidUntil = now + PAY_PERIOD_TICKS;
            warnedBarracks.remove(uuid);
            unpaidBarracks.remove(uuid);
            return;
        }
        // The army is unpaid. With paidTier NONE, buildSlotKeys returns no keys, so the next
        // syncSlots removes every guard.
        army.paidGuards = 0;
        army.paidTier = ArmyData.GuardTier.NONE;
        army.paidUntil = 0L;
        // add returns false if the zone is already in the set, so the unpaid message is sent once
        // per lapse. A later payment removes the zone, which lets the message fire again.
        if (unpaidBarracks.add(uuid)) {
            ServerPlayer owner = dev.elsazo.data.PlayerIdentity.findPlayer(server, uuid);
            if (owner != null) {
                owner.m_213846_(Component.m_237115_("message.elsazo.barracks.unpaid")
                        .m_130940_(ChatFormatting.RED));
            }
        }
    }

    /**
     * Builds the slot keys: "S:<packed marker pos>:<i>" for sentries, "R:<i>" for responders and
     * "P:<i>" for patrollers. Tiers that are not smart get only patrol keys. Smart tiers fill
     * sentry markers first (in the markers map's iteration order), then responders, and patrol
     * gets whatever is left.
     */
    public static List<String> buildSlotKeys(ArmyData.Army army) {
        List<String> keys = new ArrayList<>();
        int paid = army.paidTier == ArmyData.GuardTier.NONE ? 0 : army.paidGuards;
        GuardTier tier = GuardTier.of(army.paidTier.tier());
        if (!tier.smart()) {
            for (int i = 0; i < paid; i++) {
                keys.add("P:" + i);
            }
            return keys;
        }
        int remaining = paid;
        // Example: 7 paid guards with sentry markers asking for 3 and 5. The first marker gets 3
        // keys and the second gets the remaining 4, which leaves nothing for responders or patrol.
        for (Map.Entry<Long, ArmyData.Marker> entry : army.markers.entrySet()) {
            if (entry.getValue().role != ArmyData.GuardRole.SENTRY) {
                continue;
            }
            int guards = Math.min(entry.getValue().sentries, remaining);
            for (int i = 0; i < guards; i++) {
                keys.add("S:" + entry.getKey() + ":" + i);
            }
            remaining -= guards;
        }
        int responders = Math.min(army.responders, remaining);
        for (int i = 0; i < responders; i++) {
            keys.add("R:" + i);
        }
        remaining -= responders;
        for (int i = 0; i < remaining; i++) {
            keys.add("P:" + i);
        }
        return keys;
    }

    /**
     * Makes the roster match the keys. Entries whose key is no longer wanted lose their golem and
     * are removed. Wanted keys get an entry. A dead or missing golem is replaced once its respawn
     * time has passed and a standable spot in a loaded chunk exists for its slot.
     */
    private static void syncSlots(MinecraftServer server, ServerLevel level, UUID uuid,
                                  ArmyData.Army army, List<String> keys, long now) {
        Set<String> wanted = new HashSet<>(keys);
        Iterator<Map.Entry<String, ArmyData.RosterEntry>> iterator = army.roster.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ArmyData.RosterEntry> entry = iterator.next();
            if (!wanted.contains(entry.getKey())) {
                despawnGuard(level, entry.getValue().guard);
                iterator.remove();
            }
        }
        int patrolSlots = 0;
        GuardTier tier = GuardTier.of(army.paidTier.tier());
        for (String key : keys) {
            if (key.startsWith("P:")) {
                patrolSlots++;
            }
            ArmyData.RosterEntry entry = army.roster.computeIfAbsent(key, ignored -> new ArmyData.RosterEntry());
            if (entry.guard != null) {
                // A live golem found in the level refreshes lastSeen and lastPos, which the
                // abandonment check below depends on.
                if (level.m_8791_(entry.guard) instanceof SentryGolem golem && golem.m_6084_()) {
                    entry.lastSeen = now;
                    entry.lastPos = golem.m_20183_();
                } else if (entry.lastPos != null && level.m_46749_(entry.lastPos)
                        && now - entry.lastSeen > FAST_RESPAWN_TICKS * 2) {
                    entry.guard = null;
                    entry.respawnAt = now;
                }
                // A slot that still names a golem never spawns a second one, even when that golem
                // cannot be found.
                continue;
            }
            if (now < entry.respawnAt) {
                continue;
            }
            Vec3 spawn = slotTarget(level, uuid, army, key);
            // If no standable spot is found, or the spot is not loaded, spawning is skipped and
            // tried again on the next check.
            if (spawn == null || !level.m_46749_(BlockPos.m_274446_(spawn))) {
                continue;
            }
            SentryGolem golem = GuardRegistry.guardEntity.get().m_20615_(level);
            if (golem == null) {
                continue;
            }
            // The golem is placed with a random yaw and level pitch.
            golem.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                    level.f_46441_.m_188501_() * 360.0F, 0.0F);
            // configure binds the golem to this zone, slot key and tier ordinal. isSlotHeldBy
            // later compares against these values.
            golem.configure(uuid, key, tier.ordinal());
            level.m_7967_(golem);
            entry.guard = golem.m_20148_();
            entry.lastSeen = now;
            entry.lastPos = golem.m_20183_(); // fresh arrival isn't an abandonment
            level.m_6263_(null, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                    SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.3F, 0.7F);
            level.m_8767_(ParticleTypes.f_123810_, spawn.f_82479_, spawn.f_82480_ + 1.3, spawn.f_82481_,
                    20, 0.4, 0.9, 0.4, 0.05);
        }
        // Counts only "P:" keys; patrolPosition divides the loop among this many slots.
        slotCounts.put(uuid, patrolSlots);
    }

    /**
     * Only a golem that is currently loaded can be removed here. Once the roster no longer names a
     * golem that was not loaded, isSlotHeldBy returns false for it.
     */
    private static void despawnGuard(ServerLevel level, @Nullable UUID guard) {
        if (guard != null && level.m_8791_(guard) instanceof SentryGolem golem) {
            // A puff of particles, then the golem is removed outright.
            level.m_8767_(ParticleTypes.f_123760_, golem.m_20185_(), golem.m_20186_() + 1.3, golem.m_20189_(), 30, 0.4, 0.9, 0.4, 0.3);
            golem.m_146870_();
        }
    }

    /**
     * Clearing the roster also discards every pending respawn time, so all slots respawn without
     * delay when the army comes back.
     */
    public static void despawnAll(ServerLevel level, ArmyData.Army army) {
        for (ArmyData.RosterEntry entry : army.roster.values()) {
            despawnGuard(level, entry.guard);
        }
        army.roster.clear();
    }

    /**
     * Handles a guard's death. The report is ignored unless the slot still names that exact golem.
     * Tiers without their own delay, and armies flagged celestium, get a coin flip between 600 and
     * 1,200 ticks. Otherwise the tier's seconds are multiplied by 20, so 45 seconds gives 900
     * ticks.
     */
    public static void scheduleRespawn(MinecraftServer server, UUID uuid, String key, UUID dead) {
        ArmyData.Army army = ArmyData.get(server).find(uuid);
        if (army == null) {
            return;
        }
        ArmyData.RosterEntry entry = army.roster.get(key);
        if (entry == null || !dead.equals(entry.guard)) {
            return; // already replaced, or no longer this slot's guard
        }
        long now = ZoneManager.get(server).now();
        GuardTier tier = GuardTier.of(army.paidTier.tier());
        long delay = tier.respawnSeconds <= 0 || army.celestium
                ? (server.m_129783_().f_46441_.m_188499_() ? FAST_RESPAWN_TICKS : DEFAULT_RESPAWN_TICKS)
                : tier.respawnSeconds * 20L;
        entry.guard = null;
        entry.respawnAt = now + delay;
    }

    /**
     * True only while the roster entry for key names this golem. A replaced, removed or orphaned
     * golem gets false, as does any golem when the army or its barracks is gone.
     */
    public static boolean isSlotHeldBy(MinecraftServer server, UUID barracksId, String key, UUID golem) {
        ArmyData.Army army = ArmyData.get(server).find(barracksId);
        if (army == null || army.barracks == null) {
            return false;
        }
        ArmyData.RosterEntry entry = army.roster.get(key);
        return entry != null && golem.equals(entry.guard);
    }

    /**
     * 0 when there is no army; negative tier values are raised to 0.
     */
    public static int guardTier(MinecraftServer server, UUID barracksId) {
        ArmyData.Army army = getBarracks(server, barracksId);
        return army == null ? 0 : Math.max(0, army.paidTier.tier());
    }

    @Nullable
    public static ArmyData.Army getBarracks(MinecraftServer server, UUID zoneId) {
        return ArmyData.get(server).find(zoneId);
    }

    @Nullable
    public static Vec3 slotPosition(MinecraftServer server, UUID zoneId, String key) {
        ArmyData.Army army = getBarracks(server, zoneId);
        if (army == null || army.barracks == null) {
            return null;
        }
        String[] parts = key.split(":");
        BlockPos center;
        int index;
        int count;
        // Sentry keys must have exactly three parts; the middle part is the marker's packed block
        // position and also its key in the markers map.
        if (parts[0].equals("S") && parts.length == 3) {
            long sentryPos = Long.parseLong(parts[1]);
            ArmyData.Marker sentryMarker = army.markers.get(sentryPos);
            if (sentryMarker == null) {
                return null;
            }
            center = BlockPos.m_122022_(sentryPos);
            index = Integer.parseInt(parts[2]);
            // Spacing uses the marker's requested sentry count, not how many sentries were
            // actually filled. Math.max keeps a zero count from dividing by zero.
            count = Math.max(1, sentryMarker.sentries);
        } else if (parts[0].equals("R")) {
            center = army.barracks;
            index = Integer.parseInt(parts[1]);
            count = Math.max(1, army.responders);
        } else {
            return null;
        }
        double angle = (Math.PI * 2 * index / count);
        double radius = 2.0;
        return new Vec3(center.m_123341_() + 0.5 + Math.cos(angle) * radius, center.m_123342_(),
                center.m_123343_() + 0.5 + Math.sin(angle) * radius);
    }

    @Nullable
    public static Vec3 patrolPosition(MinecraftServer server, UUID zoneId, String key, long tick) {
        Route route = routes.get(zoneId);
        Integer count = slotCounts.get(zoneId);
        // Null before the first route or slot count exists, or when the loop has zero length;
        // slotTarget then falls back to the barracks.
        if (route == null || count == null || count <= 0 || route.length <= 0) {
            return null;
        }
        int slot = Integer.parseInt(key.substring(2));
        double offset = (slot % count) * route.length / count;
        return pointAlongRoute(route, offset);
    }

    /** The building's current patrol circuit, for map overlays. */
    @Nullable
    public static List<Vec3> getRoute(UUID zoneId) {
        Route route = routes.get(zoneId);
        return route == null || route.points.isEmpty() ? null : route.points;
    }

    /** Whether the circuit point at index is flagged. */
    public static boolean isRouteFlagged(UUID zoneId, int index) {
        Route route = routes.get(zoneId);
        return route != null && index >= 0 && index < route.flags.length && route.flags[index];
    }

    /**
     * The circuit waypoint a guard should walk to next: the one ahead of wherever
     * along the loop it currently is.
     */
    public static int nearestRouteIndex(UUID zoneId, Vec3 pos) {
        Route route = routes.get(zoneId);
        if (route == null || route.points.isEmpty()) {
            return 0;
        }
        double along = projectOntoRoute(route, pos, Double.NaN);
        for (int i = 0; i < route.points.size(); i++) {
            if (along < route.cumulative[i + 1] - 0.5) {
                return (i + 1) % route.points.size();
            }
        }
        return 0;
    }

    /**
     * Offset along the circuit, in [0, length), of pos projected onto the leg
     * that ends at waypoint index.
     */
    public static double routeOffset(UUID zoneId, int index, Vec3 pos) {
        Route route = routes.get(zoneId);
        if (route == null || route.points.isEmpty()) {
            return 0.0;
        }
        int n = route.points.size();
        int prev = (((index - 1) % n) + n) % n;
        Vec3 a = route.points.get(prev);
        Vec3 b = route.points.get((prev + 1) % n);
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double lenSq = dx * dx + dz * dz;
        double t = lenSq < 1.0e-6 ? 1.0
                : Math.max(0.0, Math.min(1.0, ((pos.f_82479_ - a.f_82479_) * dx + (pos.f_82481_ - a.f_82481_) * dz) / lenSq));
        return (route.cumulative[prev] + t * (route.cumulative[prev + 1] - route.cumulative[prev])) % route.length;
    }

    /**
     * Steering term in [-1.5, 1.5] that pushes a patroller toward the middle of
     * the gap between its nearest crewmates along the circuit.
     */
    public static double separationSteer(UUID zoneId, String key, double offset, long tick) {
        Route route = routes.get(zoneId);
        Map<String, double[]> samples = angleSamples.computeIfAbsent(zoneId, ignored -> new HashMap<>());
        // The tick is stored as a double in the same array and cast back below.
        samples.put(key, new double[]{offset, tick});
        samples.values().removeIf(sample -> tick - (long) sample[1] > 240);
        if (route == null || route.length <= 0) {
            return 0.0;
        }
        double ahead = Double.MAX_VALUE;
        double behind = Double.MAX_VALUE;
        int crew = 1;
        for (Map.Entry<String, double[]> other : samples.entrySet()) {
            if (other.getKey().equals(key) || tick - (long) other.getValue()[1] > SIGHTING_WINDOW) {
                continue;
            }
            crew++;
            // Forward distance along the loop from this slot to the other, kept in [0, length)
            // even when the raw difference is negative.
            double gap = ((other.getValue()[0] - offset) % route.length + route.length) % route.length;
            // Exactly-on-top readings: split the tie deterministically by slot key.
            if (gap < 0.05 || gap > route.length - 0.05) {
                gap = other.getKey().compareTo(key) > 0 ? 0.05 : route.length - 0.05;
            }
            ahead = Math.min(ahead, gap);
            behind = Math.min(behind, route.length - gap);
        }
        if (crew <= 1) {
            return 0.0;
        }
        // Without any fresh crewmate there is nothing to balance, so 0 is returned above; the
        // division here always has at least two crew.
        double ideal = route.length / crew;
        // Half the imbalance, relative to an even spread, capped.
        return Math.max(-1.5, Math.min(1.5, (ahead - behind) / 2.0 / ideal));
    }

    /**
     * Removes a slot's sample at once, so it stops counting toward the crew before the 240-tick
     * expiry.
     */
    public static void forgetAngle(UUID zoneId, String key) {
        Map<String, double[]> samples = angleSamples.get(zoneId);
        if (samples != null) {
            samples.remove(key);
        }
    }

    /**
     * Maps an offset difference into [-length/2, length/2], so the shorter way around the loop is
     * used. With length 60, 50 becomes -10 and -50 becomes 10.
     */
    private static double wrapDelta(double delta, double length) {
        double d = delta % length;
        if (d > length / 2.0) {
            d -= length;
        } else if (d < -length / 2.0) {
            d += length;
        }
        return d;
    }

    /**
     * Offset along the circuit closest to pos, measured as distance to the path
     * plus, when previousOffset is given, half the wrapped offset difference from it.
     */
    private static double projectOntoRoute(Route route, Vec3 pos, double previousOffset) {
        // Checks every leg, including the closing one. The foot of the perpendicular is clamped to
        // the leg, and a zero-length leg uses its start. Because of the strict less-than, ties
        // keep the earlier leg. The result can equal length at the very end of the closing leg,
        // and callers treat that as wrap-around.
        List<Vec3> points = route.points;
        double best = Double.MAX_VALUE;
        double bestOffset = 0.0;
        for (int i = 0; i < points.size(); i++) {
            Vec3 a = points.get(i);
            Vec3 b = points.get((i + 1) % points.size());
            double segment = route.cumulative[i + 1] - route.cumulative[i];
            double dx = b.f_82479_ - a.f_82479_;
            double dz = b.f_82481_ - a.f_82481_;
            double lenSq = dx * dx + dz * dz;
            double t = lenSq < 1.0e-6 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((pos.f_82479_ - a.f_82479_) * dx + (pos.f_82481_ - a.f_82481_) * dz) / lenSq));
            double footX = a.f_82479_ + dx * t;
            double footZ = a.f_82481_ + dz * t;
            double offset = route.cumulative[i] + t * segment;
            double dist = Math.sqrt((footX - pos.f_82479_) * (footX - pos.f_82479_) + (footZ - pos.f_82481_) * (footZ - pos.f_82481_));
            double cost = dist + (Double.isNaN(previousOffset) ? 0.0 : 0.5 * Math.abs(wrapDelta(offset - previousOffset, route.length)));
            if (cost < best) {
                best = cost;
                bestOffset = offset;
            }
        }
        return bestOffset;
    }

    /** Centre of the barracks block, or null when there is none. */
    @Nullable
    public static Vec3 anchorPoint(MinecraftServer server, UUID zoneId) {
        ArmyData.Army army = getBarracks(server, zoneId);
        return army == null || army.barracks == null ? null : Vec3.m_82539_(army.barracks);
    }

    @Nullable
    public static Vec3 randomSpot(ServerLevel level, UUID zoneId, RandomSource random) {
        Vec3 anchor = anchorPoint(level.m_7654_(), zoneId);
        ZoneState zone = ZoneManager.get(level.m_7654_()).getZone(zoneId);
        if (anchor == null || zone == null) {
            return null;
        }
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double radius = MIN_PATROL_RADIUS + random.m_188500_() * 17.0;
            Vec3 candidate = anchor.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            Vec3 standable = findStandable(level, candidate);
            if (standable != null && zone.isWithinZone(BlockPos.m_274446_(standable))) {
                return standable;
            }
        }
        return null;
    }

    /**
     * Walks the cumulative distances to the first leg whose end is at or past offset and
     * interpolates along it. A zero-length leg returns its start. An offset beyond the total
     * length falls back to point 0. The route must have at least one point.
     */
    private static Vec3 pointAlongRoute(Route route, double offset) {
        List<Vec3> points = route.points;
        for (int i = 0; i < points.size(); i++) {
            double from = route.cumulative[i];
            double to = route.cumulative[i + 1];
            if (offset <= to) {
                Vec3 a = points.get(i);
                Vec3 b = points.get((i + 1) % points.size());
                double segment = to - from;
                double t = segment < 1.0e-6 ? 0.0 : (offset - from) / segment;
                return a.m_82549_(b.m_82546_(a).m_82490_(t));
            }
        }
        return points.get(0);
    }

    /**
     * Loop points are the block above each PATROL marker, in the markers map's iteration order.
     * With fewer than two markers it makes a 12-point circle instead: radius 10 around the block
     * above the barracks, or radius 8 around the single marker. Each circle point is clamped into
     * the zone; marker points are not. tickGuards calls this only after checking that the barracks
     * exists.
     */
    private static void buildPatrolRoute(MinecraftServer server, UUID uuid, ArmyData.Army army) {
        List<Vec3> points = new ArrayList<>();
        for (Map.Entry<Long, ArmyData.Marker> entry : army.markers.entrySet()) {
            if (entry.getValue().role == ArmyData.GuardRole.PATROL) {
                points.add(Vec3.m_82539_(BlockPos.m_122022_(entry.getKey()).m_7494_()));
            }
        }
        // Recorded before the point list is replaced, so flags mark marker-made loops only.
        boolean closed = points.size() >= 2;
        if (points.size() < 2) {
            Vec3 center = points.isEmpty() ? Vec3.m_82539_(army.barracks.m_7494_()) : points.get(0);
            double radius = points.isEmpty() ? 10.0 : 8.0;
            points.clear();
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2 * i / 12.0;
                points.add(clampToHome(server, uuid, center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius)));
            }
        }
        double[] cumulative = new double[points.size() + 1];
        for (int i = 0; i < points.size(); i++) {
            // The modulo adds the closing leg from the last point back to the first, so
            // cumulative's last entry is the full loop length.
            cumulative[i + 1] = cumulative[i] + points.get(i).m_82554_(points.get((i + 1) % points.size()));
        }
        boolean[] flags = new boolean[points.size()];
        Arrays.fill(flags, closed);
        Route existing = routes.get(uuid);
        if (existing != null && existing.points.equals(points)) {
            return; // unchanged - keep the flags
        }
        routes.put(uuid, new Route(points, flags, cumulative, cumulative[points.size()]));
    }


    @Nullable
    private static Vec3 slotTarget(ServerLevel level, UUID uuid, ArmyData.Army army, String key) {
        Vec3 target = key.startsWith("P:")
                ? patrolPosition(level.m_7654_(), uuid, key, level.m_46467_())
                : slotPosition(level.m_7654_(), uuid, key);
        if (target == null) {
            target = Vec3.m_82539_(army.barracks.m_7494_());
        }
        return findStandable(level, target);
    }

    /**
     * A block counts as ground only if it passes the state check on the first line and is neither
     * jail glass nor a forcefield pane, so guards never spawn on or path to those blocks.
     */
    private static boolean isSafeGround(BlockState below) {
        return below.m_280555_()
                && !below.m_60713_(GuardRegistry.jailGlass.get())
                && !ForcefieldPaneBlock.isPane(below);
    }

    /**
     * Clamps x and z into a square centred on the zone block with a half-width one less than the
     * zone's half range, keeping y unchanged. Example: a half range of 16 at zone x 100 limits x
     * to 85.5 through 115.5. Without a zone the point is returned as it is.
     */
    public static Vec3 clampToHome(MinecraftServer server, UUID uuid, Vec3 pos) {
        ZoneState zone = ZoneManager.get(server).getZone(uuid);
        if (zone == null) {
            return pos;
        }
        int radius = ZoneGeometry.halfRange(zone.zoneSize) - 1;
        double x = Math.max(zone.pos.m_123341_() - radius + 0.5, Math.min(zone.pos.m_123341_() + radius + 0.5, pos.f_82479_));
        double z = Math.max(zone.pos.m_123343_() - radius + 0.5, Math.min(zone.pos.m_123343_() + radius + 0.5, pos.f_82481_));
        return new Vec3(x, pos.f_82480_, z);
    }

    @Nullable
    private static Vec3 findGroundBelow(ServerLevel level, Vec3 pos) {
        BlockPos.MutableBlockPos cursor = BlockPos.m_274446_(pos).m_122032_();
        if (!level.m_46749_(cursor)) {
            return null;
        }
        for (int dropped = 0; dropped < 64 && cursor.m_123342_() > level.m_141937_(); dropped++) {
            BlockState below = level.m_8055_(cursor.m_7495_());
            if (isSafeGround(below) && level.m_45772_(((EntityType<?>) GuardRegistry.guardEntity.get())
                    .m_20585_(pos.f_82479_, cursor.m_123342_(), pos.f_82481_))) {
                return new Vec3(pos.f_82479_, cursor.m_123342_(), pos.f_82481_);
            }
            cursor.m_122173_(Direction.DOWN);
        }
        return null;
    }

    @Nullable
    public static Vec3 findStandable(ServerLevel level, Vec3 requested) {
        BlockPos center = BlockPos.m_274446_(requested);
        if (!level.m_46749_(center)) {
            return null;
        }
        for (int dy = 0; dy <= 4; dy++) {
            for (int sign : new int[]{1, -1}) {
                BlockPos y = center.m_6630_(dy * sign);
                if (isSafeGround(level.m_8055_(y.m_7495_()))
                        && level.m_45772_(((EntityType<?>) GuardRegistry.guardEntity.get())
                        .m_20585_(requested.f_82479_, y.m_123342_(), requested.f_82481_))) {
                    return new Vec3(requested.f_82479_, y.m_123342_(), requested.f_82481_);
                }
            }
        }
        return null;
    }

    // =====================================================================
    // Intruder tracking
    // =====================================================================

    public static void recordIntruder(MinecraftServer server, UUID zoneId, ServerPlayer player, BlockPos pos) {
        // Each player has at most one sighting per zone; a new one replaces the old and restarts
        // its 600-tick expiry. The zone owner, found by the zone id, gets at most one alert per
        // player every 600 ticks.
        long now = ZoneManager.get(server).now();
        Watch watch = watches.computeIfAbsent(zoneId, key -> new Watch());
        watch.sightings.put(player.m_20148_(), new Sighting(player.m_20148_(), player.m_20182_(), now, playerReach(player)));
        watch.lastSeen = now;
        String key = zoneId + "|" + player.m_20148_();
        Long last = alertCooldowns.get(key);
        if (last == null || now - last >= 600) {
            alertCooldowns.put(key, now);
            ServerPlayer owner = dev.elsazo.data.PlayerIdentity.findPlayer(server, zoneId);
            if (owner != null) {
                owner.m_213846_(Component.m_237110_("message.elsazo.guard.found",
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), player.m_36316_().getName())
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /** Records that {@code drone} was spotted inside the zone at {@code pos} and alerts the zone owner. */
    public static void recordDroneIntruder(MinecraftServer server, UUID zoneId, ScoutDrone drone, BlockPos pos) {
        // A drone only raises an alert. It adds no sighting, so it never gets guards assigned
        // through this path. A drone with no linked owner is ignored.
        UUID owner = drone.getLinkId();
        if (owner == null) return;
        long now = ZoneManager.get(server).now();
        String key = zoneId + "|drone|" + owner;
        Long last = alertCooldowns.get(key);
        if (last == null || now - last >= 600) {
            alertCooldowns.put(key, now);
            ServerPlayer zone = dev.elsazo.data.PlayerIdentity.findPlayer(server, zoneId);
            if (zone != null) {
                zone.m_213846_(Component.m_237110_("message.elsazo.guard.drone",
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                        dev.elsazo.data.PlayerIdentity.displayName(server, owner))
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * Removes sightings whose player is offline, dead, or was last recorded more than 600 ticks
     * ago. Other sightings follow the player's current position and reach but keep seenAt, so a
     * player who stays in view only through this refresh is still forgotten 600 ticks later.
     */
    private static void pruneIntruders(MinecraftServer server, UUID uuid, long now) {
        Watch watch = watches.get(uuid);
        if (watch == null) {
            return;
        }
        Iterator<Map.Entry<UUID, Sighting>> iterator = watch.sightings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Sighting> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_() || now - entry.getValue().seenAt > 600L) {
                iterator.remove();
            } else {
                entry.setValue(new Sighting(entry.getKey(), player.m_20182_(), entry.getValue().seenAt, playerReach(player)));
            }
        }
        if (now - watch.lastSeen > INTRUDER_MEMORY_TICKS) {
            watches.remove(uuid);
        }
    }

    /**
     * True while a Watch exists, which can last up to INTRUDER_MEMORY_TICKS after its last
     * sighting was pruned.
     */
    public static boolean hasIntruders(UUID zoneId) {
        return watches.containsKey(zoneId);
    }

    /**
     * Drops the intruder and targeting state for a zone; the patrol route, slot count and roster
     * stay.
     */
    public static void clearGuard(UUID uuid) {
        watches.remove(uuid);
        assignments.remove(uuid);
        assignedAngles.remove(uuid);
    }

    /**
     * Starts from the reach attribute, never below 3, plus 1, then takes the largest reach of any
     * weapon in the nine hotbar slots or the offhand. Example: an attribute of 3 gives 4, and a
     * non-celestium StellarSword anywhere on the hotbar raises that to 16.
     */
    public static double playerReach(ServerPlayer player) {
        double reach = Math.max(3.0, player.m_21133_(ForgeMod.ENTITY_REACH.get())) + 1.0;
        for (int i = 0; i < 9; i++) {
            reach = Math.max(reach, weaponReach(player.m_150109_().m_8020_(i)));
        }
        return Math.max(reach, weaponReach(player.m_21206_()));
    }

    /**
     * Ranged weapons, tridents and UltimaItem give infinite reach. A celestium StellarSword in art
     * mode 1 gives 40, and 12 in any other mode. Any other item, including an empty stack, gives
     * 0.
     */
    private static double weaponReach(ItemStack stack) {
        Item item = stack.m_41720_();
        if (item instanceof ProjectileWeaponItem || item instanceof TridentItem || item instanceof dev.elsazo.ultima.UltimaItem) {
            return Double.POSITIVE_INFINITY;
        }
        if (item instanceof StellarSword sword) {
            if (!sword.getMaterial().isCelestium()) {
                return 16.0;
            }
            return CelestialArtAbilities.getArtMode(stack) == 1 ? 40.0 : 12.0;
        }
        return 0.0;
    }

    

    /** Distance an attacker keeps from its target, capped by the tier's range. */
    public static double clampRange(double reach, GuardTier tier) {
        // Example: a reach of 4 with a tier range of 20 gives min(9, 18) = 9. An infinite reach
        // gives min(32, range - 2).
        return Math.min(Double.isInfinite(reach) ? MAX_ATTACK_RANGE : reach + RANGE_PADDING, tier.range - 2.0);
    }

    // =====================================================================
    // Smart combat
    // =====================================================================

    /**
     * A standable spot around {@code from} at the given reach, trying bearings near
     * preferredAngle, that stays outside the target's own reach and, unless the
     * target is jailed, has line of sight to it.
     */
    @Nullable
    private static Vec3 findAttackPosition(ServerLevel level, UUID zoneId, Vec3 from, Sighting sighting,
                                           double reach, double preferredAngle, boolean jailed) {
        ZoneState zone = ZoneManager.get(level.m_7654_()).getZone(zoneId);
        if (zone == null) {
            return null;
        }
        // An infinite reach cannot be escaped, so only spots within 4 blocks short of the ring
        // count. Otherwise the spot must be at least the target's reach plus 1 away, but no
        // farther than the ring itself.
        double minRange = Double.isInfinite(sighting.reach)
                ? reach - 4.0
                : Math.min(sighting.reach + 1.0, reach);
        Vec3 eye = sighting.position.m_82520_(0.0, 1.5, 0.0);
        // The first bearing that passes every test wins, so the preferred bearing is chosen
        // whenever it works.
        for (double offset : ANGLE_OFFSETS) {
            double angle = preferredAngle + offset;
            Vec3 candidate = from.m_82520_(Math.cos(angle) * reach, 0.0, Math.sin(angle) * reach);
            // A candidate is skipped when ZoneGeometry.remainingRange reports less than 1 for it
            // in this zone.
            if (ZoneGeometry.remainingRange(zone.pos, zone.zoneSize, BlockPos.m_274446_(candidate)) < 1) {
                continue;
            }
            // A nearby standable height is tried first; if there is none, the code looks for
            // ground anywhere below.
            Vec3 spot = findStandable(level, candidate);
            if (spot == null) {
                spot = findGroundBelow(level, candidate);
            }
            if (spot == null) {
                continue;
            }
            // The distance is measured in the horizontal plane from the target's actual position,
            // even when the ring is centred on its jail.
            if (Math.hypot(spot.f_82479_ - sighting.position.f_82479_, spot.f_82481_ - sighting.position.f_82481_) < minRange) {
                continue; // inside the target's reach
            }
            // The sight line runs from 2.3 blocks above the spot to 1.5 blocks above the target's
            // feet, and any block collider in between rejects the spot.
            if (!jailed && level.m_45547_(new ClipContext(spot.m_82520_(0.0, 2.3, 0.0), eye,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null)).m_6662_() != HitResult.Type.MISS) {
                continue; // free targets need line of sight; jailed ones do not
            }
            return spot;
        }
        return null;
    }

    private record Match(int guardIndex, int targetIndex, double distance) {}

    /**
     * Splits the crew across the sightings, nearest pairs first, and gives the
     * guards that share a target evenly spaced bearings around it.
     */
    private static void assignTargets(ServerLevel level, UUID uuid, ArmyData.Army army) {
        Watch watch = watches.get(uuid);
        // Tiers that are not smart get no assignments, and any old assignments and bearings are
        // cleared.
        if (watch == null || watch.sightings.isEmpty() || !GuardTier.of(army.paidTier.tier()).smart()) {
            assignments.remove(uuid);
            assignedAngles.remove(uuid);
            return;
        }
        List<String> guardKeys = new ArrayList<>();
        List<Vec3> guardPositions = new ArrayList<>();
        for (Map.Entry<String, ArmyData.RosterEntry> entry : army.roster.entrySet()) {
            // Sentries keep their posts. Only responders and patrollers whose golem is loaded and
            // alive are assigned.
            if (entry.getKey().startsWith("S:") || entry.getValue().guard == null) {
                continue;
            }
            if (level.m_8791_(entry.getValue().guard) instanceof SentryGolem golem && golem.m_6084_()) {
                guardKeys.add(entry.getKey());
                guardPositions.add(golem.m_20182_());
            }
        }
        List<Sighting> targets = new ArrayList<>(watch.sightings.values());
        int guards = guardKeys.size();
        int count = targets.size();
        int[] capacity = new int[count];
        for (int i = 0; i < count; i++) {
            // Guards are shared out evenly, with the remainder going to the earliest sightings,
            // and no target takes more than 10. With 7 guards and 2 targets the capacities are 4
            // and 3. With 25 guards they would be 13 and 12, capped to 10 each, so 5 guards get no
            // target.
            capacity[i] = Math.min(MAX_CHUNK_GUARDS, guards / count + (i < guards % count ? 1 : 0));
        }
        List<Match> matches = new ArrayList<>(guards * count);
        for (int g = 0; g < guards; g++) {
            for (int t = 0; t < count; t++) {
                matches.add(new Match(g, t, guardPositions.get(g).m_82557_(targets.get(t).position)));
            }
        }
        // Greedy matching: the closest remaining guard-target pair wins by squared distance, each
        // guard is used at most once, and a target stops taking guards once it is full.
        matches.sort((left, right) -> Double.compare(left.distance, right.distance));
        boolean[] taken = new boolean[guards];
        Map<String, UUID> assigned = new HashMap<>();
        for (Match match : matches) {
            if (taken[match.guardIndex] || capacity[match.targetIndex] <= 0) {
                continue;
            }
            taken[match.guardIndex] = true;
            capacity[match.targetIndex]--;
            assigned.put(guardKeys.get(match.guardIndex), targets.get(match.targetIndex).playerId);
        }
        assignments.put(uuid, assigned);
        Map<String, Double> angles = new HashMap<>();
        for (Sighting target : targets) {
            List<double[]> shared = new ArrayList<>();
            for (int g = 0; g < guards; g++) {
                if (target.playerId.equals(assigned.get(guardKeys.get(g)))) {
                    shared.add(new double[]{Math.atan2(guardPositions.get(g).f_82481_ - target.position.f_82481_,
                            guardPositions.get(g).f_82479_ - target.position.f_82479_), g});
                }
            }
            int crew = shared.size();
            if (crew == 0) {
                continue;
            }
            // Even bearings around the target, rotated to best fit the guards' current bearings.
            shared.sort((a, b) -> Double.compare(a[0], b[0]));
            double sumX = 0.0;
            double sumZ = 0.0;
            for (int s = 0; s < crew; s++) {
                double spread = shared.get(s)[0] - Math.PI * 2 * s / crew;
                sumX += Math.cos(spread);
                sumZ += Math.sin(spread);
            }
            // The circular mean of each guard's bearing minus its even-spread slot. Example: two
            // guards at bearings 0.1 and 3.0 give spreads 0.1 and -0.14, a mean of about -0.02,
            // and final bearings of about -0.02 and 3.12.
            double anchor = Math.atan2(sumZ, sumX);
            for (int s = 0; s < crew; s++) {
                // Angles use atan2(z, x), the same convention planAttack uses when it turns a
                // bearing back into cos for x and sin for z.
                angles.put(guardKeys.get((int) shared.get(s)[1]), anchor + Math.PI * 2 * s / crew);
            }
        }
        assignedAngles.put(uuid, angles);
    }

    /**
     * Where this guard should go to attack its assigned target, or null when it
     * has none.
     */
    @Nullable
    public static AttackGoal planAttack(ServerLevel level, UUID uuid, String key, Vec3 guardPos, GuardTier tier) {
        // Sentries and tiers that are not smart never get an attack goal.
        if (!tier.smart() || key.startsWith("S:")) {
            return null;
        }
        Watch watch = watches.get(uuid);
        Map<String, UUID> assigned = assignments.get(uuid);
        if (watch == null || assigned == null) {
            return null;
        }
        UUID targetId = assigned.get(key);
        Sighting sighting = targetId == null ? null : watch.sightings.get(targetId);
        if (sighting == null) {
            return null;
        }
        // A jailed target is surrounded at its jail block's centre, and findAttackPosition then
        // skips the line-of-sight test.
        BlockPos jail = GuardJail.getJailPos(sighting.playerId);
        Vec3 clawbound = jail != null ? Vec3.m_82539_(jail) : sighting.position;
        double reach = clampRange(sighting.reach, tier);
        Map<String, Double> angles = assignedAngles.get(uuid);
        Double held = angles == null ? null : angles.get(key);
        // The flank bearing from assignTargets is used when one exists; otherwise the guard keeps
        // its current bearing from the target.
        double angle = held != null ? held : Math.atan2(guardPos.f_82481_ - clawbound.f_82481_, guardPos.f_82479_ - clawbound.f_82479_);
        Vec3 attack = findAttackPosition(level, uuid, clawbound, sighting, reach, angle, jail != null);
        if (attack == null) {
            // Fall back to any ground below the point at that bearing.
            attack = findGroundBelow(level, clampToHome(level.m_7654_(), uuid, clawbound.m_82520_(
                    Math.cos(angle) * reach, 0.0, Math.sin(angle) * reach)));
        }
        if (attack == null) {
            return null;
        }
        // A cliff means the target stands more than 20 blocks above the chosen spot. Sprinting is
        // never urgent then. Otherwise the far thresholds are 8 blocks for responders, 24 for
        // celestium and 48 for other tiers.
        boolean cliff = sighting.position.f_82480_ - attack.f_82480_ > 20.0;
        double distance = guardPos.m_82554_(attack);
        // Sprint only when far from the attack spot, and not when the target is far above it.
        boolean urgent = !cliff && (key.startsWith("R:")
                ? distance > 8.0
                : tier == GuardTier.CELESTIUM ? distance > 24.0 : distance > 48.0);
        return new AttackGoal(attack, urgent);
    }

    // =====================================================================
    // Allegiance - who a guard will attack.
    // =====================================================================

    public static boolean isTargetPlayer(MinecraftServer server, UUID zoneId, ServerPlayer player) {
        // Unlike isHostileTo, this does not check zone membership, jail or release cooldown. It
        // excludes players caught by the two state checks on the next line, and the zone owner and
        // its allies.
        ArmyData.Army army = getBarracks(server, zoneId);
        if (army == null || player.m_7500_() || player.m_5833_()) {
            return false;
        }
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        ZoneState zone = ZoneManager.get(server).getZone(zoneId);
        if (uuid.equals(zoneId) || (zone != null && zone.getAlly(uuid) != null)) {
            return false;
        }
        // NAME_LIST matches either the profile name or the display name, ignoring case.
        return switch (army.mode) {
            case EVERYONE_NOT_ALLY, PLAYERS_ONLY -> true;
            case MOBS_ONLY -> false;
            case NAME_LIST -> matchesNameList(army, player.m_36316_().getName())
                    || matchesNameList(army, dev.elsazo.data.PlayerIdentity.displayName(server, uuid));
        };
    }

    /** @param zoneId the owning zone whose targeting mode applies */
    public static boolean isHostileTo(MinecraftServer server, UUID zoneId, LivingEntity entity) {
        // Other golems, entities caught by the first state check and dead entities are never
        // hostile.
        if (entity instanceof SentryGolem || entity.m_5833_() || !entity.m_6084_()) {
            return false;
        }
        ArmyData.Army army = getBarracks(server, zoneId);
        if (army == null) {
            return false;
        }
        // Only entities inside the zone count.
        ZoneState zone = ZoneManager.get(server).getZone(zoneId);
        if (zone == null || !zone.dimension.equals(entity.m_9236_().m_46472_()) || !zone.isWithinZone(entity.m_20183_())) {
            return false;
        }
        // A drone is hostile whenever it has an owner who is neither the zone owner nor an ally,
        // whatever the targeting mode.
        if (entity instanceof ScoutDrone drone) {
            UUID owner = drone.getLinkId();
            return owner != null && !owner.equals(zoneId)
                    && (zone == null || zone.getAlly(owner) == null);
        }
        if (entity instanceof ServerPlayer player) {
            UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
            if (uuid.equals(zoneId) || (zone != null && zone.getAlly(uuid) != null)
                    || player.m_7500_()) {
                return false;
            }
            // Jailed players, and players on release cooldown, are left alone until the cooldown
            // ends.
            if (GuardJail.isJailed(player.m_20148_())
                    || GuardJail.isOnReleaseCooldown(player.m_20148_(), server.m_129921_())) {
                return false;
            }
            return switch (army.mode) {
                case EVERYONE_NOT_ALLY, PLAYERS_ONLY -> true;
                case MOBS_ONLY -> false;
                case NAME_LIST -> matchesNameList(army, player.m_36316_().getName())
                        || matchesNameList(army, dev.elsazo.data.PlayerIdentity.displayName(server, uuid));
            };
        }
        // Only Mob instances marked as Enemy count, and only in the EVERYONE_NOT_ALLY and
        // MOBS_ONLY modes. Every other kind of entity is never hostile.
        if (entity instanceof Enemy && entity instanceof Mob) {
            if (army.mode != TargetMode.EVERYONE_NOT_ALLY && army.mode != TargetMode.MOBS_ONLY) {
                return false;
            }
            // Owned creatures are spared.
            if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Linear, case-insensitive scan of the army's name list. An empty list matches no one.
     */
    private static boolean matchesNameList(ArmyData.Army army, String name) {
        for (String entry : army.names) {
            if (entry.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
