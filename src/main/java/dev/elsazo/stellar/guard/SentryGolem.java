/*
 * Binds an iron-golem body to an owner and a slot, then finds intruders and shoots them with a
 * beam: players are jailed, and spy drones and other targets take lethal damage. Every 20 ticks
 * the golem asks GuardController whether its slot still belongs to its UUID, removes itself if
 * not, and otherwise takes up the owner's current tier; applyTier turns that tier into health,
 * speed and the synced TIER value. Two goals share the golem's state. LookAtTargetGoal scans and
 * fires inside its start check, and PatrolGoal moves the golem by slot prefix unless
 * GuardController plans an attack. A shot sets holdUntil, which keeps responders still and
 * restores full size, while PatrolGoal shrinks responders to SMALL_SCALE as they roam near their
 * anchor. Owner, slot and tier are saved under "Owner", "Slot" and "Tier" and reapplied on load.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.core.RaidLog;
import dev.elsazo.drone.ScoutDrone;
import dev.elsazo.gadget.RecallZones;
import dev.elsazo.stellar.CelestialArtAbilities;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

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
 * Most vanilla hooks further down are overridden to return fixed answers, which leaves targeting
 * and movement to the two custom goals and the tick check.
 */
public class SentryGolem extends IronGolem {

    /**
     * Tier id held in the entity's synced data; only applyTier writes it, and getTier maps it
     * through GuardTier.of.
     */
    private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.m_135353_(SentryGolem.class, EntityDataSerializers.f_135028_);
    /**
     * Size flag in the synced data; m_6972_ scales the dimensions by SMALL_SCALE while it is true.
     */
    private static final EntityDataAccessor<Boolean> SMALL = SynchedEntityData.m_135353_(SentryGolem.class, EntityDataSerializers.f_135035_);
    /**
     * Width value carried in every SyncPacket that shootAt sends.
     */
    public static final int BEAM_WIDTH = 6;
    /**
     * Passed to the dimension scaling in m_6972_ while SMALL is set.
     */
    public static final float SMALL_SCALE = 0.4f;

    /**
     * Null until configure runs or a load finds an "Owner" tag; with a null owner both goals stay
     * idle, and the golem removes itself at its next 20-tick check in m_8107_.
     */
    @Nullable private UUID owner;
    /**
     * The prefix picks the role: "S:" sentry with longer range, "P:" route walker, "R:" responder,
     * and anything else holds a slot position. The empty default matches none of the prefixed
     * roles.
     */
    private String slot = "";
    /**
     * Last tier applied; -1 means none yet, so the first applyTier counts as an upgrade and fills
     * health to the tier maximum.
     */
    private int currentTier = -1;
    /**
     * Game time until which the golem counts as held; it starts at 0 and is not saved, so isHeld
     * is false until holdFor runs.
     */
    private long holdUntil;

