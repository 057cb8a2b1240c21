/*
 * Keeps a static registry, shared by every instance, from each prisoner's UUID to the anchors now
 * holding them. bind records the owner and prisoner, syncs the prisoner's entity id to clients and
 * registers the anchor. The server tick then shatters the anchor as soon as the prisoner or the
 * owner's claim lapses, and player hits count up to a shatter. Removal takes the anchor out of the
 * registry, and the last anchor out for a prisoner reports the release to MegaService. Clients
 * only draw particles.
 */
package dev.elsazo.stellar.guard.mega;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An anchor that binds a prisoner for its owner. Players break it after
 * {@link #HITS_TO_BREAK} hits; when the prisoner's last anchor is removed on the
 * server, {@link MegaService} is told that the prisoner is free.
 */
public class ChainAnchorEntity extends Entity {

  /**
   * Hits are kept in synced data and never reset, so the third accepted player hit shatters the
   * anchor.
   */
  public static final int HITS_TO_BREAK = 3;
  public static final double LEASH = 5.0;

  /**
   * The prisoner's entity id, synced so clients can find them without the UUID; it stays -1 until
   * bind.
   */
  private static final EntityDataAccessor<Integer> PRISONER =
      SynchedEntityData.m_135353_(ChainAnchorEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> HITS =
      SynchedEntityData.m_135353_(ChainAnchorEntity.class, EntityDataSerializers.f_135028_);

  /** prisoner uuid → living anchors. */
  private static final Map<UUID, List<ChainAnchorEntity>> BY_PRISONER = new HashMap<>();

  /**
   * Owner and prisoner are set only by bind; neither is synced or written to tag data.
   */
  @Nullable private UUID owner;
  @Nullable private UUID prisoner;

  public ChainAnchorEntity(EntityType<? extends ChainAnchorEntity> type, Level level) {
    super(type, level);
    this.m_20242_(true);
  }

  /**
   * This must run before the server's first tick: while prisoner is null the tick finds no player
   * and shatters the anchor at once. Each call appends this anchor to the prisoner's list.
   */
  void bind(UUID owner, ServerPlayer prisoner) {
    this.owner = owner;
    this.prisoner = prisoner.m_20148_();
    this.f_19804_.m_135381_(PRISONER, prisoner.m_19879_());
    BY_PRISONER.computeIfAbsent(prisoner.m_20148_(), k -> new ArrayList<>()).add(this);
  }

  @Override
  protected void m_8097_() {
    this.f_19804_.m_135372_(PRISONER, -1);
    this.f_19804_.m_135372_(HITS, 0);
  }

  public int prisonerEntity() { return this.f_19804_.m_135370_(PRISONER); }
  public int hits() { return this.f_19804_.m_135370_(HITS); }

  /**
   * Returns the registry's own list, not a copy, so it shrinks as anchors are removed and editing
   * it edits the registry; the empty fallback is immutable.
   */
  public static List<ChainAnchorEntity> anchorsOf(UUID player) {
    List<ChainAnchorEntity> l = BY_PRISONER.get(player);
    return l == null ? List.of() : l;
  }

  /**
   * The mean horizontal position of the player's remaining anchors, or null if
   * they have none.
   */
  @Nullable
  public static Vec3 centre(UUID player) {
    // Example: anchors at x 2 and 8, z 0 and 4 give (5, 0, 2).
    List<ChainAnchorEntity> l = anchorsOf(player);
    if (l.isEmpty()) return null;
    double x = 0, z = 0;
    for (ChainAnchorEntity a : l) { x += a.m_20185_(); z += a.m_20189_(); }
    return new Vec3(x / l.size(), 0, z / l.size());
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (this.m_9236_() instanceof ServerLevel lvl) {
      // A null prisoner UUID makes p null, so an unbound anchor shatters on its first server tick.
      ServerPlayer p = prisoner == null ? null
          : lvl.m_7654_().m_6846_().m_11259_(prisoner);
      // Shatters once the prisoner is gone, dead or in another level, the owner's
      // moon is dead, or the prisoner no longer counts as an intruder.
      if (p == null || !p.m_6084_() || p.m_9236_() != this.m_9236_()
          || owner == null || !MegaService.moonAlive(owner)
          || !MegaService.isIntruder(lvl.m_7654_(), owner, p)) {
        // Passing false skips the extra break sound that player hits get.
        shatter(lvl, false);
      }
      // The server stops here, so the particles below appear only on clients.
      return;
    }
    // Every fourth tick one particle 1.4 above the anchor, jittered up to 0.2 either way on x and
    // z, rising at 0.02.
    if (this.f_19797_ % 4 == 0) {
      this.m_9236_().m_7106_(ParticleTypes.f_123810_,
          this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.4, this.m_20186_() + 1.4,
          this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.4, 0, 0.02, 0);
    }
  }

  /** Only hits from players count; the anchor shatters after {@link #HITS_TO_BREAK} of them. */
  @Override
  public boolean m_6469_(@NotNull DamageSource source, float amount) {
    // Calls on a client, hits on an anchor already removed and hits from non-players all return
    // false, so nothing is counted after a shatter.
    if (!(this.m_9236_() instanceof ServerLevel lvl) || this.m_213877_()
        || !(source.m_7639_() instanceof Player)) return false;
    int h = hits() + 1;
    this.f_19804_.m_135381_(HITS, h);
    // Pitch rises per hit: 0.8, 1.0, then 1.2 here, and 1.0, 1.2, 1.4 for the next sound.
    lvl.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
        SoundEvents.f_11744_, SoundSource.HOSTILE, 1.5f, 0.6f + 0.2f * h);
    lvl.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
        SoundEvents.f_144245_, SoundSource.HOSTILE, 1.0f, 0.8f + 0.2f * h);
    lvl.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
        12, 0.2, 0.3, 0.2, 0.2);
    if (h >= HITS_TO_BREAK) shatter(lvl, true);
    return true;
  }

  private void shatter(ServerLevel lvl, boolean broken) {
    // Both the tick check and the hit path reach this; the guard stops the effects playing twice
    // for one anchor.
    if (this.m_213877_()) return;
    lvl.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
        SoundEvents.f_11794_, SoundSource.HOSTILE, 2.0f, 0.7f);
    if (broken) {
      lvl.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
          SoundEvents.f_144050_, SoundSource.HOSTILE, 1.5f, 0.9f);
    }
    lvl.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
        20, 0.3, 0.6, 0.3, 0.08);
    this.m_146870_();
  }

  /**
   * Unregisters the anchor however it is removed. Only when the prisoner's list empties is the key
   * dropped and MegaService.onFreed called, and only when the f_46443_ check passes and the owner
   * is known; while other anchors remain, the prisoner stays held.
   */
  @Override
  public void m_142687_(@NotNull RemovalReason reason) {
    if (prisoner != null) {
      List<ChainAnchorEntity> l = BY_PRISONER.get(prisoner);
      if (l != null) {
        l.remove(this);
        if (l.isEmpty()) {
          BY_PRISONER.remove(prisoner);
          if (!this.m_9236_().f_46443_ && owner != null) {
            MegaService.onFreed(this.m_9236_(), prisoner, owner);
          }
        }
      }
    }
    super.m_142687_(reason);
  }

  /** Forgets every anchor without freeing anyone. */
  static void clearAll() { BY_PRISONER.clear(); }

  @Override public boolean m_6087_() { return !this.m_213877_(); }
  @Override public boolean m_6097_() { return true; }
  @Override public boolean m_6094_() { return false; }
  @Override public boolean m_142391_() { return false; }
  /**
   * dist is compared with 128 squared, so it is a squared distance and the cut-off is 128 blocks.
   */
  @Override public boolean m_6783_(double dist) { return dist < 128 * 128; }
  @Override @NotNull public AABB m_6921_() { return this.m_20191_().m_82400_(9); }

  /**
   * No tag data is written or read, so an anchor built from tag data has no prisoner and shatters
   * on its first server tick.
   */
  @Override protected void m_7378_(@NotNull CompoundTag tag) {}
  @Override protected void m_7380_(@NotNull CompoundTag tag) {}

  @NotNull @Override public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }
}
