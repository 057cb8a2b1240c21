package dev.elsazo.stellar.guard;

import dev.elsazo.core.FuelMessages;
import dev.elsazo.core.TransientState;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.drone.DroneEntity;
import dev.elsazo.registry.ModItems;
import dev.elsazo.stellar.StellarSwordItem;
import dev.elsazo.stellar.SwordArts;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.ultima.UltimaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.world.entity.Entity;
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
 * Barracks guards: pays their upkeep, keeps the spawned bodies in line with the paid roster, lays out
 * patrol routes and coordinates the response to intruders.
 *
 * <p>The state held here is derived. Guard bodies are spawned and dismissed to match the ledger.
 */
public final class GuardService {

    public static final int POOL = 20;

    public static final int POOL_CELESTIUM = 100;

    /** How many sentry posts a barracks will host. */
    public static final int MAX_SENTRIES = 5;

    /** One hour in ticks: how long one payment keeps the host on duty. */
    public static final long HOUR = 72_000L;

    /** Below this much paid time left, with too little stored for the next bill, the owner is warned once. */
    public static final long LOW_WARNING_TICKS = 6_000L;

    /** An alert stays up this long after the last incident. */
    public static final long ALERT_TICKS = 6_000L;

    /** A guard last seen on a loaded chunk and missing for this long is treated as lost. */
    public static final long LOST_AFTER = 1_200L;

    /** Half a minute: at most one "someone was spotted" per intruder per half minute. */
    public static final long NOTIFY_THROTTLE = 600L;

    /** Most guards sent after a single intruder. */
    public static final int PER_INTRUDER = 10;

    /** Spacing samples younger than this count as live neighbours. */
    private static final long SPACING_FRESH = 60L;

    /** Bounds of the wander ring around the barracks. */
    public static final double MINI_MIN = 3.0D;

    public static final double MINI_MAX = 20.0D;

    /** Distance a guard keeps beyond an intruder's reach. */
    public static final double STANDOFF_GAP = 5.0D;

    /** Standoff against an intruder carrying a ranged weapon. */
    public static final double RANGED_RING = 32.0D;

    /** An intruder seen inside the zone, with their last position and reach. */
    private record Intruder(UUID player, Vec3 pos, long seen, double reach) {}

    /** Derived, not stored - dropping it only means an operator who ignored it waits a little longer. */
    private static final class Alert {
        /**
         * Insertion order matters. Re-putting a key keeps its first place, so intruders spotted
         * earlier stay first and take the spare guards in assign.
         */
        final LinkedHashMap<UUID, Intruder> intruders = new LinkedHashMap<>();
        long lastIncident;
    }

    private static final Map<UUID, Alert> ALERTS = TransientState.track(new HashMap<>());

    /** Derived, not stored: replaced whenever the patrol points change. */
    private record Route(List<Vec3> points, boolean[] marker, double[] cum, double total) {}

    /** What a commander tells a bound soldier to do. */
    public record Order(Vec3 pos, boolean teleport) {}

    private static final Map<UUID, Route> ROUTES = TransientState.track(new HashMap<>());
    private static final Map<UUID, Integer> PATROL_COUNT = TransientState.track(new HashMap<>());

    /** Each patrol's last reported progress along the route and when it reported, keyed by owner then slot. */
    private static final Map<UUID, Map<String, double[]>> SPACING = TransientState.track(new HashMap<>());

    /** Which intruder each guard is going for, keyed by owner then slot. */
    private static final Map<UUID, Map<String, UUID>> ASSIGN = TransientState.track(new HashMap<>());

    /** Which way round each slot sits on its intruder's ring, keyed by owner then slot. */
    private static final Map<UUID, Map<String, Double>> RING = TransientState.track(new HashMap<>());

    /** "owner|player" -> last time we told them; cleared when it grows large. */
    private static final Map<String, Long> NOTIFIED = new HashMap<>();

    /** Owners we have warned about this pool, so a standing warning speaks once rather than every second. */
    private static final Set<UUID> WARNED_LOW = TransientState.track(new HashSet<>());
    /** And the same, for an army that has just stopped being paid. */
    private static final Set<UUID> UNPAID_TOLD = TransientState.track(new HashSet<>());

    private GuardService() {}

    /** What keeping {@code guards} on post costs per hour in a given currency. Celestium pays for ten at a time. */
    public static long cost(ArmyLedger.Currency c, int guards) {
        if (guards <= 0) return 0;
        // Celestium rounds up per ten guards: 23 guards cost 3 Celestium, or 23 of any other
        // currency. Zero or fewer cost nothing.
        return c == ArmyLedger.Currency.CELESTIUM ? (guards + 9) / 10 : guards;
    }

    /** Which currency a held stack funds a barracks with, if any. */
    @Nullable
    public static ArmyLedger.Currency currencyOf(ItemStack stack) {
        if (stack.m_150930_(ModItems.STELLARITE_BIT.get())) return ArmyLedger.Currency.BITS;
        if (stack.m_150930_(ModItems.STELLARITE_INGOT.get())) return ArmyLedger.Currency.STELLARITE;
        if (stack.m_150930_(ModItems.CELESTIUM_INGOT.get())) return ArmyLedger.Currency.CELESTIUM;
        return null;
    }

    /**
     * Every currency other than the two ingots, NONE included, maps to the bit item.
     */
    public static Item itemOf(ArmyLedger.Currency c) {
        return switch (c) {
            case STELLARITE -> ModItems.STELLARITE_INGOT.get();
            case CELESTIUM -> ModItems.CELESTIUM_INGOT.get();
            default -> ModItems.STELLARITE_BIT.get();
        };
    }

