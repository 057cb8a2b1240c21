package dev.elsazo.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneState;
import dev.elsazo.stellar.guard.SentryGolem;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Ward self-defense. While a zone's ward is armed ({@link #isArmed}), players who recently provoked
 * it ({@link #addViewer}) and stand outside the zone within {@link #MAX_DISTANCE} blocks are
 * periodically knocked back and struck by lightning from the zone edge, paid for out of the owner's
 * EMC and daily budget. Siege blocks reported through {@link #queueZap} are destroyed by a bolt.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class WardDefense {

    /** Horizontal distance (blocks) outside the zone within which viewers are struck. */
    public static final int MAX_DISTANCE = 30;
    /** Ticks a provocation keeps the ward hostile to a player. */
    public static final long VIEW_DURATION = 6000L;
    /** Ticks a struck player is reported by {@link #isOnCooldown}. */
    public static final long HIT_COOLDOWN = 100L;

    /**
     * Players struck per pulse, by tier; the nearest are chosen first (paying per target).
     */
    public static final int[] MAX_TARGETS_BY_TIER = {0, 1, 2, 3, 4};

    /**
     * Ticks between pulses that hit someone, by tier.
     */
    public static final int[] TICK_COOLDOWNS = {0, 60, 60, 40, 40};

    /** Knockback strength by tier; divided by {@link #KNOCKBACK_SCALE} into horizontal velocity. */
    public static final double[] KNOCKBACK_BY_TIER = {0.0, 4.0, 6.0, 8.0, 10.0};

    /** Ticks after a zap before the owner's next zap, by tier. */
    public static final int[] RECHARGE_BY_TIER = {0, 400, 300, 200, 120};

    /** Per-tier bolt colour (RGB; alpha is added when drawn). */
    public static final int[] TIER_COLORS = {0x62E6FF, 0x62E6FF, 0x3D7BFF, 0xA86CF0, 0x7A34F0};

    /** EMC paid per strike, by tier; a zap costs five times this. */
    public static final long[] EMC_COST_BY_TIER = {0, 50_000L, 100_000L, 200_000L, 400_000L};

    public static final int MAX_LEVEL = 5;
    /** EMC steps, ascending. */
    public static final long[] EMC_UNITS = {5_000_000L, 10_000_000L, 25_000_000L, 50_000_000L,
            100_000_000L, 250_000_000L, 500_000_000L, 1_000_000_000L, 5_000_000_000L};
    /** Length of a budget window, in milliseconds. */
    public static final long ONE_DAY_MS = 86_400_000L;

    /** Values returned by {@link #getState}. */
    public static final int STATE_OFF = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_QUIET = 2;

    /** Divides {@link #KNOCKBACK_BY_TIER} into horizontal velocity; see {@link #strikeIntruder}. */
    static final double KNOCKBACK_SCALE = 7.3;
    /** Vertical velocity given on each strike (see {@link #strikeIntruder}). */
    static final double LIFT_VELOCITY = 0.45;

    /** owner uuid -> (player uuid -> expiry tick). */
    private static final Map<UUID, Map<UUID, Long>> viewExpiry =
            TrackedCollections.registerMap(new HashMap<>());
    /** player uuid -> tick their strike cooldown ends. */
    private static final Map<UUID, Long> hitCooldowns =
            TrackedCollections.registerMap(new HashMap<>());
    /** owner uuid -> earliest tick of the next pulse. */
    private static final Map<UUID, Long> nextPulse =
            TrackedCollections.registerMap(new HashMap<>());
    /** owner uuid -> earliest tick of the next zap. */
    private static final Map<UUID, Long> nextRecharge =
            TrackedCollections.registerMap(new HashMap<>());
    /** A siege block waiting to be zapped (re-checked and paid for when it actually fires). */
    private record PendingZap(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                              BlockPos pos, UUID owner, @Nullable UUID shooter) {}
    /**
     * The same block can be queued several times. After one zap destroys it, the other entries are
     * dropped on the next pass because the block entity is gone.
     */
    private static final java.util.List<PendingZap> pendingZaps =
            TrackedCollections.registerCollection(new java.util.ArrayList<>());
    /** Owners whose defence could not pay: the notice is sent once. Cleared when they can pay
     *  again, when the defence is off or gone, or by {@link #forgetOwner}. */
    private static final java.util.Set<UUID> quietWards =
            TrackedCollections.registerCollection(new java.util.HashSet<>());

    private WardDefense() {}

    /**
     * Whether this ward is currently hostile: switched on, not just let go cold
     * ({@link ZoneState#wardTier} {@code <= 0}), has durability left, and out of its repair cooling-off
     * period.
     */
    public static boolean isArmed(ZoneState state, long now) {
        return state.defense
                && state.wardTier > 0
                && state.wardHp > 0
                && !WardGuard.isCoolingDown(state, now);
    }

    /**
     * The ward's defense state in one number (STATE_* above).
     * QUIET means armed but unable to pay.
     */
    public static int getState(ZoneState state, long now) {
        if (!isArmed(state, now)) return STATE_OFF;
        return quietWards.contains(state.ownerId) ? STATE_QUIET : STATE_ACTIVE;
    }

    // ---- Paid drain ----

    /** Every EMC a player can draw on at will: their transmutation pool plus the bank. */
    static java.math.BigInteger getTotalEmc(net.minecraft.server.MinecraftServer server, UUID owner) {
        return dev.elsazo.projecte.EmcKnowledgeManager.getEmcOf(server, owner)
                .add(dev.elsazo.data.ZoneManager.get(server).getBankEmc(owner));
    }

    /** Budget still spendable this window. The stored spend is expired lazily and keeps its value
     *  until the owner next spends. */
    public static long getRemainingBudget(ZoneState state, long now) {
        // defWindow is the epoch millisecond the window ends, and 0 means no window has started.
        // Once it has passed, the stored spend counts as 0 without being reset. For example, a
        // budget of 1,000,000 with 800,000 spent leaves 200,000 until the window ends, then
        // 1,000,000.
        long spent = state.defWindow != 0 && now >= state.defWindow ? 0 : state.defSpent;
        return Math.max(0, state.defBudget - spent);
    }

    /** Milliseconds until the budget window rolls over, 0 when no window is running. */
    public static long getBudgetResetDelay(ZoneState state, long now) {
        return state.defWindow == 0 || now >= state.defWindow ? 0 : state.defWindow - now;
    }

    /**
     * Charges {@code cost} against the budget and the owner's EMC, or goes quiet (loudly, once)
     * when the defense cannot pay. The budget is checked before the balance.
     */
    static boolean trySpend(net.minecraft.server.MinecraftServer server, ZoneState state, long cost) {
        // Budget windows run on wall-clock milliseconds, unlike the tick-based viewer, pulse and
        // recharge timers in this class.
        long now = System.currentTimeMillis();
        if (getRemainingBudget(state, now) < cost) {
            // The delay is in milliseconds and is divided by 50 to get ticks for formatDuration
            // (20 ticks per second). For example, one hour is 3,600,000 ms, or 72,000 ticks.
            sendQuietNotice(server, state, net.minecraft.network.chat.Component.m_237110_(
                    "message.elsazo.ward_defense.budget_used", formatEmc(state.defBudget),
                    CoreActions.formatDuration(getBudgetResetDelay(state, now) / 50)));
            return false;
        }
        java.math.BigInteger price = java.math.BigInteger.valueOf(cost);
        if (getTotalEmc(server, state.ownerId).compareTo(price) < 0) {
            sendQuietNotice(server, state,
                    net.minecraft.network.chat.Component.m_237115_("message.elsazo.ward_defense.starved"));
            return false;
        }
        dev.elsazo.projecte.EmcKnowledgeManager.addEmc(server, state.ownerId, price.negate());
        // A new 24-hour window opens at the first successful spend after the old one ends, not on
        // a fixed schedule. That is why the spend is zeroed here and not in getRemainingBudget.
        if (state.defWindow == 0 || now >= state.defWindow) {
            state.defWindow = now + ONE_DAY_MS;
            state.defSpent = 0;
        }
        state.defSpent += cost;
        dev.elsazo.data.ZoneManager.get(server).m_77762_();
        return true;
    }

    private static void sendQuietNotice(net.minecraft.server.MinecraftServer server, ZoneState state,
                                        net.minecraft.network.chat.Component reason) {
        // Set.add returns false when the owner is already quiet, so the notice and log line are
        // sent only once until the flag is cleared.
        if (!quietWards.add(state.ownerId)) return; // one notice per defence
        CoreActions.sendToPlayer(server, state.ownerId, reason
                .m_6881_().m_130940_(net.minecraft.ChatFormatting.RED));
        dev.elsazo.data.ZoneManager.get(server).log(
                "self defense of " + state.ownerId + " went quiet (out of EMC or budget)");
    }

    /** Can this defence afford one more pulse? */
    static boolean canAffordPulse(net.minecraft.server.MinecraftServer server, ZoneState state) {
        // This checks the cost of a single strike only. It decides whether a quiet ward is
        // announced as powered again, not whether a whole pulse can be paid.
        long cost = EMC_COST_BY_TIER[getTier(state)];
        return getRemainingBudget(state, System.currentTimeMillis()) >= cost
                && getTotalEmc(server, state.ownerId).compareTo(java.math.BigInteger.valueOf(cost)) >= 0;
    }

    /** 5B, 50M, 1.5M or 12,345 - how the high-numbered scales read. */
    public static String formatEmc(long emc) {
        // Only whole billions get the B form, so 1,500,000,000 reads "1500M". 1,234,567 reads
        // "1.2M", and anything under a million keeps US digit grouping, as in "12,345".
        if (emc >= 1_000_000_000L && emc % 1_000_000_000L == 0)
            return (emc / 1_000_000_000L) + "B";
        if (emc >= 1_000_000L)
            return emc % 1_000_000L == 0
                    ? (emc / 1_000_000L) + "M"
                    : String.format(java.util.Locale.US, "%.1fM", emc / 1_000_000.0);
        return String.format(java.util.Locale.US, "%,d", emc);
    }

    // ---- Viewer tracking ----

    /** Grants a fresh {@link #VIEW_DURATION} for this player on this zone, from the current tick. */
    public static void addViewer(net.minecraft.server.MinecraftServer server, UUID ownerId,
                                 net.minecraft.server.level.ServerPlayer viewer) {
        // Creative and spectator players are ignored; the owner and allies come and go freely
        if (viewer.m_7500_() || viewer.m_5833_()) return;
        // Owner and ally checks use the identity uuid, but the expiry is keyed by the entity uuid,
        // because isViewing and pulse look up the entity uuid.
        UUID vid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(viewer);
        ZoneState zone = dev.elsazo.data.ZoneManager.get(server).getZone(ownerId);
        if (zone == null || vid.equals(ownerId) || zone.getAlly(vid) != null) return;
        // A repeat provocation overwrites the expiry rather than extending it. 6000 ticks is five
        // minutes at 20 ticks per second.
        viewExpiry.computeIfAbsent(ownerId, k -> new HashMap<>())
                .put(viewer.m_20148_(),
                        dev.elsazo.data.ZoneManager.get(server).now() + VIEW_DURATION);
    }

    /** Whether this player is currently a viewer of the owner's zone. */
    public static boolean isViewing(net.minecraft.server.MinecraftServer server, UUID ownerId,
                                    net.minecraft.server.level.ServerPlayer player) {
        Map<UUID, Long> viewers = viewExpiry.get(ownerId);
        Long until = viewers == null ? null : viewers.get(player.m_20148_());
        // At the expiry tick the player no longer counts as a viewer, which matches the prune's "t
        // <= now".
        return until != null
                && dev.elsazo.data.ZoneManager.get(server).now() < until;
    }

    /** Marks the attacker as a viewer and queues a zap on the siege block at {@code pos}. */
    public static void queueZap(net.minecraft.server.level.ServerPlayer attacker,
                                net.minecraft.server.level.ServerLevel level, BlockPos pos, ZoneState state) {
        addViewer(attacker.f_8924_, state.ownerId, attacker);
        // The zap is queued even when addViewer ignored the attacker, for example a creative
        // player, the owner or an ally.
        pendingZaps.add(new PendingZap(level.m_46472_(), pos.m_7949_(), state.ownerId, attacker.m_20148_()));
    }

    /** Hurting a zone's guard marks the attacker as a viewer of that zone. */
    @SubscribeEvent
    public static void onHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getSource().m_7639_()
                instanceof net.minecraft.server.level.ServerPlayer viewer)) return;
        if (viewer.m_9236_().f_46443_) return; // server side only
        net.minecraft.world.entity.LivingEntity victim = event.getEntity();
        // Only sentries and mega bosses name an owner; hurting any other entity changes nothing
        // here.
        java.util.UUID ownerId = victim instanceof SentryGolem sentry
                ? sentry.getOwner()
                : victim instanceof MegaBossEntity mega ? mega.getOwner() : null;
        if (ownerId != null) addViewer(viewer.f_8924_, ownerId, viewer);
    }

    /** Whether this player is inside their strike cooldown. */
    public static boolean isOnCooldown(net.minecraft.server.level.ServerPlayer player) {
        // Pulses do not check this cooldown, so it only affects callers of this method.
        Long until = hitCooldowns.get(player.m_20148_());
        return until != null
                && dev.elsazo.data.ZoneManager.get(player.f_8924_).now() < until;
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Handling only the END phase runs the logic once per server tick instead of twice.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        dev.elsazo.data.ZoneManager zm = dev.elsazo.data.ZoneManager.get(server);
        long now = zm.now();

        // Once per second keeps the linear prune cheap without meaningfully delaying an expiry
        if (now % 20 == 0) {
            // Owners whose viewers have all expired are removed, so the pulse loop below skips
            // them entirely.
            viewExpiry.values().forEach(m -> m.values().removeIf(t -> t <= now));
            viewExpiry.values().removeIf(Map::isEmpty);
            hitCooldowns.values().removeIf(t -> t <= now);
            // Quiet wards resume once the owner can pay again, with a message
            for (UUID ownerId : new ArrayList<>(quietWards)) {
                ZoneState qz = zm.getZone(ownerId);
                // A ward that is deleted or switched off loses its quiet flag silently. If it is
                // armed again it starts as ACTIVE.
                if (qz == null || !qz.defense) {
                    quietWards.remove(ownerId); // gone/disarmed: nothing to resume
                } else if (canAffordPulse(server, qz)) {
                    quietWards.remove(ownerId);
                    CoreActions.sendToPlayer(server, ownerId, net.minecraft.network.chat.Component
                            .m_237115_("message.elsazo.ward_defense.powered")
                            .m_130940_(net.minecraft.ChatFormatting.AQUA));
                }
            }
        }

        // Pulse every armed zone that has viewers, paced per owner
        for (UUID ownerId : new ArrayList<>(viewExpiry.keySet())) {
            ZoneState state = zm.getZone(ownerId);
            // With no stored pacing the default of 0 lets an owner's first pulse fire at once.
            if (state == null || !isArmed(state, now) || now < nextPulse.getOrDefault(ownerId, 0L))
                continue;
            // For example, tier 3 with hits waits 40 ticks (2 s). A pulse without hits, including
            // one stopped by payment, retries after 5 ticks.
            nextPulse.put(ownerId, now + (pulseForOwner(server, state, now) > 0
                    ? TICK_COOLDOWNS[getTier(state)] : 5)); // hits -> tier cadence; none -> re-check soon
        }

        // Queued zaps: fire the due ones, drop those whose siege block is gone
        if (!pendingZaps.isEmpty()) processZaps(server, zm, now);
    }

    static int getTier(ZoneState state) {
        // The tier is clamped to 1..4, so the index-0 entries of the tier tables are never read
        // through this method. A wardTier above 4 behaves as tier 4.
        return Math.max(1, Math.min(4, state.wardTier));
    }

    private static double[] getZoneBounds(ZoneState zone) {
        // The upper bound gets +1 so the last block column is fully covered. For example, centre x
        // 100 with half 8 gives 92 to 109, which spans blocks 92..108.
        int half = ZoneGeometry.halfRange(zone.zoneSize);
        return new double[]{
                zone.pos.m_123341_() - half, zone.pos.m_123341_() + half + 1,
                zone.pos.m_123343_() - half, zone.pos.m_123343_() + half + 1};
    }

    /** Nearest horizontal point of the zone column. */
    private static Vec3 clampToZone(double[] bounds, Vec3 pos) {
        return new Vec3(
                Math.max(bounds[0], Math.min(bounds[1], pos.f_82479_)),
                pos.f_82480_,
                Math.max(bounds[2], Math.min(bounds[3], pos.f_82481_)));
    }

    /** Horizontal distance from a point to a zone's column (0 inside it). */
    private static double distanceToZone(double[] bounds, Vec3 pos) {
        // For example, with x bounds 92..109, a player at x 112 whose z lies inside the zone is
        // 3.0 away. If the player is 3 out in x and 4 out in z, the distance is 5.0.
        return Math.hypot(
                Math.max(Math.max(bounds[0] - pos.f_82479_, 0), pos.f_82479_ - bounds[1]),
                Math.max(Math.max(bounds[2] - pos.f_82481_, 0), pos.f_82481_ - bounds[3]));
    }

    public static int pulseForOwner(net.minecraft.server.MinecraftServer server, ZoneState zone, long now) {
        // Every online player is a candidate; the viewer map and the range filter narrow them
        // down.
        return pulse(server, zone, now, server.m_6846_().m_11314_());
    }

    /**
     * One pulse: up to {@link #MAX_TARGETS_BY_TIER} viewers outside the zone and within
     * {@link #MAX_DISTANCE}, with a clear line from the zone edge, each knocked back and struck.
     * Every hit is paid with {@link #EMC_COST_BY_TIER}; the pulse stops when the defence cannot pay.
     * Targets are chosen from {@code recipients}. Returns the number of hits.
     */
    public static int pulse(net.minecraft.server.MinecraftServer server, ZoneState zone, long now,
                            java.util.Collection<? extends net.minecraft.server.level.ServerPlayer> recipients) {
        net.minecraft.server.level.ServerLevel level = server.m_129880_(zone.dimension);
        Map<UUID, Long> viewers = viewExpiry.get(zone.ownerId);
        // A missing dimension or an owner without viewers ends the pulse before anything is
        // charged.
        if (level == null || viewers == null) return 0;

        double[] bounds = getZoneBounds(zone);
        List<net.minecraft.server.level.ServerPlayer> targets = new ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer player : recipients) {
            Long expiry = viewers.get(player.m_20148_());
            // Expired entries are skipped here too, because the prune only runs once a second.
            if (expiry == null || expiry <= now || player.m_9236_() != level) continue;
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) continue;
            UUID vid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
            if (vid.equals(zone.ownerId)
                    || zone.getAlly(vid) != null) continue;
            double dist = distanceToZone(bounds, player.m_20182_());
            // A distance of exactly 0, meaning on the boundary or inside, is never a target.
            if (dist <= 0 || dist > MAX_DISTANCE) continue; // inside the perimeter is not able to be hit
            targets.add(player);
        }
        // Nearest first
        targets.sort(java.util.Comparator.comparingDouble(
                p -> distanceToZone(bounds, p.m_20182_())));

        int tier = getTier(zone);
        int hits = 0;
        for (net.minecraft.server.level.ServerPlayer player : targets) {
            // Only paid hits count toward the cap, so a target behind cover makes room for the
            // next nearest one.
            if (hits >= MAX_TARGETS_BY_TIER[tier]) break;
            Vec3 to = player.m_146892_();
            // Outward from the nearest zone point; from the zone centre when that point is too close
            Vec3 towardCenter = clampToZone(bounds, to);
            Vec3 away = new Vec3(to.f_82479_ - towardCenter.f_82479_, 0, to.f_82481_ - towardCenter.f_82481_);
            // A squared length below 1.0E-4 means the player is within 0.01 blocks of the edge,
            // too close for a stable direction. The fallback measures from the centre of the
            // zone's centre block.
            if (away.m_82556_() < 1.0E-4) {
                away = new Vec3(to.f_82479_ - zone.pos.m_123341_() - 0.5, 0,
                        to.f_82481_ - zone.pos.m_123343_() - 0.5);
            }
            away = away.m_82541_();

            // The bolt starts 0.3 blocks outside the nearest zone point. Because clampToZone keeps
            // y, it also starts at the player's eye height.
            Vec3 from = towardCenter.m_82549_(away.m_82490_(0.3));
            // Any block collider on the line skips this target with no charge. Fluids do not block
            // the line.
            if (level.m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, null))
                    .m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
                continue; // hidden around the corner
            }
            // Payment happens only after the line-of-sight check. Hits already made in this pulse
            // stay paid, and a failed payment marks the ward quiet.
            if (!trySpend(server, zone, EMC_COST_BY_TIER[tier])) break; // cannot pay -> pulse ends
            strikeIntruder(level, player, from, away, tier, now);
            hits++;
        }
        return hits;
    }

    private static void strikeIntruder(net.minecraft.server.level.ServerLevel level,
                                       net.minecraft.server.level.ServerPlayer player,
                                       Vec3 pillar, Vec3 away, int tier, long now) {
        // Horizontal push away from the zone scales with the tier's knockback; a fixed lift
        // gets the player off the ground
        double scale = KNOCKBACK_BY_TIER[tier] / KNOCKBACK_SCALE;
        // The velocity is replaced, not added. For example, tier 1 pushes about 0.55 blocks per
        // tick horizontally (4 / 7.3) and tier 4 about 1.37, always with a lift of 0.45.
        player.m_20334_(away.f_82479_ * scale, LIFT_VELOCITY, away.f_82481_ * scale);
        // make sure the new velocity is sent to the client
        player.f_19864_ = true;
        // The cooldown is keyed by entity uuid, the same key isOnCooldown reads.
        hitCooldowns.put(player.m_20148_(), now + HIT_COOLDOWN);

        // Knock flying or gliding players out of the air
        if (player.m_150110_().f_35935_ || player.m_21255_()) {
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            player.m_36321_();
        }

        // OR-ing 0xFF000000 below makes the RGB tier colour fully opaque. The bolt width grows
        // with tier, from 0.33 at tier 1 to 0.48 at tier 4.
        int color = TIER_COLORS[tier];
        Vec3 chest = player.m_146892_();
        // Tier 4 adds a thin second bolt on top of the coloured one
        dev.elsazo.boss.BossEffectPacket.lightning(pillar, chest, 0.28F + tier * 0.05F, 10, 0xFF000000 | color)
                .sendTo(level);
        if (tier >= 4) dev.elsazo.boss.BossEffectPacket.lightning(pillar, chest, 0.10F, 10, 0xFFFFD27F).sendTo(level);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                chest.f_82479_, chest.f_82480_ - 0.4, chest.f_82481_, 10, 0.3, 0.4, 0.3, 0.12);
        // The crack plays at the bolt's origin
        level.m_6263_(null, pillar.f_82479_, pillar.f_82480_, pillar.f_82481_,
                net.minecraft.sounds.SoundEvents.f_11739_, net.minecraft.sounds.SoundSource.BLOCKS, 1.4F, 1.2F + tier * 0.15F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                net.minecraft.sounds.SoundEvents.f_12314_, net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.8F);
        player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.elsazo.ward_defense.hit")
                .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
    }

    // ---- Siege block zaps ----
    // A queued siege block is destroyed by a bolt from the nearest zone point once the owner's
    // recharge allows it and the defence can pay.

    /**
     * Fires at most one queued zap per owner, choosing the siege block with the shortest fuse.
     * Entries whose level, chunk or siege block is gone are dropped.
     */
    private static void processZaps(net.minecraft.server.MinecraftServer server,
                                    dev.elsazo.data.ZoneManager zm, long now) {
        // Only entries that are still valid and whose owner is armed and recharged take part in
        // this owner's choice.
        Map<UUID, PendingZap> bolts = new HashMap<>();
        Map<UUID, Integer> voteFuse = new HashMap<>();
        Iterator<PendingZap> it = pendingZaps.iterator();
        while (it.hasNext()) {
            PendingZap pending = it.next();
            net.minecraft.server.level.ServerLevel level = server.m_129880_(pending.dimension);
            // An unloaded chunk drops the entry just as a missing block does; it is not kept for
            // later.
            if (level == null || !level.m_46749_(pending.pos)
                    || !(level.m_7702_(pending.pos)
                    instanceof dev.elsazo.item.SiegeBlockEntity siege)) {
                it.remove();
                continue;
            }
            ZoneState zone = zm.getZone(pending.owner);
            // Entries of a disarmed or recharging owner stay queued and are checked again next
            // tick.
            if (zone == null || !isArmed(zone, now)
                    || now < nextRecharge.getOrDefault(pending.owner, 0L)) continue;
            Integer best = voteFuse.get(pending.owner);
            // Because the comparison is strict, a tie on fuse keeps the entry queued earlier.
            if (best == null || siege.getFuseTicks() < best) {
                bolts.put(pending.owner, pending);
                voteFuse.put(pending.owner, siege.getFuseTicks());
            }
        }
        // Each owner's chosen zap fires if the defence can pay five strikes' worth; the
        // owner's other entries stay queued
        bolts.forEach((owner, pending) -> {
            ZoneState zone = zm.getZone(owner);
            // A zap costs five strikes, for example 500,000 at tier 2. If payment fails, the entry
            // stays queued and the ward goes quiet.
            if (zone == null || !trySpend(server, zone, EMC_COST_BY_TIER[getTier(zone)] * 5)) return;
            if (fireZap(server, zone, pending)) {
                // For example, tier 4 waits 120 ticks (6 s) before this owner's next zap.
                nextRecharge.put(owner, now + RECHARGE_BY_TIER[getTier(zone)]);
                // This runs outside the iteration over pendingZaps. remove uses record equality,
                // so it removes the first entry with the same components.
                pendingZaps.remove(pending);
            }
        });
    }

    /** Destroys the siege block with a bolt. Returns false when its level is missing. */
    private static boolean fireZap(net.minecraft.server.MinecraftServer server, ZoneState state,
                                   PendingZap pending) {
        net.minecraft.server.level.ServerLevel level = server.m_129880_(pending.dimension);
        if (level == null) return false;

        Vec3 intruder = Vec3.m_82512_(pending.pos);
        Vec3 pillar = clampToZone(getZoneBounds(state), intruder); // nearest point of the zone
        level.m_7471_(pending.pos, false);

        dev.elsazo.boss.BossEffectPacket.lightning(
                pillar, intruder, 0.35F, 8, 0xFF000000 | TIER_COLORS[getTier(state)]).sendTo(level);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_,
                intruder.f_82479_, intruder.f_82480_, intruder.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                intruder.f_82479_, intruder.f_82480_, intruder.f_82481_, 20, 0.25, 0.25, 0.25, 0.03);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                intruder.f_82479_, intruder.f_82480_, intruder.f_82481_, 12, 0.2, 0.2, 0.2, 0.15);
        level.m_6263_(null, intruder.f_82479_, intruder.f_82480_, intruder.f_82481_,
                net.minecraft.sounds.SoundEvents.f_11937_, net.minecraft.sounds.SoundSource.BLOCKS, 1.5F, 0.8F);
        // The crack plays at the bolt's origin
        level.m_6263_(null, pillar.f_82479_, pillar.f_82480_, pillar.f_82481_,
                net.minecraft.sounds.SoundEvents.f_11739_, net.minecraft.sounds.SoundSource.BLOCKS, 1.4F, 1.8F);

        // The shooter gets no message when it is unknown or offline.
        net.minecraft.server.level.ServerPlayer player = pending.shooter == null
                ? null : server.m_6846_().m_11259_(pending.shooter);
        if (player != null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.elsazo.ward_defense.zapped")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
        }
        // The owner is resolved through PlayerIdentity, whereas the shooter is looked up directly
        // by entity uuid.
        net.minecraft.server.level.ServerPlayer ward = dev.elsazo.data.PlayerIdentity.findPlayer(server, state.ownerId);
        if (ward != null) {
            ward.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.elsazo.ward_defense.zapped_owner")
                    .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
        }
        return true;
    }

    /** Processes the pending zaps now. Returns how many entries left the queue. */
    public static int drainZaps(net.minecraft.server.MinecraftServer server) {
        int before = pendingZaps.size();
        processZaps(server, dev.elsazo.data.ZoneManager.get(server),
                dev.elsazo.data.ZoneManager.get(server).now());
        // The count includes stale entries dropped this pass, not only zaps that fired.
        return before - pendingZaps.size();
    }

    /** Forgets all per-owner state (quiet flag, viewers, pacing, recharge, pending zaps). */
    public static void forgetOwner(UUID ownerId) {
        // hitCooldowns is keyed by player, not by owner, so it is left unchanged here.
        quietWards.remove(ownerId);
        viewExpiry.remove(ownerId);
        nextPulse.remove(ownerId);
        nextRecharge.remove(ownerId);
        pendingZaps.removeIf(p -> p.owner.equals(ownerId));
    }
}