    public SentryGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        m_21530_();
        // Only a GroundPathNavigation has these two flags changed; any other navigation type is
        // left as created.
        if ((Object) m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(false);
            nav.m_148214_(false);
        }
        // These three path types get -1 here, before any goal requests a path.
        m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, -1.0f);
        m_21441_(BlockPathTypes.DOOR_IRON_CLOSED, -1.0f);
        m_21441_(BlockPathTypes.WATER, -1.0f);
    }

    /**
     * Max health and movement speed start at the PLAIN tier's values; applyTier overwrites both
     * base values once configure or a load supplies the real tier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, GuardTier.PLAIN.health)
                .m_22268_(Attributes.f_22279_, GuardTier.PLAIN.speed)
                .m_22268_(Attributes.f_22278_, 0.5)
                .m_22268_(Attributes.f_22281_, 0.0)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    /**
     * Registers TIER with 0 and SMALL with false, which getTierId and isSmall return until the
     * golem is configured or shrunk.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TIER, 0);
        this.f_19804_.m_135372_(SMALL, false);
    }

    public boolean isSmall() {
        return this.f_19804_.m_135370_(SMALL);
    }

    void setSmall(boolean small) {
        // Writes only on a real change, so PatrolGoal's repeated calls every tenth tick leave the
        // synced value and the dimensions alone.
        if (isSmall() != small) {
            this.f_19804_.m_135381_(SMALL, small);
            m_6210_();
        }
    }

    /** Stand tall and stay in place for {@code ticks}. */
    void holdFor(long gameTime, int ticks) {
        // Taking the max means a short hold never cuts a longer one short: with holdUntil 1200,
        // gameTime 1000 and ticks 100, max(1200, 1100) keeps 1200. Every call also restores full
        // size.
        this.holdUntil = Math.max(this.holdUntil, gameTime + ticks);
        setSmall(false);
    }

    boolean isHeld(long gameTime) {
        // Strictly before holdUntil: with holdUntil 1200, tick 1199 is held and tick 1200 is not.
        return gameTime < this.holdUntil;
    }

    @Override
    public void m_7350_(@NotNull EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Any update of the SMALL key runs m_6210_, the same call setSmall makes after writing, so
        // the scaled size from m_6972_ is taken up wherever the value changes.
        if (SMALL.equals(key)) {
            m_6210_();
        }
    }

    @Override
    @NotNull
    public EntityDimensions m_6972_(@NotNull Pose pose) {
        EntityDimensions dims = super.m_6972_(pose);
        return isSmall() ? dims.m_20388_(SMALL_SCALE) : dims;
    }

    @Override
    public boolean m_6673_(@NotNull DamageSource source) {
        // Immune to this damage type and tag on top of the vanilla immunities.
        return source.m_276093_(DamageTypes.f_268612_) || source.m_269533_(DamageTypeTags.f_268549_) || super.m_6673_(source);
    }

    @Override
    protected void m_8099_() {
        // LookAtTargetGoal never starts, so holding priority 1 does not block the look goals at 7
        // and 8; PatrolGoal at 3 does the moving.
        this.f_21345_.m_25352_(1, new LookAtTargetGoal(this));
        this.f_21345_.m_25352_(3, new PatrolGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /**
     * Must run before the next 20-tick check in m_8107_, which removes a golem whose owner is null
     * or whose slot GuardController does not assign to its UUID.
     */
    public void configure(UUID owner, String slot, int tierId) {
        this.owner = owner;
        this.slot = slot;
        applyTier(tierId);
    }

    @Nullable
    public UUID getOwner() { return this.owner; }

    public int getTierId() { return this.f_19804_.m_135370_(TIER); }

    public GuardTier getTier() { return GuardTier.of(getTierId()); }

    /**
     * An empty slot or any other prefix gives false; getRange gives sentries 1.5 times the tier
     * range.
     */
    public boolean isSentry() { return this.slot.startsWith("S:"); }

    private void applyTier(int tierId) {
        // An unchanged id returns at once, so the 20-tick refresh in m_8107_ costs only this
        // comparison.
        if (tierId == this.currentTier) {
            return;
        }
        // The first call counts as an upgrade because currentTier starts at -1.
        boolean upgraded = tierId > this.currentTier;
        this.currentTier = tierId;
        this.f_19804_.m_135381_(TIER, tierId);
        GuardTier tier = GuardTier.of(tierId);
        m_21051_(Attributes.f_22276_).m_22100_(tier.health);
        m_21051_(Attributes.f_22279_).m_22100_(tier.speed);
        // An upgrade fills health to the new maximum, while a downgrade only lowers health above
        // it. Example: moving from a tier with 100 health to one with 60, a golem at 80 drops to
        // 60 and one at 50 stays at 50.
        if (upgraded || m_21223_() > tier.health) {
            m_21153_((float) tier.health);
        }
    }

    @Nullable
    private MinecraftServer getServer() {
        // Null on a level that is not a ServerLevel, so m_8107_, m_6667_ and both goals do no
        // server work there.
        return m_9236_() instanceof ServerLevel level ? level.m_7654_() : null;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        MinecraftServer server = getServer();
        // Staggered by m_19879_() so golems check on different ticks: a golem whose sum is 40
        // checks now, and one at 41 waits 19 more ticks.
        if (server == null || (this.f_19797_ + m_19879_()) % 20 != 0) {
            return;
        }
        if (this.owner == null || !GuardController.isSlotHeldBy(server, this.owner, this.slot, m_20148_())) {
            // No owner, or the slot no longer belongs to this golem - remove it.
            m_146870_();
            return;
        }
        // The tier follows the owner's current guard tier; applyTier ignores an unchanged id.
        applyTier(GuardController.guardTier(server, this.owner));
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // After the superclass handling, this logs GUARD_DOWN to the owner's RaidLog and hands the
        // slot to GuardController for a respawn keyed by this golem's UUID.
        super.m_6667_(source);
        MinecraftServer server = getServer();
        if (server == null || this.owner == null) {
            return;
        }
        Entity attacker = source.m_7639_();
        // The name falls back in three steps: a player's profile name, then the causing entity's
        // name string, then the source's m_19385_ string when no entity is given.
        String who = attacker instanceof Player player
                ? player.m_36316_().getName()
                : attacker != null ? attacker.m_7755_().getString() : source.m_19385_();
        // Example: an "R:" slot at tier PLAIN logs the detail "responder, plain"; slots with
        // neither "S:" nor "R:" are reported as "patrol".
        String kind = isSentry() ? "sentry" : this.slot.startsWith("R:") ? "responder" : "patrol";
        RaidLog.log(server, this.owner, RaidLog.EventType.GUARD_DOWN, who,
                kind + ", " + getTier().name().toLowerCase(), m_20183_());
        GuardController.scheduleRespawn(server, this.owner, this.slot, m_20148_());
    }

    // =====================  shooting  =====================

    private double getRange() {
        // Example: a tier range of 20 becomes 30 for an "S:" slot and stays 20 for any other slot.
        return getTier().range * (isSentry() ? 1.5 : 1.0);
    }

    @Nullable
    private LivingEntity findTarget(MinecraftServer server) {
        // Three passes in strict priority: the nearest qualifying player, else the nearest hostile
        // ScoutDrone, else the nearest hostile Mob, and that last pass runs only in
        // EVERYONE_NOT_ALLY or MOBS_ONLY mode. A later pass runs only when the earlier ones found
        // nothing, and all distances are compared squared.
        double range = getRange();

        // Players take priority.
        LivingEntity playerTarget = null;
        double playerBest = Double.MAX_VALUE;
        for (Player player : m_9236_().m_6907_()) {
            double distanceSq = m_20280_(player);
            // The distance tests come before the controller and line-of-fire checks, so those
            // lookups only run for players already in range and nearer than the best so far.
            if (distanceSq <= range * range && distanceSq < playerBest
                    && player instanceof ServerPlayer serverPlayer
                    && GuardController.isTargetPlayer(server, this.owner, serverPlayer) && isValidTarget(player)) {
                playerTarget = player;
                playerBest = distanceSq;
            }
        }
        if (playerTarget != null) {
            return playerTarget;
        }

        // Then spy drones, within a shorter range.
        double droneRange = Math.min(range, 48.0);
        for (ScoutDrone drone : ScoutDrone.ACTIVE_DRONES) {
            if (drone.m_9236_() == m_9236_() && drone.m_6084_()) {
                double distanceSq = m_20280_(drone);
                if (distanceSq <= droneRange * droneRange && distanceSq < playerBest
                        && GuardController.isHostileTo(server, this.owner, drone) && isValidTarget(drone)) {
                    playerTarget = drone;
                    playerBest = distanceSq;
                }
            }
        }
        if (playerTarget != null) {
            return playerTarget;
        }

        // Finally mobs - only in the targeting modes that include them.
        ArmyData.Army barracks = GuardController.getBarracks(server, this.owner);
        // With no barracks data, or any mode other than these two, mobs are never targeted and the
        // scan ends with no target.
        if (barracks == null || (barracks.mode != TargetMode.EVERYONE_NOT_ALLY && barracks.mode != TargetMode.MOBS_ONLY)) {
            return null;
        }
        LivingEntity mobTarget = null;
        double mobBest = Double.MAX_VALUE;
        // Mob range is capped at 24. The entity query uses a box built from it, and the
        // squared-distance test then keeps only mobs within that radius.
        double mobRange = Math.min(range, 24.0);
        for (Mob mob : m_9236_().m_45976_(Mob.class, m_20191_().m_82400_(mobRange))) {
            double distanceSq = m_20280_(mob);
            if (distanceSq <= mobRange * mobRange && distanceSq < mobBest
                    && GuardController.isHostileTo(server, this.owner, mob) && isValidTarget(mob)) {
                mobTarget = mob;
                mobBest = distanceSq;
            }
        }
        return mobTarget;
    }

    /**
     * A void-marked player skips every check. Otherwise the target must pass m_142582_, no
     * RecallZones block may lie between the two m_146892_ positions, and that same line must not
     * run through an eclipse.
     */
    private boolean isValidTarget(LivingEntity target) {
        // A player marked for this owner is always a valid target.
        if (target instanceof ServerPlayer player && MegaGuardManager.isVoidMarkedBy(player, this.owner)) {
            return true;
        }
        if (!m_142582_(target)) {
            return false;
        }
        if (RecallZones.isPathBlocked(m_9236_(), m_146892_(), target.m_146892_())) {
            return false;
        }
        // No shot through an eclipse.
        return !CelestialArtAbilities.isInsideEclipse(m_9236_(), m_146892_(), target.m_146892_());
    }

    private void shootAt(ServerLevel level, LivingEntity target) {
        // Turns toward the target and holds the golem for 200 ticks, which also restores full
        // size. shootAt does no rate limiting itself; LookAtTargetGoal sets the cooldown after it
        // returns.
        m_21563_().m_24960_(target, 30.0f, 30.0f);
        holdFor(level.m_46467_(), 200);

        // The beam starts 0.7 of m_20206_() above m_20182_(), for example 1.89 for a value of 2.7,
        // and ends at half the target's m_20206_().
        Vec3 start = m_20182_().m_82520_(0.0, m_20206_() * 0.7, 0.0);
        Vec3 end = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        GuardTier tier = getTier();
        GuardNetwork.sendToNearby(level, new SyncPacket(start.f_82479_, start.f_82480_, start.f_82481_,
                end.f_82479_, end.f_82480_, end.f_82481_, BEAM_WIDTH, tier.beamColor));
        level.m_6263_(null, m_20185_(), m_20186_() + 1.5, m_20189_(), SoundEvents.f_12089_, SoundSource.HOSTILE, 0.12f, 1.9f);

        // Players take no damage here: they are logged by profile name, recorded as intruders at
        // the golem's position, and passed to GuardJail.jail with the current tier.
        if (target instanceof ServerPlayer intruder) {
            RaidLog.log(level.m_7654_(), this.owner, RaidLog.EventType.GUARD_SHOT,
                    intruder.m_36316_().getName(), "", target.m_20183_());
            GuardController.recordIntruder(level.m_7654_(), this.owner, intruder, m_20183_());
            GuardJail.jail(intruder, getTier());
        } else if (target instanceof ScoutDrone drone) {
            // Spy drones are destroyed outright - no jail.
            RaidLog.log(level.m_7654_(), this.owner, RaidLog.EventType.GUARD_SHOT,
                    "a spy drone", "", target.m_20183_());
            // The drone is recorded before the Float.MAX_VALUE damage, so the record is made while
            // it still exists.
            GuardController.recordDroneIntruder(level.m_7654_(), this.owner, drone, m_20183_());
            drone.m_6469_(level.m_269111_().m_269333_(this), Float.MAX_VALUE);
        } else {
            // Anything else takes lethal damage.
            target.m_6469_(level.m_269111_().m_269333_(this), Float.MAX_VALUE);
        }
    }

    /**
     * Holds the LOOK flag but does its work inside m_8036_ and answers false on every path;
     * counter and nextCheck gate how often it scans.
     */
    private static final class LookAtTargetGoal extends Goal {

        private final SentryGolem golem;
        /**
         * No scan happens before this game time. It is set to the shot time plus the tier
         * cooldown, so a cooldown of 40 after a shot at tick 1000 blocks scans until 1040.
         */
        private long nextCheck;
        /**
         * Counts calls to m_8036_; only every fifth call scans, whatever the game time.
         */
        private int counter;

        LookAtTargetGoal(SentryGolem golem) {
            this.golem = golem;
            m_7021_(EnumSet.of(Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Scans for a target every fifth tick and shoots; the goal itself never starts.
            if (++this.counter % 5 != 0 || this.golem.m_9236_().m_46467_() < this.nextCheck || this.golem.owner == null) {
                return false;
            }
            MinecraftServer server = this.golem.getServer();
            if (server == null) {
                return false;
            }
            LivingEntity target = this.golem.findTarget(server);
            if (target == null) {
                return false;
            }
            // The cast holds because getServer returned non-null, which needs a ServerLevel.
            this.golem.shootAt((ServerLevel) this.golem.m_9236_(), target);
            this.nextCheck = this.golem.m_9236_().m_46467_() + this.golem.getTier().cooldown;
            return false;
        }
    }

    // =====================  patrol  =====================

    private static final class PatrolGoal extends Goal {

        /** Ticks without progress before a stall is handled. */
        private static final int STUCK_TICKS = 160;
        /**
         * Beyond this many blocks movement switches to teleporting: slot holders and out-of-range
         * responders teleport past it, and a stalled route walker teleports when this far from its
         * waypoint.
         */
        private static final double FAR_DISTANCE = 96.0;
        private static final int WAIT_TICKS = 160;
        /** Base pause at a flagged waypoint. */
        private static final int PAUSE_TICKS = 20;

        /**
         * moveTarget and the lastPos/lastPosTime stall clock are shared by the route, responder
         * and slot-position modes, so a mode switch carries over the last planned target and stall
         * sample.
         */
        private final SentryGolem golem;
        /**
         * Destination of the last path request; null forces a new request on the next step, and
         * teleports and new waypoints clear it.
         */
        @Nullable private Vec3 moveTarget;
        /**
         * Stall clock for hasStalled: the game time and position of the last sample.
         */
        private long lastPosTime;
        private Vec3 lastPos = Vec3.f_82478_;
        /**
         * A responder's current roaming spot; it is kept while it lies 3 or more blocks from the
         * anchor and its timer has not run out.
         */
        @Nullable private Vec3 guardPos;
        /**
         * Game time at which the responder picks a new roaming spot.
         */
        private long nextRoam;
        /**
         * Counts m_8037_ calls for the one-in-ten stagger.
         */
        private int counter;

        /** Patrol route (P slots): current waypoint index, pause start and pause end. */
        private int pathIndex = -1;
        /**
         * Game time of the last arrival at a flagged waypoint; a pause can only be extended within
         * 200 ticks of it.
         */
        private long lastSeen;
        private long pauseUntil;

        PatrolGoal(SentryGolem golem) {
            this.golem = golem;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // m_8045_ repeats this test, so the goal keeps running for as long as the owner stays
            // set.
            return this.golem.owner != null && this.golem.getServer() != null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // Runs every tenth tick, staggered by entity id.
            if (++this.counter % 10 != this.golem.m_19879_() % 10) {
                // Example: with m_19879_() 23 the body runs on calls 3, 13, 23 and so on; every
                // other call returns here.
                return;
            }
            MinecraftServer server = this.golem.getServer();
            // The cast holds because the goal only runs while getServer, which needs a
            // ServerLevel, is non-null.
            ServerLevel level = (ServerLevel) this.golem.m_9236_();
            long now = level.m_46467_();

            // An attack plan overrides the slot's normal duty.
            GuardController.AttackGoal attack = GuardController.planAttack(level, this.golem.owner, this.golem.slot, this.golem.m_20182_(), this.golem.getTier());
            if (attack != null) {
                // The 100-tick hold outlasts the plan: once no attack is planned, a responder
                // stands still in holdPosition until the hold runs out.
                this.golem.holdFor(now, 100);
                // Dropping the index makes followPath restart at the waypoint nearest to the golem
                // after the attack, instead of resuming the index from before the detour.
                if (this.pathIndex >= 0) {
                    GuardController.forgetAngle(this.golem.owner, this.golem.slot);
                    this.pathIndex = -1; // the route is re-read afterwards
                }
                // Attack moves walk at speed 1.0 and teleport at once when the plan is urgent.
                moveTo(level, attack.position(), attack.urgent(), 1.0, now);
                return;
            }

            if (this.golem.slot.startsWith("P:")) {
                followPath(server, level, now);
                return;
            }
            if (this.golem.slot.startsWith("R:")) {
                holdPosition(server, level, now);
                return;
            }
            // Other slots hold their assigned position.
            Vec3 spot = GuardController.slotPosition(server, this.golem.owner, this.golem.slot);
            if (spot != null) {
                // Teleports only when more than FAR_DISTANCE (96) blocks from the spot; nearer, it
                // walks.
                moveTo(level, spot, this.golem.m_20182_().m_82554_(spot) > FAR_DISTANCE, 1.0, now);
            }
        }

        /** P slots walk the route in a loop and pause at flagged waypoints. */
        private void followPath(MinecraftServer server, ServerLevel level, long now) {
            List<Vec3> route = GuardController.getRoute(this.golem.owner);
            // Without a route, nothing changes this step: no movement and no change to the index
            // or the pause.
            if (route == null) {
                return;
            }
            Vec3 here = this.golem.m_20182_();
            // The route is compared by reference. A different list object from GuardController, or
            // an index outside the list, makes the golem restart at its nearest waypoint with
            // cleared progress and no planned target.
            if (route != this.path || this.pathIndex < 0 || this.pathIndex >= route.size()) {
                this.path = route;
                this.pathIndex = GuardController.nearestRouteIndex(this.golem.owner, here);
                resetProgress(now);
                this.moveTarget = null;
            }
            Vec3 waypoint = route.get(this.pathIndex);
            // Signed steering value; it scales the walking speed and the pause length.
            double separation = GuardController.separationSteer(this.golem.owner, this.golem.slot,
                    GuardController.routeOffset(this.golem.owner, this.pathIndex, here), now);
            PathNavigation nav = this.golem.m_21573_();

            // During a pause the golem stops, may have the pause extended and glances around;
            // progress is reset every step so the pause is never counted as a stall.
            if (now < this.pauseUntil) {
                nav.m_26573_();
                // This code runs once every ten ticks, so each extension adds exactly one step.
                // Example: after arriving at tick 1000, no extension is granted at a check made at
                // tick 1200 or later.
                if (separation < -0.25 && this.pauseUntil - now <= 10 && now - this.lastSeen < 200) {
                    this.pauseUntil += 10; // extend the pause while the steering stays strongly negative
                }
                // On alternating ten-tick steps, look at a random point six blocks away.
                if ((now / 10 + this.golem.m_19879_()) % 2 == 0) {
                    // The look point lies six blocks away horizontally at a random angle around
                    // the golem, at height m_20188_().
                    double angle = this.golem.m_217043_().m_188500_() * Math.PI * 2.0;
                    this.golem.m_21563_().m_24946_(here.f_82479_ + Math.cos(angle) * 6.0,
                            this.golem.m_20188_(), here.f_82481_ + Math.sin(angle) * 6.0);
                }
                resetProgress(now);
                return;
            }

            double horizontal = horizontalDistance(here, waypoint);
            // Arrival needs less than 1.3 blocks horizontally and less than 3 vertically, so a
            // waypoint one step up or down still counts.
            if (horizontal < 1.3 && Math.abs(here.f_82480_ - waypoint.f_82480_) < 3.0) {
                boolean flagged = GuardController.isRouteFlagged(this.golem.owner, this.pathIndex);
                // The flag is read for the waypoint just reached, before the index moves. The
                // index wraps, so after index 4 of a five-point route comes 0, making the route a
                // loop.
                this.pathIndex = (this.pathIndex + 1) % route.size();
                if (flagged) {
                    this.lastSeen = now;
                    // Pause length is 20 ticks, plus min(100, -separation × 60) when separation is
                    // below -0.2. Example: -0.5 gives 20 + 30 = 50 ticks, and -2.0 gives 20 + 100
                    // = 120.
                    this.pauseUntil = now + PAUSE_TICKS
                            + (separation < -0.2 ? (long) Math.min(100.0, -separation * 60.0) : 0L);
                    nav.m_26573_();
                }
                this.moveTarget = null;
                resetProgress(now);
                return;
            }

            // Speed is 0.95 + 0.4 × separation, held between 0.6 and 1.25: 0 gives 0.95, -0.5
            // gives 0.75, -1 is raised to 0.6 and 1 is cut to 1.25.
            double speed = Math.max(0.6, Math.min(1.25, 0.95 + 0.4 * separation));
            // Between re-plans only the speed of the running path is updated; a refused path
            // request counts as one failure.
            if (this.moveTarget == null || !this.moveTarget.equals(waypoint) || nav.m_26571_()) {
                // re-plan when the waypoint changed or navigation is done
                if (!nav.m_26519_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed)) {
                    this.failures++;
                }
                this.moveTarget = waypoint;
            } else {
                nav.m_26517_(speed);
            }

            // Progress counts only when the horizontal distance falls more than 0.75 below the
            // best so far, so small jitter does not restart the stall window.
            if (horizontal < this.bestDistance - 0.75) {
                this.bestDistance = horizontal;
                this.progressTime = now;
            } else if (now - this.progressTime > STUCK_TICKS || this.failures >= 3) {
                // stalled: count a failure, teleport after three or when far away
                this.failures++;
                // Example: each stretch of more than 160 ticks without progress adds one failure,
                // and the third leads to a teleport. Three refused requests push failures to 4 and
                // also teleport, as does being more than 96 blocks out.
                this.progressTime = now;
                nav.m_26573_();
                this.moveTarget = null;
                if (this.failures >= 3 || horizontal > FAR_DISTANCE) {
                    teleportNear(level, waypoint, now);
                    // After a teleport the counters start over, so the waypoint gets a fresh stall
                    // window.
                    resetProgress(now);
                }
            }
        }

        /** Progress tracking toward the current waypoint. */
        private double bestDistance = Double.MAX_VALUE;
        private long progressTime;
        private int failures;
        /**
         * Route list read last; followPath compares it by reference to notice a new route.
         */
        @Nullable private List<Vec3> path;

        private void resetProgress(long now) {
            // After a reset any next distance counts as progress, the stall window starts at now,
            // and failures return to 0.
            this.bestDistance = Double.MAX_VALUE;
            this.progressTime = now;
            this.failures = 0;
        }

        private void holdPosition(MinecraftServer server, ServerLevel level, long now) {
            // Responder mode: within 21 blocks of the anchor the golem shrinks and wanders between
            // roaming spots, beyond 21 it grows back and returns, and while held after a shot it
            // stands still.
            Vec3 anchor = GuardController.anchorPoint(server, this.golem.owner);
            if (anchor == null) {
                return;
            }
            // While held after a shot, a responder stays put.
            if (this.golem.isHeld(now)) {
                this.golem.m_21573_().m_26573_();
                return;
            }
            double pulled = horizontalDistance(this.golem.m_20182_(), anchor);
            // Example: 30 blocks out it walks back toward guardPos, or toward the anchor when none
            // is set; 120 blocks out it teleports because that exceeds FAR_DISTANCE.
            if (pulled > 21.0) {
                this.golem.setSmall(false);
                Vec3 dest = this.guardPos != null ? this.guardPos : anchor;
                // too far from the anchor: head back, teleporting when very far
                moveTo(level, dest, pulled > FAR_DISTANCE, 1.0, now);
                return;
            }
            this.golem.setSmall(true);
            // Pick a new roaming spot when none is set, the timer ran out, or the spot
            // lies close to the anchor.
            if (this.guardPos == null || now >= this.nextRoam
                    || horizontalDistance(this.guardPos, anchor) < 3.0) {
                // A null pick keeps the old guardPos while the timer below is still renewed, so
                // the next try comes early only if guardPos is null or near the anchor.
                Vec3 fresh = GuardController.randomSpot(level, this.golem.owner, this.golem.m_217043_());
                if (fresh != null) {
                    this.guardPos = fresh;
                    this.moveTarget = null; // fresh destination - replan
                }
                // The next regular re-pick comes at least 400 ticks later, plus an amount from the
                // golem's m_217043_() source.
                this.nextRoam = now + 400L + this.golem.m_217043_().m_188503_(800);
            }
            if (this.guardPos != null && this.golem.m_20182_().m_82554_(this.guardPos) > 1.5) {
                // A path at speed 0.6 is requested only when none is planned or navigation is
                // done; clearing moveTarget after a new pick is what forces the request.
                if (this.moveTarget == null || this.golem.m_21573_().m_26571_()) {
                    this.golem.m_21573_().m_26519_(this.guardPos.f_82479_, this.guardPos.f_82480_, this.guardPos.f_82481_, 0.6);
                    this.moveTarget = this.guardPos;
                }
                // Teleport to the spot if the walk has stalled.
                if (hasStalled(now, 1.5)) {
                    // The 1.5 gap matches the arrival distance used here, so a golem that has
                    // reached its spot is never teleported.
                    teleportNear(level, this.guardPos, now);
                }
            } else {
                // At the spot the stall clock is kept current, so time spent standing there is
                // never later reported as a stall.
                this.lastPosTime = now;
                this.lastPos = this.golem.m_20182_();
            }
        }

        private void moveTo(ServerLevel level, Vec3 pos, boolean urgent, double speed, long now) {
            // Keep the destination inside the owner's home area.
            pos = GuardController.clampToHome(level.m_7654_(), this.golem.owner, pos);
            double distance = this.golem.m_20182_().m_82554_(pos);
            // Walk unless urgent or stalled; otherwise teleport.
            if (!urgent && !hasStalled(now, 4.0)) {
                // Within 1.5 blocks it stops and refreshes the stall clock, so waiting at the spot
                // is not counted as a stall.
                if (distance <= 1.5) {
                    this.golem.m_21573_().m_26573_();
                    this.lastPosTime = now;
                    this.lastPos = this.golem.m_20182_();
                    return;
                }
                // A new path is requested only when none is planned, navigation is done, or the
                // destination has moved more than 2 blocks from the planned one; a shift of 1
                // block keeps the current path.
                if (this.moveTarget == null || this.golem.m_21573_().m_26571_() || this.moveTarget.m_82554_(pos) > 2.0) {
                    this.golem.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, speed);
                    this.moveTarget = pos;
                }
            } else {
                teleportNear(level, pos, now);
            }
        }

        /** At most every STUCK_TICKS: reports whether the golem barely moved while still
         *  farther than {@code minGap} from its move target, and restarts the stall clock. */
        private boolean hasStalled(long now, double minGap) {
            // Takes a sample at most once per STUCK_TICKS (160); calls in between return false and
            // leave the sample alone.
            if (now - this.lastPosTime < STUCK_TICKS) {
                return false;
            }
            // A null moveTarget is never a stall. Example: a golem that moved 0.8 blocks and is 3
            // from its target is stalled for minGap 1.5 but not for 4.
            boolean stalled = this.golem.m_20182_().m_82554_(this.lastPos) < 1.5
                    && this.moveTarget != null && this.golem.m_20182_().m_82554_(this.moveTarget) > minGap;
            this.lastPos = this.golem.m_20182_();
            this.lastPosTime = now;
            return stalled;
        }

        private void teleportNear(ServerLevel level, Vec3 pos, long now) {
            MinecraftServer server = level.m_7654_();
            // Tries a spot offset by m_188503_(5) - 2 on x and z from the clamped target, clamped
            // again, then the clamped target itself. If findStandable finds neither, the golem
            // stays put and its movement state is unchanged.
            pos = GuardController.clampToHome(server, this.golem.owner, pos);
            Vec3 dest = GuardController.findStandable(level,
                    GuardController.clampToHome(server, this.golem.owner, pos.m_82520_(this.golem.m_217043_().m_188503_(5) - 2.0, 0.0, this.golem.m_217043_().m_188503_(5) - 2.0)));
            if (dest == null) {
                dest = GuardController.findStandable(level, pos);
            }
            if (dest != null) {
                // Stopping navigation and clearing moveTarget make the next step plan from the new
                // position. The stall sample is set to the destination, so the jump itself does
                // not count as movement.
                this.golem.m_21573_().m_26573_();
                this.golem.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                this.moveTarget = null;
                this.lastPos = dest;
                this.lastPosTime = now;
            }
        }

        private static double horizontalDistance(Vec3 a, Vec3 b) {
            // Distance on x and z only: (0, 64, 0) to (3, 70, 4) gives 5, whatever the height
            // difference.
            double dx = a.f_82479_ - b.f_82479_;
            double dz = a.f_82481_ - b.f_82481_;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    // =====================  appearance  =====================

    @Override
    protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState block) {
        // No step sounds.
    }

    @Override
    public boolean m_6785_(double distanceSq) {
        // This and the overrides below return fixed answers (false, PASS, NONE or nothing)
        // regardless of their arguments.
        return false;
    }

    @Override
    public boolean m_6573_(@NotNull Player player) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    @NotNull
    protected InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    @NotNull
    public IronGolem.Crackiness m_28873_() {
        // Never shows cracks.
        return IronGolem.Crackiness.NONE;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    protected void m_5907_() {
    }

    @Override
    public boolean m_21531_() {
        return false;
    }

    // =====================  persistence  =====================

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // Owner is written only when set; a golem saved without one loads with a null owner and
        // removes itself at its next 20-tick check.
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128359_("Slot", this.slot);
        // Saves the synced TIER value, which matches currentTier after any applyTier.
        tag.m_128405_("Tier", getTierId());
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.slot = tag.m_128461_("Slot");
        // Read after super has restored health and before applyTier, because the forced upgrade
        // below fills health to the tier maximum.
        float savedHealth = m_21223_();
        // Resetting to -1 makes applyTier rebuild the attributes from the saved tier even when it
        // equals the one already in memory.
        this.currentTier = -1;
        applyTier(tag.m_128451_("Tier"));
        // The saved health is kept rather than the tier's maximum; setHealth caps it at the maximum.
        m_21153_(savedHealth);
    }

    public static AABB createBox(double x, double y, double z) {
        // Builds the box from the registered guard entity type at the given coordinates, so no
        // golem instance is needed.
        return GuardRegistry.guardEntity.get().m_20585_(x, y, z);
    }
}
