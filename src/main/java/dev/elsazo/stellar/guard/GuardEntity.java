package dev.elsazo.stellar.guard;

import dev.elsazo.core.RaidLog;
import dev.elsazo.drone.DroneEntity;
import dev.elsazo.gadget.SmokeService;
import dev.elsazo.stellar.SwordArts;
import dev.elsazo.stellar.guard.mega.MegaService;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Iron Golem working as a guard for its owner. It tases targets it can see and, depending
 * on its slot, holds a station (a sentry is an "S:" slot), answers calls from the barracks
 * ("R:") or walks the owner's patrol route ("P:"). When the owner no longer wants it, it is
 * discarded.
 */
public class GuardEntity extends IronGolem {

    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.m_135353_(GuardEntity.class, EntityDataSerializers.f_135028_);
    /** Shrunk size, used while a responder idles in the barracks. */
    private static final EntityDataAccessor<Boolean> MINI =
            SynchedEntityData.m_135353_(GuardEntity.class, EntityDataSerializers.f_135035_);

    /** How long the tase beam lingers for the client to draw it. */
    public static final int BEAM_TICKS = 6;
    /** Size factor of a mini guard. */
    public static final float MINI_SCALE = 0.4F;

    @Nullable
    private java.util.UUID owner;
    /** The order this guard serves (see {@link GuardService} slot keys). */
    private String slot = "";
    private int appliedTier = -1;
    /** The game tick this guard is busy until. */
    private long engagedUntil;

