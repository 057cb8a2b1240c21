package dev.elsazo.ultima;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A wraith of the scythe's pack. Orbits its master or moves to its target
 * and strikes it, and vanishes once its pack drops it, its master leaves the
 * level or its time runs out. Invulnerable.
 *
 * The pack and the strike itself live in {@link ScytheService}.
 */
public class WraithEntity extends Entity {

    /** Largest distance moved in one tick. */
    public static final double SPEED = 4.9;
    /** Ticks between two strikes. */
    public static final int STRIKE_EVERY = 40;

    /**
     * Owner, index and nextStrike are not saved, because both save methods are empty. After a
     * reload the owner is null, so the wraith vanishes on its first server tick.
     */
    private @Nullable UUID owner;
    private int index;
    private long nextStrike;

    public WraithEntity(EntityType<? extends WraithEntity> type, Level level) {
        super(type, level);
        // Position is set directly each tick, so collision and gravity are both switched off.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Must be called before the first server tick, or the null owner makes the wraith vanish at
     * once.
     */
    void bind(UUID owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel lvl)) {
            // Client: a particle trail.
            if (f_19797_ % 2 == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123762_,
                    m_20185_() + (f_19796_.m_188500_() - .5) * .8, m_20186_() + f_19796_.m_188500_() * 2.2,
                    m_20189_() + (f_19796_.m_188500_() - .5) * .8, 0, -.02, 0);
            }
            return;
        }

        ScytheService.Pack pack = owner == null ? null : ScytheService.pack(owner);
        ServerPlayer master = owner == null ? null
            : lvl.m_7654_().m_6846_().m_11259_(owner);
        // Any one of these ends the wraith: no pack, dropped from the pack, master offline or in
        // another level, or age past WRAITH_LIFE.
        if (pack == null || !pack.wraiths.contains(m_20148_()) || master == null
            || master.m_9236_() != lvl || f_19797_ > ScytheService.WRAITH_LIFE) {
            vanish();
            return;
        }

        // Choose a goal: the pack's target for this wraith while it lives,
        // else a guard post in a slow orbit around the master.
        int targetId = pack.targets.getOrDefault(m_20148_(), -1);
        // -1 means no target. A dead or non-living entity also falls back to the orbit.
        LivingEntity target = targetId >= 0 && lvl.m_6815_(targetId) instanceof LivingEntity le
            && le.m_6084_() ? le : null;

        Vec3 goal;
        if (target != null) {
            goal = target.m_20191_().m_82399_();
        } else {
            // Wraiths are spaced 2π/WRAITHS apart and turn 0.05 rad per tick, one full circle
            // about every 126 ticks. The radius is 3.8, at a height of 2.4 ± 0.5 above the master.
            double a = f_19797_ * 0.05 + index * Math.PI * 2 / ScytheService.WRAITHS;
            goal = master.m_20182_().m_82520_(
                Math.cos(a) * 3.8, 2.4 + 0.5 * Math.sin(f_19797_ * 0.08 + index),
                Math.sin(a) * 3.8);
        }

        // Stop short of a target.
        Vec3 to = goal.m_82546_(m_20182_());
        double d = to.m_82553_();
        // Stops 1.4 from the target's centre. The 0.05 slack keeps it from twitching at the edge.
        double keep = target != null ? 1.4 : 0.0;
        if (d > keep + 0.05) {
            // Only move when nothing blocks the whole step.
            double step = Math.min(SPEED, d - keep);
            Vec3 next = m_20182_().m_82549_(to.m_82490_(step / d));
            // The move happens only if barrier reports at least the full step, with 0.001
            // tolerance. Otherwise the wraith stays put this tick rather than moving partway.
            if (UltimaCombat.barrier(lvl, m_20182_(), next, pack.identity) >= step - 0.001) {
                m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            }
        }
        if (d > 0.1) {
            // Turns to face the goal. Near zero distance the turn is skipped, since atan2 of a
            // tiny vector is erratic.
            m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
        }

        // Strike when close enough and off cooldown.
        long now = lvl.m_46467_();
        // d is measured before this tick's move. Reach 2.8 exceeds the 1.4 stop distance, so a
        // halted wraith can always strike.
        if (target != null && d < 2.8 && now >= nextStrike) {
            nextStrike = now + STRIKE_EVERY;
            ScytheService.strike(this, master, target);
        }

        // Staggers the sounds within a 60-tick cycle: index 0 sounds at tick 0, index 1 at tick
        // 12, and so on. Only indices 0 to 4 ever match.
        if (f_19797_ % 60 == index * 12) {
            lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12499_,
                SoundSource.HOSTILE, .8F, 0.4F);
        }
    }

    /** Leaves the pack and disappears with particles and a sound. */
    void vanish() {
        ScytheService.Pack pack = owner == null ? null : ScytheService.pack(owner);
        // Leaves the pack before being discarded, so the pack never lists a removed entity.
        if (pack != null) pack.wraiths.remove(m_20148_());
        if (m_9236_() instanceof ServerLevel lvl) {
            lvl.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.8, m_20189_(),
                30, .5, 1.0, .5, 0.02);
            lvl.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_() + 1.8, m_20189_(),
                12, .4, .8, .4, 0.05);
            lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12404_,
                SoundSource.HOSTILE, 1F, 0.6F);
        }
        m_146870_();
    }

    /**
     * Rejects all damage.
     */
    @Override public boolean m_6469_(@NotNull DamageSource source, float amount) { return false; }
    @Override public boolean m_20147_() { return true; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_142391_() { return false; }

    @Override
    public boolean m_6783_(double dist) { return dist < 160.0 * 160.0; }

    @Override protected void m_7378_(@NotNull CompoundTag tag) {}
    @Override protected void m_7380_(@NotNull CompoundTag tag) {}

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