    /** Once a second: settle the barracks and line the grid up to what the player wants. */
    public static void tick(MinecraftServer server) {
        // The body runs once every 20 server ticks.
        if (server.m_129921_() % 20 != 0) return;
        ArmyLedger ledger = ArmyLedger.get(server);
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();

        for (var e : ledger.all().entrySet()) {
            ArmyLedger.Army army = e.getValue();
            // Armies with no placed barracks or dimension are skipped entirely, including billing.
            if (army.barracks == null || army.dim == null) continue;
            ServerLevel level = server.m_129880_(army.dim);
            if (level == null) continue;
            UUID owner = e.getKey();
            CoreRecord core = registry.getCore(owner);

            // A barracks outside its owner's core zone disbands the whole host.
            if (core == null || !core.dimension.equals(army.dim) || !core.contains(army.barracks)) {
                dismissAll(level, army);
                continue;
            }

            // Order matters: pay sets the paid roster that slots reads, reconcile sets the patrol
            // count before the route is used, and updateAlert prunes intruders before assign
            // shares guards among them.
            pay(server, owner, army, now);
            List<String> wanted = slots(army);
            reconcile(server, level, owner, army, wanted, now);
            updateRoute(server, owner, army);
            updateAlert(server, owner, now);
            assign(level, owner, army);
        }
        ledger.m_77762_();
        // Clearing everything at once can let a throttled notice repeat early, and bounds the map.
        if (NOTIFIED.size() > 512) NOTIFIED.clear();
    }