    public GuardEntity(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        this.m_21530_();
        if (this.m_21573_() instanceof GroundPathNavigation ground) {
            ground.m_26477_(false);
            ground.m_148214_(false);
        }
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, -1.0f);
        this.m_21441_(BlockPathTypes.DOOR_IRON_CLOSED, -1.0f);
        this.m_21441_(BlockPathTypes.WATER, -1.0f);
    }

    public static AttributeSupplier.Builder m_28883_() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, GuardTier.PLAIN.health)
                .m_22268_(Attributes.f_22279_, GuardTier.PLAIN.speed)
                .m_22268_(Attributes.f_22278_, 0.5)
                // Never fights in melee: taser only.
                .m_22268_(Attributes.f_22281_, 0.0)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TIER, 0);
        this.f_19804_.m_135372_(MINI, false);
    }

    public boolean isMini() {
        return this.f_19804_.m_135370_(MINI);
    }

    void setMini(boolean mini) {
        // The size is refreshed only on an actual change, not on every repeated call.
        if (isMini() != mini) {
            this.f_19804_.m_135381_(MINI, mini);
            this.m_6210_();
        }
    }

    /** Busy for {@code ticks} from {@code tick}, back at full size. */
    void engage(long tick, int ticks) {
        // Taking the max means a shorter call never cuts a longer engagement short. For example,
        // if the guard is busy until 1200, engage(1000, 100) keeps 1200.
        this.engagedUntil = Math.max(this.engagedUntil, tick + ticks);
        this.setMini(false);
    }

    /**
     * engagedUntil starts at 0 and is not written by the save code below, so a new or reloaded
     * guard is free at once.
     */
    boolean engaged(long tick) {
        return tick < this.engagedUntil;
    }

    @Override
    public void m_7350_(@NotNull EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The same size refresh runs whenever the MINI entry changes, so every side that sees the
        // change resizes.
        if (MINI.equals(key)) this.m_6210_();
    }

    @Override
    public @NotNull EntityDimensions m_6972_(@NotNull Pose pose) {
        EntityDimensions d = super.m_6972_(pose);
        // A mini guard is scaled by 0.4 on both axes; for example, a 1.4 by 2.7 box becomes 0.56
        // by 1.08.
        return isMini() ? d.m_20388_(MINI_SCALE) : d;
    }

    @Override
    public boolean m_6673_(@NotNull DamageSource source) {
        return source.m_276093_(DamageTypes.f_268612_) || source.m_269533_(DamageTypeTags.f_268549_)
                || super.m_6673_(source);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new TaserGoal(this));
        this.f_21345_.m_25352_(3, new DutyGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // None of the iron golem's own attack or village goals: the taser and the duty goal replace them.
    }

    public void bind(java.util.UUID owner, String slot, int tier) {
        this.owner = owner;
        this.slot = slot;
        applyTier(tier);
    }

    public @Nullable java.util.UUID ownerId() { return this.owner; }

    public int tier() {
        return this.f_19804_.m_135370_(TIER);
    }

    public GuardTier stats() {
        return GuardTier.of(tier());
    }

    public boolean sentry() {
        return slot.startsWith("S:");
    }

    /** Adopt a tier's health and speed. An upgrade heals to the new maximum; a downgrade caps health. */
    private void applyTier(int tier) {
        // appliedTier starts at -1, so the first call always passes this check and counts as an
        // upgrade. That first call sets health to the tier's maximum, and so does every call after
        // a load.
        if (tier == appliedTier) return;
        boolean upgrade = tier > appliedTier;
        appliedTier = tier;
        f_19804_.m_135381_(TIER, tier);
        GuardTier t = GuardTier.of(tier);
        this.m_21051_(Attributes.f_22276_).m_22100_(t.health);
        this.m_21051_(Attributes.f_22279_).m_22100_(t.speed);
        // Upgrading from tier 1 to 2 heals to tier 2's full health. Downgrading only lowers health
        // when it is above the new maximum; lower health is kept as it is.
        if (upgrade || this.m_21223_() > t.health) this.m_21153_((float) t.health);
    }

    private @Nullable MinecraftServer server() {
        return this.m_9236_() instanceof ServerLevel lvl ? lvl.m_7654_() : null;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        var server = server();
        // Server side only, once every 20 ticks. Adding the entity id staggers guards so they
        // don't all check on the same tick; for example, id 7 checks when the tick count is 13,
        // 33, 53 and so on.
        if (server == null || (f_19797_ + this.m_19879_()) % 20 != 0) return;
        // Seat gone or no longer wanted by the owner.
        if (owner == null || !GuardService.stillWanted(server, owner, slot, this.m_20148_())) {
            // A guard with no owner, or one the owner no longer wants, is removed. This also
            // catches a save that loaded without an Owner.
            this.m_146870_();
            return;
        }
        // Follow the owner's current tier.
        applyTier(GuardService.tierOf(server, owner));
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        var server = server();
        if (server == null || owner == null) return;
        // Name the killer: a player's profile name, another entity's name, or the damage type.
        Entity k = source.m_7639_();
        String killer = k instanceof Player pl ? pl.m_36316_().getName()
                : k != null ? k.m_7755_().getString() : source.m_19385_();
        String what = (sentry() ? "sentry" : slot.startsWith("R:") ? "responder" : "patrol")
                + ", " + stats().name().toLowerCase();
        RaidLog.log(server, owner, RaidLog.Type.GUARD_DOWN,
                killer, what, this.m_20183_());
        GuardService.onDeath(server, owner, slot, this.m_20148_());
    }

    /** Sentries watch further. */
    private double range() {
        // For example, a tier range of 32 becomes 48 for a sentry.
        return stats().range * (sentry() ? 1.5 : 1.0);
    }

    /** Line of sight that neither smoke nor an eclipse blocks; a player revealed to the owner is always seen. */
    private boolean sees(LivingEntity target) {
        // A revealed player is seen even behind walls, smoke or an eclipse, because the
        // line-of-sight checks below are skipped.
        if (target instanceof ServerPlayer sp
                && MegaService.revealed(sp, owner)) return true;
        return m_142582_(target)
                && !SmokeService.hides(this.m_9236_(), this.m_146892_(),
                        target.m_146892_())
                && !SwordArts.eclipseHides(this.m_9236_(), this.m_146892_(),
                        target.m_146892_());
    }

    private @Nullable LivingEntity findTarget(MinecraftServer server) {
        double range = range();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Players first.
        for (var p : this.m_9236_().m_6907_()) {
            // Distances are squared here, so they are compared against range * range.
            double d = this.m_20280_(p);
            if (d <= range * range && d < bestD
                    && GuardService.isTarget(server, owner, p) && sees(p)) {
                best = p;
                bestD = d;
            }
        }
        // Any player target wins over a closer drone or mob, because each group returns before the
        // next is searched.
        if (best != null) return best;
        // Then spy drones, within at most 48 blocks.
        double droneRange = Math.min(range, 48.0);
        // LIVE can hold drones from other levels and dead ones; both are skipped.
        for (var d : DroneEntity.LIVE) {
            if (d.m_9236_() != this.m_9236_() || !d.m_6084_()) continue;
            double dd = this.m_20280_(d);
            if (dd <= droneRange * droneRange && dd < bestD
                    && GuardService.isTarget(server, owner, d) && sees(d)) {
                best = d;
                bestD = dd;
            }
        }
        if (best != null) return best;
        // Mobs only when the army's mode includes them, within at most 24 blocks.
        var army = GuardService.army(server, owner);
        if (army != null
                && (army.mode == TargetMode.EVERYONE_NOT_ALLY || army.mode == TargetMode.MOBS_ONLY)) {
            // The entity box is only a coarse query; the squared-distance check below trims its
            // corners to a true radius.
            double mobRange = Math.min(range, 24.0);
            for (Mob m : this.m_9236_().m_45976_(
                    Mob.class, this.m_20191_().m_82400_(mobRange))) {
                double d = this.m_20280_(m);
                if (d <= mobRange * mobRange && d < bestD
                        && GuardService.isTarget(server, owner, m) && sees(m)) {
                    best = m;
                    bestD = d;
                }
            }
        }
        return best;
    }

    private void tase(ServerLevel lvl, LivingEntity target) {
        this.m_21563_().m_24960_(target, 30.0f, 30.0f);
        // Busy for 200 ticks after firing.
        this.engage(lvl.m_46467_(), 200);
        Vec3 from = this.m_20182_().m_82520_(0, this.m_20206_() * 0.7, 0);
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        GuardTier t = stats();
        GuardNetwork.beam(lvl, new GuardBeamPacket(from.f_82479_, from.f_82480_, from.f_82481_,
                to.f_82479_, to.f_82480_, to.f_82481_, BEAM_TICKS, t.beamColor));
        lvl.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(),
                SoundEvents.f_12089_, SoundSource.HOSTILE, 0.12f, 1.9f);
        if (target instanceof ServerPlayer sp) {
            RaidLog.log(lvl.m_7654_(), owner, RaidLog.Type.GUARD_SHOT,
                    sp.m_36316_().getName(), "", target.m_20183_());
            GuardService.onSpotted(lvl.m_7654_(), owner, sp, this.m_20183_());
            // Players are never damaged by the taser: they are logged, reported as spotted, and
            // jailed at this guard's tier.
            JailService.jail(sp, stats());
        } else if (target instanceof DroneEntity drone) {
            RaidLog.log(lvl.m_7654_(), owner, RaidLog.Type.GUARD_SHOT,
                    "a spy drone", "", target.m_20183_());
            GuardService.onDrone(lvl.m_7654_(), owner, drone, this.m_20183_());
            drone.m_6469_(lvl.m_269111_().m_269333_(this), Float.MAX_VALUE);
        } else {
            // Anything else is killed outright.
            target.m_6469_(lvl.m_269111_().m_269333_(this), Float.MAX_VALUE);
        }
    }

    /** Fires from canUse and never runs: looks for a target every fifth check once the cooldown is over. */
    private static final class TaserGoal extends Goal {
        private final GuardEntity guard;
        private long readyAt;
        private int checks;

        TaserGoal(GuardEntity guard) {
            this.guard = guard;
            this.m_7021_(EnumSet.of(Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The target search runs only on every fifth call and only once the cooldown is over.
            // The cooldown is counted from the shot, so the next shot comes no earlier than the
            // tier's cooldown.
            if (++checks % 5 == 0 && guard.m_9236_().m_46467_() >= readyAt && guard.owner != null) {
                var server = guard.server();
                if (server == null) return false;
                LivingEntity t = guard.findTarget(server);
                if (t == null) return false;
                guard.tase((ServerLevel) guard.m_9236_(), t);
                // readyAt is set only after a shot; a check that finds no target is retried on the
                // next fifth call.
                readyAt = guard.m_9236_().m_46467_() + guard.stats().cooldown;
                return false;
            }
            return false;
        }
    }

    /** Moves the guard: answers backup calls, walks patrol legs, idles in the barracks as a
     *  responder, or holds its station. Teleports when stuck or too far from where it must be. */
    private static final class DutyGoal extends Goal {
        private final GuardEntity guard;
        private Vec3 sample = Vec3.f_82478_; // position memory for the stuck detector
        private long sampleAt;
        private @Nullable Vec3 home;       // where a responder idles inside the barracks
        private long nextStroll;

        // Patrol state: the leg being walked, and the last aimed point (to drive the nav once).
        private int leg = -1;
        private long pauseUntil;           // holding at a patrol marker
        private long pauseFrom;            // when the current hold began (to cap its extension)
        private @Nullable Vec3 lastAim;
        private double bestDist = Double.MAX_VALUE;  // closest the guard has gotten this leg
        private long bestAt;                         // when the guard last made real progress
        private int retries;                         // failed path requests and stalls on the current leg
        private @Nullable List<Vec3> route;          // the route the leg belongs to: a new one re-picks the leg

        DutyGoal(GuardEntity guard) {
            this.guard = guard;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            return guard.owner != null && guard.server() != null;
        }

        @Override
        public boolean m_8045_() {
            return this.m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        private int ticks;

        @Override
        public void m_8037_() {
            // Every tenth tick, staggered by entity id.
            if (++ticks % 10 != guard.m_19879_() % 10) return;
            // tick() is called only while the goal runs, so the stagger is based on the goal's own
            // count, not world time.
            var server = guard.server();
            var level = (ServerLevel) guard.m_9236_();
            long now = level.m_46467_();
            // A backup call comes first, even for a guard on a patrol leg.
            GuardService.Order backup = GuardService.backup(level, guard.owner, guard.slot,
                    guard.m_20182_(), guard.stats());
            if (backup != null) {
                // A backup call keeps the guard engaged for 100 ticks. A responder stays engaged
                // after it arrives instead of heading straight back.
                guard.engage(now, 100);
                if (leg >= 0) {
                    // The patrol leg is released so other patrollers' spacing no longer counts
                    // this guard. leg = -1 makes it pick a leg afresh afterwards.
                    GuardService.patrolForget(guard.owner, guard.slot);
                    leg = -1;
                }
                go(level, backup.pos(), backup.teleport(), 1.0, now);
                return;
            }
            if (guard.slot.startsWith("P:")) {
                patrol(server, level, now);
            } else if (guard.slot.startsWith("R:")) {
                responder(server, level, now);
            } else {
                Vec3 spot = GuardService.station(server, guard.owner, guard.slot);
                // A station more than FAR (96) blocks away is teleported to; anything closer is
                // walked.
                if (spot != null) go(level, spot, guard.m_20182_().m_82554_(spot) > FAR, 1.0, now);
            }
        }

        /** Walks the owner's patrol loop leg by leg, holding at markers and keeping its spacing
         *  to the other patrollers; a leg without progress is retried, then teleported over. */
        private void patrol(MinecraftServer server, ServerLevel level, long now) {
            var pts = GuardService.patrolRoute(guard.owner);
            if (pts == null) return;
            Vec3 pos = guard.m_20182_();
            // A new route, or a leg index that does not fit it: pick up again at the next leg from here.
            if (pts != route || leg < 0 || leg >= pts.size()) {
                // The route is compared by identity above, so a new list with the same points
                // still restarts the leg.
                route = pts;
                leg = GuardService.patrolNextLeg(guard.owner, pos);
                resetWatch(now);
                lastAim = null;
            }
            Vec3 wp = pts.get(leg);
            double spacing = GuardService.patrolSpacing(guard.owner, guard.slot,
                    GuardService.patrolProgress(guard.owner, leg, pos), now);
            PathNavigation nav = guard.m_21573_();
            // Hold at a marker. A guard ahead of the others (spacing below -0.25) extends the hold
            // by 10 ticks when at most 10 remain. Because duty ticks come every 10 ticks, this
            // happens at most once per hold end, and the total is capped at 200 ticks from
            // pauseFrom.
            if (now < pauseUntil) {
                nav.m_26573_();
                // A guard ahead of the others stretches its hold in 10-tick steps, for at most 200 ticks.
                if (spacing < -0.25 && pauseUntil - now <= 10 && now - pauseFrom < 200) pauseUntil += 10;
                // Glance around while holding.
                if ((now / 10 + guard.m_19879_()) % 2 == 0) {
                    double a = guard.m_217043_().m_188500_() * Math.PI * 2;
                    guard.m_21563_().m_24946_(pos.f_82479_ + Math.cos(a) * 6, guard.m_20188_(),
                            pos.f_82481_ + Math.sin(a) * 6);
                }
                // Holding time must not count as no progress on the next leg.
                resetWatch(now);
                return;
            }
            double flat = horizontal(pos, wp);
            // Close enough: move on to the next leg.
            if (flat < 1.3 && Math.abs(pos.f_82480_ - wp.f_82480_) < 3.0) {
                // Arrival needs 1.3 blocks horizontally and less than 3 vertically, so a waypoint
                // on a slope or stair still counts.
                boolean stop = GuardService.patrolMarker(guard.owner, leg);
                leg = (leg + 1) % pts.size();
                if (stop) {
                    // A marker is a stop; a guard ahead of the others waits longer.
                    pauseFrom = now;
                    // For example, spacing -0.5 adds 30 ticks for a hold of 50, and spacing -2
                    // adds min(100, 120) = 100 for a hold of 120.
                    pauseUntil = now + PAUSE + (spacing < -0.2 ? (long) Math.min(100, -spacing * 60) : 0);
                    nav.m_26573_();
                }
                lastAim = null;
                resetWatch(now);
                return;
            }
            // Behind the others walks faster, ahead walks slower.
            double speed = Math.max(0.6, Math.min(1.25, 0.95 + 0.4 * spacing));
            // While the same waypoint is still being walked, only the speed is updated.
            // Re-requesting the path every step would restart navigation.
            if (lastAim != null && lastAim.equals(wp) && !nav.m_26571_()) {
                nav.m_26517_(speed);
            } else {
                // A path request that fails counts as a retry.
                if (!nav.m_26519_(wp.f_82479_, wp.f_82480_, wp.f_82481_, speed)) retries++;
                lastAim = wp;
            }
            // Progress means getting at least 0.75 blocks closer than the best so far. The first
            // check after a reset always counts, because bestDist starts at MAX_VALUE.
            if (flat < bestDist - 0.75) {
                bestDist = flat;
                bestAt = now;
            } else if (now - bestAt > PATROL_STUCK || retries >= 3) {
                // No progress: re-aim, and after enough tries (or from far away) teleport to the waypoint.
                retries++;
                // A stall also counts as a retry, so three failures in any mix lead to a teleport.
                bestAt = now;
                nav.m_26573_();
                lastAim = null;
                if (retries >= 3 || flat > FAR) {
                    teleport(level, wp, now);
                    // The watch is re-armed even when no standable spot was found, so retries
                    // start again from 0.
                    resetWatch(now);
                }
            }
        }

        /** Re-arm the no-progress watch for a fresh run at the waypoint. */
        private void resetWatch(long now) {
            bestDist = Double.MAX_VALUE;
            bestAt = now;
            retries = 0;
        }

        /** A responder with nothing to do heads back to the barracks, shrinks to mini size there
         *  and strolls between spots inside it. While engaged on a call it stays where it is. */
        private void responder(MinecraftServer server, ServerLevel level, long now) {
            var centre = GuardService.barracksCentre(server, guard.owner);
            if (centre == null) return;
            if (guard.engaged(now)) {
                guard.m_21573_().m_26573_();
                return;
            }
            // Full size away from the barracks, on the way back.
            double fromBarracks = horizontal(guard.m_20182_(), centre);
            // 21 blocks horizontally is the limit of the barracks area for a responder.
            if (fromBarracks > 21.0) {
                guard.setMini(false);
                Vec3 back = home != null ? home : centre;
                go(level, back, fromBarracks > FAR, 1.0, now);
                return;
            }
            guard.setMini(true);
            // A new idle spot is picked when there is none, when the stroll timer is due, or when
            // the spot lies within 3 blocks of the centre.
            if (home == null || now >= nextStroll || horizontal(home, centre) < 3) {
                Vec3 spot = GuardService.wanderSpot(level, guard.owner, guard.m_217043_());
                if (spot != null) {
                    home = spot;
                    lastAim = null;
                }
                // The next stroll comes 400 to 1199 ticks from now, and the timer is set even when
                // no spot was found.
                nextStroll = now + 400 + guard.m_217043_().m_188503_(800);
            }
            // Standing at the spot refreshes the stuck sample, so idle time there never reads as
            // being stuck.
            if (home == null || guard.m_20182_().m_82554_(home) <= 1.5) {
                sample = guard.m_20182_();
                sampleAt = now;
                return;
            }
            if (lastAim == null || guard.m_21573_().m_26571_()) {
                guard.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, 0.6);
                lastAim = home;
            }
            // Slack is only 1.5 here, because the goal is a single spot inside the barracks.
            if (stuck(now, 1.5)) {
                teleport(level, home, now);
            }
        }

        /** Route toward {@code goal}, clamped to the owner's zone; teleports there when asked to or when stuck. */
        private void go(ServerLevel level, Vec3 goal, boolean teleport, double speed, long now) {
            goal = GuardService.clampToZone(level.m_7654_(), guard.owner, goal);
            double dist = guard.m_20182_().m_82554_(goal);
            // With a slack of 4, a guard that gets within 4 blocks of its aim and then stops is
            // not treated as stuck.
            if (teleport || stuck(now, 4.0)) {
                teleport(level, goal, now);
                return;
            }
            if (dist <= 1.5) {
                guard.m_21573_().m_26573_();
                sample = guard.m_20182_();
                sampleAt = now;
                return;
            }
            // The route is re-requested only when there is none, when the last one finished, or
            // when the goal moved more than 2 blocks.
            if (lastAim == null || guard.m_21573_().m_26571_() || lastAim.m_82554_(goal) > 2) {
                guard.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, speed);
                lastAim = goal;
            }
        }

        /** True when, over the last {@link #STUCK_TICKS}, the guard barely moved while still more
         *  than {@code slack} from the point it aimed at. */
        private boolean stuck(long now, double slack) {
            // The check runs once per STUCK_TICKS window, and each evaluation starts a new window.
            if (now - sampleAt < STUCK_TICKS) return false;
            // With no aim recorded, the guard is never considered stuck.
            boolean still = guard.m_20182_().m_82554_(sample) < 1.5 && lastAim != null
                    && guard.m_20182_().m_82554_(lastAim) > slack;
            sample = guard.m_20182_();
            sampleAt = now;
            return still;
        }

        /** Teleport near {@code goal}, clamped to the owner's zone: a random spot within two
         *  blocks if it is standable, else the goal itself; with neither standable it stays put. */
        private void teleport(ServerLevel level, Vec3 goal, long now) {
            var server = level.m_7654_();
            goal = GuardService.clampToZone(server, guard.owner, goal);
            // The random offset is -2 to 2 on x and z and is clamped again, because the offset can
            // leave the zone.
            Vec3 spot = GuardService.standable(level,
                    GuardService.clampToZone(server, guard.owner,
                            goal.m_82520_(guard.m_217043_().m_188503_(5) - 2.0, 0,
                            guard.m_217043_().m_188503_(5) - 2.0)));
            if (spot == null) spot = GuardService.standable(level, goal);
            if (spot != null) {
                guard.m_21573_().m_26573_();
                guard.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                lastAim = null;
                // Restarting the stuck sample at the landing spot keeps the jump itself from
                // reading as movement or as a stall.
                sample = spot;
                sampleAt = now;
            }
        }

        private static final int STUCK_TICKS = 160;
        /** Beyond this distance a guard teleports instead of walking. */
        private static final double FAR = 96.0;

        /** Ticks without progress before a patrol leg is retried. */
        private static final int PATROL_STUCK = 160;
        /** Base hold at a patrol marker, in ticks. */
        private static final int PAUSE = 20;

        private static double horizontal(Vec3 a, Vec3 b) {
            // Height is ignored, so distances on stairs and slopes stay comparable.
            double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    // Inherited golem behaviour switched off.

    protected void m_5907_() {
    }

    public boolean m_21531_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6573_(@NotNull Player player) {
        return false;
    }

    public boolean m_6072_() {
        return false;
    }

    protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Silent footfalls.
    }

    @Override
    protected @NotNull InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public @NotNull Crackiness m_28873_() {
        return Crackiness.NONE;
    }

    public boolean m_6149_() {
        return false;
    }

    // Persistence: what the guard answers to must survive unload.

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // An owner that is null is not written, so it loads back as null.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("Slot", slot);
        tag.m_128405_("Tier", tier());
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // A missing Owner loads as null, and the once-per-second check then removes the guard.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        slot = tag.m_128461_("Slot");
        float savedHealth = this.m_21223_();
        appliedTier = -1; // re-seat the attribute baseline after NBT load
        applyTier(tag.m_128451_("Tier"));
        // Keep the saved health rather than the tier's maximum; setHealth caps it at the maximum.
        this.m_21153_(savedHealth);
    }

    /** The box a guard would occupy at the given position. */
    public static AABB box(double x, double y, double z) {
        return GuardRegistry.GUARD.get().m_20585_(x, y, z);
    }
}
