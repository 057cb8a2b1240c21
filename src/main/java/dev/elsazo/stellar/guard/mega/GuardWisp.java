/*
 * Runs a short-lived hazard entity whose server tick depends entirely on ownerUuid, set through
 * setOwnerUuid after construction; a wisp without one bursts on its first server tick. While alive
 * it steps toward the closest target MegaGuardManager finds for that owner, and it deletes nearby
 * projectiles not owned by a MegaBossEntity. Every 10 ticks it damages targetable players around
 * it, and it bursts once its tick count passes 400. On clients it only draws a swirl of particles.
 */
package dev.elsazo.stellar.guard.mega;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A drifting void wisp: it glides toward a target player, destroys nearby projectiles not fired by a
 * mega boss, periodically damages targetable players within reach, and bursts apart after 400 ticks
 * or when it has no owner.
 */
public class GuardWisp extends Entity {

    /** Maximum distance moved per tick while tracking. */
    public static final double MAX_STEP = 0.28;
    /** Reach of the periodic damage pulse. */
    public static final double PULL_RADIUS = 2.0;

    /**
     * This UUID is passed as the owner to findClosestTarget and isTargetable, and nothing writes
     * it into the entity tag.
     */
    @Nullable private UUID ownerUuid;

    public GuardWisp(EntityType<? extends GuardWisp> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel server)) {
            // Client: orbiting swirl particles.
            if (this.f_19797_ % 2 == 0) {
                // Every other tick, one particle is placed on a circle of radius 2.6 that advances
                // 0.4 radians per tick, bobbing up to 0.8 around 1.2 above the wisp and moving
                // toward the axis.
                double angle = this.f_19797_ * 0.4;
                double r = 2.6;
                m_9236_().m_7106_(ParticleTypes.f_123789_,
                        m_20185_() + Math.cos(angle) * r, m_20186_() + 1.2 + Math.sin(angle * 0.7) * 0.8,
                        m_20189_() + Math.sin(angle) * r, -Math.cos(angle) * 0.12, 0.0, -Math.sin(angle) * 0.12);
            }
            return;
        }
        // Without an owner or after 400 ticks the wisp bursts and is gone.
        if (ownerUuid == null || this.f_19797_ > 400L) {
            MegaPacket.sendToNearby(server, new MegaPacket(MegaPacket.HORIZON_EAT, 2, m_20182_().m_82520_(0.0, 1.2, 0.0), m_20182_(), -1, 20));
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11738_,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
            this.m_146870_();
            return;
        }
        // Glide toward the target, moving at most MAX_STEP per tick.
        Vec3 here = m_20182_().m_82520_(0.0, 1.2, 0.0);
        ServerPlayer owner = MegaGuardManager.findClosestTarget(ownerUuid, here, 128.0);
        if (owner != null) {
            Vec3 delta = owner.m_20182_().m_82520_(0.0, 1.0, 0.0).m_82546_(here);
            double dist = delta.m_82553_();
            // Within 0.3 the wisp holds still; beyond that the scale is always MAX_STEP / dist,
            // e.g. dist 2.8 gives 0.1, so each step is exactly 0.28 long.
            if (dist > 0.3) {
                Vec3 step = delta.m_82490_(Math.min(MAX_STEP, dist) / dist);
                // The position is set directly rather than moved, so nothing along the way stops
                // the wisp.
                this.m_6034_(m_20185_() + step.f_82479_, m_20186_() + step.f_82480_, m_20189_() + step.f_82481_);
            }
        }
        // Destroy nearby projectiles that were not fired by a mega boss.
        List<Projectile> shreds = server.m_45976_(Projectile.class,
                m_20191_().m_82400_(3.0));
        for (Projectile projectile : shreds) {
            // Projectiles whose m_19749_ is a MegaBossEntity are spared, so boss attacks pass
            // through the wisp's 3-block zone.
            if (projectile.m_19749_() instanceof MegaBossEntity) continue;
            server.m_8767_(ParticleTypes.f_123789_, projectile.m_20185_(), projectile.m_20186_(),
                    projectile.m_20189_(), 8, 0.2, 0.2, 0.2, 0.05);
            projectile.m_146870_();
        }
        // Every 10 ticks, damage targetable players within reach.
        if (this.f_19797_ % 10 == 0) {
            // Growing the box by PULL_RADIUS minus half the width puts its edges PULL_RADIUS from
            // the center horizontally, e.g. width 1.0 grows it by 1.5; damage is one eighth of
            // m_21233_, so 20 gives 2.5.
            AABB aoe = m_20191_().m_82400_(PULL_RADIUS - m_20205_() / 2.0F);
            List<ServerPlayer> nearby = server.m_45976_(ServerPlayer.class, aoe);
            for (ServerPlayer target : nearby) {
                if (!MegaGuardManager.isTargetable(server.m_7654_(), ownerUuid, target)) continue;
                MegaGuardManager.hurtPlayer(server, target, MegaGuardManager.EVENT_HORIZON_TYPE,
                        target.m_21233_() * 0.125F, this);
                server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        SoundEvents.f_215750_, SoundSource.HOSTILE, 0.6F, 0.4F);
            }
        }
        // An ambient sound plays every 40 ticks, and also on tick 0.
        if (this.f_19797_ % 40 == 0) {
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11737_,
                    SoundSource.HOSTILE, 2.0F, 0.4F);
        }
    }

    @Override
    public boolean m_6087_() {
        // The wisp cannot be picked, so players cannot aim hits at it.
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
        return distance < 25600.0;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {}

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {}

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
