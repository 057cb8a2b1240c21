/*
 * A projectile driven entirely by its own tick. On the client it only leaves a particle trail. On
 * the server it first waits out delayTicks while its small spawn velocity decays, then turns each
 * tick toward the chest of the player whose UUID is in ownerId and moves at constant speed. After
 * each move it tests every fighter for contact along the swept segment; a hit damages, shoves and
 * bursts. It also bursts on the arena floor, on old age or when no fight is current, and it is
 * silently removed far outside the arena. The save and load hooks are empty, so the fields set in
 * spawn are not written to the entity's tag.
 */
package dev.elsazo.boss.solvane;

import dev.elsazo.boss.ArenaGeometry;
import dev.elsazo.boss.BossEffectPacket;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.boss.RealmBoss;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Homing projectile: after an optional delay it steers toward its player with bounded turn rate,
 * damages and knocks back the first fighter it touches, and bursts on the arena floor.
 */
public class SolvaneProjectile extends Entity {

    /**
     * The speed in blocks per tick once homing starts. Each tick's velocity is rescaled to exactly
     * this value.
     */
    static final double SPEED = 1.55;
    /**
     * The fraction of the gap between the current and desired direction closed each tick. Example:
     * current (1,0,0) and desired (0,1,0) give (0.8, 0.2, 0), which normalises to about (0.970,
     * 0.243, 0), a turn of roughly 14°.
     */
    static final double HOMING_FACTOR = 0.2;
    static final int MAX_LIFE_TICKS = 110;

    /**
     * The UUID of the player the projectile steers toward, set by spawn.
     */
    @Nullable
    private UUID ownerId;
    /**
     * The UUID of the SolvaneEntity that spawned the projectile. On a hit, its hurtPlayer applies
     * the damage.
     */
    @Nullable
    private UUID targetId;
    /**
     * While this is above zero, the projectile neither homes nor checks for hits or the floor.
     */
    private int delayTicks;
    private int age;
    /**
     * 12 is only the default for instances not created through spawn.
     */
    private float damage = 12.0F;

