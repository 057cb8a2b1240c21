/*
 * Runs the ward layer on top of the zone data: each zone's wardTier, wardHp, wardBreachedUntil and
 * reserve fields are read by the permission lookups, lowered by siegeHit and restored by
 * tickWardSystem. Permission queries (break, place, interact, attack, chest tiers) walk the zones
 * near a point and let the first matching active foreign ward decide from the ally's
 * AccessSettings. tickWardSystem must be called once per server tick: every 20 ticks it
 * regenerates or reseals wards, every tick it repels untrusted players, vehicles, projectiles, TNT
 * and items, and every 100 ticks it sends each player the nearby ward data. Static maps and lists
 * hold state across ticks: who recently placed a vehicle, when each repelled player was last
 * messaged, sounds waiting to be played, and a per-tick cache of entities near wards.
 */
package dev.elsazo.core;

import dev.elsazo.CommonConfig;
import dev.elsazo.admin.CleaningMode;
import dev.elsazo.advancement.AdvancementTriggers;
import dev.elsazo.core.camo.CamouflageEvents;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.guild.GuildFeatures;
import dev.elsazo.network.ClientRenderPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.PlayerDataPacket;
import dev.elsazo.network.TimedEffectPacket;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.registry.SoundRegistry;
import dev.elsazo.stats.Leaderboard;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The ward system: tiered EMC shields with regeneration and breach cooldown, sieges,
 * repelling of players and entities, and ally permissions.
 */
public final class WardGuard {

    /**
     * Period, in ticks, of the per-player ward data packet sent at the end of tickWardSystem; with
     * now % 100 the packet goes out at ticks 0, 100, 200 and so on.
     */
    private static final int TICK_INTERVAL_SLOW = 100;

    /** Distance outside the ward within which untrusted players are pushed away. */
    private static final double NEAR_WARD_RANGE = 0.9;
    /** Horizontal speed used to push players away from the ward. */
    private static final double PUSH_SPEED = 0.35;

    /**
     * Width of the band just outside a face in which approaching vehicles are caught, the distance
     * past the face they are placed at, and the width of the band just inside a face that
     * isMovingInward tests.
     */
    private static final double EJECT_MARGIN = 1.5;

    /** Blocks per tick a scheduled sound travels outward from its source. */
    private static final double SOUND_DELAY_SPEED = 17.0;
    /** Persistent-data key recording who placed a boat or minecart. */
    public static final String PLACER_KEY = "elsazo_placer";

    /** Last tick each repelled player got the blocked message, to throttle it. */
    private static final Map<UUID, Long> lastBlockedTick =
            TrackedCollections.registerMap(new HashMap<>());

    /** Players who placed a boat/minecart a moment ago — consumed by {@link #tagEntityPlacer}. */
    private static final Map<UUID, Long> recentPlacers =
            TrackedCollections.registerMap(new HashMap<>());

    /** A sound to play at a later tick; a null listener plays it for everyone nearby. */
    private record ScheduledSound(ResourceKey<Level> dimension, @Nullable UUID listener, double x, double y,
            double z, long playAt, SoundEvent sound, float volume, float pitch) {
    }

    /**
     * Filled by scheduleSound and drained by playScheduledSounds; an entry stays until its playAt
     * tick arrives, and is then removed even if its level cannot be found.
     */
    private static final List<ScheduledSound> scheduledSounds = new ArrayList<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private WardGuard() {
    }

    // ---- Tier & upgrade lookups ----

    public static long getTierReserve(int tier) {
        // Tiers 1 to 4 read their own configured reserve; any other tier, including 0 and
        // negatives, gives 0, which getMaxIntegrity treats as no ward at all.
        return switch (tier) {
            case 1 -> CommonConfig.wardHpTier1.get();
            case 2 -> CommonConfig.wardHpTier2.get();
            case 3 -> CommonConfig.wardHpTier3.get();
            case 4 -> CommonConfig.wardHpTier4.get();
            default -> 0L;
        };
    }

    /**
     * Tiers 3 and 4 share the third cooldown setting; an unknown tier gives a zero cooldown, so a
     * breach at such a tier would end on the next check.
     */
    public static long getTierCooldown(int tier) {
        return switch (tier) {
            case 1 -> CommonConfig.breachTier1Ticks.get();
            case 2 -> CommonConfig.breachTier2Ticks.get();
            case 3, 4 -> CommonConfig.breachTier3Ticks.get();
            default -> 0L;
        };
    }

    /** Integrity the shield regenerates per minute at the given tier. */
    public static int getTierCapacity(int tier) {
        // Per-minute regeneration base for tiers 1 to 4, later multiplied by getUpgradeMultiplier;
        // unknown tiers regenerate nothing.
        return switch (tier) {
            case 1 -> CommonConfig.regenPerMinuteTier1.get();
            case 2 -> CommonConfig.regenPerMinuteTier2.get();
            case 3 -> CommonConfig.regenPerMinuteTier3.get();
            case 4 -> CommonConfig.regenPerMinuteTier4.get();
            default -> 0;
        };
    }

    /**
     * Scales maximum integrity: level 0 or below gives 1.0, level 1 gives 1.5, and level 2 and
     * above give 2.5, so levels past 2 add nothing.
     */
    public static double getUpgradeFactor(int level) {
        return level >= 2 ? 2.5 : level == 1 ? 1.5 : 1.0;
    }

    /**
     * Scales regeneration rather than capacity: 1, 2 or 3 for levels 0, 1 and 2 or more.
     */
    public static int getUpgradeMultiplier(int level) {
        return level >= 2 ? 3 : level == 1 ? 2 : 1;
    }

    /** Integrity regenerated per minute at the zone's tier and reinforcement level. */
    public static int getBaseIntegrity(ZoneState zone) {
        // For example, a tier regenerating 60 per minute with reinforceTier 1 gives 60 * 2 = 120
        // per minute; tickWardSystem spends this as 120 / 60 = 2 points per 20-tick pass.
        return getTierCapacity(zone.wardTier) * getUpgradeMultiplier(zone.reinforceTier);
    }

    /** Integrity gained per minute; zero during the cooldown or at max health. */
    public static long getRegenStep(MinecraftServer server, ZoneState zone, long now) {
        // All three conditions stop regeneration: no ward tier, a breach cooldown still running,
        // or HP already at the current maximum, which can move as the owner's EMC changes.
        if (zone.wardTier <= 0 || isCoolingDown(zone, now)
                || zone.wardHp >= getMaxIntegrity(server, zone)) {
            return 0;
        }
        return getBaseIntegrity(zone);
    }

    /** Maximum ward integrity: tier reserve plus a share of the owner's pooled EMC. */
    public static long getMaxIntegrity(MinecraftServer server, ZoneState zone) {
        // A zero reserve means the tier is unknown or zero, so the ward has no capacity and no EMC
        // bonus is computed.
        long reserve = getTierReserve(zone.wardTier);
        if (reserve == 0) {
            return 0;
        }
        // Only EMC above the configured cap counts toward the bonus; the BigInteger path allows
        // EMC totals larger than a long.
        BigInteger surplus = EmcKnowledgeManager.getEmcOf(server, zone.ownerId)
                .subtract(BigInteger.valueOf(CommonConfig.preCoreEmcCap.get()));
        long bonus = 0;
        // Worked example: reserve 1000, surplus 30000 and 100 EMC per bonus point give 300, under
        // the reserve/2 cap of 500; with a surplus of 80000 the 800 is cut to 500.
        if (surplus.signum() > 0) {
            bonus = surplus.divide(BigInteger.valueOf(CommonConfig.emcPerBonusHp.get()))
                    .min(BigInteger.valueOf(reserve / 2)).longValue();
        }
        // With reinforceTier 1, the 1000 + 300 case becomes round(1300 * 1.5) = 1950; the factor
        // applies to the bonus too.
        return Math.round((reserve + bonus) * getUpgradeFactor(zone.reinforceTier));
    }

    public static boolean isWardActive(ZoneState zone, long now) {
        // Newbie protection counts as an active ward even when the zone has no tier, zero HP or a
        // running breach, so every check built on this method treats such zones as guarded.
        if (NewbieShields.isNewbieProtecting(zone, now)) {
            return true;
        }
        // A wardBreachedUntil of 0 means no breach is pending; the tick resets it to 0 when a
        // breach ends, so the now >= check only matters in the ticks before that reset.
        return zone.wardTier > 0 && (zone.wardBreachedUntil == 0 || now >= zone.wardBreachedUntil)
                && zone.wardHp > 0;
    }

    public static boolean isCoolingDown(ZoneState zone, long now) {
        // Strictly greater, so at the exact tick wardBreachedUntil is reached the ward no longer
        // counts as cooling down.
        return zone.wardTier > 0 && zone.wardBreachedUntil > now;
    }

    /** True while the ward is stripped and regenerating back to full. */
    public static boolean isVulnerable(MinecraftServer server, ZoneState zone, long now) {
        // Zones with no ward tier are never vulnerable, even while their HP is zero.
        if (zone.wardTier <= 0) {
            return false;
        }
        // Vulnerable covers both a running breach cooldown and any HP gap below the maximum, so a
        // merely damaged ward also counts.
        return isCoolingDown(zone, now) || zone.wardHp < getMaxIntegrity(server, zone);
    }

    // ---- Ward lookups ----

