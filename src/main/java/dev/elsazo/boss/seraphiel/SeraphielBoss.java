/*
 * A short-lived flying helper entity that is bound by id to one target entity. Each server AI tick
 * it removes itself with a particle puff once its lifetime, its target or the current RealmBoss
 * FIGHT phase runs out. Otherwise it steers toward a moving point on a circle, heals a damaged
 * SeraphielEntity target every 20 ticks, and strikes the nearest player from that target's nearby
 * list every 40 ticks. setTarget has to be called after construction: targetId starts at -1, so an
 * unbound helper vanishes on its first AI tick. Its death plays a larger burst, and the entity is
 * removed after ten death ticks.
 */
package dev.elsazo.boss.seraphiel;

import dev.elsazo.boss.BossEffectPacket;
import dev.elsazo.boss.BossEntity;
import dev.elsazo.boss.RealmBoss;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Floating helper that circles the arena, heals its boss and strikes the nearest player
 * until it expires or the fight ends. Only players and invulnerability-bypassing damage hurt it.
 */
public class SeraphielBoss extends Monster implements BossEntity {

    /**
     * Used as the max-health attribute value in createAttributes.
     */
    public static final float MAX_HEALTH = 3000.0F;
    /** Lifetime in ticks; afterwards the entity vanishes. */
    private static final int ENGAGE_TICKS = 800;

    /**
     * The level id of the target, looked up again every tick. If the target is unloaded or the id
     * no longer resolves, the lookup yields null and the helper vanishes.
     */
    private int targetId = -1;
    /**
     * The orbit angle in radians, advanced by 0.012 per tick. A full lap takes about 524 ticks (2π
     * / 0.012), so the 800-tick lifetime covers roughly one and a half laps.
     */
    private double orbitAngle;

    public SeraphielBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, MAX_HEALTH)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    /**
     * The angle sets where on the circle the helper starts. For example, π starts it at x = 0.5 −
     * 18 = −17.5, z = 0.5.
     */
    void setTarget(SeraphielEntity target, double angle) {
        this.targetId = target.m_19879_();
        this.orbitAngle = angle;
    }

    protected void m_8024_() {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity target = targetId < 0 ? null : level.m_6815_(targetId);
        RealmBoss fight = RealmBoss.getCurrent();
        // These checks run every tick, so the helper is removed within one tick of any of them
        // failing, including a phase change away from FIGHT.
        if (this.f_19797_ > ENGAGE_TICKS || target == null || !target.m_6084_()
                || fight == null || fight.getPhase() != RealmBoss.Phase.FIGHT) {
            // expired, target gone or fight over: vanish
            level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    20, 0.4, 0.6, 0.4, 0.1);
            this.m_146870_();
            return;
        }

        // circle the arena centre at radius 18, bobbing slightly
        this.orbitAngle += 0.012;
        // The target point sits at height 204, bobbing by up to ±0.8 as a sine of the tick
        // counter, around the arena centre at (0.5, 0.5).
        Vec3 orbit = new Vec3(
                0.5 + Math.cos(orbitAngle) * 18.0,
                204.0 + Mth.m_14031_(this.f_19797_ * 0.1F) * 0.8,
                0.5 + Math.sin(orbitAngle) * 18.0);
        Vec3 move = orbit.m_82546_(this.m_20182_());
        // The velocity points at the orbit point and is capped at 0.3 per tick. Example: 2 blocks
        // away gives a scale of min(0.3, 2) / 2 = 0.15, so the step is 0.3 long; closer than 0.3,
        // it covers the whole gap. The 1e-4 guard avoids dividing by a zero length.
        this.m_20256_(move.m_82556_() < 1e-4 ? Vec3.f_82478_
                : move.m_82490_(Math.min(0.3, move.m_82553_()) / move.m_82553_()));

        // Healing happens once every 20 ticks and only while the target is below max health. The
        // amount comes from AttackController.healthScale, and the beam runs from 1 block above the
        // helper to 3.5 above the target.
        if (this.f_19797_ % 20 == 0 && target instanceof SeraphielEntity seraphiel && seraphiel.m_21223_() < seraphiel.m_21233_()) {
            seraphiel.m_5634_(AttackController.healthScale(seraphiel));
            BossEffectPacket.beam(this.m_20182_().m_82520_(0, 1.0, 0), seraphiel.m_20182_().m_82520_(0, 3.5, 0),
                    0.08F, 10, 0xFF8FE9FF).sendTo(level);
        }

        // every 40 ticks, strike the nearest player within 14 blocks
        if (this.f_19797_ % 40 == 20 && target instanceof SeraphielEntity seraphiel) {
            // Strikes fall on ticks 20, 60, 100 and so on. These are also multiples of 20, so a
            // strike and a heal can land on the same tick.
            ServerPlayer nearest = null;
            // This holds a squared distance (14² = 196), matching the squared distance compared
            // below. The strict < keeps the first player found on ties, and nobody is struck when
            // no player is within range.
            double bestDist = 14.0 * 14.0;
            for (ServerPlayer player : seraphiel.getNearbyPlayers()) {
                double dist = player.m_20280_(this);
                if (dist < bestDist) {
                    bestDist = dist;
                    nearest = player;
                }
            }
            if (nearest != null) {
                Vec3 from = this.m_20182_().m_82520_(0, 1.0, 0);
                BossEffectPacket.beam(from, nearest.m_146892_(), 0.15F, 6, 0xFF8FE9FF).sendTo(level);
                // The damage source is built by the target's starfallDamage, with the helper
                // passed in; the amount is a fixed 4.
                nearest.m_6469_(seraphiel.starfallDamage(this), 4.0F);
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        SoundEvents.f_144245_, SoundSource.HOSTILE, 2.0F, 1.6F);
            }
        }
    }

    public boolean m_6673_(@NotNull DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_) && !(source.m_7639_() instanceof Player);
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    60, 0.6, 0.8, 0.6, 0.2);
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_144050_, SoundSource.HOSTILE, 3.0F, 1.2F);
        }
    }

    /**
     * The death counter advances on both sides, but removal with KILLED happens only on the
     * server, once the counter reaches 10.
     */
    protected void m_6153_() {
        if (++this.f_20919_ >= 10 && !this.m_9236_().f_46443_) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // These are client-only trail particles, spawned every third tick. They are offset
        // randomly by ±0.5 horizontally and 0.5 to 1.5 blocks up, and drift downward at 0.03.
        if (this.m_9236_().f_46443_ && this.f_19797_ % 3 == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123810_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5),
                    this.m_20186_() + 0.5 + this.f_19796_.m_188500_(),
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5), 0, -0.03, 0);
        }
    }

    public boolean m_142391_() {
        return false;
    }

    public boolean m_6785_(double distance) {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    /**
     * Always returning false means a fall never applies fall damage.
     */
    public boolean m_142535_(float fallDistance, float multiplier, @NotNull DamageSource source) {
        return false;
    }

    public boolean m_6072_() {
        return false;
    }

    public boolean m_6149_() {
        return false;
    }

    protected boolean m_8028_() {
        return false;
    }
}
