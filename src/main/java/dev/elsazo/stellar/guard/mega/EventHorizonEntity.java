/*
 * On the server an owned maw lives up to 400 ticks. Each tick it steps toward the nearest intruder
 * and deletes projectiles near it unless a MegaEntity fired them. Every 10 ticks it hurts
 * intruders in its grab box, and every 40 ticks it plays an ambient sound. With no owner, or once
 * too old, it sends a MegaFxPacket, plays a sound and discards itself. Clients only draw a spiral
 * of particles.
 */
package dev.elsazo.stellar.guard.mega;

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
 * A slow maw that moves toward the nearest intruder, destroys nearby projectiles
 * not fired by a mega, and periodically damages intruders touching it. It closes
 * on its own after a fixed lifetime.
 */
public class EventHorizonEntity extends Entity {

  public static final double SPEED = 0.28;
  /**
   * Reach from the centre axis: the grab box grows by TOUCH minus half the width, so a width of 1
   * grows it by 1.5 and its sides end 2.0 from the centre.
   */
  public static final double TOUCH = 2.0;

  @Nullable private UUID owner;

  public EventHorizonEntity(EntityType<? extends EventHorizonEntity> type, Level level) {
    super(type, level);
    this.f_19794_ = true;
    this.m_20242_(true);
  }

  @Nullable
  public UUID ownerId() { return owner; }

  /**
   * Until this runs owner is null, and the first server tick closes the maw.
   */
  void bind(UUID owner) { this.owner = owner; }

  @Override protected void m_8097_() {}

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (!(this.m_9236_() instanceof ServerLevel lvl)) {
      // Every other tick one particle on a circle of radius 2.6, its angle advancing 0.4 rad per
      // tick and bobbing up to 0.8, with velocity pointing back toward the centre axis.
      if (this.f_19797_ % 2 == 0) {
        double a = this.f_19797_ * 0.4;
        double r = 2.6;
        this.m_9236_().m_7106_(ParticleTypes.f_123789_,
            this.m_20185_() + Math.cos(a) * r, this.m_20186_() + 1.2 + Math.sin(a * 0.7) * 0.8,
            this.m_20189_() + Math.sin(a) * r,
            -Math.cos(a) * 0.12, 0, -Math.sin(a) * 0.12);
      }
      return;
    }
    // The check is strict, so the maw closes on tick 401.
    if (owner == null || this.f_19797_ > 400L) {
      // No owner or lifetime over: close with an effect.
      MegaFxPacket.send(lvl, new MegaFxPacket(15, 2, this.m_20182_().m_82520_(0, 1.2, 0), this.m_20182_(), -1, 20));
      lvl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11738_,
          SoundSource.HOSTILE, 2.0f, 0.6f);
      this.m_146870_();
      return;
    }

    // ── Walks toward the nearest intruder ────────────────────────────
    Vec3 centre = this.m_20182_().m_82520_(0, 1.2, 0);
    // The search runs from 1.2 above its feet, out to 128 blocks.
    ServerPlayer target = MegaService.nearestIntruder(owner, centre, 128.0);
    if (target != null) {
      Vec3 aim = target.m_20182_().m_82520_(0, 1.0, 0);
      Vec3 d = aim.m_82546_(centre);
      double len = d.m_82553_();
      // Within 0.3 blocks it holds still. Beyond that, min always picks SPEED, so a target 10
      // blocks away draws a 0.28 step along the line.
      if (len > 0.3) {
        Vec3 step = d.m_82490_(Math.min(SPEED, len) / len);
        this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
      }
    }

    // ── Eats incoming projectiles near it ────────────────────────────
    for (Projectile pr : lvl.m_45976_(Projectile.class, this.m_20191_().m_82400_(3))) {
      // Projectiles with no owner fail this test and are eaten too.
      if (pr.m_19749_() instanceof MegaEntity) continue; // spare projectiles fired by megas
      lvl.m_8767_(ParticleTypes.f_123789_, pr.m_20185_(), pr.m_20186_(), pr.m_20189_(),
          8, 0.2, 0.2, 0.2, 0.05);
      pr.m_146870_();
    }

    // ── Damages intruders touching it ────────────────────────────────
    if (this.f_19797_ % 10 == 0) {
      AABB grab = this.m_20191_().m_82400_(TOUCH - this.m_20205_() / 2f);
      for (ServerPlayer p : lvl.m_45976_(ServerPlayer.class, grab)) {
        if (!MegaService.isIntruder(lvl.m_7654_(), owner, p)) continue;
        // Each hit deals an eighth of the player's m_21233_() value, repeated every 10 ticks while
        // they stay in the box.
        MegaService.damage(lvl, p, MegaService.HORIZON_DAMAGE, p.m_21233_() * 0.125f, this);
        lvl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_215750_,
            SoundSource.HOSTILE, 0.6f, 0.4f);
      }
    }

    // ── Periodic ambient sound ───────────────────────────────────────
    if (this.f_19797_ % 40 == 0) {
      lvl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11737_,
          SoundSource.HOSTILE, 2.0f, 0.4f);
    }
  }

  /** Cannot be picked, pushed or saved. */
  @Override public boolean m_6087_() { return false; }
  @Override public boolean m_6094_() { return false; }
  @Override public boolean m_142391_() { return false; }
  /**
   * dist is a squared distance here, so the cut-off is 160 blocks.
   */
  @Override public boolean m_6783_(double dist) { return dist < 160 * 160; }

  /**
   * Nothing is kept in tag data, so a maw rebuilt from it has no owner and closes on its first
   * server tick.
   */
  @Override protected void m_7378_(@NotNull CompoundTag tag) {}
  @Override protected void m_7380_(@NotNull CompoundTag tag) {}

  @NotNull @Override public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }
}
