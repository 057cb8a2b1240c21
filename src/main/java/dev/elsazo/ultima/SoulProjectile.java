package dev.elsazo.ultima;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The bolt Ultima fires. Each tick it steers toward its target, leaving a violet particle trail; a valid living
 * target it hits takes {@link UltimaAbility#altDamage}. It ends on any hit or after {@link #MAX_AGE} ticks.
 */
public class SoulProjectile extends ThrowableItemProjectile {

    /** Flight speed, blocks per tick. */
    public static double speed = 6.0D;

    /** Server ticks before the bolt fizzles if it never connects. */
    private static final int MAX_AGE = 100; // 5 seconds

    /** Entity id of the target this bolt homes in on, or -1 for none. */
    private int targetId = -1;

    /** Entity-type constructor (used when a packet spawns the projectile client-side). */
    public SoulProjectile(EntityType<? extends SoulProjectile> type, Level level) {
        super(type, level);
        // No gravity, so the bolt flies straight unless steering turns it.
        this.m_20242_(true);
    }

    /** Cast by a player at a target. */
    public SoulProjectile(Level level, ServerPlayer owner, @Nullable LivingEntity target) {
        super(ModItems.SOUL_PROJECTILE.get(), owner, level);
        this.m_20242_(true);
        // The target is kept as an entity id, not a reference, and looked up again each tick. -1
        // means no homing.
        this.targetId = target == null ? -1 : target.m_19879_();
    }

    @Override
    protected @NotNull Item m_7881_() {
        return ModItems.SOUL_PROJECTILE_ITEM.get();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // tickCount must exceed MAX_AGE, so the bolt lives through tick 100 and is removed on tick
        // 101.
        if (this.f_19797_ > MAX_AGE) {
            this.m_146870_();
            return;
        }

        // Steer straight at the target while it is alive and in this level.
        Entity raw = targetId < 0 ? null : serverLevel.m_6815_(targetId);
        // A dead target, or one that left this level, stops homing. The bolt then keeps its
        // heading.
        if (raw instanceof LivingEntity living && living.m_6084_() && living.m_9236_() == serverLevel) {
            Vec3 toward = living.m_20191_().m_82399_().m_82546_(this.m_20182_());
            double distance = toward.m_82553_();
            // Once within one step, the velocity is the exact offset to the target's box centre,
            // so it does not overshoot. With speed 6, a target 3 blocks away gives a 3-block step,
            // and one 12 away gives the offset scaled by 0.5.
            Vec3 velocity = distance <= speed ? toward : toward.m_82490_(speed / distance);
            this.m_20256_(velocity);
            this.f_19812_ = true; // sync the new velocity to clients
        } else {
            // No target — keep the current heading at full speed.
            Vec3 velocity = this.m_20184_();
            // Guards normalizing a near-zero velocity, which has no direction. A stopped bolt
            // stays stopped.
            if (velocity.m_82556_() > 1.0E-6D) {
                this.m_20256_(velocity.m_82541_().m_82490_(speed));
            }
        }

        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();
        // Violet dust trail plus one extra particle.
        serverLevel.m_8767_(new DustParticleOptions(new Vector3f(0.7F, 0.3F, 1.0F), 1.2F), x, y, z,
                2, 0.02D, 0.02D, 0.02D, 0.0D);
        serverLevel.m_8767_(ParticleTypes.f_123810_, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult hit) {
        // Damage is dealt only when the owner is still a server player. Otherwise the hit does
        // nothing here, but it still ends the bolt.
        if (!(this.m_9236_() instanceof ServerLevel) || !(this.m_19749_() instanceof ServerPlayer caster)) {
            return;
        }
        if (hit.m_82443_() instanceof LivingEntity victim && UltimaAbility.isValidTarget(caster, victim, false)) {
            victim.f_19802_ = 0; // let our hit actually land even on a freshly struck mob
            victim.m_6469_(this.m_269291_().m_269390_(this, caster), UltimaAbility.altDamage);
        }
    }

    /**
     * Any hit, on a block or an entity, shows a burst and removes the bolt on the server.
     */
    @Override
    protected void m_6532_(@NotNull HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(@NotNull Entity target) {
        // The caster can never be hit by their own bolt.
        if (!super.m_5603_(target) || target == this.m_19749_()) {
            return false;
        }
        // Living targets are filtered with the same rule as the damage. Non-living entities, or a
        // caster that is not a server player, fall back to the base check.
        return !(this.m_19749_() instanceof ServerPlayer caster)
                || !(target instanceof LivingEntity living)
                || UltimaAbility.isValidTarget(caster, living, false);
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
    }

    // The bolt is not saved with the chunk.
    @Override
    public boolean m_142391_() {
        // Since the bolt is never saved, its target id does not need to survive a reload.
        return false;
    }
}