    /**
     * Charge the barracks once per hour of service and, when the pool cannot be met, strike the host
     * until it is paid again.
     */
    private static void pay(MinecraftServer server, UUID owner, ArmyLedger.Army army, long now) {
        int want = army.guardCount;
        if (want <= 0) { // stood down: the next call starts a clean contract
            army.paidGuards = 0;
            army.paidUntil = 0L;
            army.paidTier = ArmyLedger.Currency.NONE;
            return;
        }

        // Still being paid: growing the host charges the difference in the same currency, shrinking
        // is free.
        if (army.paidUntil != 0L && now < army.paidUntil) {
            // Growth is charged only in the currency already being paid. If the currency was
            // switched this hour, a larger host waits for the next bill.
            if (want > army.paidGuards && army.currency == army.paidTier) {
                // Only the difference is charged. With Celestium, growing 11 to 20 costs nothing,
                // because both round to 2.
                long more = cost(army.currency, want) - cost(army.currency, army.paidGuards);
                if (army.stored >= more) {
                    army.stored -= more;
                    army.paidGuards = want;
                }
                // Not enough to cover it: the host does not grow, and neither does the tank.
            } else if (want < army.paidGuards) {
                army.paidGuards = want;
            }

            long left = army.paidUntil - now;
            // The owner is warned only inside the last 6,000 ticks and only when the tank cannot
            // cover the next hour. The owner is marked as warned only when FuelMessages.sendFuelMessage returns
            // true, so a false return is retried next second. A successful payment clears the
            // mark.
            if (left <= LOW_WARNING_TICKS && army.stored < cost(army.currency, want)
                    && !WARNED_LOW.contains(owner)
                    && FuelMessages.sendFuelMessage(server, owner, Component.m_237110_(
                            "message.elsazo.fuel.barracks_low", want, cost(army.currency, want), army.stored))) {
                WARNED_LOW.add(owner);
            }
            return;
        }

        long cost = cost(army.currency, want);
        // NONE never funds the host, whatever is stored.
        if (army.currency != ArmyLedger.Currency.NONE && army.stored >= cost) {
            army.stored -= cost;
            army.paidTier = army.currency;
            army.paidGuards = want;
            army.paidUntil = now + HOUR;
            WARNED_LOW.remove(owner);
            UNPAID_TOLD.remove(owner);
            return;
        }
        // Not funded: strike the host.
        army.paidGuards = 0;
        army.paidTier = ArmyLedger.Currency.NONE;
        army.paidUntil = 0L;
        // Set.add is true only the first time, so the owner hears about it once until a payment
        // clears UNPAID_TOLD.
        if (UNPAID_TOLD.add(owner)) {
            ServerPlayer p = Identity.find(server, owner);
            if (p != null) p.m_213846_(Component.m_237115_("message.elsazo.barracks.unpaid")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /** Slot keys for the paid host. The cheap tier only patrols; the smart tiers fill sentry posts,
     *  then responders, then patrols with whatever is left.
     */
    public static List<String> slots(ArmyLedger.Army army) {
        List<String> keys = new ArrayList<>();
        // An unpaid army has no slots at all.
        int eff = army.paidTier == ArmyLedger.Currency.NONE ? 0 : army.paidGuards;
        GuardTier tier = GuardTier.of(army.paidTier.tier());
        int patrol = 0;
        if (!tier.smart()) {
            for (int i = 0; i < eff; i++) keys.add("P:" + i);
            return keys;
        }
        int left = eff;
        // Sentries first, so a short pool leaves the responders and patrols empty before the posts.
        for (var m : army.markers.entrySet()) {
            if (m.getValue().role != ArmyLedger.Role.SENTRY) continue;
            // Posts are filled in the markers map's order, so a short pool leaves the later posts
            // short. A pool of 7 with posts of 3 and 5 gives 3 and 4, with no responders or
            // patrols.
            int n = Math.min(m.getValue().sentries, left);
            for (int i = 0; i < n; i++) keys.add("S:" + m.getKey() + ":" + i);
            left -= n;
        }
        int r = Math.min(army.responders, left);
        for (int i = 0; i < r; i++) keys.add("R:" + i);
        left -= r;
        // Slot keys are "S:<post key>:<i>", "R:<i>" and "P:<i>". station, patrolPoint and the role
        // checks elsewhere parse these prefixes.
        for (int i = 0; i < left; i++) keys.add("P:" + i);
        return keys;
    }

    /** Converge on exactly {@code wanted}: spawn what is missing, forget what is gone, keep what is alive. */
    private static void reconcile(MinecraftServer server, ServerLevel level, UUID owner,
            ArmyLedger.Army army, List<String> wanted, long now) {
        Set<String> want = new HashSet<>(wanted);
        // Drop every body we no longer want. This is what makes a resize or a recall immediate.
        var it = army.roster.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (want.contains(e.getKey())) continue;
            vanish(level, e.getValue().guard);
            it.remove();
        }

        int patrols = 0;
        GuardTier tier = GuardTier.of(army.paidTier.tier());
        for (String key : wanted) {
            if (key.startsWith("P:")) patrols++;
            // Newly wanted keys get an empty slot here. Its respawnAt has not been set by onDeath,
            // so it is spawned unless a delay was recorded.
            ArmyLedger.Slot slot = army.roster.computeIfAbsent(key, k -> new ArmyLedger.Slot());
            if (slot.guard != null) {
                Entity ent = level.m_8791_(slot.guard);
                if (ent instanceof GuardEntity g && g.m_6084_()) {
                    slot.lastSeen = now;
                    slot.lastPos = g.m_20183_();
                    continue;
                }
                // Last seen on a loaded chunk and missing for too long: free the slot to respawn now.
                if (slot.lastPos != null && level.m_46749_(slot.lastPos)
                        && now - slot.lastSeen > LOST_AFTER) {
                    slot.guard = null;
                    slot.respawnAt = now;
                }
                continue;
            }
            if (now < slot.respawnAt) continue; // still waiting out a respawn delay
            Vec3 at = spawnSpot(level, owner, army, key);
            // A spot with no standing room, or on an unloaded position, is retried on the next
            // pass.
            if (at == null || !level.m_46749_(BlockPos.m_274446_(at))) continue;
            GuardEntity guard = GuardRegistry.GUARD.get().m_20615_(level);
            if (guard == null) continue;
            guard.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                    level.f_46441_.m_188501_() * 360F, 0.0F);
            guard.bind(owner, key, tier.ordinal());
            level.m_7967_(guard);
            slot.guard = guard.m_20148_();
            slot.lastSeen = now;
            slot.lastPos = guard.m_20183_();
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11852_,
                    SoundSource.NEUTRAL, 0.3F, 0.7F);
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.3, at.f_82481_,
                    20, 0.4D, 0.9D, 0.4D, 0.05D);
        }
        // Used to spread the patrols evenly along the route.
        PATROL_COUNT.put(owner, patrols);
    }

    private static void vanish(ServerLevel level, @Nullable UUID guard) {
        if (guard != null && level.m_8791_(guard) instanceof GuardEntity g) {
            level.m_8767_(ParticleTypes.f_123760_, g.m_20185_(), g.m_20186_() + 1.3, g.m_20189_(),
                    30, 0.4D, 0.9D, 0.4D, 0.3D);
            g.m_146870_();
        }
    }

    public static void dismissAll(ServerLevel level, ArmyLedger.Army army) {
        for (var s : army.roster.values()) vanish(level, s.guard);
        army.roster.clear();
    }

    /**
     * A guard was killed. Its slot waits out the tier's respawn delay, or a random thirty seconds to a
     * minute on a Celestium barracks or a tier without one.
     */
    public static void onDeath(MinecraftServer server, UUID owner, String key, UUID guard) {
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        if (army == null) return;
        ArmyLedger.Slot slot = army.roster.get(key);
        // A death report from a body the slot no longer points at is ignored, so it cannot push
        // back a respawn already under way.
        if (slot == null || !guard.equals(slot.guard)) return;
        long now = EmcRegistry.get(server).now();
        GuardTier tier = GuardTier.of(army.paidTier.tier());
        // The tier's delay in ticks, so 15 seconds is 300 ticks. Otherwise a coin flip between 600
        // and 1200 ticks.
        long delay = tier.respawnSeconds > 0 && !army.celestiumBarracks
                ? tier.respawnSeconds * 20L
                : server.m_129783_().f_46441_.m_188499_() ? 600L : 1200L;
        slot.guard = null;
        slot.respawnAt = now + delay;
    }

    /** Is this body still the one its barracks slot expects? */
    public static boolean stillWanted(MinecraftServer server, UUID owner, String key, UUID guard) {
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        // With no barracks placed, no body is wanted.
        if (army == null || army.barracks == null) return false;
        ArmyLedger.Slot slot = army.roster.get(key);
        return slot != null && guard.equals(slot.guard);
    }

    /** The tier the owner's army is paid for, never negative. */
    public static int tierOf(MinecraftServer server, UUID owner) {
        ArmyLedger.Army army = ArmyLedger.get(server).find(owner);
        return army == null ? 0 : Math.max(0, army.paidTier.tier());
    }

    /** The live book, for the body that is asking what to do. */
    @Nullable
    public static ArmyLedger.Army army(MinecraftServer server, UUID owner) {
        return ArmyLedger.get(server).find(owner);
    }

    /** Where a soldier's post is, ringed out so two of them never stand on the same block. */
    @Nullable
    public static Vec3 station(MinecraftServer server, UUID owner, String key) {
        ArmyLedger.Army army = army(server, owner);
        if (army == null || army.barracks == null) return null;
        BlockPos centre;
        int i;
        int n;
        // "S" keys need exactly three parts. The middle part is the post's marker key, a packed
        // block position. "P" keys and anything else return null.
        String[] parts = key.split(":");
        if (parts[0].equals("S") && parts.length == 3) {
            long pos = Long.parseLong(parts[1]);
            ArmyLedger.Marker m = army.markers.get(pos);
            if (m == null) return null;
            centre = BlockPos.m_122022_(pos);
            i = Integer.parseInt(parts[2]);
            n = Math.max(1, m.sentries);
        } else if (parts[0].equals("R")) {
            centre = army.barracks;
            i = Integer.parseInt(parts[1]);
            n = Math.max(1, army.responders);
        } else return null;
        // On a ring of radius two around the post.
        double a = i * Math.PI * 2.0 / n;
        // The radius comes from STANDOFF_GAP, so changing that gap also moves every post ring.
        // With four soldiers, index 1 stands 2 blocks along +z from the block centre.
        double r = STANDOFF_GAP - 3.0;
        return new Vec3(centre.m_123341_() + 0.5 + Math.cos(a) * r, centre.m_123342_(),
                centre.m_123343_() + 0.5 + Math.sin(a) * r);
    }

    /** Where patrol slot {@code key} sits along the route, spread evenly by slot index. */
    @Nullable
    public static Vec3 patrolPoint(MinecraftServer server, UUID owner, String key, long gameTime) {
        Route route = ROUTES.get(owner);
        Integer count = PATROL_COUNT.get(owner);
        if (route == null || count == null || count <= 0 || route.total <= 0) return null;
        // Drops the "P:" prefix. Only patrol keys may be passed here.
        int i = Integer.parseInt(key.substring(2));
        // Slots are spaced evenly by index. With a 120-block route and four patrols, P:3 starts at
        // 90. The modulo keeps an index beyond the count on the route.
        double d = (i % count) * route.total / count;
        return pointAt(route, d);
    }

    /** The circuit itself, for the overlay to draw. Null means there is no route. */
    @Nullable
    public static java.util.List<Vec3> patrolRoute(java.util.UUID owner) {
        Route r = ROUTES.get(owner);
        return r == null || r.points.isEmpty() ? null : r.points;
    }

    /** Whether route node {@code i} is a deliberate Patrol Point rather than part of a generated ring. */
    public static boolean patrolMarker(java.util.UUID owner, int i) {
        Route r = ROUTES.get(owner);
        return r != null && i >= 0 && i < r.marker.length && r.marker[i];
    }

    /**
     * Which route leg contains {@code pos}, as an index to target next (leg {@code i} runs node
     * {@code i-1} to node {@code i}).
     */
    public static int patrolNextLeg(java.util.UUID owner, Vec3 pos) {
        Route r = ROUTES.get(owner);
        if (r == null || r.points.isEmpty()) return 0;
        double d = progress(r, pos, Double.NaN);
        for (int k = 0; k < r.points.size(); k++) {
            // The half-block margin sends a guard that is almost at a node on to the next one.
            // Progress beyond every leg wraps round to node 0.
            if (d < r.cum[k + 1] - 0.5D) return (k + 1) % r.points.size();
        }
        return 0;
    }

    /**
     * Arc-length along the circuit of where {@code pos} falls on leg {@code leg} (leg targets node
     * {@code leg}). It is clamped to that leg, so noise near a node returns the node's distance rather
     * than leaping to the adjacent leg.
     */
    public static double patrolProgress(java.util.UUID owner, int leg, Vec3 pos) {
        Route r = ROUTES.get(owner);
        if (r == null || r.points.isEmpty()) return 0D;
        int n = r.points.size();
        // Leg index minus one, wrapped into 0..n-1, so leg 0 maps to the closing leg from the last
        // node back to node 0. With 12 nodes, leg 0 gives k = 11.
        int k = ((leg - 1) % n + n) % n;
        Vec3 a = r.points.get(k), b = r.points.get((k + 1) % n);
        double abx = b.f_82479_ - a.f_82479_, abz = b.f_82481_ - a.f_82481_;
        double flat = abx * abx + abz * abz;
        // A zero-length leg counts as finished (t = 1), unlike progress(), which uses t = 0. The
        // final modulo folds the end of the closing leg, cum[n] = total, back to 0.
        double t = flat < 1.0E-6D ? 1D
                : Math.max(0D, Math.min(1D, ((pos.f_82479_ - a.f_82479_) * abx
                        + (pos.f_82481_ - a.f_82481_) * abz) / flat));
        return (r.cum[k] + t * (r.cum[k + 1] - r.cum[k])) % r.total;
    }

    /**
     * How far a patrol is off even spacing, from -1.5 to 1.5: positive when the gap to the patrol ahead
     * is larger than the gap to the one behind. Zero when it walks alone or there is no route.
     */
    public static double patrolSpacing(UUID owner, String key, double progress, long now) {
        Route r = ROUTES.get(owner);
        Map<String, double[]> all = SPACING.computeIfAbsent(owner, k -> new HashMap<>());
        all.put(key, new double[] { progress, now });
        // Samples are dropped after 240 ticks but count as neighbours only for 60, so a patrol
        // that stops reporting leaves the spacing first and the map later.
        all.values().removeIf(v -> now - (long) v[1] > 240L);
        if (r == null || r.total <= 0) return 0D;
        double ahead = Double.MAX_VALUE, behind = Double.MAX_VALUE;
        int n = 1;
        for (var e : all.entrySet()) {
            if (e.getKey().equals(key) || now - (long) e.getValue()[1] > 60L) continue;
            n++;
            // Distance forward to the other patrol, always in [0, total) even when the raw
            // difference is negative.
            double fwd = ((e.getValue()[0] - progress) % r.total + r.total) % r.total;
            // Two patrols on the same spot: break the tie by key so they part in opposite directions.
            if (fwd < 0.05D || fwd > r.total - 0.05D)
                fwd = e.getKey().compareTo(key) > 0 ? 0.05D : r.total - 0.05D;
            ahead = Math.min(ahead, fwd);
            behind = Math.min(behind, r.total - fwd);
        }
        // n counts this patrol too, so a lone patrol returns zero.
        if (n <= 1) return 0D;
        double even = r.total / n;
        // With total 120 and three live patrols, even is 40. Ahead 30 and behind 50 give (30 - 50)
        // / 2 / 40 = -0.25.
        return Math.max(-1.5D, Math.min(1.5D, (ahead - behind) / 2.0D / even));
    }

    /** Drop a patrol's spacing sample. */
    public static void patrolForget(UUID owner, String key) {
        Map<String, double[]> all = SPACING.get(owner);
        if (all != null) all.remove(key);
    }

    /**
     * A difference along the loop, folded to the shorter way round (within half the circuit either way).
     */
    private static double wrap(double d, double total) {
        // Java's % keeps the dividend's sign, so d lies in (-total, total) before folding. With
        // total 100, a difference of 70 becomes -30.
        d %= total;
        if (d > total / 2.0D) return d - total;
        if (d < -total / 2.0D) return d + total;
        return d;
    }

    /**
     * Nearest point on the loop, as an arc-length. With a hint, candidates far along the loop from it
     * are penalised, so where legs overlap the pick stays on the one being walked.
     */
    private static double progress(Route r, Vec3 pos, double hint) {
        List<Vec3> pts = r.points;
        double bestScore = Double.MAX_VALUE;
        double best = 0;
        for (int k = 0; k < pts.size(); k++) {
            Vec3 a = pts.get(k), b = pts.get((k + 1) % pts.size());
            double len = r.cum[k + 1] - r.cum[k];
            double abx = b.f_82479_ - a.f_82479_, abz = b.f_82481_ - a.f_82481_;
            double flat = abx * abx + abz * abz;
            double t = flat < 1.0E-6D ? 0D
                    : Math.max(0D, Math.min(1D, ((pos.f_82479_ - a.f_82479_) * abx + (pos.f_82481_ - a.f_82481_) * abz) / flat));
            double px = a.f_82479_ + abx * t - pos.f_82479_, pz = a.f_82481_ + abz * t - pos.f_82481_;
            double d = r.cum[k] + t * len;
            double score = Math.sqrt(px * px + pz * pz)
                    + (Double.isNaN(hint) ? 0D : 0.5D * Math.abs(wrap(d - hint, r.total)));
            if (score < bestScore) {
                bestScore = score;
                best = d;
            }
        }
        return best;
    }

    @Nullable
    public static Vec3 barracksCentre(MinecraftServer server, UUID owner) {
        ArmyLedger.Army army = army(server, owner);
        return army == null || army.barracks == null ? null : Vec3.m_82539_(army.barracks);
    }

    /** A spot near the barracks to wander to whose block is inside the owner's zone. */
    @Nullable
    public static Vec3 wanderSpot(ServerLevel level, UUID owner, RandomSource random) {
        Vec3 c = barracksCentre(level.m_7654_(), owner);
        CoreRecord core = EmcRegistry.get(level.m_7654_()).getCore(owner);
        if (c == null || core == null) return null;
        // Eight random tries and then null. Callers must cope with finding no spot.
        for (int tries = 0; tries < 8; tries++) {
            double a = random.m_188500_() * Math.PI * 2.0;
            // From 3 up to 20 blocks, the band given by MINI_MIN and MINI_MAX.
            double r = 3.0 + random.m_188500_() * 17.0;
            Vec3 p = standable(level, c.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r));
            if (p != null && core.contains(BlockPos.m_274446_(p))) return p;
        }
        return null;
    }

    private static Vec3 pointAt(Route r, double d) {
        List<Vec3> pts = r.points;
        for (int k = 0; k < pts.size(); k++) {
            double start = r.cum[k], end = r.cum[k + 1];
            // d is expected within [0, total]. Anything beyond the last leg returns the first
            // node.
            if (d <= end) {
                Vec3 a = pts.get(k), b = pts.get((k + 1) % pts.size());
                // A zero-length leg returns its start point rather than dividing by zero.
                double f = end - start < 1.0E-6D ? 0D : (d - start) / (end - start);
                return a.m_82549_(b.m_82546_(a).m_82490_(f));
            }
        }
        return pts.get(0);
    }

    /** Recompute the circuit; the stored route is replaced only when its points changed. */
    private static void updateRoute(MinecraftServer server, UUID owner, ArmyLedger.Army army) {
        List<Vec3> pts = new ArrayList<>();
        for (var e : army.markers.entrySet()) {
            if (e.getValue().role == ArmyLedger.Role.PATROL)
                pts.add(Vec3.m_82539_(BlockPos.m_122022_(e.getKey()).m_7494_()));
        }
        // Patrol Points form the route only when there are at least two of them.
        boolean markers = pts.size() >= 2;
        if (pts.size() < 2) {
            // A ring of twelve points around the barracks, or around the lone marker.
            Vec3 c = pts.isEmpty() ? Vec3.m_82539_(army.barracks.m_7494_()) : pts.get(0);
            // Radius 10 around the barracks, 8 around a lone marker. Each of the twelve points is
            // pulled inside the zone, so near an edge the ring flattens.
            double r = pts.isEmpty() ? 10.0D : 8.0D;
            pts.clear();
            for (int k = 0; k < 12; k++) {
                double a = k * Math.PI * 2.0 / 12;
                pts.add(clampToZone(server, owner, c.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r)));
            }
        }
        double[] cum = new double[pts.size() + 1];
        for (int k = 0; k < pts.size(); k++)
            cum[k + 1] = cum[k] + pts.get(k).m_82554_(pts.get((k + 1) % pts.size()));
        boolean[] isMarker = new boolean[pts.size()];
        Arrays.fill(isMarker, markers);
        Route old = ROUTES.get(owner);
        // Points are compared by value. An unchanged route keeps its old object and arrays.
        if (old != null && old.points.equals(pts)) return; // unchanged
        ROUTES.put(owner, new Route(pts, isMarker, cum, cum[pts.size()]));
    }

    /**
     * Where a body should appear: its post, its patrol point, or - if neither resolves - above the
     * barracks.
     */
    @Nullable
    private static Vec3 spawnSpot(ServerLevel level, UUID owner, ArmyLedger.Army army, String key) {
        // On an owner's first pass no route or patrol count exists yet, because reconcile runs
        // before updateRoute and stores PATROL_COUNT only after its loop. Patrol spawns then fall
        // back to above the barracks.
        Vec3 raw = key.startsWith("P:") ? patrolPoint(level.m_7654_(), owner, key, level.m_46467_())
                : station(level.m_7654_(), owner, key);
        // tick only reaches here when the barracks is set.
        if (raw == null) raw = Vec3.m_82539_(army.barracks.m_7494_());
        return standable(level, raw);
    }

    /** Solid ground a guard may stand on; jail glass and forcefield panes do not count. */
    private static boolean ground(BlockState s) {
        return s.m_280555_()
                && !s.m_60713_(GuardRegistry.JAIL_GLASS.get())
                && !ForcefieldPaneBlock.isPane(s);
    }

    /** Clamp a point horizontally to one block inside the owner's zone. */
    public static Vec3 clampToZone(MinecraftServer server, UUID owner, Vec3 v) {
        CoreRecord core = EmcRegistry.get(server).getCore(owner);
        if (core == null) return v;
        // One block inside the zone's half extent. With a half extent of 16 around x = 100, x is
        // held to 85.5 through 115.5.
        int h = ZoneMath.halfExtent(core.zoneSize) - 1;
        double x = Math.max(core.pos.m_123341_() - h + 0.5, Math.min(core.pos.m_123341_() + h + 0.5, v.f_82479_));
        double z = Math.max(core.pos.m_123343_() - h + 0.5, Math.min(core.pos.m_123343_() + h + 0.5, v.f_82481_));
        return new Vec3(x, v.f_82480_, z);
    }

    /** Walk up to 64 blocks down from a point to the first spot a guard fits on solid ground. */
    @Nullable
    private static Vec3 groundBelow(ServerLevel level, Vec3 v) {
        BlockPos.MutableBlockPos m = BlockPos.m_274446_(v).m_122032_();
        if (!level.m_46749_(m)) return null;
        // Gives up after 64 steps, and the loop also stops when the y bound is no longer above the
        // level's lower limit.
        for (int i = 0; i < 64 && m.m_123342_() > level.m_141937_(); i++) {
            if (ground(level.m_8055_(m.m_7495_()))
                    && level.m_45772_(GuardRegistry.GUARD.get().m_20585_(
                            v.f_82479_, m.m_123342_(), v.f_82481_))) {
                return new Vec3(v.f_82479_, m.m_123342_(), v.f_82481_);
            }
            m.m_122173_(Direction.DOWN);
        }
        return null;
    }

    /** The nearest height within four blocks up or down with ground below and room for a guard. */
    @Nullable
    public static Vec3 standable(ServerLevel level, Vec3 v) {
        BlockPos base = BlockPos.m_274446_(v);
        if (!level.m_46749_(base)) return null;
        // At each distance the higher spot is tried before the lower one.
        for (int dy = 0; dy <= 4; dy++) {
            for (int sign : new int[] {1, -1}) {
                BlockPos p = base.m_6630_(dy * sign);
                if (ground(level.m_8055_(p.m_7495_()))
                        && level.m_45772_(GuardRegistry.GUARD.get().m_20585_(v.f_82479_, p.m_123342_(), v.f_82481_))) {
                    return new Vec3(v.f_82479_, p.m_123342_(), v.f_82481_);
                }
            }
        }
        return null;
    }

    /**
     * A guard spotted a player inside the zone: record them as an intruder and tell the owner, at most
     * once per {@link #NOTIFY_THROTTLE} for each intruder.
     */
    public static void onSpotted(MinecraftServer server, UUID owner, ServerPlayer player, BlockPos guardPos) {
        long now = EmcRegistry.get(server).now();
        Alert alert = ALERTS.computeIfAbsent(owner, k -> new Alert());
        // A new sighting replaces the old position, reach and time for that intruder.
        alert.intruders.put(player.m_20148_(),
                new Intruder(player.m_20148_(), player.m_20182_(), now, dangerReach(player)));
        alert.lastIncident = now;
        // Player notices use "owner|player" and drone notices "owner|drone|pilot", so the two are
        // throttled separately in one map.
        String key = owner + "|" + player.m_20148_();
        Long last = NOTIFIED.get(key);
        if (last == null || now - last >= NOTIFY_THROTTLE) {
            NOTIFIED.put(key, now);
            ServerPlayer lord = Identity.find(server, owner);
            if (lord != null) {
                lord.m_213846_(Component.m_237110_(
                        "message.elsazo.guard.found",
                        guardPos.m_123341_(), guardPos.m_123342_(), guardPos.m_123343_(),
                        player.m_36316_().getName()).m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * A guard spotted a drone: tell the owner who is piloting it and where the guard stands, throttled
     * per pilot like {@link #onSpotted}.
     */
    public static void onDrone(MinecraftServer server, UUID owner, DroneEntity drone,
            BlockPos guardPos) {
        UUID pilot = drone.identity();
        if (pilot == null) return;
        long now = EmcRegistry.get(server).now();
        String key = owner + "|drone|" + pilot;
        Long last = NOTIFIED.get(key);
        if (last == null || now - last >= NOTIFY_THROTTLE) {
            NOTIFIED.put(key, now);
            ServerPlayer lord = Identity.find(server, owner);
            if (lord != null) {
                lord.m_213846_(Component.m_237110_(
                        "message.elsazo.guard.drone",
                        guardPos.m_123341_(), guardPos.m_123342_(), guardPos.m_123343_(),
                        Identity.name(server, pilot)).m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /** Keep the intruder list honest: forget anyone gone for a while, and the alert itself once quiet. */
    private static void updateAlert(MinecraftServer server, UUID owner, long now) {
        Alert alert = ALERTS.get(owner);
        if (alert == null) return;
        var it = alert.intruders.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            // 600 ticks without a fresh sighting drops the intruder.
            if (p == null || !p.m_6084_() || now - e.getValue().seen > 600L) {
                it.remove(); // offline, dead or not seen for a while
                continue;
            }
            // The position and reach are refreshed but the sighting time is kept, so being online
            // does not keep an intruder listed.
            e.setValue(new Intruder(e.getKey(), p.m_20182_(), e.getValue().seen, dangerReach(p)));
        }
        if (now - alert.lastIncident > ALERT_TICKS) ALERTS.remove(owner);
    }

    public static boolean onAlert(UUID owner) {
        return ALERTS.containsKey(owner);
    }

    /** Close the alert and drop the assignments and ring places derived from it. */
    public static void standDown(java.util.UUID owner) {
        ALERTS.remove(owner);
        ASSIGN.remove(owner);
        RING.remove(owner);
    }

    /** How far a player can threaten: their own reach, or more for what they carry. */
    public static double dangerReach(ServerPlayer p) {
        // At least 3, plus one block. A reach attribute of 4.5 gives 5.5.
        double reach = Math.max(3.0D, p.m_21133_(ForgeMod.ENTITY_REACH.get())) + 1.0D;
        // The hotbar and the offhand are what can be brought to bear at once.
        for (int i = 0; i < 9; i++)
            reach = Math.max(reach, itemReach(p.m_150109_().m_8020_(i)));
        return Math.max(reach, itemReach(p.m_21206_()));
    }

    private static double itemReach(ItemStack s) {
        Item it = s.m_41720_();
        if (it instanceof ProjectileWeaponItem
                || it instanceof TridentItem
                || it instanceof UltimaItem) return Double.POSITIVE_INFINITY;
        if (it instanceof StellarSwordItem sw) {
            // Non-Celestium Stellar swords reach 16. A Celestium sword reaches 40 with art 1 and
            // 12 otherwise.
            if (!sw.tier().isCelestium()) return 16.0D;
            return SwordArts.artOf(s) == 1
                    ? 40.0D : 12.0D;
        }
        return 0.0D;
    }

    /**
     * How far out a guard should stand from an intruder: a fixed ring against ranged weapons, otherwise
     * a gap beyond their reach, and never beyond the tier's own range.
     */
    public static double standoff(double reach, GuardTier tier) {
        // Reach 5.5 gives 10.5, which is then capped two blocks inside the tier's range.
        double want = Double.isInfinite(reach) ? RANGED_RING : reach + STANDOFF_GAP;
        return Math.min(want, tier.range - 2.0D);
    }

    /**
     * A spot on the ring around the intruder for a particular guard to take. Starting from the slot's
     * assigned direction, it tries angles further round until one is inside the zone, has ground, keeps
     * out of the intruder's reach and, unless the intruder is jailed, has a clear line to them.
     */
    @Nullable
    private static Vec3 ringSpot(ServerLevel level, UUID owner, Vec3 centre,
            Intruder in, double radius, double base, boolean jailed) {
        CoreRecord core = EmcRegistry.get(level.m_7654_()).getCore(owner);
        if (core == null) return null;
        // Spots closer than this to the intruder are refused. A ranged intruder on a 32 ring gives
        // 28; otherwise it is one block past their reach, but never beyond the ring itself.
        double keep = Double.isInfinite(in.reach())
                ? radius - 4.0D
                : Math.min(in.reach() + 1.0D, radius);
        // Line of sight is tested against the intruder's eyes, not their feet.
        Vec3 eyeOf = in.pos().m_82520_(0.0D, 1.5D, 0.0D);
        // Seven angles, at most 1.05 rad either side of the assigned direction.
        for (double da : RING_TRIES) {
            double a = base + da;
            Vec3 want = centre.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
            // The spot must be at least one block inside the zone edge.
            if (ZoneMath.fromEdge(core.pos, core.zoneSize, BlockPos.m_274446_(want)) >= 1) {
                Vec3 spot = standable(level, want);
                if (spot == null) spot = groundBelow(level, want);
                if (spot == null) continue;
                if (Math.hypot(spot.f_82479_ - in.pos().f_82479_, spot.f_82481_ - in.pos().f_82481_) < keep) continue;
                // The ray runs from 2.3 blocks above the spot to the intruder's eyes, and any
                // block collider in between rejects the spot.
                if (!jailed && level.m_45547_(new ClipContext(
                        spot.m_82520_(0.0D, 2.3D, 0.0D), eyeOf,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, null))
                        .m_6662_() != HitResult.Type.MISS) continue;
                return spot;
            }
        }
        return null; // no usable spot on the ring
    }

    /** Angle offsets tried around the assigned direction, nearest first. */
    private static final double[] RING_TRIES = {
            0.0D, 0.35D, -0.35D, 0.7D, -0.7D, 1.05D, -1.05D };

    private record Pair(int guard, int intruder, double dist) {}

    /**
     * Split the smart tiers' non-sentry guards across the living intruders. Nearest pairs are matched
     * first, each intruder's share is capped at an even split and at {@link #PER_INTRUDER}.
     */
    private static void assign(ServerLevel level, UUID owner, ArmyLedger.Army army) {
        Alert alert = ALERTS.get(owner);
        if (alert == null || alert.intruders.isEmpty()
                || !GuardTier.of(army.paidTier.tier()).smart()) {
            ASSIGN.remove(owner);
            RING.remove(owner);
            return;
        }
        // Slots with a live body, and where that body is.
        List<String> keys = new ArrayList<>();
        List<Vec3> at = new ArrayList<>();
        for (var e : army.roster.entrySet()) {
            // Sentries are left on their posts; only responders and patrols with a living body are
            // shared out.
            if (e.getKey().startsWith("S:") || e.getValue().guard == null) continue;
            if (!(level.m_8791_(e.getValue().guard) instanceof GuardEntity g) || !g.m_6084_()) continue;
            keys.add(e.getKey());
            at.add(g.m_20182_());
        }
        List<Intruder> ins = new ArrayList<>(alert.intruders.values());
        int n = keys.size(), k = ins.size();
        int[] quota = new int[k];
        // Guards are split as evenly as they go, capped at PER_INTRUDER. Seven guards on three
        // intruders gives 3, 2 and 2, the spare going to the earliest-spotted intruders. Forty
        // guards on two gives 10 each and leaves twenty unassigned.
        for (int i = 0; i < k; i++) quota[i] = Math.min(PER_INTRUDER, n / k + (i < n % k ? 1 : 0));
        List<Pair> pairs = new ArrayList<>(n * k);
        for (int g = 0; g < n; g++)
            for (int i = 0; i < k; i++)
                pairs.add(new Pair(g, i, at.get(g).m_82557_(ins.get(i).pos)));
        // Greedy matching: the closest guard and intruder pairs are taken first, each guard once,
        // until each intruder's quota is used.
        pairs.sort((a, b) -> Double.compare(a.dist, b.dist));
        boolean[] used = new boolean[n];
        Map<String, UUID> out = new HashMap<>();
        for (Pair p : pairs) {
            if (used[p.guard] || quota[p.intruder] <= 0) continue;
            used[p.guard] = true;
            quota[p.intruder]--;
            out.put(keys.get(p.guard), ins.get(p.intruder).player);
        }
        ASSIGN.put(owner, out);

        // Spread each intruder's guards evenly round a ring, keeping their current angular order and
        // rotating the ring to best match where they already stand.
        Map<String, Double> ring = new HashMap<>();
        for (Intruder in : ins) {
            List<double[]> mine = new ArrayList<>();
            for (int g = 0; g < n; g++)
                if (in.player().equals(out.get(keys.get(g))))
                    mine.add(new double[] { Math.atan2(at.get(g).f_82481_ - in.pos().f_82481_,
                            at.get(g).f_82479_ - in.pos().f_82479_), g });
            int m = mine.size();
            if (m == 0) continue;

            // Sorting by bearing keeps the guards' order round the intruder, so the even slots
            // never make two of them cross paths.
            mine.sort((a, b) -> Double.compare(a[0], b[0]));
            double sx = 0D, sz = 0D;
            for (int j = 0; j < m; j++) {
                // Each bearing has the j-th even slot angle (2πj/m) taken off, and the results are
                // averaged as unit vectors, so atan2 gives the one rotation that best fits where
                // the guards already stand. Two guards at 0.1 and 3.2 rad give 0.1 and about
                // 0.058, so the turn is about 0.08 and their places become 0.08 and 3.22.
                double d = mine.get(j)[0] - 2.0D * Math.PI * j / m;
                sx += Math.cos(d);
                sz += Math.sin(d);
            }
            double turn = Math.atan2(sz, sx);
            for (int j = 0; j < m; j++)
                ring.put(keys.get((int) mine.get(j)[1]), turn + 2.0D * Math.PI * j / m);
        }
        RING.put(owner, ring);
    }

    /**
     * The order for one smart-tier guard, or null when it has nothing assigned - which is the ordinary
     * case outside an alert.
     */
    @Nullable
    public static Order backup(ServerLevel level, UUID owner, String key, Vec3 guardPos,
            GuardTier tier) {
        if (!tier.smart() || key.startsWith("S:")) return null; // sentries never leave their post
        Alert alert = ALERTS.get(owner);
        Map<String, UUID> orders = ASSIGN.get(owner);
        if (alert == null || orders == null) return null;
        UUID target = orders.get(key);
        Intruder in = target == null ? null : alert.intruders.get(target);
        if (in == null) return null; // not assigned to anyone

        // A jailed intruder is surrounded at the centre of their cell.
        BlockPos cell = JailService.centreOf(in.player());
        // A jailed intruder is ringed at the cell centre, not at their own position.
        Vec3 centre = cell != null ? Vec3.m_82539_(cell) : in.pos();

        double radius = standoff(in.reach(), tier);
        Map<String, Double> ring = RING.get(owner);
        Double place = ring == null ? null : ring.get(key);
        // With no ring place for this key, the guard keeps its current bearing from the centre.
        double base = place != null ? place
                : Math.atan2(guardPos.f_82481_ - centre.f_82481_, guardPos.f_82479_ - centre.f_82479_);

        // The cell walls hold a jailed intruder, so no clear line to them is required.
        Vec3 spot = ringSpot(level, owner, centre, in, radius, base, cell != null);
        if (spot == null) {
            // No usable ring spot: take the assigned direction, clamped to the zone, on the ground.
            double ang = base;
            spot = clampToZone(level.m_7654_(), owner,
                    centre.m_82520_(Math.cos(ang) * radius, 0D, Math.sin(ang) * radius));
            spot = groundBelow(level, spot);
        }
        if (spot == null) return null;
        // Never teleport to an intruder more than twenty blocks above the spot.
        boolean high = in.pos.f_82480_ - spot.f_82480_ > 20.0D;

        // Walk by default; teleport only when far off, with a shorter leash for responders.
        double d = guardPos.m_82554_(spot);
        // Responders teleport beyond 8 blocks, Celestium guards beyond 24, all others beyond 48.
        boolean teleport = !high && (key.startsWith("R:") ? d > 8D
                : tier == GuardTier.CELESTIUM ? d > 24D : d > 48D);
        return new Order(spot, teleport);
    }

    /** Whether the army's target mode covers this player; never the owner, allies or creative and spectator players. */
    public static boolean wantsPlayer(MinecraftServer server, UUID owner, ServerPlayer p) {
        ArmyLedger.Army army = army(server, owner);
        if (army == null) return false;
        if (p.m_7500_() || p.m_5833_()) return false;
        UUID id = Identity.uuid(p);
        CoreRecord core = EmcRegistry.get(server).getCore(owner);
        if (id.equals(owner) || (core != null && core.ally(id) != null)) return false;
        return switch (army.mode) {
            case EVERYONE_NOT_ALLY, PLAYERS_ONLY -> true;
            case MOBS_ONLY -> false;
            // Either the profile name or the Identity name may match the list.
            case NAME_LIST -> hasName(army, p.m_36316_().getName()) || hasName(army, Identity.name(server, id));
        };
    }

    /** Whether the army's name list holds this name, ignoring case. */
    private static boolean hasName(ArmyLedger.Army army, String name) {
        for (String n : army.names) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }

    public static boolean isTarget(MinecraftServer server, UUID owner, LivingEntity e) {
        if (e instanceof GuardEntity || e.m_5833_() || !e.m_6084_()) return false;
        ArmyLedger.Army army = army(server, owner);
        if (army == null) return false;
        CoreRecord core = EmcRegistry.get(server).getCore(owner);
        if (core == null || !core.dimension.equals(e.m_9236_().m_46472_())) return false;
        if (!core.contains(e.m_20183_())) return false;

        // A drone is judged by its pilot: anyone but the owner and allies.
        if (e instanceof DroneEntity drone) {
            UUID id = drone.identity();
            return id != null && !id.equals(owner)
                    && (core == null || core.ally(id) == null);
        }

        if (e instanceof ServerPlayer p) {
            if (p.m_7500_()) return false;

            // Jailed players, and those just released, are left alone.
            if (JailService.isJailed(p.m_20148_())
                    || JailService.recentlyReleased(p.m_20148_(), server.m_129921_())) return false;
            return wantsPlayer(server, owner, p);
        }
        if (e instanceof Enemy && e instanceof Mob) {
            // Hostile mobs are targets only in EVERYONE_NOT_ALLY and MOBS_ONLY.
            if (army.mode != TargetMode.EVERYONE_NOT_ALLY && army.mode != TargetMode.MOBS_ONLY) return false;
            // Owned mobs are spared.
            return !(e instanceof OwnableEntity pet && pet.m_21805_() != null);
        }
        return false;
    }
}
