package dev.elsazo.core;

import dev.elsazo.CommonConfig;
import dev.elsazo.admin.CleaningMode;
import dev.elsazo.advancement.Advancements;
import dev.elsazo.core.camo.CamoTracker;
import dev.elsazo.data.AllyPerms;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.guild.GuildPerks;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.network.WardHitPacket;
import dev.elsazo.network.WardListPacket;
import dev.elsazo.network.WardQuakePacket;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.registry.ModSounds;
import dev.elsazo.stats.Leaderboard;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The ward: the shielded zone around a core. While a zone is shielded, only its owner and allies
 * with the matching permissions may break, use or attack inside it; everyone else is pushed back
 * out by {@link #tick}. Intruding entities are deflected or stopped at the wall, and siege charges
 * wear the shield down until it is breached.
 */
public final class WardService {
    /** Client refresh cadence (ticks) for the ward list. */
    private static final int SYNC_INTERVAL = 100;
    /** How close (blocks) a player may drift to a foreign zone before being bounced away. */
    private static final double APPROACH = 0.9;
    /** Horizontal speed applied when bouncing someone away from a zone. */
    private static final double REPEL_SPEED = 0.35;
    /** Width (blocks) of the band along a zone's edge used for approach and crossing checks. */
    private static final double EDGE_BAND = 1.5;
    /** Speed of sound in blocks per tick; far sounds are delayed by distance. */
    private static final double SOUND_BLOCKS_PER_TICK = 17;
    /** Persistent-data key holding the uuid of whoever placed a vehicle. */
    public static final String TAG_PLACER = "elsazo_placer";
    /** Last time (world ticks) a push warning was shown to a player — messages are rate-limited. */
    private static final Map<UUID, Long> PUSH_MESSAGE_AT = TransientState.track(new HashMap<>());

    /** A sound heard later by distance. {@code listener} null = a positional broadcast. */
    private record Echo(ResourceKey<Level> dim, @org.jetbrains.annotations.Nullable UUID listener,
                        double x, double y, double z, long at, SoundEvent sound, float volume, float pitch) {}
    private static final List<Echo> ECHOES = new ArrayList<>();
    /** Result of {@link #nearShells} for {@link #nearTick}. */
    @org.jetbrains.annotations.Nullable
    private static Map<CoreRecord, List<Entity>> nearCache;

    private WardService() {
    }

    /** Base shield HP for a tier, before the EMC bonus and plating. */
    public static long baseHp(int tier) {
        return switch (tier) {
            case 1 -> CommonConfig.wardHpTier1.get();
            case 2 -> CommonConfig.wardHpTier2.get();
            case 3 -> CommonConfig.wardHpTier3.get();
            case 4 -> CommonConfig.wardHpTier4.get();
            default -> 0L;
        };
    }

    /** How long a breached shell stays down for a tier. */
    public static long breachWindow(int tier) {
        return switch (tier) {
            case 1 -> CommonConfig.breachTier1Ticks.get();
            case 2 -> CommonConfig.breachTier2Ticks.get();
            // Tiers 3 and 4 share one breach window.
            case 3, 4 -> CommonConfig.breachTier3Ticks.get();
            default -> 0L;
        };
    }

    /** Raw shield regeneration per minute for a tier, before plating. */
    public static int regenPerMinute(int tier) {
        return switch (tier) {
            case 1 -> CommonConfig.regenPerMinuteTier1.get();
            case 2 -> CommonConfig.regenPerMinuteTier2.get();
            case 3 -> CommonConfig.regenPerMinuteTier3.get();
            case 4 -> CommonConfig.regenPerMinuteTier4.get();
            default -> 0;
        };
    }

    /** Max-shield multiplier from the reinforce/plating tier. */
    public static double platingHp(int reinforceTier) {
        // Every reinforce tier of 2 or more shares the top value.
        return reinforceTier >= 2 ? 2.5 : reinforceTier == 1 ? 1.5 : 1.0;
    }

    /** Regen-rate multiplier from the reinforce/plating tier. */
    public static int platingRegen(int reinforceTier) {
        return reinforceTier >= 2 ? 3 : reinforceTier == 1 ? 2 : 1;
    }

    /** Effective per-minute ward regen: tier rate times the plating multiplier. */
    public static int regenPerMinute(CoreRecord record) {
        // Example: 30 per minute at plating tier 1 gives 60.
        return regenPerMinute(record.wardTier) * platingRegen(record.reinforceTier);
    }

    /** Regen currently running: zero when unwarded, breached or already at full. */
    public static long regenPerMinuteNow(MinecraftServer server, CoreRecord record, long now) {
        if (record.wardTier <= 0 || isBreached(record, now) || record.wardHp >= maxHp(server, record)) return 0L;
        return regenPerMinute(record);
    }

    /**
     * A shell's ceiling: the tier's base, plus one bonus HP per {@code WARD_EMC_PER_BONUS_HP} EMC the
     * owner has banked above the pre-Core cap (at most half the base), then the plating multiplier.
     */
    public static long maxHp(MinecraftServer server, CoreRecord record) {
        long base = baseHp(record.wardTier);
        // A tier outside 1–4 has base 0, so its cap is 0 and the owner's EMC is never read.
        if (base == 0L) return 0L;
        // The subtraction and division stay in BigInteger, so a large balance is never narrowed
        // before the min bounds it to base/2, which always fits a long.
        BigInteger banked = KnowledgeSync.readEmc(server, record.owner)
                .subtract(BigInteger.valueOf(CommonConfig.preCoreEmcCap.get()));
        long bonus = banked.signum() <= 0 ? 0L
                : banked.divide(BigInteger.valueOf(CommonConfig.emcPerBonusHp.get()))
                .min(BigInteger.valueOf(base / 2)).longValue();
        // Example: base 1000, 5,000,000 EMC above the cap and 10,000 EMC per bonus HP give 500
        // bonus, which is also the base/2 limit. With plating tier 1 the cap is (1000 + 500) × 1.5
        // = 2250.
        return Math.round((base + bonus) * platingHp(record.reinforceTier));
    }

    /** A cored zone with shield left, or one under new-player protection. */
    public static boolean isShielded(CoreRecord record, long now) {
        // New-player protection counts as shielded even for a zone with no ward tier. A breach end
        // tick of zero means no breach is recorded. Otherwise the shell counts again from that
        // tick onward, and only while HP is above zero.
        return NewPlayerShield.active(record, now) || (record.wardTier > 0
                && (record.wardBreachedUntilTick == 0L || now >= record.wardBreachedUntilTick)
                && record.wardHp > 0);
    }

    /** True while a cored zone's shell is down. */
    public static boolean isBreached(CoreRecord record, long now) {
        // This turns false at the end tick itself. The shell still stays down until the
        // once-a-second reseal in tick restores HP, because isShielded also needs HP above zero.
        return record.wardTier > 0 && record.wardBreachedUntilTick > now;
    }

    /** A cored zone whose shell is breached or below full strength. */
    public static boolean shieldLocked(MinecraftServer server, CoreRecord record, long now) {
        // A shell even 1 HP below full stays locked until regen fills it.
        return record.wardTier > 0 && (isBreached(record, now) || record.wardHp < maxHp(server, record));
    }

    /** The owner, and allies allowed to enter the ward, may pass; everyone else may not. */
    public static boolean passes(CoreRecord c, @org.jetbrains.annotations.Nullable UUID identity) {
        // A null identity never passes, so shieldedZoneAt reports any shielded zone.
        if (identity == null) return false;
        if (c.owner.equals(identity)) return true;
        AllyPerms ally = c.ally(identity);
        return ally != null && ally.enterWard;
    }

    /** The shielded core this position/identity may not enter, or {@code null}. */
    @org.jetbrains.annotations.Nullable
    public static CoreRecord shieldedAgainst(MinecraftServer server, ResourceKey<Level> dim,
                                             double x, double z, @org.jetbrains.annotations.Nullable UUID identity) {
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();
        for (CoreRecord c : registry.coresAt(dim, x, z)) {
            // Dimension and containment are checked again rather than taken from the lookup. The
            // first blocking zone found is returned.
            if (c.dimension.equals(dim) && isShielded(c, now) && ZoneMath.contains(c.pos, c.zoneSize, x, z)
                    && !passes(c, identity)) {
                return c;
            }
        }
        return null;
    }

    /** The shielded core a player may not enter at {@code pos}, or {@code null}. */
    @org.jetbrains.annotations.Nullable
    public static CoreRecord shieldedAgainst(ServerPlayer player, BlockPos pos) {
        return shieldedAgainst(player.f_8924_, player.m_9236_().m_46472_(),
                pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, Identity.uuid(player));
    }

    /** The shielded core at a position that a specific identity may not attack, or {@code null}. */
    @org.jetbrains.annotations.Nullable
    public static CoreRecord attackBlockedAt(MinecraftServer server, ResourceKey<Level> dim,
                                             double x, double z, @org.jetbrains.annotations.Nullable UUID identity) {
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();
        for (CoreRecord c : registry.coresAt(dim, x, z)) {
            if (c.dimension.equals(dim) && isShielded(c, now) && ZoneMath.contains(c.pos, c.zoneSize, x, z)
                    && (identity == null || !c.owner.equals(identity))) {
                // Attacking depends only on the ally attack permission, not on enterWard. A null
                // identity is blocked in every shielded zone.
                AllyPerms ally = identity == null ? null : c.ally(identity);
                if (ally == null || !ally.attack) return c;
            }
        }
        return null;
    }

    /** Abilities are denied, with a message, where the zone's attack shield applies to the player. */
    public static boolean mayUseAbility(ServerPlayer p) {
        if (CleaningMode.isCleaningActive(p)) return true;
        if (attackBlockedAt(p.f_8924_, p.m_9236_().m_46472_(), p.m_20185_(), p.m_20189_(), Identity.uuid(p)) == null) {
            return true;
        }
        MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.ward.no_abilities"));
        return false;
    }

    /** The shielded zone at a position, regardless of any identity, or {@code null}. */
    @org.jetbrains.annotations.Nullable
    public static CoreRecord shieldedZoneAt(MinecraftServer server, ResourceKey<Level> dim,
                                            double x, double z) {
        return shieldedAgainst(server, dim, x, z, null);
    }

    /** The nearest foreign shielded zone within {@code range} blocks of a position, or {@code null}. */
    @org.jetbrains.annotations.Nullable
    public static CoreRecord shieldedNear(MinecraftServer server, ResourceKey<Level> dim, double x, double z,
                                          double range, @org.jetbrains.annotations.Nullable UUID identity) {
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();
        CoreRecord best = null;
        double bestD = Double.MAX_VALUE;
        for (CoreRecord c : registry.coresNear(dim, x, z, range)) {
            if (c.dimension.equals(dim) && isShielded(c, now) && !passes(c, identity)) {
                double d = distanceToZone(c, x, z);
                // The nearest zone is chosen by distance to its edge. A zone the point is inside
                // has distance 0 and wins.
                if (d <= range && d < bestD) {
                    bestD = d;
                    best = c;
                }
            }
        }
        return best;
    }

    private enum Action { BREAK, INTERACT, ATTACK }

    /** Whether a player may perform that action at that spot. */
    private static boolean allowed(ServerPlayer player, double x, double z, Action action) {
        if (CleaningMode.isCleaningActive(player)) return true;
        EmcRegistry registry = EmcRegistry.get(player.f_8924_);
        UUID me = Identity.uuid(player);
        long now = registry.now();
        for (CoreRecord c : registry.coresAt(player.m_9236_().m_46472_(), x, z)) {
            if (c.dimension.equals(player.m_9236_().m_46472_()) && isShielded(c, now)
                    && !c.owner.equals(me) && ZoneMath.contains(c.pos, c.zoneSize, x, z)) {
                AllyPerms ally = c.ally(me);
                if (ally == null) return false;
                return switch (action) {
                    case BREAK -> ally.breakBlocks;
                    case INTERACT -> ally.interact;
                    case ATTACK -> ally.attack;
                };
            }
        }
        return true;
    }

    /** May this player break or place the block at {@code pos}? */
    public static boolean mayBreak(ServerPlayer player, BlockPos pos) {
        return allowed(player, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, Action.BREAK);
    }

    /** Only the owner may break a ward board inside a shielded zone — ally permissions do not apply. */
    public static boolean mayBreakBoard(ServerPlayer player, BlockPos pos) {
        if (CleaningMode.isCleaningActive(player)) return true;
        EmcRegistry registry = EmcRegistry.get(player.f_8924_);
        UUID me = Identity.uuid(player);
        long now = registry.now();
        for (CoreRecord c : registry.coresAt(player.m_9236_().m_46472_(),
                pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)) {
            if (c.dimension.equals(player.m_9236_().m_46472_()) && isShielded(c, now)
                    && c.contains(pos) && !c.owner.equals(me)) return false;
        }
        return true;
    }

    /** May a player place a block at a world position (position-keyed placement events)? */
    public static boolean mayBuildAt(ServerPlayer player, double x, double z) {
        // Placing is governed by the break permission.
        return allowed(player, x, z, Action.BREAK);
    }

    /** May this player use (open, flip, click) the block at {@code pos}? */
    public static boolean mayUse(ServerPlayer player, BlockPos pos) {
        return allowed(player, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, Action.INTERACT);
    }

    /** May a player interact at a world position (position-keyed interaction events)? */
    public static boolean mayUseAt(ServerPlayer player, double x, double z) {
        return allowed(player, x, z, Action.INTERACT);
    }

    /** May this player attack this entity? */
    public static boolean mayAttack(ServerPlayer player, Entity target) {
        return allowed(player, target.m_20185_(), target.m_20189_(), Action.ATTACK);
    }

    /**
     * May this player open a chest owned by {@code chestOwner} at {@code pos}? Inside the owner's own
     * shielded zone only allies allowed for that chest tier may; anywhere else it is open.
     */
    public static boolean mayOpenChest(ServerPlayer player, UUID chestOwner, ChestTier tier, BlockPos pos) {
        UUID me = Identity.uuid(player);
        if (chestOwner.equals(me)) return true;
        EmcRegistry registry = EmcRegistry.get(player.f_8924_);
        CoreRecord c = registry.getCore(chestOwner);
        // Only the chest owner's own core is consulted, not whatever zone the chest stands in.
        // Outside that zone, or while it is unshielded, anyone may open the chest.
        if (c != null && isShielded(c, registry.now()) && c.dimension.equals(player.m_9236_().m_46472_())
                && c.contains(pos)) {
            AllyPerms ally = c.ally(me);
            return ally != null && ally.mayOpen(tier);
        }
        return true;
    }

    /** Players who placed something this tick, by uuid — the owner clue for {@link #tagVehicle}. */
    private static final Map<UUID, Long> VEHICLE_PLACERS = TransientState.track(new HashMap<>());

    /** Remember that this player just placed something. */
    public static void notePlacer(ServerPlayer player) {
        VEHICLE_PLACERS.put(Identity.uuid(player), EmcRegistry.get(player.f_8924_).now());
    }

    /**
     * Write the vehicle's placer into its persistent data, for later ward checks. Attribution is by
     * proximity: the first recent placer within about 8 blocks.
     */
    public static void tagVehicle(MinecraftServer server, Entity vehicle) {
        if (VEHICLE_PLACERS.isEmpty()) return;
        long now = EmcRegistry.get(server).now();
        // Only placements from this tick or the one before count.
        VEHICLE_PLACERS.entrySet().removeIf(e -> now - e.getValue() > 1);
        for (var e : VEHICLE_PLACERS.entrySet()) {
            ServerPlayer p = Identity.find(server, e.getKey());
            // A squared distance of 64 is 8 blocks. The first match in HashMap order wins, so with
            // several placers in reach, which one gets tagged is not defined.
            if (p != null && p.m_20280_(vehicle) < 64) {   // ~8 blocks
                vehicle.getPersistentData().m_128362_(TAG_PLACER, e.getKey());
                return;
            }
        }
    }

    /**
     * Per-tick ward upkeep. Once a second, shells whose breach window ended reseal and damaged
     * shells regenerate. Every tick, players are pushed out of zones they may not enter, intruding
     * entities and ground items are handled, and delayed sounds are played. Every
     * {@link #SYNC_INTERVAL} ticks each player is sent the wards near them.
     */
    public static void tick(MinecraftServer server, long now) {
        EmcRegistry registry = EmcRegistry.get(server);
        // Once a second, mark cores with an online owner or ally as seen.
        if (now % 20 == 0) {
            markHomeOnline(server, registry, now);
            NewPlayerShield.tick(server, registry, now);
        }
        if (now % 20 == 0) {
            for (CoreRecord c : registry.allCores()) {
                if (c.wardTier <= 0) continue;
                long max = maxHp(server, c);
                // The reseal check runs before the clamp and regen. It writes full HP itself, and
                // the continue keeps regen from adding to it in the same pass.
                if (c.wardBreachedUntilTick > 0 && now >= c.wardBreachedUntilTick) {
                    // The shell re-forms at full strength when the breach window ends.
                    c.wardBreachedUntilTick = 0L;
                    c.wardHp = max;
                    c.wardRegenCarry = 0;
                    registry.m_77762_();
                    CoreService.messageOwner(server, c.owner,
                            Component.m_237115_("message.elsazo.ward.resealed").m_130940_(ChatFormatting.AQUA));
                    ServerLevel lvl = server.m_129880_(c.dimension);
                    if (lvl != null) {
                        lvl.m_5594_(null, c.pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 3f, 0.8f);
                        lvl.m_5594_(null, c.pos, SoundEvents.f_11887_, SoundSource.BLOCKS, 2f, 0.6f);
                    }
                    continue;
                }
                // Stored HP above the current cap is clamped down.
                if (c.wardHp > max) {
                    c.wardHp = max;
                    registry.m_77762_();
                    continue;
                }
                if (c.wardHp >= max || isBreached(c, now)) continue;
                // Fractional regen carries over between seconds. At 90 HP per minute the slice is
                // 1.5, so the first second adds 1 and keeps 0.5, and the next adds 2. Over a
                // minute exactly 90 HP land.
                c.wardRegenCarry += regenPerMinute(c) / 60.0;   // per-second slice of the per-minute figure
                long whole = (long) c.wardRegenCarry;
                if (whole <= 0) continue;
                c.wardRegenCarry -= whole;
                long before = c.wardHp;
                c.wardHp = Math.min(max, c.wardHp + whole);
                registry.m_77762_();
                // Comparing against the value from before this step makes the message fire only on
                // the second the shell becomes full, not on every later second.
                if (before < max && c.wardHp >= max) {
                    c.wardRegenCarry = 0;   // full means full
                    CoreService.messageOwner(server, c.owner,
                            Component.m_237115_("message.elsazo.ward.regenerated").m_130940_(ChatFormatting.AQUA));
                    ServerLevel lvl = server.m_129880_(c.dimension);
                    if (lvl != null) {
                        lvl.m_5594_(null, c.pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.5f, 1.4f);
                    }
                }
            }
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.f_8941_.m_9290_() == GameType.SPECTATOR) continue;
            UUID me = Identity.uuid(p);
            // Bounce out of a shielded zone first...
            CoreRecord zone = shieldedAgainst(server, p.m_9236_().m_46472_(), p.m_20185_(), p.m_20189_(), me);
            // The continue stops a player being pushed out from also being repelled in the same
            // tick.
            if (zone != null) {
                pushOut(p, zone, now);
                continue;
            }
            // ...then slow-approach enforcement: close to a foreign shell without touching it.
            for (CoreRecord c : registry.coresNear(p.m_9236_().m_46472_(), p.m_20185_(), p.m_20189_(), APPROACH)) {
                if (c.dimension.equals(p.m_9236_().m_46472_()) && isShielded(c, now) && !passes(c, me)
                        && distanceToZone(c, p.m_20185_(), p.m_20189_()) < APPROACH) {
                    repel(p, c);
                }
            }
        }
        deflectIntruders(server, registry, now);
        groundItems(server, registry, now);
        // Release distance-delayed sounds that have arrived.
        playEchoes(server, now);
        // Drop placer entries older than one tick.
        if (!VEHICLE_PLACERS.isEmpty()) {
            VEHICLE_PLACERS.entrySet().removeIf(e -> now - e.getValue() > 1);
        }
        // Every 100 ticks each online player, spectators included, is sent only the zones in their
        // own dimension within WARD_SYNC_RANGE.
        if (now % SYNC_INTERVAL == 0) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                UUID me = Identity.uuid(p);
                List<WardListPacket.Ward> wards = new ArrayList<>();
                for (CoreRecord c : registry.allCores()) {
                    if (c.dimension.equals(p.m_9236_().m_46472_()) && isShielded(c, now) && syncedTo(c, p)
                            && (!Camouflage.active(c, now) || Camouflage.insider(p, c))) { // disguised land tells only its circle
                        boolean owner = c.owner.equals(me);
                        AllyPerms ally = c.ally(me);
                        // These flags tell the client what this particular player may do in the
                        // zone.
                        boolean enter = owner || (ally != null && ally.enterWard);
                        boolean use = owner || (ally != null && ally.interact);
                        boolean build = owner || (ally != null && ally.breakBlocks);
                        wards.add(new WardListPacket.Ward(c.pos.m_123341_(), c.pos.m_123343_(),
                                c.zoneSize, c.wardTier, enter, use, build, WardDefense.state(c, now)));
                    }
                }
                EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                        new WardListPacket(wards, registry.cooldownOverride()));
            }
        }
    }

    /** Tick for which {@link #nearCache} was built. */
    private static long nearTick = -1L;
    /** Players farther than this (blocks) from a zone are not sent it. */
    public static final double WARD_SYNC_RANGE = 256.0;

    /** Intruder-type entities within 16 blocks of each shielded zone, computed once per tick. */
    private static Map<CoreRecord, List<Entity>> nearShells(MinecraftServer server, EmcRegistry registry, long now) {
        // deflectIntruders and groundItems both ask for this every tick, so the second call reuses
        // the first one's result. nearTick starts at -1, so the first call always builds.
        if (nearTick == now && nearCache != null) return nearCache;
        // Keyed by record identity. An entity within reach of two zones is listed under both.
        Map<CoreRecord, List<Entity>> out = new IdentityHashMap<>();
        Set<ResourceKey<Level>> dims = new HashSet<>();
        for (CoreRecord c : registry.allCores()) {
            if (isShielded(c, now)) dims.add(c.dimension);
        }
        for (ResourceKey<Level> dim : dims) {
            ServerLevel level = server.m_129880_(dim);
            if (level == null) continue;
            for (Entity e : level.m_8583_()) {
                // The cache always includes projectiles, so one cache serves either setting of the
                // projectile fence. deflectIntruders filters again with the live setting.
                if (!e.m_6084_() || !isIntruderType(e, true)) continue;
                for (CoreRecord c : registry.coresAt(dim, e.m_20185_(), e.m_20189_())) {
                    // This 16-block reach bounds everything deflectIntruders and groundItems can
                    // see, which is why the clean radius is capped at 16.
                    if (isShielded(c, now) && distanceToZone(c, e.m_20185_(), e.m_20189_()) <= 16.0) {
                        out.computeIfAbsent(c, k -> new ArrayList<>()).add(e);
                    }
                }
            }
        }
        nearCache = out;
        nearTick = now;
        return out;
    }

    /** Whether the entity is within the zone's box grown by {@code margin} blocks. */
    private static boolean inBox(CoreRecord c, Entity e, int margin) {
        int h = ZoneMath.halfExtent(c.zoneSize);
        // The zone covers blocks pos−h through pos+h, so the east and south faces lie at pos+h+1.
        // Example: pos 100 and h 8 give 92 to 109.
        return e.m_20185_() >= c.pos.m_123341_() - h - margin && e.m_20185_() <= c.pos.m_123341_() + h + 1 + margin
                && e.m_20189_() >= c.pos.m_123343_() - h - margin && e.m_20189_() <= c.pos.m_123343_() + h + 1 + margin;
    }

    /** A zone may only be seen by players within {@link #WARD_SYNC_RANGE} blocks of it. */
    public static boolean syncedTo(CoreRecord c, ServerPlayer p) {
        return distanceToZone(c, p.m_20185_(), p.m_20189_()) <= WARD_SYNC_RANGE;
    }

    /** Whether a core counts as offline: none of its owner or allies seen for {@code WARD_OFFLINE_MINUTES}. */
    public static boolean offlineProtected(CoreRecord c, long now) {
        int minutes = CommonConfig.offlineMinutes.get();
        // 30 minutes is 36,000 ticks, and a setting of 0 or less disables the reduction.
        // homeSeenTick is refreshed once a second by markHomeOnline.
        return minutes > 0 && now - c.homeSeenTick >= minutes * 60L * 20L;
    }

    /** One siege charge's effective damage against a zone, honoring the offline reduction. */
    public static long siegeDamage(boolean offline) {
        long dmg = CommonConfig.siegeChargeShellDamage.get();
        // Example: 100 damage at 25% gives 25. Integer division truncates, so 33% of 10 gives 3.
        return offline ? dmg * CommonConfig.offlineDamagePercent.get() / 100 : dmg;
    }

    /** Mark every core whose owner or any ally is online as seen now. */
    private static void markHomeOnline(MinecraftServer server, EmcRegistry registry, long now) {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) online.add(Identity.uuid(p));
        // With nobody online, no core can be marked.
        if (online.isEmpty()) return;
        for (CoreRecord c : registry.allCores()) {
            // Any single online ally refreshes the core, whatever that ally's permissions.
            if (online.contains(c.owner) || c.allies.keySet().stream().anyMatch(online::contains)) {
                c.homeSeenTick = now;
            }
        }
    }

    /**
     * The boom for a detonation: local particles and sounds, plus a series of distance-delayed far
     * sounds. A hit on a shell adds the hum.
     */
    private static void boom(ServerLevel level, BlockPos pos, boolean pulse) {
        long now = EmcRegistry.get(level.m_7654_()).now();
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
        level.m_8767_(ParticleTypes.f_123812_, x, y, z, 2, 0.5, 0.5, 0.5, 0.0);
        level.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123777_, x, y + 0.5, z, 40, 1.2, 0.8, 1.2, 0.05);
        level.m_8767_(ParticleTypes.f_123756_, x, y, z, 12, 0.5, 0.5, 0.5, 0.0);
        level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.BLOCKS, 4f, 0.6f);
        level.m_5594_(null, pos, SoundEvents.f_11892_, SoundSource.BLOCKS, 2f, 0.5f);

        // These are offsets of 0, 2, 14, 34 and 60 ticks, each added to the listener's own
        // distance delay. The thunder fades in both volume and pitch.
        farSound(level, x, y, z, now, ModSounds.SIEGE_THUMP.get(), 1f, 1f);
        farSound(level, x, y, z, now + 2, ModSounds.SIEGE_BOOM.get(), 1f, 1f);
        farSound(level, x, y, z, now + 14, ModSounds.SIEGE_THUNDER.get(), 1f, 0.75f);
        farSound(level, x, y, z, now + 34, ModSounds.SIEGE_THUNDER.get(), 0.7f, 0.55f);
        farSound(level, x, y, z, now + 60, ModSounds.SIEGE_THUNDER.get(), 0.45f, 0.4f);
        // The hum plays only when a shell was hit.
        if (!pulse) return;
        farSound(level, x, y, z, now + 4, ModSounds.SIEGE_HUM.get(), 1f, 1f);           // the zone answers
        farSound(level, x, y, z, now + 26, ModSounds.SIEGE_HUM.get(), 0.5f, 0.7f);
    }

    /** Schedule a positional sound for every player in range of the level, delayed by their distance. */
    private static void farSound(ServerLevel level, double x, double y, double z, long at,
                                 SoundEvent sound, float volume, float pitch) {
        int range = CommonConfig.siegeSoundRange.get();
        for (ServerPlayer p : level.m_6907_()) {
            // Players beyond SIEGE_SOUND_RANGE get nothing. Each player in range gets an own echo,
            // so the delay matches that player's distance.
            double d = Math.sqrt(p.m_20275_(x, y, z));
            if (d > range) continue;
            // The delay is the distance divided by 17, truncated. A player 170 blocks away hears
            // it 10 ticks later; anyone under 17 blocks hears it with no delay.
            long delay = (long) (d / SOUND_BLOCKS_PER_TICK);
            ECHOES.add(new Echo(level.m_46472_(), p.m_20148_(), x, y, z, at + delay, sound, volume, pitch));
        }
    }

    /** Release every echo whose travel time has elapsed. */
    private static void playEchoes(MinecraftServer server, long now) {
        if (ECHOES.isEmpty()) return;
        Iterator<Echo> it = ECHOES.iterator();
        while (it.hasNext()) {
            Echo e = it.next();
            if (now < e.at) continue;
            // The echo is removed before the level lookup, so an echo whose level is gone is
            // dropped rather than retried.
            it.remove();
            ServerLevel lvl = server.m_129880_(e.dim);
            if (lvl == null) continue;
            if (e.listener == null) {
                lvl.m_6263_(null, e.x, e.y, e.z, e.sound, SoundSource.BLOCKS, e.volume, e.pitch);
            } else {
                ServerPlayer p = server.m_6846_().m_11259_(e.listener);
                if (p != null && p.m_9236_().m_46472_().equals(e.dim)) {   // only if still in the same dimension
                    // A sound not found in the Forge registry is sent as a direct holder.
                    Holder<SoundEvent> holder = ForgeRegistries.SOUND_EVENTS.getHolder(e.sound)
                            .orElse(Holder.m_205709_(e.sound));
                    p.f_8906_.m_9829_(new ClientboundSoundPacket(
                            holder, SoundSource.BLOCKS, e.x, e.y, e.z, e.volume, e.pitch, lvl.m_213780_().m_188505_()));
                }
            }
        }
    }

    /**
     * The visible side of a shell hit, placed on the zone face nearest the blast: particles and
     * debris thrown outward from that face, impact sounds, a {@link WardHitPacket} to players in
     * range and a distance-delayed screen quake.
     */
    private static void hitEffects(ServerLevel lvl, double x, double y, double z, CoreRecord target) {
        // Project the hit onto the nearest face of the zone.
        int h = ZoneMath.halfExtent(target.zoneSize);
        double minX = target.pos.m_123341_() - h, maxX = target.pos.m_123341_() + h + 1;
        double minZ = target.pos.m_123343_() - h, maxZ = target.pos.m_123343_() + h + 1;
        double dW = Math.abs(x - minX), dE = Math.abs(x - maxX);
        double dN = Math.abs(z - minZ), dS = Math.abs(z - maxZ);
        double min = Math.min(Math.min(dW, dE), Math.min(dN, dS));
        // Ties pick an X face first, west before east, and otherwise north before south. nx and nz
        // then hold the outward normal of the chosen face.
        boolean axisX = min == dW || min == dE;
        float hx = (float) (axisX ? (min == dW ? minX : maxX) : x);
        float hz = (float) (axisX ? z : (min == dN ? minZ : maxZ));
        float hy = (float) y;
        double nx = axisX ? (min == dW ? -1 : 1) : 0, nz = axisX ? 0 : (min == dN ? -1 : 1);

        lvl.m_8767_(ParticleTypes.f_175830_, hx, hy, hz, 120, 0.3, 3.0, 0.3, 0.6);
        lvl.m_8767_(ParticleTypes.f_123810_, hx, hy, hz, 40, 0.2, 2.0, 0.2, 0.1);
        lvl.m_8767_(ParticleTypes.f_123747_, hx, hy, hz, 1, 0, 0, 0, 0);
        lvl.m_8767_(ParticleTypes.f_235902_, hx, hy, hz, 1, 0, 0, 0, 0);

        // Debris thrown outward along the face normal, spread along the face.
        for (int i = 0; i < 48; i++) {
            double spread = 0.55;
            // With a particle count of zero, the three spread values are sent as the particle's
            // motion, scaled by the last argument.
            double vx = nx * (0.6 + lvl.f_46441_.m_188500_() * 0.9) + (lvl.f_46441_.m_188500_() - 0.5) * spread * (axisX ? 0 : 1);
            double vz = nz * (0.6 + lvl.f_46441_.m_188500_() * 0.9) + (lvl.f_46441_.m_188500_() - 0.5) * spread * (axisX ? 1 : 0);
            double vy = (lvl.f_46441_.m_188500_() - 0.35) * 0.8;   // mostly upward, a few downward
            // The sideways component is then redrawn with a wider spread of ±0.6.
            if (axisX) vz = (lvl.f_46441_.m_188500_() - 0.5) * 1.2; else vx = (lvl.f_46441_.m_188500_() - 0.5) * 1.2;
            lvl.m_8767_(i % 3 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175830_,
                    hx, hy + (lvl.f_46441_.m_188500_() - 0.5) * 2.0, hz, 0, vx, vy, vz, 0.35);
        }

        BlockPos at = BlockPos.m_274561_(hx, hy, hz);
        lvl.m_5594_(null, at, SoundEvents.f_11738_, SoundSource.BLOCKS, 3f, 0.4f);
        lvl.m_5594_(null, at, SoundEvents.f_12376_, SoundSource.BLOCKS, 2f, 0.5f);

        WardHitPacket pkt = new WardHitPacket(hx, hy, hz, axisX, target.wardTier,
                target.pos.m_123341_(), target.pos.m_123343_(), target.zoneSize);
        // Hit packets reach at least 256 blocks, even if the sound range is set smaller.
        int range = Math.max(256, CommonConfig.siegeSoundRange.get());
        for (ServerPlayer p : lvl.m_6907_()) {
            double d = Math.sqrt(p.m_20275_(hx, hy, hz));
            if (d < range) EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            // Screen quake: full strength inside the zone, fading out to 48 blocks outside it.
            boolean insideZone = ZoneMath.contains(target.pos, target.zoneSize, p.m_20185_(), p.m_20189_());
            // Example: 24 blocks outside gives 0.5. Because of the 0.05 cut below, the quake stops
            // at about 45.6 blocks.
            float strength = insideZone ? 1.0f : (float) Math.max(0, 1.0 - d / 48.0);
            if (strength > 0.05f) {   // the quake travels at sound speed; a distant player feels it late
                // Inside the zone there is no delay. Outside, the delay is d/17 ticks, the same
                // rate as SOUND_BLOCKS_PER_TICK, so 34 blocks gives 2 ticks.
                long delay = insideZone ? 0L : (long) (d / 17.0);
                EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                        new WardQuakePacket(strength, 36, (int) delay));
            }
        }
    }

    /** No collision shape and no fluid at {@code p}. */
    private static boolean open(ServerLevel level, BlockPos p) {
        // Both the collision shape and the fluid state must be empty, so water or lava is not
        // open.
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_6425_(p).m_76178_();
    }

    /** Room for a standing body: open here and one up, solid block beneath. */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        // Solid ground means a non-empty collision shape in the block below the feet.
        return open(level, feet) && open(level, feet.m_7494_())
                && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
    }

    /**
     * The nearest standable height for a push landing at {@code feet}, searching up to 48 blocks,
     * trying above before below at each step; falls back to the surface height.
     */
    private static double safeY(ServerLevel level, BlockPos feet) {
        // At each distance the spot above is tried before the one below, so 1 up beats 1 down. If
        // nothing is found within 48 blocks, the surface height is used.
        for (int d = 1; d <= 48; d++) {
            if (standable(level, feet.m_6630_(d))) return feet.m_123342_() + d;
            // Downward steps stay above the level's minimum build height.
            if (feet.m_123342_() - d > level.m_141937_() && standable(level, feet.m_6625_(d))) {
                return feet.m_123342_() - d;
            }
        }
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet).m_123342_();
    }

    /**
     * Enforce the wall against entities. Vehicles approaching from outside are stopped at the wall
     * (primed TNT carts are defused). Other intruders inside the zone are deflected back out, and
     * primed TNT is defused, unless the responsible player may pass.
     */
    private static void deflectIntruders(MinecraftServer server, EmcRegistry registry, long now) {
        boolean projectiles = CommonConfig.blockProjectiles.get();
        for (var en : nearShells(server, registry, now).entrySet()) {
            CoreRecord c = en.getKey();
            ServerLevel level = server.m_129880_(c.dimension);
            if (level == null) continue;
            for (Entity e : en.getValue()) {
                // The entity is checked again because it can sit under several zones, and handling
                // it for an earlier zone this tick may have removed it. A box margin of 2 covers
                // the 1.5-block edge band used for vehicles.
                if (!e.m_6084_() || !isIntruderType(e, projectiles) || !inBox(c, e, 2)) continue;
                boolean inside = ZoneMath.contains(c.pos, c.zoneSize, e.m_20185_(), e.m_20189_());
                if (e instanceof AbstractMinecart || e instanceof Boat) {
                    // Vehicles are handled only from outside, while closing on the wall; one
                    // already inside is left alone. A rider or placer who may pass lets it
                    // through.
                    if (inside || !approachingWall(c, e) || riderPasses(c, e) || passes(c, responsible(e))) continue;
                    // A primed TNT cart is removed rather than stopped, so it cannot go off at the
                    // wall.
                    if (e instanceof MinecartTNT cart && cart.m_38695_()) { defuse(level, e); continue; }
                    stopAtWall(level, e, c);
                    continue;
                }
                if (!inside) continue;
                UUID who = responsible(e);
                // With no responsible player, an entity inside is thrown out only while it moves
                // inward across an edge band. Things resting, or moving outward, inside the zone
                // are left alone.
                boolean allowed = who != null ? passes(c, who) : !crossingEdge(c, e);
                // A projectile that has come to rest is left alone.
                if (allowed || (e instanceof Projectile && e.m_20184_().m_82556_() <= 0.0001)) continue;
                // Primed TNT inside is removed rather than thrown back.
                if (e instanceof PrimedTnt || (e instanceof MinecartTNT cart && cart.m_38695_())) { defuse(level, e); }
                else deflect(level, e, c);
            }
        }
    }

    /**
     * Items lying just outside a shell: every {@code WARD_ITEM_CLEAN_SECONDS} those within the clean
     * radius are removed, and every 5 ticks those touching the wall are pushed away from it.
     */
    private static void groundItems(MinecraftServer server, EmcRegistry registry, long now) {
        boolean push = now % 5 == 0 && CommonConfig.itemPush.get();
        long every = CommonConfig.itemCleanupSeconds.get() * 20L;
        boolean clean = every > 0 && now % every == 0;
        if (!push && !clean) return;
        int radius = Math.min(CommonConfig.itemCleanupRadius.get(), 16);
        for (var en : nearShells(server, registry, now).entrySet()) {
            CoreRecord c = en.getKey();
            int h = ZoneMath.halfExtent(c.zoneSize);
            for (Entity ent : en.getValue()) {
                if (!(ent instanceof ItemEntity item) || !item.m_6084_()) continue;
                double d = distanceToZone(c, item.m_20185_(), item.m_20189_());
                if (d <= 0) continue;   // inside the zone
                if (clean && d <= radius) {
                    item.m_146870_();
                    continue;
                }
                if (push && d < 1) {
                    double nx = Mth.m_14008_(item.m_20185_(), c.pos.m_123341_() - h, c.pos.m_123341_() + h + 1);
                    double nz = Mth.m_14008_(item.m_20189_(), c.pos.m_123343_() - h, c.pos.m_123343_() + h + 1);
                    Vec3 away = new Vec3(item.m_20185_() - nx, 0, item.m_20189_() - nz);
                    if (away.m_82556_() > 1e-6) {
                        away = away.m_82541_().m_82490_(0.3);
                        item.m_20334_(away.f_82479_, Math.max(item.m_20184_().f_82480_, 0.15), away.f_82481_);
                        item.f_19864_ = true;
                    }
                }
            }
        }
    }

    /** An entity type the shell handles at all (projectiles only when the fence is on). */
    private static boolean isIntruderType(Entity e, boolean projectiles) {
        if (e instanceof Projectile) return projectiles;
        return e instanceof AbstractMinecart || e instanceof Boat || e instanceof ItemEntity
                || e instanceof PrimedTnt || e instanceof FallingBlockEntity;
    }

    /** The player responsible for an entity: a projectile's, item's or TNT's owner, or a vehicle's placer. */
    @org.jetbrains.annotations.Nullable
    private static UUID responsible(Entity e) {
        if (e instanceof Projectile p
                && p.m_19749_() instanceof ServerPlayer sp) return Identity.uuid(sp);
        if (e instanceof ItemEntity it && it.m_19749_() instanceof ServerPlayer sp) return Identity.uuid(sp);
        if (e instanceof PrimedTnt t && t.m_19749_() instanceof ServerPlayer sp) return Identity.uuid(sp);
        if (e instanceof AbstractMinecart || e instanceof Boat) {
            return e.getPersistentData().m_128403_(TAG_PLACER) ? e.getPersistentData().m_128342_(TAG_PLACER) : null;
        }
        return null;
    }

    /** True when any rider of {@code vehicle} is a player who may pass this zone. */
    private static boolean riderPasses(CoreRecord c, Entity vehicle) {
        for (Entity rider : vehicle.m_20197_()) {
            if (rider instanceof ServerPlayer sp && passes(c, Identity.uuid(sp))) return true;
        }
        return false;
    }

    /** The entity is just outside the zone, within the edge band, and moving toward it. */
    private static boolean approachingWall(CoreRecord c, Entity e) {
        double d = distanceToZone(c, e.m_20185_(), e.m_20189_());
        if (d <= 0 || d > EDGE_BAND) return false;
        Vec3 v = e.m_20184_();
        // A horizontal squared speed under 1e-4, that is under 0.01 blocks per tick, counts as
        // standing still.
        if (v.m_165925_() < 1e-4) return false;
        // The distance one motion step ahead is compared with the current one. Example: 1.0
        // outside and moving 0.4 straight at the wall gives 0.6, which counts as approaching.
        return distanceToZone(c, e.m_20185_() + v.f_82479_, e.m_20189_() + v.f_82481_) < d;
    }

    /**
     * Stop a vehicle at the wall: riders who may not pass are dismounted with a message, the vehicle
     * is set back to the edge band and its horizontal motion zeroed.
     */
    private static void stopAtWall(ServerLevel level, Entity e, CoreRecord zone) {
        for (Entity rider : e.m_20197_()) {
            if (rider instanceof ServerPlayer sp && !passes(zone, Identity.uuid(sp))) {
                sp.m_8127_();
                sp.m_5661_(Component.m_237115_("message.elsazo.ward.vehicle_stopped"), true);
            }
        }
        int h = ZoneMath.halfExtent(zone.zoneSize);
        double minX = zone.pos.m_123341_() - h;
        double maxX = zone.pos.m_123341_() + h + 1;
        double minZ = zone.pos.m_123343_() - h;
        double maxZ = zone.pos.m_123343_() + h + 1;
        double x = e.m_20185_(), z = e.m_20189_();
        double nx = x, nz = z;
        // Only an axis on which the vehicle lies within the band is reset, to exactly 1.5 blocks
        // out; near a corner both axes move. Example: west face at 92 and x = 91.2 gives x = 90.5.
        if (x < minX && minX - x < EDGE_BAND) nx = minX - EDGE_BAND;
        else if (x > maxX && x - maxX < EDGE_BAND) nx = maxX + EDGE_BAND;
        if (z < minZ && minZ - z < EDGE_BAND) nz = minZ - EDGE_BAND;
        else if (z > maxZ && z - maxZ < EDGE_BAND) nz = maxZ + EDGE_BAND;
        e.m_6034_(nx, e.m_20186_(), nz);
        e.m_20334_(0, Math.min(0, e.m_20184_().f_82480_), 0);   // dead stop; only downward motion is kept
        e.f_19864_ = true;
        level.m_8767_(ParticleTypes.f_175830_, nx, e.m_20186_() + 0.5, nz, 8, 0.2, 0.2, 0.2, 0.15);
        level.m_5594_(null, BlockPos.m_274561_(nx, e.m_20186_(), nz), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.4f, 2f);
    }

    /** Whether {@code e} is within the edge band just inside a wall and moving inward across it. */
    private static boolean crossingEdge(CoreRecord c, Entity e) {
        int h = ZoneMath.halfExtent(c.zoneSize);
        double minX = c.pos.m_123341_() - h, maxX = c.pos.m_123341_() + h + 1;
        double minZ = c.pos.m_123343_() - h, maxZ = c.pos.m_123343_() + h + 1;
        double x = e.m_20185_(), z = e.m_20189_();
        Vec3 v = e.m_20184_();
        if (v.m_165925_() < 1e-4) return false;   // stationary at the wall is not crossing it
        // Distances here are measured from inside each face. Only inward motion above 0.005 blocks
        // per tick within 1.5 blocks of that face counts.
        if (x - minX < EDGE_BAND && v.f_82479_ > 0.005) return true;   // through the west wall
        if (maxX - x < EDGE_BAND && v.f_82479_ < -0.005) return true;
        if (z - minZ < EDGE_BAND && v.f_82481_ > 0.005) return true;
        return maxZ - z < EDGE_BAND && v.f_82481_ < -0.005;
    }

    /** Remove TNT that reached the wall, with particles and sounds. */
    private static void defuse(ServerLevel level, Entity e) {
        level.m_8767_(ParticleTypes.f_123796_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 20, 0.4, 0.4, 0.4, 0.05);
        level.m_8767_(ParticleTypes.f_175830_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 16, 0.3, 0.3, 0.3, 0.2);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11937_, SoundSource.BLOCKS, 1f, 0.8f);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.6f, 1.8f);
        e.m_146870_();
    }

    /**
     * Throw an intruding entity back out through the nearest face with damped, outward motion.
     * Riders who may not pass are dismounted; a deflected projectile earns the zone owner the
     * "deflect" advancement.
     */
    private static void deflect(ServerLevel level, Entity e, CoreRecord zone) {
        int h = ZoneMath.halfExtent(zone.zoneSize);
        double minX = zone.pos.m_123341_() - h, maxX = zone.pos.m_123341_() + h + 1;
        double minZ = zone.pos.m_123343_() - h, maxZ = zone.pos.m_123343_() + h + 1;
        double x = e.m_20185_(), z = e.m_20189_();
        double dWest = x - minX, dEast = maxX - x, dNorth = z - minZ, dSouth = maxZ - z;
        // Ties pick west, then east, then north, then south.
        double min = Math.min(Math.min(dWest, dEast), Math.min(dNorth, dSouth));
        Vec3 v = e.m_20184_();
        // Vehicles are set further out from the wall than small entities.
        double gap = e instanceof AbstractMinecart || e instanceof Boat ? 1.2 : 0.3;
        double nx = x, nz = z, vx = v.f_82479_, vz = v.f_82481_;
        // Motion along the exit axis is forced outward at 60% of its size. Example: moving east at
        // 0.5 near the west face leaves at -0.3. The other horizontal axis keeps its motion.
        if (min == dWest)       { nx = minX - gap; vx = -Math.abs(vx) * 0.6; }
        else if (min == dEast)  { nx = maxX + gap; vx = Math.abs(vx) * 0.6; }
        else if (min == dNorth) { nz = minZ - gap; vz = -Math.abs(vz) * 0.6; }
        else                    { nz = maxZ + gap; vz = Math.abs(vz) * 0.6; }
        for (Entity rider : e.m_20197_()) {
            if (rider instanceof ServerPlayer sp && !passes(zone, Identity.uuid(sp))) sp.m_8127_();
        }
        e.m_6034_(nx, e.m_20186_(), nz);
        e.m_20334_(vx, v.f_82480_ * 0.6, vz);
        e.f_19864_ = true;
        level.m_8767_(ParticleTypes.f_175830_, nx, e.m_20186_(), nz, 14, 0.15, 0.15, 0.15, 0.25);
        level.m_8767_(ParticleTypes.f_123810_, nx, e.m_20186_(), nz, 3, 0.1, 0.1, 0.1, 0.02);
        level.m_5594_(null, BlockPos.m_274561_(nx, e.m_20186_(), nz), SoundEvents.f_144243_, SoundSource.BLOCKS, 0.9f, 1.8f);
        level.m_5594_(null, BlockPos.m_274561_(nx, e.m_20186_(), nz), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.4f, 2f);
        if (e instanceof Projectile) {
            ServerPlayer owner = Identity.find(level.m_7654_(), zone.owner);
            if (owner != null) Advancements.grant(owner, "deflect");
        }
    }

    /** Nudge a player standing just outside a foreign shielded zone away from its wall. */
    private static void repel(ServerPlayer p, CoreRecord zone) {
        int h = ZoneMath.halfExtent(zone.zoneSize);
        double minX = zone.pos.m_123341_() - h, maxX = zone.pos.m_123341_() + h + 1;
        double minZ = zone.pos.m_123343_() - h, maxZ = zone.pos.m_123343_() + h + 1;
        double x = p.m_20185_(), z = p.m_20189_();
        double vx = 0, vz = 0;
        // Only an axis the player is strictly beyond gets a push, so at a corner the push is
        // diagonal. A player inside the box on both axes gets none, since pushOut handles being
        // inside.
        if (x < minX) vx = -REPEL_SPEED;
        else if (x > maxX) vx = REPEL_SPEED;
        if (z < minZ) vz = -REPEL_SPEED;
        else if (z > maxZ) vz = REPEL_SPEED;
        if (vx == 0 && vz == 0) return;
        // A riding player moves with the vehicle, so the vehicle takes the push and keeps its own
        // vertical motion.
        if (p.m_20159_()) {
            Entity vehicle = p.m_20202_();
            if (vehicle != null) {
                vehicle.m_20334_(vx, vehicle.m_20184_().f_82480_, vz);
                vehicle.f_19864_ = true;
            }
        } else {
            // Upward motion is never below 0.05, which gives a small lift when the player is still
            // or falling.
            p.m_20334_(vx, Math.max(p.m_20184_().f_82480_, 0.05), vz);
            p.f_19864_ = true;
        }
    }

    /**
     * Move a player who is inside a shielded zone out past the nearest edge, onto standable ground,
     * dismounting them first, with a rate-limited warning.
     */
    private static void pushOut(ServerPlayer p, CoreRecord zone, long now) {
        int h = ZoneMath.halfExtent(zone.zoneSize);
        double minX = zone.pos.m_123341_() - h, maxX = zone.pos.m_123341_() + h + 1;
        double minZ = zone.pos.m_123343_() - h, maxZ = zone.pos.m_123343_() + h + 1;
        double x = p.m_20185_(), z = p.m_20189_();
        double dWest = x - minX, dEast = maxX - x, dNorth = z - minZ, dSouth = maxZ - z;
        double min = Math.min(Math.min(dWest, dEast), Math.min(dNorth, dSouth));
        double nx = x, nz = z;
        // The player lands 1.5 blocks past the nearest face, with the same tie order as deflect.
        // Example: faces at 92 and 109 with the player at x = 93 gives x = 90.5.
        if (min == dWest) nx = minX - 1.5;
        else if (min == dEast) nx = maxX + 1.5;
        else if (min == dNorth) nz = minZ - 1.5;
        else nz = maxZ + 1.5;
        // The dismount comes before the teleport, so only the player moves and the vehicle stays
        // where it is.
        if (p.m_20159_()) p.m_8127_();
        double ny = p.m_20186_();
        BlockPos feet = BlockPos.m_274561_(nx, ny, nz);
        // safeY is searched only when the spot at the current height is not standable.
        if (!standable(p.m_284548_(), feet)) ny = safeY(p.m_284548_(), feet);
        p.f_8906_.m_9774_(nx, ny, nz, p.m_146908_(), p.m_146909_());
        // Clear fall distance and horizontal motion so the push does no harm.
        p.f_19789_ = 0;
        p.m_20334_(0, p.m_20184_().f_82480_, 0);
        p.f_19864_ = true;
        // At most one warning every two seconds per player.
        Long last = PUSH_MESSAGE_AT.get(p.m_20148_());
        // The first push always warns. After that a warning needs more than 40 ticks since the
        // last one.
        if (last == null || now - last > 40) {
            PUSH_MESSAGE_AT.put(p.m_20148_(), now);
            p.m_5661_(Component.m_237115_("message.elsazo.ward.blocked"), true);
            p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.6f, 1.6f);
            p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12410_, SoundSource.BLOCKS, 0.5f, 0.7f);
            // A puff of particles where they hit the wall.
            p.m_284548_().m_8767_(ParticleTypes.f_175830_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 12, 0.4, 0.6, 0.4, 0.15);
        }
    }

    /**
     * The nearest shielded zone, not owned by {@code attacker}, within {@code SIEGE_CHARGE_RANGE}
     * blocks of {@code (x,z)} — the zone a siege charge there would hit — or {@code null}.
     */
    @org.jetbrains.annotations.Nullable
    public static CoreRecord siegeTarget(MinecraftServer server, ResourceKey<Level> dim, double x, double z,
                                         @org.jetbrains.annotations.Nullable UUID attacker) {
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();
        CoreRecord target = null;
        double best = Double.MAX_VALUE;
        // The lookup may return zones beyond the range, so the distance is checked again below. A
        // null attacker excludes no owner.
        for (CoreRecord c : registry.coresNear(dim, x, z, CommonConfig.siegeChargeRange.get())) {
            if (c.dimension.equals(dim) && isShielded(c, now) && !c.owner.equals(attacker)) {
                double d = distanceToZone(c, x, z);
                if (d <= CommonConfig.siegeChargeRange.get() && d < best) { best = d; target = c; }
            }
        }
        return target;
    }

    /**
     * Detonate a siege charge at {@code pos}: damage the nearest reachable shield, breaching it at
     * zero. Returns the message for the placer, or {@code null} when nothing was hit.
     */
    @org.jetbrains.annotations.Nullable
    public static Component detonate(ServerLevel level, BlockPos pos,
                                     @org.jetbrains.annotations.Nullable UUID attacker,
                                     @org.jetbrains.annotations.Nullable ServerPlayer placer) {
        MinecraftServer server = level.m_7654_();
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();
        double x = pos.m_123341_() + 0.5, z = pos.m_123343_() + 0.5;
        CoreRecord target = siegeTarget(server, level.m_46472_(), x, z, attacker);
        // The charge fires either way; the boom says whether it hit something shielded.
        boom(level, pos, target != null);
        if (target == null) return null;
        // The boom, hum included, has already played. The protected zone takes no damage and its
        // HP is untouched; the placer is told how long protection lasts.
        if (NewPlayerShield.active(target, now)) return Component.m_237110_("message.elsazo.siege.new_player",
                new Object[]{CoreService.formatTicks(target.newPlayerShieldUntil - now)});
        // Shell-hit effects come after the new-player check, so a protected zone never shows a
        // hit.
        hitEffects(level, x, pos.m_123342_() + 1.0, z, target);

        // The cap is read before damage, and both messages show it.
        long max = maxHp(server, target);
        boolean offline = offlineProtected(target, now);
        // Clamped at zero, so the breach test below sees exactly 0.
        target.wardHp = Math.max(0L, target.wardHp - siegeDamage(offline));
        registry.m_77762_();

        CoreService.messageOwner(server, target.owner,
                Component.m_237110_("message.elsazo.ward.under_siege", new Object[]{target.wardHp, max})
                        .m_130940_(ChatFormatting.RED));
        // Alert the owner wherever they are.
        ServerPlayer victim = Identity.find(server, target.owner);
        if (victim != null) {
            victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12209_.m_203334_(),
                    SoundSource.PLAYERS, 1f, 0.5f);
        }
        // Without a placer the logs show "?". The leaderboard still counts the attacker uuid,
        // while the advancement needs the placer.
        String who = placer == null ? "?" : placer.m_36316_().getName();
        RaidLog.log(server, target.owner, RaidLog.Type.HIT, who, target.wardHp + " / " + max, pos);
        GuildPerks.wardHit(server, target, pos);
        if (target.wardHp <= 0) {
            RaidLog.log(server, target.owner, RaidLog.Type.BREACH, who, "", pos);
            if (attacker != null) Leaderboard.count(server, attacker, Leaderboard.Stat.BREACHES);
            // While this tick lies ahead, isShielded is false and the zone is open. HP stays 0
            // until tick reseals it at full once the window ends. The carry is cleared so leftover
            // fractions do not carry into the new shell.
            target.wardBreachedUntilTick = now + breachWindow(target.wardTier);
            target.wardRegenCarry = 0;
            registry.m_77762_();
            if (target.camouflage) CamoTracker.refresh(server);
            level.m_8767_(ParticleTypes.f_123812_, x, pos.m_123342_() + 1, z, 3, 2.0, 2.0, 2.0, 0.0);
            level.m_8767_(ParticleTypes.f_123810_, x, pos.m_123342_() + 1, z, 160, 5, 4, 5, 0.2);
            level.m_5594_(null, pos, SoundEvents.f_12377_.m_203334_(), SoundSource.BLOCKS, 3f, 0.5f);
            level.m_5594_(null, pos, SoundEvents.f_12555_, SoundSource.BLOCKS, 2f, 0.6f);
            farSound(level, x, pos.m_123342_() + 1, z, now + 12, ModSounds.SIEGE_SHATTER.get(), 1f, 0.9f);
            farSound(level, x, pos.m_123342_() + 1, z, now + 40, ModSounds.SIEGE_THUNDER.get(), 0.8f, 0.4f);

            registry.audit("ward of " + target.owner + " breached by " + who);
            CoreService.messageOwner(server, target.owner,
                    Component.m_237110_("message.elsazo.ward.breached",
                            new Object[]{CoreService.formatTicks(breachWindow(target.wardTier))})
                            .m_130940_(ChatFormatting.DARK_RED));
            // Server-wide breach announcement, only when enabled and on a dedicated server.
            if (CommonConfig.breachBroadcast.get() && server.m_6982_()) {
                Component msg = Component.m_237110_("message.elsazo.ward.broadcast",
                        new Object[]{Identity.name(server, target.owner), who}).m_130940_(ChatFormatting.GOLD);
                server.m_6846_().m_240416_(msg, false);
            }
            if (placer != null) Advancements.grant(placer, "breach");
            return Component.m_237110_("message.elsazo.siege.breached",
                    new Object[]{CoreService.formatTicks(breachWindow(target.wardTier))});
        }
        return Component.m_237110_(offline ? "message.elsazo.siege.hit_offline" : "message.elsazo.siege.hit",
                new Object[]{target.wardHp, max});
    }

    /** Distance from a point to a cored zone's edge — zero when inside. */
    public static double distanceToZone(CoreRecord c, double x, double z) {
        int h = ZoneMath.halfExtent(c.zoneSize);
        // These are the same bounds as inBox. Example: a point at x = 111 within the zone's z
        // range is 2.0 away, and any point in the box, faces included, is 0.
        double dx = Math.max(Math.max(c.pos.m_123341_() - h - x, 0), x - (c.pos.m_123341_() + h + 1));
        double dz = Math.max(Math.max(c.pos.m_123343_() - h - z, 0), z - (c.pos.m_123343_() + h + 1));
        return Math.sqrt(dx * dx + dz * dz);
    }
}