    public SolvaneProjectile(EntityType<? extends SolvaneProjectile> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * The initial velocity is 0.02 toward the owner's eye position. If the spawn point coincides
     * with it, the projectile points straight down instead.
     */
    static SolvaneProjectile spawn(ServerLevel level, SolvaneEntity solvane, ServerPlayer owner,
                                   Vec3 spawnPos, int delayTicks, float damage) {
        SolvaneProjectile lance = new SolvaneProjectile(BossRegistry.solvaneLanceEntity.get(), level);
        lance.targetId = solvane.m_20148_();
        lance.ownerId = owner.m_20148_();
        lance.delayTicks = delayTicks;
        lance.damage = damage;
        Vec3 toOwner = owner.m_146892_().m_82546_(spawnPos);
        Vec3 direction = toOwner.m_82556_() < 1e-4 ? new Vec3(0, -1, 0) : toOwner.m_82541_();
        lance.m_6027_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        lance.m_20256_(direction.m_82490_(0.02));
        lance.alignRotation(direction);
        level.m_7967_(lance);
        return lance;
    }

    /**
     * Matches are collected first and discarded afterwards, so the level's entity iteration is not
     * modified while it is being walked.
     */
    static void discardAll(ServerLevel level) {
        List<Entity> stale = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof SolvaneProjectile) {
                stale.add(entity);
            }
        }
        stale.forEach(Entity::m_146870_);
    }

    private void alignRotation(Vec3 direction) {
        // atan2 results in radians are converted to degrees: yaw from x and z, pitch from y
        // against the horizontal length. The previous-rotation fields are set to the same values.
        this.m_146922_((float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875));
        this.m_146926_((float) (Mth.m_14136_(direction.f_82480_, direction.m_165924_()) * 57.2957763671875));
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            if (this.f_19797_ % 2 == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0, 0, 0);
            }
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // age counts only the ticks after the delay, so the delay extends the lifetime. With a
        // delay of 20 the projectile bursts on its 131st tick.
        if ((this.delayTicks > 0 ? this.age : ++this.age) > MAX_LIFE_TICKS
                || RealmBoss.getCurrent() == null) {
            burst(level, false);
            return;
        }

        // If the owner is offline, dead, in another level or no longer a fighter, target becomes
        // null and the projectile keeps its current heading instead of homing.
        ServerPlayer target = this.ownerId == null ? null : level.m_7654_().m_6846_().m_11259_(this.ownerId);
        RealmBoss fight = RealmBoss.getCurrent();
        if (target == null || !target.m_6084_() || target.m_9236_() != level || fight == null || !fight.isFighter(target.m_20148_())) {
            target = null;
        }

        Vec3 velocity = this.m_20184_();
        if (this.delayTicks > 0) {
            this.delayTicks--;
            // The drift slows by 10% per tick. After 20 delay ticks, the 0.02 spawn speed is down
            // to about 0.0024.
            this.m_20256_(velocity.m_82490_(0.9));
            if (this.delayTicks == 0) {
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        SoundEvents.f_12520_, SoundSource.HOSTILE, 2.0F, 0.5F);
            }
        } else {
            // The aim point is 55% of the player's height above their feet.
            Vec3 chest = target != null
                    ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0).m_82546_(this.m_20182_())
                    : velocity;
            Vec3 desired = chest.m_82556_() < 1e-6 ? new Vec3(0, -1, 0) : chest.m_82541_();
            // A near-zero velocity adopts the desired direction outright, so the first homing tick
            // after a fully decayed delay is not bent by noise.
            Vec3 current = velocity.m_82556_() < 1e-6 ? desired : velocity.m_82541_();
            Vec3 next = current.m_82549_(desired.m_82546_(current).m_82490_(HOMING_FACTOR)).m_82541_();
            this.m_20256_(next.m_82490_(SPEED));
            alignRotation(next);
        }

        // The pre-move position allows the segment test below, so a 1.55-block step cannot pass
        // through a player's box between two ticks.
        Vec3 previous = this.m_20182_();
        this.m_6034_(this.m_20185_() + this.m_20184_().f_82479_, this.m_20186_() + this.m_20184_().f_82480_,
                this.m_20189_() + this.m_20184_().f_82481_);
        // delayTicks has already been decremented this tick, so contact and floor checks begin on
        // the same tick the delay reaches zero.
        if (this.delayTicks > 0) {
            return;
        }

        if (fight != null) {
            for (ServerPlayer player : fight.findFighters(level.m_7654_())) {
                // Each fighter's bounding box is inflated by 0.7 on every side, making hits more
                // forgiving.
                AABB box = player.m_20191_().m_82400_(0.7);
                if (player.m_9236_() == level && (box.m_82390_(this.m_20182_()) || box.m_82371_(previous, this.m_20182_()).isPresent())) {
                    // If the owning Solvane is no longer loaded, the hit falls back to a plain
                    // damage source with the same amount.
                    SolvaneEntity solvane = this.targetId != null && level.m_8791_(this.targetId) instanceof SolvaneEntity e ? e : null;
                    if (solvane != null) {
                        solvane.hurtPlayer(player, this.damage);
                    } else {
                        player.m_6469_(player.m_269291_().m_269425_(), this.damage);
                    }
                    Vec3 shove = this.m_20184_().m_82541_();
                    // The shove is horizontal along the flight direction at 0.8 strength, with a
                    // fixed upward 0.35, replacing the player's velocity.
                    player.m_20334_(shove.f_82479_ * 0.8, 0.35, shove.f_82481_ * 0.8);
                    player.f_19864_ = true;
                    BossEffectPacket.impact(player.m_20182_(), 0.7F, 4.0F, 8).sendTo(player);
                    burst(level, true);
                    return;
                }
            }
        }
        // burst on the arena floor, vanish once far outside the arena
        if (this.m_20186_() < 199.8 && ArenaGeometry.distanceFromCenter(this.m_20185_(), this.m_20189_()) <= 40.0) {
            // The floor burst applies only within 40 blocks of the centre and below y 199.8.
            // Between 40 and 68 blocks out and above y 170, the projectile keeps flying until its
            // lifetime ends.
            burst(level, false);
        } else if (ArenaGeometry.distanceFromCenter(this.m_20185_(), this.m_20189_()) > 68.0 || this.m_20186_() < 170.0) {
            this.m_146870_();
        }
    }

    /**
     * A hit doubles both particle counts and plays a different sound from a miss.
     */
    private void burst(ServerLevel level, boolean hit) {
        level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                hit ? 40 : 20, 0.3, 0.3, 0.3, 0.2);
        level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                hit ? 12 : 6, 0.2, 0.2, 0.2, 0.15);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                hit ? SoundEvents.f_12514_ : SoundEvents.f_144242_,
                SoundSource.HOSTILE, 1.5F, 0.6F);
        this.m_146870_();
    }

    protected void m_8097_() {
    }

    protected void m_7378_(@NotNull CompoundTag tag) {
    }

    protected void m_7380_(@NotNull CompoundTag tag) {
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    /**
     * The distance argument is squared, so the projectile renders within 160 blocks (160² =
     * 25600).
     */
    public boolean m_6783_(double distance) {
        return distance < 160.0 * 160.0;
    }
}
