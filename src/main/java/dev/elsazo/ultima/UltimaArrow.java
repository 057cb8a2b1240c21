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

/**
 * A gravity-free projectile fired by the Ultima's owner. Without a target it
 * keeps flying along its current direction; with one it homes in on the
 * target's body until it strikes, the target dies, or the flight times out.
 * Each hit deals {@link UltimaCombat#ARROW_DAMAGE}; {@link UltimaCombat#mayHit}
 * decides who may be hit, and the caster is never hit.
 */
public class UltimaArrow extends ThrowableItemProjectile {
    /** Максимальная жизнь полёта в тиках (5 с). */
    private static final int LIFE = 100;
    /** Скорость, блоков/тик. */
    public static double SPEED = 6.0;

    /** Цель самонаведения или -1. */
    private int targetId = -1;

    public UltimaArrow(EntityType<? extends UltimaArrow> type, Level level) {
        super(type, level);
        // Every arrow is created without gravity, whichever constructor is used.
        this.m_20242_(true); // летят без гравитации
    }

    public UltimaArrow(Level level, ServerPlayer owner, @Nullable LivingEntity target) {
        super(UltimaRegistry.ARROW.get(), owner, level);
        this.m_20242_(true);
        // Only the entity id is kept, and it is never written to NBT. An arrow reloaded from disk
        // has -1 and flies straight.
        this.targetId = target == null ? -1 : target.m_19879_();
    }

    @Override
    protected @NotNull Item m_7881_() {
        return UltimaRegistry.STAR.get(); // предмет по умолчанию для рендера сущности
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // This runs after super, so a hit in this tick is handled first. With LIFE 100 and SPEED
        // 6, a flight covers at most about 600 blocks.
        if (this.f_19797_ > LIFE) {
            this.m_146870_();
            return;
        }

        Entity tgt = this.targetId < 0 ? null : level.m_6815_(this.targetId);
        // A dead target, or one in another level, drops the arrow back to straight flight.
        if (tgt instanceof LivingEntity le && le.m_6084_() && le.m_9236_() == level) {
            // самонаведение: прямо к центру хитбокса цели
            Vec3 to = le.m_20191_().m_82399_().m_82546_(this.m_20182_());
            double d = to.m_82553_();
            // A target nearer than SPEED gets the exact remaining vector instead of an overshoot.
            // For example, d = 4 moves 4 blocks, while d = 12 is scaled to 6.
            this.m_20256_(d <= SPEED ? to : to.m_82490_(SPEED / d));
            // Marks the new velocity for syncing to clients.
            this.f_19812_ = true;
        } else {
            // без цели — прямолинейный полёт вдоль последнего вектора
            Vec3 v = this.m_20184_();
            // A near-zero velocity is left alone rather than normalising a zero vector.
            if (v.m_82556_() > 1.0e-6) {
                this.m_20256_(v.m_82541_().m_82490_(SPEED));
            }
        }

        // фиолетовый след из частиц
        level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(0.7f, 0.3f, 1.0f), 1.2f),
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 2, 0.02, 0.02, 0.02, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                1, 0d, 0d, 0d, 0d);
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult hit) {
        // Without a server-player owner, no damage is dealt.
        if (!(this.m_9236_() instanceof ServerLevel) || !(this.m_19749_() instanceof ServerPlayer caster)) {
            return;
        }
        if (!(hit.m_82443_() instanceof LivingEntity tgt) || !UltimaCombat.mayHit(caster, tgt, false)) {
            return; // цель запрещена — урона нет
        }
        // Without this reset, a second arrow arriving during the target's invulnerability window
        // would deal no damage.
        tgt.f_19802_ = 0; // сбрасываем неуязвимость после прошлого удара
        tgt.m_6469_(this.m_269291_().m_269390_(this, caster), UltimaCombat.ARROW_DAMAGE);
    }

    @Override
    protected void m_6532_(@NotNull HitResult hit) {
        // Super dispatches the entity or block hit first; any hit then removes the arrow.
        super.m_6532_(hit);
        if (this.m_9236_() instanceof ServerLevel level) {
            // частица попадания, затем стрела исчезает
            level.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    1, 0d, 0d, 0d, 0d);
            this.m_146870_();
        }
    }

    /**
     * Entities excluded here are flown through, not struck, so a forbidden target never stops the
     * arrow.
     */
    @Override
    protected boolean m_5603_(@NotNull Entity e) {
        // никогда не задевает хозяина; для прочих — общее правило цели
        return super.m_5603_(e) && e != this.m_19749_()
                && !(this.m_19749_() instanceof ServerPlayer caster && e instanceof LivingEntity le
                && !UltimaCombat.mayHit(caster, le, false));
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public boolean m_142391_() { return false; }
}
