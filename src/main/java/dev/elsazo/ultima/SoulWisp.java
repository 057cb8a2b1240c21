/*
 * Server-side, on each tick the wisp looks up its owner's binding in UltimaScythe and removes
 * itself unless the binding still lists its UUID, the owner is online in the same level, and its
 * age is within wraithLifeTicks. It then either chases the living target the binding assigns to
 * its UUID or circles the owner at a point set by its slot. It moves at most MAX_SPEED per tick,
 * and only when traceBeam allows it. Within range it strikes through UltimaScythe.strikeTarget
 * once per PULL_INTERVAL. On the client it only emits particles. Nothing is saved with the entity,
 * so after a reload owner is null and the first server tick dissipates it.
 */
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

/** Soul entity that orbits its owner and strikes the target assigned to it by the binding. */
public class SoulWisp extends Entity {

    /**
     * Upper bound on the distance in blocks moved in one tick.
     */
    public static final double MAX_SPEED = 4.9;
    /** Ticks between strikes. */
    public static final int PULL_INTERVAL = 40;

    /** UUID of the player this soul is bound to. */
    @Nullable
    private UUID owner;

    /**
     * Index used to spread orbit angles and to stagger the ambient sound.
     */
    private int slot;
    /**
     * Game time of the next allowed strike; it starts at 0, so the first strike in range happens
     * at once.
     */
    private long nextPullTick;

    public SoulWisp(EntityType<? extends SoulWisp> type, Level level) {
        super(type, level);
        // Turns off physics and gravity, because the position is set directly every tick.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Must be called before the first server tick; until then owner is null and the tick
     * dissipates the entity.
     */
    void bind(UUID owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }

    /** Removes this soul from its binding, plays the dispersal effects and discards it. */
    void dissipate() {
        UltimaScythe.SoulBinding binding =
                owner == null ? null : UltimaScythe.getBinding(owner);
        // Removes the entity's own UUID from the binding so that the binding stops counting it.
        if (binding != null) binding.wraithIds.remove(m_20148_());
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123755_,
                    m_20185_(), m_20186_() + 1.8, m_20189_(), 30, 0.5, 1.0, 0.5, 0.02);
            level.m_8767_(ParticleTypes.f_123746_,
                    m_20185_(), m_20186_() + 1.8, m_20189_(), 12, 0.4, 0.8, 0.4, 0.05);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12404_, SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        m_146870_();
    }

    @Override
    protected void m_8097_() {
        // No synced data.
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = this.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) {
            // Client side: adds one particle every other tick, scattered within 0.4 blocks
            // horizontally and up to 2.2 blocks high.
            if (this.f_19797_ % 2 == 0) {
                level.m_7106_(ParticleTypes.f_123762_,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.8,
                        this.m_20186_() + this.f_19796_.m_188500_() * 2.2,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.8,
                        0.0, -0.02, 0.0);
            }
            return;
        }
        UltimaScythe.SoulBinding binding =
                this.owner == null ? null : UltimaScythe.getBinding(this.owner);
        ServerPlayer wielder =
                this.owner == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(this.owner);
        // Disperse once the binding no longer holds this soul, the owner is gone or elsewhere, or time is up.
        if (binding == null
                || !binding.wraithIds.contains(this.m_20148_())
                || wielder == null
                || wielder.m_9236_() != serverLevel
                || this.f_19797_ > UltimaScythe.wraithLifeTicks) {
            dissipate();
            return;
        }
        // A missing entry maps to -1, meaning no target; an id also counts as no target unless it
        // resolves to a living entity that is alive.
        int targetId = binding.targetIds.getOrDefault(this.m_20148_(), -1);
        net.minecraft.world.entity.LivingEntity target =
                targetId >= 0 && serverLevel.m_6815_(targetId) instanceof net.minecraft.world.entity.LivingEntity resolved
                                && resolved.m_6084_()
                        ? resolved
                        : null;
        // Chase the target if there is one, otherwise orbit the owner.
        Vec3 goal = target != null
                ? target.m_20191_().m_82399_()
                : orbitPoint(wielder);
        Vec3 toGoal = goal.m_82546_(this.m_20182_());
        double distance = toGoal.m_82553_();
        // Stops 1.4 blocks short of the target's centre but moves all the way onto the orbit
        // point.
        double halt = target != null ? 1.4 : 0.0;
        if (distance > halt + 0.05) {
            // At distance 10 with a target, step = min(4.9, 8.6) = 4.9 and the offset is scaled by
            // 0.49; at distance 3, step = 1.6.
            double step = Math.min(MAX_SPEED, distance - halt);
            Vec3 next = this.m_20182_().m_82549_(toGoal.m_82490_(step / distance));
            // Only move when the path to the next position is clear.
            if (UltimaAbility.traceBeam(serverLevel, this.m_20182_(), next, binding.playerId) >= step - 1.0e-3) {
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            }
        }
        if (distance > 0.1) {
            // Skipped at 0.1 or less so that a near-zero vector does not set the heading.
            this.m_146922_((float) Math.toDegrees(Math.atan2(-toGoal.f_82479_, toGoal.f_82481_)));
        }
        // Strike the target once per interval when close enough.
        long gameTime = serverLevel.m_46467_();
        // Uses the distance measured before this tick's move; 2.8 is beyond the 1.4 stopping
        // distance, so a wisp that has stopped is in range.
        if (target != null && distance < 2.8 && gameTime >= this.nextPullTick) {
            this.nextPullTick = gameTime + PULL_INTERVAL;
            UltimaScythe.strikeTarget(this, wielder, target);
        }
        // Plays once every 60 ticks, offset by slot; slot 2 plays at ticks 24, 84, 144, and so on.
        if (this.f_19797_ % 60 == this.slot * 12) {
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12499_, SoundSource.HOSTILE, 0.8F, 0.4F);
        }
    }

    private Vec3 orbitPoint(ServerPlayer wielder) {
        // The angle advances by 0.05 radians per tick and slots are spaced 2π/wraithCount apart,
        // so with a count of 4, slot 1 is π/2 ahead; the radius is 3.8 and the height bobs 2.4 ±
        // 0.5 above the owner.
        double angle = this.f_19797_ * 0.05 + this.slot * Math.PI * 2.0 / UltimaScythe.wraithCount;
        return wielder.m_20182_().m_82520_(
                Math.cos(angle) * 3.8,
                2.4 + 0.5 * Math.sin(this.f_19797_ * 0.08 + this.slot),
                Math.sin(angle) * 3.8);
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_20147_() {
        return true;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        // The distance is squared, so the wisp renders within 160 blocks.
        return distance < 160.0 * 160.0;
    }

    /**
     * Nothing is saved or loaded, so owner and slot are lost when the entity is reloaded.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so that the client can create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