    /** Any warded zone whose cuboid contains the arbitrary point (x, z), or null. */
    @Nullable
    public static ZoneState findWardAtPoint(MinecraftServer server, ResourceKey<Level> dim,
            double x, double z) {
        // A null viewer is never trusted by isTrustedBy, so this form skips no ward and finds any
        // active ward at the point.
        return findWardContaining(server, dim, x, z, null);
    }

    /** Like {@link #findWardAtPoint} but wards that trust the viewer are skipped. */
    @Nullable
    public static ZoneState findWardContaining(MinecraftServer server, ResourceKey<Level> dim,
            double x, double z, @Nullable UUID viewer) {
        // Returns the first match in zonesNear order, not the nearest one, so where active wards
        // overlap the iteration order of ZoneManager decides.
        ZoneManager data = ZoneManager.get(server);
        long now = data.now();
        for (ZoneState zone : data.zonesNear(dim, x, z)) {
            // The dimension is compared again because zonesNear's results are still filtered here
            // by dimension before use.
            if (zone.dimension.equals(dim) && isWardActive(zone, now)
                    && ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, x, z)
                    && !isTrustedBy(zone, viewer)) {
                return zone;
            }
        }
        return null;
    }

    /** The ward (if any) whose cuboid contains the block, trusted viewers passing through. */
    @Nullable
    public static ZoneState findWardAtBlock(ServerPlayer player, BlockPos pos) {
        // Block coordinates are shifted by 0.5 to test the block's centre column, the same
        // convention the other block-based checks use.
        return findWardContaining(player.f_8924_, player.m_9236_().m_46472_(),
                pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, PlayerIdentity.getPlayerUuid(player));
    }

    /** The active ward containing (x, z) that is neither owned by the viewer nor lets the
     *  viewer attack in it, or null. */
    @Nullable
    public static ZoneState findWardDenyingAttack(MinecraftServer server, ResourceKey<Level> dim,
            double x, double z, @Nullable UUID viewer) {
        // Unlike findWardContaining, trust via enterAllowed plays no part here; only ownership and
        // attackAllowed let a ward be skipped.
        ZoneManager data = ZoneManager.get(server);
        long now = data.now();
        for (ZoneState zone : data.zonesNear(dim, x, z)) {
            if (zone.dimension.equals(dim) && isWardActive(zone, now)
                    && ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, x, z)
                    && (viewer == null || !zone.ownerId.equals(viewer))) {
                // With a null viewer no ally can be looked up, so every active ward containing the
                // point denies.
                AccessSettings access = viewer == null ? null : zone.getAlly(viewer);
                // An ally allowed to attack skips this ward and the search goes on, so a second
                // overlapping ward can still deny.
                if (access != null && access.attackAllowed) {
                    continue;
                }
                return zone;
            }
        }
        return null;
    }

    /** Ward abilities are shut off while the player stands in a foreign ward that does not
     *  let them attack — one message explains why. */
    public static boolean canUseWardAbilities(ServerPlayer player) {
        // Players in cleaning mode bypass this check and every other per-player check in this
        // class that tests it.
        if (CleaningMode.isCleaningActive(player)) {
            return true;
        }
        if (findWardDenyingAttack(player.f_8924_, player.m_9236_().m_46472_(),
                player.m_20185_(), player.m_20189_(), PlayerIdentity.getPlayerUuid(player)) == null) {
            return true;
        }
        // Only a denial sends the message; a true result is silent, so callers can check freely
        // each time the ability is used.
        MessageThrottle.sendError(player,
                Component.m_237115_("message.elsazo.ward.no_abilities"));
        return false;
    }

    /** The nearest active ward within reach of (x, z) that does not trust the viewer, or null. */
    @Nullable
    public static ZoneState findNearestWard(MinecraftServer server, ResourceKey<Level> dim,
            double x, double z, double reach, @Nullable UUID viewer) {
        // Picks the ward whose cuboid edge is closest, so a player standing inside one (distance
        // 0) always gets that one ahead of any outside ward.
        ZoneManager data = ZoneManager.get(server);
        long now = data.now();
        ZoneState best = null;
        double bestDist = Double.MAX_VALUE;
        for (ZoneState z1 : data.zonesNear(dim, x, z, reach)) {
            // Wards that trust the viewer through ownership or enterAllowed are ignored, as are
            // inactive ones.
            if (!z1.dimension.equals(dim) || !isWardActive(z1, now) || isTrustedBy(z1, viewer)) {
                continue;
            }
            double dist = distanceToWard(z1, x, z);
            // zonesNear already receives the reach, but the exact edge distance is tested again
            // before a ward can win.
            if (dist <= reach && dist < bestDist) {
                bestDist = dist;
                best = z1;
            }
        }
        return best;
    }

    /** The actions a ward guards — allies may hold each one separately. */
    private enum WardAction { BREAK, INTERACT, ATTACK }

    /** True unless an active foreign ward guards the point and the player is not an ally
     *  allowed the action there. */
    private static boolean canActAt(ServerPlayer player, double x, double z, WardAction action) {
        // Cleaning mode lets every action through before any zone is looked at.
        if (CleaningMode.isCleaningActive(player)) {
            return true;
        }
        ZoneManager data = ZoneManager.get(player.f_8924_);
        UUID id = PlayerIdentity.getPlayerUuid(player);
        long now = data.now();
        // The dimension key is read from the player's level, so the point must lie in the player's
        // own dimension.
        for (ZoneState zone : data.zonesNear(player.m_9236_().m_46472_(), x, z)) {
            // The owner's own ward is skipped, not accepted, so an owner standing where a foreign
            // ward overlaps their own is still judged by the foreign one.
            if (!zone.dimension.equals(player.m_9236_().m_46472_()) || !isWardActive(zone, now)
                    || zone.ownerId.equals(id) || !ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, x, z)) {
                continue;
            }
            // The first foreign active ward containing the point decides alone; a missing ally
            // entry denies every action, and later overlapping wards are never consulted.
            AccessSettings access = zone.getAlly(id);
            return access != null && switch (action) {
                case BREAK -> access.breakAllowed;
                case INTERACT -> access.interactAllowed;
                case ATTACK -> access.attackAllowed;
            };
        }
        return true;
    }

    /** Can this player break the block at this position. */
    public static boolean canBreakAt(ServerPlayer player, BlockPos pos) {
        // Break checks on a block test its centre column through the shared action check.
        return canActAt(player, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, WardAction.BREAK);
    }

    /** Blocks can never be placed inside an active foreign ward, not even by allies. */
    public static boolean canPlaceAt(ServerPlayer player, BlockPos pos) {
        // Unlike canActAt, ally settings are never read: only the owner and cleaning mode may
        // place inside an active ward.
        if (CleaningMode.isCleaningActive(player)) {
            return true;
        }
        ZoneManager data = ZoneManager.get(player.f_8924_);
        UUID id = PlayerIdentity.getPlayerUuid(player);
        long now = data.now();
        // Zones are gathered around the block's centre column, but containment is then tested with
        // isWithinZone on the block position itself.
        for (ZoneState zone : data.zonesNear(player.m_9236_().m_46472_(),
                pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)) {
            if (zone.dimension.equals(player.m_9236_().m_46472_()) && isWardActive(zone, now)
                    && zone.isWithinZone(pos) && !zone.ownerId.equals(id)) {
                return false;
            }
        }
        return true;
    }

    /** Can this player break a block standing at this point. */
    public static boolean canBreakAtPoint(ServerPlayer player, double x, double z) {
        // Point form of the break check, for positions that are not block-aligned.
        return canActAt(player, x, z, WardAction.BREAK);
    }

    /** A ward that is down (tiered but not active) still stops non-owners without break
     *  permission from breaking blocks in it. Returns that ward, or null. */
    @Nullable
    public static ZoneState findWardDenyingBreak(ServerPlayer player, double x, double z) {
        // Cleaning mode reports no denying ward, so the caller sees the break as allowed.
        if (CleaningMode.isCleaningActive(player)) {
            return null;
        }
        ZoneManager data = ZoneManager.get(player.f_8924_);
        UUID id = PlayerIdentity.getPlayerUuid(player);
        long now = data.now();
        for (ZoneState zone : data.zonesNear(player.m_9236_().m_46472_(), x, z)) {
            // Covers exactly the zones canActAt ignores: a tier above 0 but not active, such as
            // during a breach or at zero HP; newbie-protected zones count as active and are
            // skipped here.
            if (!zone.dimension.equals(player.m_9236_().m_46472_()) || zone.wardTier <= 0
                    || isWardActive(zone, now) || zone.ownerId.equals(id)
                    || !ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, x, z)) {
                continue;
            }
            AccessSettings access = zone.getAlly(id);
            // Unlike canActAt, a permitted ally does not end the search, so a later down ward at
            // the same point can still deny.
            if (access == null || !access.breakAllowed) {
                return zone;
            }
        }
        return null;
    }

    /** The block kinds the ward treats as protected. */
    public static boolean isProtectedBlock(Block block) {
        // Compares block identity with exactly two Blocks constants; any other block, including
        // variants of them, is not protected.
        return block == Blocks.f_50155_
                || block == Blocks.f_50616_;
    }

    /** Can this player open/use blocks at this position. */
    public static boolean canInteractAt(ServerPlayer player, BlockPos pos) {
        // Interaction uses the interactAllowed flag of the first foreign active ward containing
        // the block's centre.
        return canActAt(player, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, WardAction.INTERACT);
    }

    /** Can this player interact in/around this point. */
    public static boolean canInteractAtPoint(ServerPlayer player, double x, double z) {
        // Same rule as canInteractAt, taken at an arbitrary point.
        return canActAt(player, x, z, WardAction.INTERACT);
    }

    /** Can this player attack the entity standing in another player's ward. */
    public static boolean canAttackEntity(ServerPlayer player, Entity target) {
        // The target's own position, not the attacker's, picks the ward, so an attacker outside
        // can still be stopped from hitting something standing inside.
        return canActAt(player, target.m_20185_(), target.m_20189_(), WardAction.ATTACK);
    }

    /**
     * Can this player use something of the given tier in the zone of zoneOwner: the owner
     * always; inside the owner's active ward only allies holding that tier's permission;
     * anywhere else anyone.
     */
    public static boolean canUsePermission(ServerPlayer player,
            UUID zoneOwner, ChestTier tier, BlockPos pos) {
        // The owner passes before any zone lookup, even when the zone record is missing.
        UUID id = PlayerIdentity.getPlayerUuid(player);
        if (zoneOwner.equals(id)) {
            return true;
        }
        ZoneManager data = ZoneManager.get(player.f_8924_);
        // The zone is fetched by its owner's id, so only that owner's zone is tested, not every
        // zone at the position.
        ZoneState zone = data.getZone(zoneOwner);
        // A missing zone, an inactive ward, a different dimension or a position outside the zone
        // all allow use; the tier permission applies only inside an active ward.
        if (zone == null || !isWardActive(zone, data.now())
                || !zone.dimension.equals(player.m_9236_().m_46472_())
                || !zone.isWithinZone(pos)) {
            return true;
        }
        AccessSettings access = zone.getAlly(id);
        // Allies need their AccessSettings to grant the given chest tier; any other non-owner is
        // refused.
        return access != null && access.canAccess(tier);
    }

    // ---- Server tick ----

    /** Remember who is placing a boat/minecart — consumed by {@link #tagEntityPlacer}. */
    public static void markRecentPlacer(ServerPlayer player) {
        // Stamped with the current zone tick so tagEntityPlacer can tell recent placers apart;
        // entries older than one tick are removed.
        recentPlacers.put(PlayerIdentity.getPlayerUuid(player),
                ZoneManager.get(player.f_8924_).now());
    }

    /** Tag a fresh boat/minecart with a recent placer standing near it, so the ward knows
     *  whom it answers to. */
    public static void tagEntityPlacer(MinecraftServer server, Entity entity) {
        // Skips the time lookup and the scan when nobody has placed a vehicle recently.
        if (recentPlacers.isEmpty()) {
            return;
        }
        long now = ZoneManager.get(server).now();
        // Drops entries more than one tick old, so the mark must come on the same tick as the
        // spawn or the one before it.
        recentPlacers.entrySet().removeIf(e -> now - e.getValue() > 1);
        for (var entry : recentPlacers.entrySet()) {
            ServerPlayer placer = PlayerIdentity.findPlayer(server, entry.getKey());
            // The first remaining placer, in HashMap order, whose m_20280_ value to the entity is
            // below 64 is taken; the entry is left in place for other spawns on the same tick.
            if (placer != null && placer.m_20280_(entity) < 64) {
                // Written under PLACER_KEY and read back by getPlacerId when the ward decides
                // whether to let the vehicle through.
                entity.getPersistentData().m_128362_(PLACER_KEY, entry.getKey());
                return;
            }
        }
    }

    /**
     * Must be driven once per tick with the zone clock; the modulo checks below assume consecutive
     * ticks so that no 20-, 5- or 100-tick boundary is skipped.
     */
    public static void tickWardSystem(MinecraftServer server, long now) {
        ZoneManager data = ZoneManager.get(server);

        // Once a second, online players refresh homeSeen on zones before newbie shields are
        // expired.
        if (now % 20L == 0L) {
            refreshIdleTimers(server, data, now);
            NewbieShields.expireNewbieShields(server, data, now);
        }

        // Regeneration runs in its own once-a-second pass over every zone; zones without a tier
        // are passed over.
        if (now % 20L == 0L) {
            for (ZoneState zone : data.allZones()) {
                if (zone.wardTier <= 0) {
                    continue;
                }
                // The maximum is recomputed each pass, since the owner's EMC and so the bonus can
                // change between passes.
                long maxHp = getMaxIntegrity(server, zone);

                // When a breach ends, the ward comes back at full HP at once instead of
                // regenerating, and any leftover fraction in reserve is discarded.
                if (zone.wardBreachedUntil > 0 && now >= zone.wardBreachedUntil) {
                    zone.wardBreachedUntil = 0;
                    zone.wardHp = maxHp;
                    zone.reserve = 0.0;
                    data.m_77762_();
                    CoreActions.sendToPlayer(server, zone.ownerId,
                            Component.m_237115_("message.elsazo.ward.resealed")
                                    .m_130940_(ChatFormatting.AQUA));
                    ServerLevel level = server.m_129880_(zone.dimension);
                    if (level != null) {
                        level.m_5594_(null, zone.pos,
                                SoundEvents.f_11736_,
                                SoundSource.BLOCKS, 3.0F, 0.8F);
                        level.m_5594_(null, zone.pos,
                                SoundEvents.f_11887_,
                                SoundSource.BLOCKS, 2.0F, 0.6F);
                    }
                    // A resealed ward is already full, so the regeneration step is skipped for it
                    // in this pass.
                    continue;
                }

                // Clamps HP down when the maximum shrinks, for example after the owner's EMC
                // drops; no message is sent for this.
                if (zone.wardHp > maxHp) {
                    zone.wardHp = maxHp;
                    data.m_77762_();
                } else if (zone.wardHp < maxHp && !isCoolingDown(zone, now)) {
                    // The per-minute rate is paid in sixtieths each second, with fractions kept in
                    // reserve; at 90 per minute, reserve goes 1.5 to grant 1 (0.5 left), then 2.0
                    // to grant 2, adding up to 90 over 60 passes.
                    zone.reserve += (double) getBaseIntegrity(zone) / 60.0;
                    long grown = (long) zone.reserve;
                    if (grown > 0) {
                        // Only the whole part is spent, so rates under 60 per minute still
                        // regenerate, just not on every pass.
                        zone.reserve -= grown;
                        long before = zone.wardHp;
                        zone.wardHp = Math.min(maxHp, zone.wardHp + grown);
                        data.m_77762_();

                        // Only the pass that crosses into full HP sends the message and sound;
                        // reserve is cleared so that a fraction cannot carry into the next damage
                        // cycle.
                        if (before < maxHp && zone.wardHp >= maxHp) {
                            zone.reserve = 0.0;
                            CoreActions.sendToPlayer(server, zone.ownerId,
                                    Component.m_237115_(
                                            "message.elsazo.ward.regenerated")
                                            .m_130940_(ChatFormatting.AQUA));
                            ServerLevel level = server.m_129880_(zone.dimension);
                            if (level != null) {
                                level.m_5594_(null, zone.pos,
                                        SoundEvents.f_11739_,
                                        SoundSource.BLOCKS, 1.5F, 1.4F);
                            }
                        }
                    }
                }
            }
        }

        // Player repelling runs every tick so that movement between checks stays short; spectators
        // are never pushed or teleported.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
                continue;
            }
            UUID id = PlayerIdentity.getPlayerUuid(player);

            // A player already inside an untrusted active ward is teleported out by repelPlayer,
            // and the edge push check is then skipped for them.
            ZoneState inside = findWardContaining(server, player.m_9236_().m_46472_(),
                    player.m_20185_(), player.m_20189_(), id);
            if (inside != null) {
                repelPlayer(player, inside, now);
                continue;
            }

            // Players just outside the wall, within NEAR_WARD_RANGE of any untrusted active ward,
            // get pushed back; each such ward pushes in turn, so the last push applied wins.
            for (ZoneState zone : data.zonesNear(player.m_9236_().m_46472_(),
                    player.m_20185_(), player.m_20189_(), NEAR_WARD_RANGE)) {
                if (!zone.dimension.equals(player.m_9236_().m_46472_()) || !isWardActive(zone, now)
                        || isTrustedBy(zone, id)) {
                    continue;
                }
                if (distanceToWard(zone, player.m_20185_(), player.m_20189_()) < NEAR_WARD_RANGE) {
                    pushPlayerOut(player, zone);
                }
            }
        }

        // ejectIntruders and ejectItems both read collectWardEntities, whose per-tick cache makes
        // the second call reuse the first call's scan.
        ejectIntruders(server, data, now);

        ejectItems(server, data, now);

        // Queued siege sounds are played every tick so that their travel delays keep tick
        // accuracy.
        playScheduledSounds(server, now);

        // Also pruned here each tick so that marks from players who never spawned a vehicle do not
        // linger.
        if (!recentPlacers.isEmpty()) {
            recentPlacers.entrySet().removeIf(e -> now - e.getValue() > 1);
        }

        // Each online player gets a list of the active wards in their dimension within SYNC_RANGE;
        // camouflaged wards are only listed for players ClaimCache trusts in that zone.
        if (now % TICK_INTERVAL_SLOW == 0L) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                UUID id = PlayerIdentity.getPlayerUuid(player);

                List<PlayerDataPacket.Entry> entries = new ArrayList<>();
                for (ZoneState zone : data.allZones()) {
                    if (zone.dimension.equals(player.m_9236_().m_46472_())
                            && isWardActive(zone, now) && isPlayerNear(zone, player)
                            && (!ClaimCache.isCamouflagedAt(zone, now) || ClaimCache.isTrusted(player, zone))) {
                        boolean isOwner = zone.ownerId.equals(id);
                        AccessSettings access = zone.getAlly(id);
                        // Owners get every flag; allies get flags taken from their enterAllowed,
                        // interactAllowed and breakAllowed settings; anyone else gets false for
                        // all three.
                        boolean enter = isOwner || (access != null && access.enterAllowed);
                        boolean interact = isOwner || (access != null && access.interactAllowed);
                        boolean build = isOwner || (access != null && access.breakAllowed);
                        entries.add(new PlayerDataPacket.Entry(zone.pos.m_123341_(), zone.pos.m_123343_(),
                                zone.zoneSize, zone.wardTier, enter, interact, build, WardDefense.getState(zone, now)));
                    }
                }
                // Sent even with an empty list, so a player who has left every ward's range gets
                // that list on the next 100-tick packet.
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new PlayerDataPacket(entries, data.getWeaponCooldownOverride()));
            }
        }
    }

    /** Shared 1-tick entity-scan cache: the ward sweep and the item rule both drive the
     *  loops below on a tick, so each scanned entity list is built once and reused. */
    private static long cachedTick = -1;

    /** Range within which a player is sent a ward's data. */
    public static final double SYNC_RANGE = 256.0;

    /** Per ward zone: the guarded entities within 16 blocks of it, gathered in one pass over
     *  the entities of each level that holds an active ward. */
    @Nullable
    private static java.util.Map<ZoneState, List<Entity>> entityCache;

    /**
     * Builds a map from each active ward to the guarded entities within 16 blocks of its edge,
     * scanning only levels that hold an active ward; the result is reused for the rest of the
     * tick.
     */
    private static java.util.Map<ZoneState, List<Entity>> collectWardEntities(
            MinecraftServer server, ZoneManager data, long now) {
        // A hit needs the same tick and a built map; the initial cachedTick of -1 makes the first
        // call build one.
        if (cachedTick == now && entityCache != null) {
            return entityCache;
        }
        // Keyed by identity, so ZoneState equality is never consulted and each zone object gets
        // its own list.
        java.util.Map<ZoneState, List<Entity>> byZone = new java.util.IdentityHashMap<>();
        // The set keeps each dimension's entity list from being walked more than once, however
        // many wards it holds.
        Set<ResourceKey<Level>> dims = new HashSet<>();
        for (ZoneState zone : data.allZones()) {
            if (isWardActive(zone, now)) {
                dims.add(zone.dimension);
            }
        }
        for (ResourceKey<Level> dimKey : dims) {
            ServerLevel level = server.m_129880_(dimKey);
            if (level == null) {
                continue;
            }
            for (Entity entity : level.m_8583_()) {
                // Projectiles are always collected here; ejectIntruders filters them again with
                // the blockProjectiles setting, so the cache can serve both callers.
                if (!entity.m_6084_() || !isGuardedEntity(entity, true)) {
                    continue;
                }
                // An entity near several wards is added to each one's list, so it may be handled
                // once per ward in the same tick.
                for (ZoneState zone : data.zonesNear(dimKey, entity.m_20185_(), entity.m_20189_())) {
                    if (!isWardActive(zone, now)
                            || distanceToWard(zone, entity.m_20185_(), entity.m_20189_())
                                    > 16.0) {
                        continue;
                    }
                    byZone.computeIfAbsent(zone, value -> new ArrayList<>()).add(entity);
                }
            }
        }
        // Replaces the previous tick's map, so entity lists never outlive the tick they were built
        // on.
        entityCache = byZone;
        cachedTick = now;
        return byZone;
    }

    /** True when the entity lies within the ward's cuboid grown by a margin on each side. */
    private static boolean isInsideWardBounds(ZoneState zone, Entity entity, int margin) {
        // The cuboid covers blocks pos - off through pos + off, so its east and south faces lie at
        // pos + off + 1; with pos.x 100, off 8 and margin 2 the accepted x range is 90 to 111.
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        return entity.m_20185_() >= zone.pos.m_123341_() - off - margin
                && entity.m_20185_() <= zone.pos.m_123341_() + off + 1 + margin
                && entity.m_20189_() >= zone.pos.m_123343_() - off - margin
                && entity.m_20189_() <= zone.pos.m_123343_() + off + 1 + margin;
    }

    /** Repel guarded entities: boats and minecarts approaching from just outside are shoved
     *  back unless a trusted player rides or placed them; other entities inside the cuboid
     *  are deflected or destroyed unless a trusted player is behind them. */
    private static void ejectIntruders(MinecraftServer server, ZoneManager data, long now) {
        // Read once per call, so a config change applies from the next tick.
        boolean block = CommonConfig.blockProjectiles.get();
        for (var entry : collectWardEntities(server, data, now).entrySet()) {
            ZoneState zone = entry.getKey();
            ServerLevel level = server.m_129880_(zone.dimension);
            if (level == null) {
                continue;
            }
            for (Entity entity : entry.getValue()) {
                // Entities are taken from the cached 16-block lists but only handled within 2
                // blocks of the cuboid; the alive check repeats because an earlier ward's pass may
                // have removed the entity.
                if (!entity.m_6084_() || !isGuardedEntity(entity, block)
                        || !isInsideWardBounds(zone, entity, 2)) {
                    continue;
                }
                // Deep means inside the cuboid proper; vehicles are handled only outside it, and
                // everything else only inside it.
                boolean deep = ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, entity.m_20185_(), entity.m_20189_());
                if (entity instanceof AbstractMinecart || entity instanceof Boat) {
                    // Vehicles already inside, or outside but not moving toward the face within
                    // EJECT_MARGIN, are left alone.
                    if (deep || !isApproaching(zone, entity)) {
                        continue;
                    }
                    // A trusted rider or a trusted placer tag lets the vehicle through; an
                    // untagged vehicle has a null placer, which is never trusted.
                    if (hasTrustedPassenger(zone, entity) || isTrustedBy(zone, getPlacerId(entity))) {
                        continue;
                    }
                    // Primed TNT minecarts are destroyed instead of shoved aside.
                    if (entity instanceof MinecartTNT tnt
                            && tnt.m_38695_()) {
                        destroyIntruder(level, entity);
                    } else {
                        ejectEntity(level, entity, zone);
                    }
                } else if (deep) {
                    // With a known owner, trust decides; with no owner, the entity is let through
                    // unless it is crossing a face inward, so things that begin inside the ward
                    // are not thrown out.
                    UUID placer = getPlacerId(entity);
                    boolean trusted = placer != null
                            ? isTrustedBy(zone, placer)
                            : !isMovingInward(zone, entity);
                    if (trusted) {
                        continue;
                    }
                    // A projectile at rest must not be deflected again every tick.
                    if (entity instanceof Projectile
                            && entity.m_20184_().m_82556_() <= 1.0E-4) {
                        continue;
                    }
                    // Primed TNT is destroyed rather than deflected.
                    if (entity instanceof PrimedTnt
                            || entity instanceof MinecartTNT tnt
                                    && tnt.m_38695_()
                             ) {
                        destroyIntruder(level, entity);
                    } else {
                        deflectEntity(level, entity, zone);
                    }
                }
            }
        }
    }

    /** Loose items just outside the ward: pushed away from the edge every 5 ticks, and
     *  removed within the cleanup radius at every cleanup interval (0 disables). */
    private static void ejectItems(MinecraftServer server, ZoneManager data, long now) {
        // Pushing happens every fifth tick and only when enabled; cleanup happens every cleanup
        // interval, for example 30 seconds giving a run every 600 ticks.
        boolean push = now % 5L == 0L && CommonConfig.itemPush.get();
        long cleanupTicks = CommonConfig.itemCleanupSeconds.get() * 20L;
        boolean cleanup = cleanupTicks > 0 && now % cleanupTicks == 0;
        if (!push && !cleanup) {
            return;
        }
        // Capped at 16 because the cached entity lists hold nothing farther than 16 blocks from a
        // ward.
        int cleanupRadius = Math.min(CommonConfig.itemCleanupRadius.get(), 16);
        for (var entry : collectWardEntities(server, data, now).entrySet()) {
            ZoneState zone = entry.getKey();
            int off = ZoneGeometry.halfRange(zone.zoneSize);
            for (Entity entity : entry.getValue()) {
                if (!(entity instanceof ItemEntity item)
                        || !item.m_6084_()) {
                    continue;
                }
                double dist = distanceToWard(zone, item.m_20185_(), item.m_20189_());
                // Items inside the cuboid are never touched, only those outside its faces.
                if (dist <= 0.0) {
                    continue;
                }
                // On a cleanup tick, removal takes priority, so an item inside the radius is not
                // pushed as well.
                if (cleanup && dist <= cleanupRadius) {
                    item.m_146870_();
                    continue;
                }
                if (push && dist < 1.0) {
                    // Clamping the item's position onto the cuboid gives the nearest point on it;
                    // the vector from there to the item points straight away from the nearest
                    // face, or diagonally at a corner.
                    double nx = Mth.m_14008_(item.m_20185_(), zone.pos.m_123341_() - off,
                            zone.pos.m_123341_() + off + 1);
                    double nz = Mth.m_14008_(item.m_20189_(), zone.pos.m_123343_() - off,
                            zone.pos.m_123343_() + off + 1);
                    Vec3 outward = new Vec3(item.m_20185_() - nx, 0, item.m_20189_() - nz);
                    // An item sitting exactly on a face has no usable direction and is skipped
                    // rather than normalizing a zero vector.
                    if (outward.m_82556_() > 1.0E-6) {
                        // Horizontal speed is set to 0.3 away from the ward, and the upward speed
                        // kept at no less than 0.15 so that the item hops clear.
                        outward = outward.m_82541_().m_82490_(0.3);
                        item.m_20334_(outward.f_82479_,
                                Math.max(item.m_20184_().f_82480_, 0.15), outward.f_82481_);
                        item.f_19864_ = true;
                    }
                }
            }
        }
    }

    /** Entities the ward actively repels. Projectiles only when asked; vehicles, items,
     *  TNT and falling blocks always. */
    private static boolean isGuardedEntity(Entity entity, boolean includeProjectiles) {
        // Projectiles are checked first, so the flag alone decides for them; every other type in
        // the list counts regardless of the flag.
        if (entity instanceof Projectile) {
            return includeProjectiles;
        }
        return entity instanceof AbstractMinecart
                || entity instanceof Boat
                || entity instanceof ItemEntity
                || entity instanceof PrimedTnt
                || entity instanceof FallingBlockEntity;
    }

    /** Who is behind an entity: the owner for projectiles, items and TNT, the placer tag for
     *  boats/minecarts. Null when unknown — callers then fall back to movement direction. */
    @Nullable
    private static UUID getPlacerId(Entity entity) {
        // Only a player owner is recognised; projectiles shot by mobs or with no owner return null
        // and fall back to the movement test.
        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            return owner instanceof ServerPlayer p ? PlayerIdentity.getPlayerUuid(p) : null;
        }
        if (entity instanceof ItemEntity item) {
            return item.m_19749_() instanceof ServerPlayer p
                    ? PlayerIdentity.getPlayerUuid(p) : null;
        }
        // Primed TNT belongs to the player who lit it.
        if (entity instanceof PrimedTnt tnt) {
            return tnt.m_19749_() instanceof ServerPlayer p
                    ? PlayerIdentity.getPlayerUuid(p) : null;
        }
        // Vehicles are known only through the tag written by tagEntityPlacer; untagged ones return
        // null.
        if (entity instanceof AbstractMinecart || entity instanceof Boat) {
            return entity.getPersistentData().m_128403_(PLACER_KEY)
                    ? entity.getPersistentData().m_128342_(PLACER_KEY) : null;
        }
        return null;
    }

    /** True when a player the ward trusts rides the entity — the owner's own boats pass. */
    private static boolean hasTrustedPassenger(ZoneState zone, Entity entity) {
        // Any one trusted rider is enough for the whole vehicle, including untrusted riders
        // sharing it.
        for (Entity passenger : entity.m_20197_()) {
            if (passenger instanceof ServerPlayer p
                    && isTrustedBy(zone, PlayerIdentity.getPlayerUuid(p))) {
                return true;
            }
        }
        return false;
    }

    /** True when an entity just outside the ward's edge is moving toward it. */
    private static boolean isApproaching(ZoneState zone, Entity entity) {
        // Only entities strictly outside the cuboid and no more than EJECT_MARGIN from it count as
        // approaching.
        double dist = distanceToWard(zone, entity.m_20185_(), entity.m_20189_());
        if (dist <= 0 || dist > EJECT_MARGIN) {
            return false;
        }
        Vec3 velocity = entity.m_20184_();
        // An entity at rest horizontally is never approaching, whatever its position.
        if (velocity.m_165925_() < 0.0001) {
            return false;
        }
        // Projects one tick ahead: at distance 1.0 with an x velocity of -0.3 toward a west face,
        // the next distance is 0.7, below 1.0, so the vehicle is approaching.
        return distanceToWard(zone, entity.m_20185_() + velocity.f_82479_,
                entity.m_20189_() + velocity.f_82481_) < dist;
    }

    /** Shove a vehicle to just past the nearest face and stop it; untrusted riders are
     *  dismounted. */
    private static void ejectEntity(ServerLevel level, Entity entity, ZoneState zone) {
        // Untrusted players are dismounted before the vehicle moves, so they stay behind while it
        // is shoved out; trusted riders stay on.
        for (Entity passenger : entity.m_20197_()) {
            if (passenger instanceof ServerPlayer p
                    && !isTrustedBy(zone, PlayerIdentity.getPlayerUuid(p))) {
                p.m_8127_();
                p.m_5661_(Component.m_237115_(
                        "message.elsazo.ward.vehicle_stopped"), true);
            }
        }
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        double westX = zone.pos.m_123341_() - off;
        double eastX = zone.pos.m_123341_() + off + 1;
        double northZ = zone.pos.m_123343_() - off;
        double southZ = zone.pos.m_123343_() + off + 1;
        double x = entity.m_20185_();
        double z = entity.m_20189_();
        // Each axis is snapped out only when the entity is inside the EJECT_MARGIN band on that
        // side; at a corner both axes move, and an axis outside the band keeps its coordinate.
        if (x < westX && westX - x < EJECT_MARGIN) {
            x = westX - EJECT_MARGIN;
        } else if (x > eastX && x - eastX < EJECT_MARGIN) {
            x = eastX + EJECT_MARGIN;
        }
        if (z < northZ && northZ - z < EJECT_MARGIN) {
            z = northZ - EJECT_MARGIN;
        } else if (z > southZ && z - southZ < EJECT_MARGIN) {
            z = southZ + EJECT_MARGIN;
        }
        entity.m_6034_(x, entity.m_20186_(), z);
        // Horizontal motion is stopped and upward motion removed; a downward component is kept so
        // that the vehicle can still fall.
        entity.m_20334_(0, Math.min(0, entity.m_20184_().f_82480_), 0);
        entity.f_19864_ = true;
        level.m_8767_(ParticleTypes.f_175830_, x, entity.m_20186_() + 0.5, z,
                8, 0.2, 0.2, 0.2, 0.15);
        level.m_5594_(null, BlockPos.m_274561_(x, entity.m_20186_(), z),
                SoundEvents.f_11738_, SoundSource.BLOCKS, 0.4F, 2.0F);
    }

    /** True when the entity, within the margin of a face, moves inward across it. */
    private static boolean isMovingInward(ZoneState zone, Entity entity) {
        // Has no outside test of its own; ejectIntruders calls it only for entities already inside
        // the cuboid, where the bands are the 1.5 blocks just inside each face.
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        double westX = zone.pos.m_123341_() - off;
        double eastX = zone.pos.m_123341_() + off + 1;
        double northZ = zone.pos.m_123343_() - off;
        double southZ = zone.pos.m_123343_() + off + 1;
        double x = entity.m_20185_();
        double z = entity.m_20189_();
        Vec3 velocity = entity.m_20184_();
        // Entities at rest horizontally never count as moving inward, so they are treated as
        // trusted by the caller.
        if (velocity.m_165925_() < 0.0001) {
            return false;
        }
        // A speed of at least 0.005 away from the face it is near counts, so slight drift along
        // the wall does not.
        if (x - westX < EJECT_MARGIN && velocity.f_82479_ > 0.005) {
            return true;
        }
        if (eastX - x < EJECT_MARGIN && velocity.f_82479_ < -0.005) {
            return true;
        }
        if (z - northZ < EJECT_MARGIN && velocity.f_82481_ > 0.005) {
            return true;
        }
        return southZ - z < EJECT_MARGIN && velocity.f_82481_ < -0.005;
    }

    /** Intruding primed TNT: burst of particles and sound, then the entity is removed. */
    private static void destroyIntruder(ServerLevel level, Entity entity) {
        // Only particles and sounds come before removal; the entity is removed, so it never
        // explodes.
        level.m_8767_(ParticleTypes.f_123796_, entity.m_20185_(), entity.m_20186_() + 0.5,
                entity.m_20189_(), 20, 0.4, 0.4, 0.4, 0.05);
        level.m_8767_(ParticleTypes.f_175830_, entity.m_20185_(), entity.m_20186_() + 0.5,
                entity.m_20189_(), 16, 0.3, 0.3, 0.3, 0.2);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11937_,
                SoundSource.BLOCKS, 1.0F, 0.8F);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11738_,
                SoundSource.BLOCKS, 0.6F, 1.8F);
        entity.m_146870_();
    }

    /** Deflect an entity back past the nearest face and reverse its inward velocity. */
    private static void deflectEntity(ServerLevel level, Entity entity, ZoneState zone) {
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        double westX = zone.pos.m_123341_() - off;
        double eastX = zone.pos.m_123341_() + off + 1;
        double northZ = zone.pos.m_123343_() - off;
        double southZ = zone.pos.m_123343_() + off + 1;
        double x = entity.m_20185_();
        double z = entity.m_20189_();
        double dWest = x - westX;
        double dEast = eastX - x;
        double dNorth = z - northZ;
        double dSouth = southZ - z;
        // Picks the face the entity is closest to; on ties west wins, then east, then north, with
        // south as the fallback.
        double nearest = Math.min(Math.min(dWest, dEast), Math.min(dNorth, dSouth));
        Vec3 velocity = entity.m_20184_();

        // Vehicles are set farther out, 1.2 against 0.3, presumably to clear their larger
        // footprint; the shown code gives no other reason.
        double margin = (entity instanceof AbstractMinecart || entity instanceof Boat) ? 1.2 : 0.3;

        double outX = x;
        double outZ = z;
        double velX = velocity.f_82479_;
        double velZ = velocity.f_82481_;
        // Only the velocity along the chosen face's normal changes: it is made to point outward at
        // 60 percent, so an east-moving arrow at 2.0 near the west face leaves at -1.2.
        if (nearest == dWest) {
            outX = westX - margin;
            velX = -Math.abs(velX) * 0.6;
        } else if (nearest == dEast) {
            outX = eastX + margin;
            velX = Math.abs(velX) * 0.6;
        } else if (nearest == dNorth) {
            outZ = northZ - margin;
            velZ = -Math.abs(velZ) * 0.6;
        } else {
            outZ = southZ + margin;
            velZ = Math.abs(velZ) * 0.6;
        }

        // Untrusted riders are dismounted first.
        for (Entity passenger : entity.m_20197_()) {
            if (passenger instanceof ServerPlayer p
                    && !isTrustedBy(zone, PlayerIdentity.getPlayerUuid(p))) {
                p.m_8127_();
            }
        }

        entity.m_6034_(outX, entity.m_20186_(), outZ);
        // Vertical speed is damped to 60 percent too, while the velocity along the face is kept.
        entity.m_20334_(velX, velocity.f_82480_ * 0.6, velZ);
        entity.f_19864_ = true;

        level.m_8767_(ParticleTypes.f_175830_, outX, entity.m_20186_(), outZ,
                14, 0.15, 0.15, 0.15, 0.25);
        level.m_8767_(ParticleTypes.f_123810_, outX, entity.m_20186_(), outZ, 3, 0.1, 0.1, 0.1, 0.02);
        BlockPos soundPos = BlockPos.m_274561_(outX, entity.m_20186_(), outZ);
        level.m_5594_(null, soundPos, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.9F, 1.8F);
        level.m_5594_(null, soundPos, SoundEvents.f_11738_,
                SoundSource.BLOCKS, 0.4F, 2.0F);

        // Only deflected projectiles, not items or falling blocks, grant the ward owner the
        // deflect advancement, and only while the owner is online.
        if (entity instanceof Projectile) {
            ServerPlayer owner = PlayerIdentity.findPlayer(level.m_7654_(),
                    zone.ownerId);
            if (owner != null) {
                AdvancementTriggers.grantAdvancement(owner, "deflect");
            }
        }
    }

    /** Push a player in the entry band away from the ward; a ridden vehicle is pushed instead. */
    private static void pushPlayerOut(ServerPlayer player, ZoneState zone) {
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        double westX = zone.pos.m_123341_() - off;
        double eastX = zone.pos.m_123341_() + off + 1;
        double northZ = zone.pos.m_123343_() - off;
        double southZ = zone.pos.m_123343_() + off + 1;
        double x = player.m_20185_();
        double z = player.m_20189_();

        // The push direction comes from the sides the player is outside of, so a player past a
        // corner is pushed out diagonally at PUSH_SPEED on both axes.
        double pushX = 0.0;
        double pushZ = 0.0;
        if (x < westX) pushX = -PUSH_SPEED;
        else if (x > eastX) pushX = PUSH_SPEED;
        if (z < northZ) pushZ = -PUSH_SPEED;
        else if (z > southZ) pushZ = PUSH_SPEED;
        // A player between the faces on both axes is inside, where repelPlayer is used instead, so
        // no push is given.
        if (pushX == 0.0 && pushZ == 0.0) {
            return;
        }

        // A mounted player's vehicle takes the push, keeping its own vertical speed, since the
        // rider's own velocity would be overridden by the vehicle.
        if (player.m_20159_()) {
            Entity vehicle = player.m_20202_();
            if (vehicle != null) {
                vehicle.m_20334_(pushX, vehicle.m_20184_().f_82480_, pushZ);
                vehicle.f_19864_ = true;
            }
        } else {
            // A minimum upward speed of 0.05 lifts the player slightly so that ground friction
            // does not cancel the push.
            player.m_20334_(pushX, Math.max(player.m_20184_().f_82480_, 0.05), pushZ);
            player.f_19864_ = true;
        }
    }

    /**
     * Teleports an untrusted player standing inside the ward to 1.5 blocks past the nearest face,
     * dismounting them first, then throttles the feedback to once per 40 ticks.
     */
    private static void repelPlayer(ServerPlayer player, ZoneState zone, long now) {
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        double westX = zone.pos.m_123341_() - off;
        double eastX = zone.pos.m_123341_() + off + 1;
        double northZ = zone.pos.m_123343_() - off;
        double southZ = zone.pos.m_123343_() + off + 1;
        double x = player.m_20185_();
        double z = player.m_20189_();

        double dWest = x - westX;
        double dEast = eastX - x;
        double dNorth = z - northZ;
        double dSouth = southZ - z;
        double nearest = Math.min(Math.min(dWest, dEast), Math.min(dNorth, dSouth));
        double outX = x;
        double outZ = z;
        double margin = 1.5;
        // Ties go to west, then east, then north; only the axis of the chosen face moves, so a
        // player near the west face at z = 105 keeps z = 105.
        if (nearest == dWest) outX = westX - margin;
        else if (nearest == dEast) outX = eastX + margin;
        else if (nearest == dNorth) outZ = northZ - margin;
        else outZ = southZ + margin;

        if (player.m_20159_()) {
            player.m_8127_();
        }

        double y = player.m_20186_();
        BlockPos target = BlockPos.m_274561_(outX, y, outZ);
        // If the spot outside has no floor or is blocked, findSafeY searches the same column up
        // and down for one.
        if (!isSafeSpot(player.m_284548_(), target)) {

            y = findSafeY(player.m_284548_(), target);
        }
        // Yaw and pitch are kept, so the view does not turn on teleport.
        player.f_8906_.m_9774_(outX, y, outZ, player.m_146908_(), player.m_146909_());
        // f_19789_ is cleared and horizontal motion stopped, so the player does not carry inward
        // speed straight back into the ward.
        player.f_19789_ = 0.0F;
        player.m_20334_(0.0, player.m_20184_().f_82480_, 0.0);
        player.f_19864_ = true;

        // Keyed by m_20148_, not PlayerIdentity.getPlayerUuid; with a 40-tick gap, a player
        // repelled every tick hears and sees the effect about once every two seconds.
        Long last = lastBlockedTick.get(player.m_20148_());
        if (last == null || now - last > 40L) {
            lastBlockedTick.put(player.m_20148_(), now);
            player.m_5661_(
                    Component.m_237115_("message.elsazo.ward.blocked"),
                    true);
            player.m_9236_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11738_,
                    SoundSource.BLOCKS, 0.6F, 1.6F);

            player.m_9236_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12410_,
                    SoundSource.BLOCKS, 0.5F, 0.7F);
            player.m_284548_().m_8767_(
                    ParticleTypes.f_175830_,
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 12, 0.4, 0.6, 0.4, 0.15);
        }
    }

    // ---- Raid siege ----

    /** The nearest active foreign ward within siege reach of (x, z), or null. */
    @Nullable
    public static ZoneState findSiegeTarget(MinecraftServer server, ResourceKey<Level> dim,
            double x, double z, @Nullable UUID attackerId) {
        // Like findNearestWard but without trust: only the attacker's own ward is excluded, and a
        // null attacker matches no owner, so every active ward in range is a target.
        ZoneManager data = ZoneManager.get(server);
        long now = data.now();
        ZoneState best = null;
        double bestDist = Double.MAX_VALUE;
        for (ZoneState zone : data.zonesNear(dim, x, z, CommonConfig.siegeChargeRange.get())) {
            if (zone.dimension.equals(dim) && isWardActive(zone, now) && !zone.ownerId.equals(attackerId)) {
                double dist = distanceToWard(zone, x, z);
                // The configured siege range is re-read on each comparison; ties keep the ward
                // found first.
                if (dist <= CommonConfig.siegeChargeRange.get() && dist < bestDist) {
                    bestDist = dist;
                    best = zone;
                }
            }
        }
        return best;
    }

    /** A siege strike at pos: damages the nearest foreign ward and breaches it at 0 HP.
     *  Returns the message for the attacker, or null when no ward is in reach. */
    @Nullable
    public static Component siegeHit(ServerLevel level, BlockPos pos, @Nullable UUID attackerId,
            @Nullable ServerPlayer attacker) {
        // The effect of a siege strike depends on which ward is hit: the nearest active foreign
        // ward in reach loses HP, and at zero it enters its tier's breach cooldown.
        MinecraftServer server = level.m_7654_();
        ZoneManager data = ZoneManager.get(server);
        long now = data.now();
        double x = pos.m_123341_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        ZoneState zone = findSiegeTarget(server, level.m_46472_(), x, z, attackerId);
        // Impact effects play whether or not a ward was found; the flag only adds the hum sounds.
        playSiegeImpact(level, pos, zone != null);
        if (zone == null) {
            return null;
        }
        // A newbie-protected zone takes no damage and the attacker is told how long the protection
        // lasts.
        if (NewbieShields.isNewbieProtecting(zone, now)) {
            return Component.m_237110_("message.elsazo.siege.new_player",
                    CoreActions.formatDuration(zone.newbieUntil - now));
        }
        playBarrierImpact(level, x, pos.m_123342_() + 1.0, z, zone);
        long maxHp = getMaxIntegrity(server, zone);
        // Checked before damage so that both the damage amount and the message choice follow the
        // same offline state.
        boolean offline = isOwnerOffline(zone, now);
        // HP is floored at 0; with 300 HP left and 500 damage it becomes 0 and the breach branch
        // below runs.
        zone.wardHp = Math.max(0L, zone.wardHp - getSiegeDamage(offline));
        data.m_77762_();
        CoreActions.sendToPlayer(server, zone.ownerId,
                Component.m_237110_("message.elsazo.ward.under_siege", zone.wardHp, maxHp)
                        .m_130940_(ChatFormatting.RED));
        ServerPlayer owner = PlayerIdentity.findPlayer(server, zone.ownerId);
        if (owner != null) {
            owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12209_.m_203334_(),
                    SoundSource.PLAYERS, 1.0F, 0.5F);
        }
        String attackerName = attacker == null ? "?" : attacker.m_36316_().getName();
        RaidLog.log(server, zone.ownerId, RaidLog.EventType.HIT, attackerName, zone.wardHp + " / " + maxHp, pos);
        // The horn goes out on every hit, not just on a breach.
        GuildFeatures.sendHorn(server, zone, pos);
        // Because isWardActive needs HP above zero, a ward at 0 is inactive and cannot be targeted
        // again until the breach ends.
        if (zone.wardHp <= 0L) {
            RaidLog.log(server, zone.ownerId, RaidLog.EventType.BREACH, attackerName, "", pos);
            if (attackerId != null) {
                Leaderboard.addStat(server, attackerId, Leaderboard.Category.BREACHES);
            }
            // The cooldown starts at this tick; the regeneration pass later restores full HP once
            // it has run out.
            zone.wardBreachedUntil = now + getTierCooldown(zone.wardTier);
            // Fractional regeneration is dropped so the ward restarts cleanly after the breach.
            zone.reserve = 0.0;
            data.m_77762_();
            if (zone.camo) {
                // Views are rechecked only for camouflaged wards.
                CamouflageEvents.checkViews(server);
            }
            level.m_8767_(ParticleTypes.f_123812_, x, pos.m_123342_() + 1, z, 3, 2.0, 2.0, 2.0, 0.0);
            level.m_8767_(ParticleTypes.f_123810_, x, pos.m_123342_() + 1, z, 160, 5.0, 4.0, 5.0, 0.2);
            level.m_5594_(null, pos, SoundEvents.f_12377_.m_203334_(), SoundSource.BLOCKS, 3.0F, 0.5F);
            level.m_5594_(null, pos, SoundEvents.f_12555_, SoundSource.BLOCKS, 2.0F, 0.6F);
            // The breach sounds are queued after the impact sounds, at 12 and 40 ticks, each
            // delayed further by the listener's distance.
            scheduleSound(level, x, pos.m_123342_() + 1, z, now + 12L, SoundRegistry.siegeShatter.get(), 1.0F, 0.9F);
            scheduleSound(level, x, pos.m_123342_() + 1, z, now + 40L, SoundRegistry.siegeThunder.get(), 0.8F, 0.4F);
            data.log("ward of " + zone.ownerId + " breached by " + attackerName);
            CoreActions.sendToPlayer(server, zone.ownerId,
                    Component.m_237110_("message.elsazo.ward.breached",
                            CoreActions.formatDuration(getTierCooldown(zone.wardTier)))
                            .m_130940_(ChatFormatting.DARK_RED));
            // Announced to all players only when the breachBroadcast setting is on and
            // server.m_6982_() is true.
            if (CommonConfig.breachBroadcast.get() && server.m_6982_()) {
                MutableComponent broadcast = Component.m_237110_("message.elsazo.ward.broadcast",
                        PlayerIdentity.displayName(server, zone.ownerId), attackerName).m_130940_(ChatFormatting.GOLD);
                server.m_6846_().m_240416_(broadcast, false);
            }
            if (attacker != null) {
                AdvancementTriggers.grantAdvancement(attacker, "breach");
            }
            return Component.m_237110_("message.elsazo.siege.breached",
                    CoreActions.formatDuration(getTierCooldown(zone.wardTier)));
        }
        // The attacker's message shows remaining and maximum HP, with a separate text when the
        // owner side counts as offline.
        return Component.m_237110_(offline ? "message.elsazo.siege.hit_offline" : "message.elsazo.siege.hit",
                zone.wardHp, maxHp);
    }

    /** True when the player is within sync range of the ward. */
    public static boolean isPlayerNear(ZoneState zone, ServerPlayer player) {
        // Edge distance is used, so a player inside or within 256 blocks of any face is near.
        return distanceToWard(zone, player.m_20185_(), player.m_20189_()) <= SYNC_RANGE;
    }

    /** True when neither the owner nor an ally has been online for the configured minutes
     *  (0 disables). */
    public static boolean isOwnerOffline(ZoneState zone, long now) {
        int minutes = CommonConfig.offlineMinutes.get();
        // The threshold is minutes converted to ticks; 30 minutes gives 30 * 60 * 20 = 36000 ticks
        // since homeSeen.
        return minutes > 0 && now - zone.homeSeen >= minutes * 60L * 20L;
    }

    /** Integrity one siege strike removes; scaled by the offline percentage when offline. */
    public static long getSiegeDamage(boolean offline) {
        long damage = CommonConfig.siegeChargeShellDamage.get();
        // Integer maths truncates: 15 damage at 33 percent gives 495 / 100 = 4, and 0 percent
        // makes offline strikes harmless.
        return offline ? damage * CommonConfig.offlineDamagePercent.get() / 100L : damage;
    }

    /** Stamp every zone whose owner or an ally is online with the current tick. */
    private static void refreshIdleTimers(MinecraftServer server, ZoneManager data, long now) {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            online.add(PlayerIdentity.getPlayerUuid(player));
        }
        // With nobody online no stamp can change, so the zone loop is skipped.
        if (online.isEmpty()) {
            return;
        }
        for (ZoneState zone : data.allZones()) {
            // Any online ally keeps the zone counted as attended, whatever that ally's
            // permissions.
            if (!online.contains(zone.ownerId) && !zone.allies.keySet().stream().anyMatch(online::contains)) {
                continue;
            }
            zone.homeSeen = now;
        }
    }

    /** Effects at the struck block; the ward-hit sounds only when a ward was in reach. */
    private static void playSiegeImpact(ServerLevel level, BlockPos pos, boolean wardHit) {
        // Delays are measured from the zone clock, the same clock playScheduledSounds compares
        // against.
        long now = ZoneManager.get(level.m_7654_()).now();
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        level.m_8767_(ParticleTypes.f_123812_, x, y, z, 2, 0.5, 0.5, 0.5, 0.0);
        level.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123777_, x, y + 0.5, z, 40, 1.2, 0.8, 1.2, 0.05);
        level.m_8767_(ParticleTypes.f_123756_, x, y, z, 12, 0.5, 0.5, 0.5, 0.0);
        level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, 0.6F);
        level.m_5594_(null, pos, SoundEvents.f_11892_, SoundSource.BLOCKS, 2.0F, 0.5F);
        // The first thump is queued at the current tick; it plays on the same tick only for
        // listeners within 17 blocks, since distance adds whole ticks of delay.
        scheduleSound(level, x, y, z, now, SoundRegistry.siegeThump.get(), 1.0F, 1.0F);
        scheduleSound(level, x, y, z, now + 2L, SoundRegistry.siegeBoom.get(), 1.0F, 1.0F);
        scheduleSound(level, x, y, z, now + 14L, SoundRegistry.siegeThunder.get(), 1.0F, 0.75F);
        scheduleSound(level, x, y, z, now + 34L, SoundRegistry.siegeThunder.get(), 0.7F, 0.55F);
        scheduleSound(level, x, y, z, now + 60L, SoundRegistry.siegeThunder.get(), 0.45F, 0.4F);
        if (!wardHit) {
            return;
        }
        // The hum sounds follow only when the strike reached a ward.
        scheduleSound(level, x, y, z, now + 4L, SoundRegistry.siegeHum.get(), 1.0F, 1.0F);
        scheduleSound(level, x, y, z, now + 26L, SoundRegistry.siegeHum.get(), 0.5F, 0.7F);
    }

    /** Queue a sound for every player in range, delayed by its travel time to them. */
    private static void scheduleSound(ServerLevel level, double x, double y, double z, long tick,
            SoundEvent sound, float volume, float pitch) {
        // Creates one entry per player in the level within the configured range, each with its own
        // listener, so each player hears it after their own travel delay.
        int range = CommonConfig.siegeSoundRange.get();
        for (ServerPlayer player : level.m_6907_()) {
            double dist = Math.sqrt(player.m_20275_(x, y, z));
            if (dist > range) {
                continue;
            }
            scheduledSounds.add(new ScheduledSound(level.m_46472_(), player.m_20148_(), x, y, z,
                    tick + (long) (dist / SOUND_DELAY_SPEED), sound, volume, pitch));
        }
    }

    /** Play every queued sound whose tick has come. */
    private static void playScheduledSounds(MinecraftServer server, long now) {
        // Most ticks have no queued sounds, so the iterator is skipped then.
        if (scheduledSounds.isEmpty()) {
            return;
        }
        Iterator<ScheduledSound> iterator = scheduledSounds.iterator();
        while (iterator.hasNext()) {
            ScheduledSound pending = iterator.next();
            // The list is unordered, so the whole queue is scanned and only due entries are taken
            // out.
            if (now < pending.playAt()) {
                continue;
            }
            // Removed before the level check, so a sound whose level is gone is dropped rather
            // than retried.
            iterator.remove();
            ServerLevel level = server.m_129880_(pending.dimension());
            if (level == null) {
                continue;
            }
            // A null listener plays the sound for the level at large; entries from scheduleSound
            // always name a listener.
            if (pending.listener() == null) {
                level.m_6263_(null, pending.x(), pending.y(), pending.z(), pending.sound(), SoundSource.BLOCKS,
                        pending.volume(), pending.pitch());
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(pending.listener());
            // A listener who has logged out or changed dimension silently misses the sound.
            if (player != null && player.m_9236_().m_46472_().equals(pending.dimension())) {
                // Uses the registry's holder for the sound when there is one, falling back to a
                // direct holder otherwise.
                Holder<SoundEvent> holder = ForgeRegistries.SOUND_EVENTS.getHolder(pending.sound())
                        .orElse(Holder.m_205709_(pending.sound()));
                // Sent to one player only, so each listener gets the sound on their own delayed
                // tick.
                player.f_8906_.m_9829_(new ClientboundSoundPacket(holder, SoundSource.BLOCKS, pending.x(),
                        pending.y(), pending.z(), pending.volume(), pending.pitch(), level.m_213780_().m_188505_()));
            }
        }
    }

    /** Effects where a siege strike meets the ward's nearest face, plus the render and
     *  shake packets for players nearby. */
    private static void playBarrierImpact(ServerLevel level, double x, double y, double z, ZoneState zone) {
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        double westX = zone.pos.m_123341_() - off;
        double eastX = zone.pos.m_123341_() + off + 1;
        double northZ = zone.pos.m_123343_() - off;
        double southZ = zone.pos.m_123343_() + off + 1;
        // Absolute distances make the nearest face well-defined whether the strike lands inside or
        // outside the cuboid.
        double dWest = Math.abs(x - westX);
        double dEast = Math.abs(x - eastX);
        double dNorth = Math.abs(z - northZ);
        double dSouth = Math.abs(z - southZ);
        double nearest = Math.min(Math.min(dWest, dEast), Math.min(dNorth, dSouth));
        // Ties between an x face and a z face go to the x face; the hit point is the strike point
        // projected onto the chosen face.
        boolean onXFace = nearest == dWest || nearest == dEast;
        float hitX = (float) (onXFace ? nearest == dWest ? westX : eastX : x);
        float hitZ = (float) (onXFace ? z : nearest == dNorth ? northZ : southZ);
        float hitY = (float) y;
        // The outward normal is -1 or +1 on the face's axis, and zero on the other.
        double normalX = onXFace ? nearest == dWest ? -1 : 1 : 0.0;
        double normalZ = onXFace ? 0.0 : nearest == dNorth ? -1 : 1;
        level.m_8767_(ParticleTypes.f_175830_, hitX, hitY, hitZ, 120, 0.3, 3.0, 0.3, 0.6);
        level.m_8767_(ParticleTypes.f_123810_, hitX, hitY, hitZ, 40, 0.2, 2.0, 0.2, 0.1);
        level.m_8767_(ParticleTypes.f_123747_, hitX, hitY, hitZ, 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_235902_, hitX, hitY, hitZ, 1, 0.0, 0.0, 0.0, 0.0);
        // Sparks thrown outward from the struck face; a count of 0 makes the offsets a velocity.
        for (int i = 0; i < 48; i++) {
            double spread = 0.55;
            // Each spark gets an outward speed of 0.6 to 1.5 along the normal, plus random spread
            // along the face.
            double velX = normalX * (0.6 + level.f_46441_.m_188500_() * 0.9)
                    + (level.f_46441_.m_188500_() - 0.5) * spread * (onXFace ? 0 : 1);
            double velZ = normalZ * (0.6 + level.f_46441_.m_188500_() * 0.9)
                    + (level.f_46441_.m_188500_() - 0.5) * spread * (onXFace ? 1 : 0);
            double velY = (level.f_46441_.m_188500_() - 0.35) * 0.8;
            // The sideways component is then overwritten with a wider random spread of plus or
            // minus 0.6.
            if (onXFace) {
                velZ = (level.f_46441_.m_188500_() - 0.5) * 1.2;
            } else {
                velX = (level.f_46441_.m_188500_() - 0.5) * 1.2;
            }
            level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175830_, hitX,
                    hitY + (level.f_46441_.m_188500_() - 0.5) * 2.0, hitZ, 0, velX, velY, velZ, 0.35);
        }
        BlockPos hitPos = BlockPos.m_274561_(hitX, hitY, hitZ);
        level.m_5594_(null, hitPos, SoundEvents.f_11738_, SoundSource.BLOCKS, 3.0F, 0.4F);
        level.m_5594_(null, hitPos, SoundEvents.f_12376_, SoundSource.BLOCKS, 2.0F, 0.5F);
        ClientRenderPacket renderPacket = new ClientRenderPacket(hitX, hitY, hitZ, onXFace, zone.wardTier,
                zone.pos.m_123341_(), zone.pos.m_123343_(), zone.zoneSize);
        // The render packet reaches at least 256 blocks, or the siege sound range if that is
        // larger.
        int range = Math.max(256, CommonConfig.siegeSoundRange.get());
        for (ServerPlayer player : level.m_6907_()) {
            double dist = Math.sqrt(player.m_20275_(hitX, hitY, hitZ));
            if (dist < range) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), renderPacket);
            }
            boolean inside = ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, player.m_20185_(), player.m_20189_());
            // The shake strength falls linearly from 1 at the face to 0 at 48 blocks; above the
            // 0.05 cutoff it still reaches about 45.6 blocks, and players inside always get full
            // strength with no delay.
            float strength = inside ? 1.0F : (float) Math.max(0.0, 1.0 - dist / 48.0);
            if (strength > 0.05F) {
                // The shake delay uses the same 17 blocks per tick as the sounds, so the shake
                // arrives with the impact sound.
                long delay = inside ? 0L : (long) (dist / SOUND_DELAY_SPEED);
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new TimedEffectPacket(strength, 36, (int) delay));
            }
        }
    }

    /** True when the block at pos has no collision shape and holds no fluid. */
    private static boolean isSafeStand(ServerLevel level, BlockPos pos) {
        // Tests both the collision shape and the fluid state, so water and lava count as unsafe.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_6425_(pos).m_76178_();
    }

    /** A full safe column: solid floor block plus two open blocks above it. */
    private static boolean isSafeSpot(ServerLevel level, BlockPos pos) {
        // The block below must have a non-empty collision shape, so the player lands on something
        // instead of falling from the spot.
        return isSafeStand(level, pos) && isSafeStand(level, pos.m_7494_())
                && !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_();
    }

    /** The nearest open safe spot vertically from the given XZ column; the surface if
     *  none is found within 48 blocks. */
    private static double findSafeY(ServerLevel level, BlockPos column) {
        // Alternates up then down at each step, so an equally distant spot above wins over one
        // below; at most 48 steps in each direction.
        for (int dy = 1; dy <= 48; dy++) {
            if (isSafeSpot(level, column.m_6630_(dy))) {
                return column.m_123342_() + dy;
            }
            // The downward probe stays above level.m_141937_(), so it never tests below that
            // height.
            if (column.m_123342_() - dy > level.m_141937_()
                    && isSafeSpot(level, column.m_6625_(dy))) {
                return column.m_123342_() - dy;
            }
        }
        // If no spot is found within 48 blocks, the column's heightmap top is used instead.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column).m_123342_();
    }

    /** Horizontal distance from (x, z) to the warded cuboid; 0 inside it. */
    public static double distanceToWard(ZoneState zone, double x, double z) {
        int off = ZoneGeometry.halfRange(zone.zoneSize);
        // Each axis gap is zero inside the cuboid's span; with pos.x 100 and off 8, x = 85 gives
        // dx = 92 - 85 = 7, and x = 112 gives 112 - 109 = 3.
        double dx = Math.max(Math.max(zone.pos.m_123341_() - off - x, 0),
                x - (zone.pos.m_123341_() + off + 1));
        double dz = Math.max(Math.max(zone.pos.m_123343_() - off - z, 0),
                z - (zone.pos.m_123343_() + off + 1));
        // Euclidean distance to the nearest point, so past a corner the gaps 3 and 4 give 5.
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Trust means owner or ally with enterAllowed; the permission checks and repelling use it,
     * while attack and break checks read their own flags.
     */
    public static boolean isTrustedBy(ZoneState zone, @Nullable UUID id) {
        if (id == null) {
            // Unknown ids, such as entities with no player owner, are never trusted.
            return false;
        }
        if (zone.ownerId.equals(id)) {
            return true;
        }
        AccessSettings access = zone.getAlly(id);
        return access != null && access.enterAllowed;
    }

}
