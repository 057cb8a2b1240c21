/*
 * Each anchor is tied to one player and one guard through bindToPlayer, which also files it in a
 * static per-owner list that getAnchors and getCenter read. On the server, every tick re-checks
 * the owner and guard through MegaGuardManager and dissipates the anchor as soon as any check
 * fails. Player hits raise a synced counter and dissipate it with a burst at HIT_LIMIT. Removal
 * takes the anchor out of its owner's list, and when that list empties it reports the owner as
 * unchained to MegaGuardManager.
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
 * A stationary ritual node bound to a player and a guard. Players dissipate it with
 * {@value HIT_LIMIT} hits; it also dissipates on its own once its owner or guard is no longer valid.
 */
public class GuardAnchor extends Entity {

    /** Player hits needed to dissipate an anchor. */
    public static final int HIT_LIMIT = 3;
    public static final double DEFAULT_RANGE = 5.0;

    /**
     * Synced entity id of the owner, reset to -1 in m_8097_ and set by bindToPlayer;
     * HIT_COUNT_DATA starts at 0 and only m_6469_ raises it.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID_DATA =
            SynchedEntityData.m_135353_(GuardAnchor.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> HIT_COUNT_DATA =
            SynchedEntityData.m_135353_(GuardAnchor.class, EntityDataSerializers.f_135028_);

    /** Live anchors keyed by their owner's UUID. */
    private static final Map<UUID, List<GuardAnchor>> ANCHORS_BY_OWNER = new HashMap<>();

    /**
     * Both stay null until bindToPlayer runs; the server tick then dissipates the anchor, and
     * removal skips the owner registry because ownerUuid is null.
     */
    @Nullable private UUID guardId;
    @Nullable private UUID ownerUuid;

    public GuardAnchor(EntityType<? extends GuardAnchor> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /** Server-side: attach the anchor to its owner and register it. */
    void bindToPlayer(UUID guard, ServerPlayer player) {
        // The registry key is the same UUID stored in ownerUuid, so m_142687_ later finds this
        // list; each call appends one more entry for this anchor.
        this.guardId = guard;
        this.ownerUuid = player.m_20148_();
        this.f_19804_.m_135381_(OWNER_ID_DATA, player.m_19879_());
        ANCHORS_BY_OWNER.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(this);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_ID_DATA, -1);
        this.f_19804_.m_135372_(HIT_COUNT_DATA, 0);
    }

    /** Synced entity id of the owner, -1 when unset. */
    public int getOwnerId() {
        return this.f_19804_.m_135370_(OWNER_ID_DATA);
    }

    public int getHitCount() {
        return this.f_19804_.m_135370_(HIT_COUNT_DATA);
    }

    /** Live anchors of a player's ritual (empty when none / unregistered). */
    public static List<GuardAnchor> getAnchors(UUID owner) {
        // Hands out the live registry list itself, so callers see later additions and removals; an
        // unknown owner gets an immutable empty list.
        List<GuardAnchor> list = ANCHORS_BY_OWNER.get(owner);
        return list == null ? List.of() : list;
    }

    /** Horizontal center of a player's live anchors, or null if none are up. */
    @Nullable
    public static Vec3 getCenter(UUID owner) {
        List<GuardAnchor> list = getAnchors(owner);
        if (list.isEmpty()) return null;
        // Plain mean of x and z with y fixed at 0, e.g. anchors at (0, 2) and (4, 6) give (2, 0,
        // 4).
        double x = 0, z = 0;
        for (GuardAnchor anchor : list) {
            x += anchor.m_20185_();
            z += anchor.m_20189_();
        }
        return new Vec3(x / list.size(), 0, z / list.size());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel server)) {
            // Client: ambient particles around the node.
            if (this.f_19797_ % 4 == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123810_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.4, m_20186_() + 1.4,
                        m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.4, 0.0, 0.02, 0.0);
            }
            return;
        }
        // Server: dissipate once the owner or the guard is no longer valid.
        ServerPlayer owner = ownerUuid == null ? null : server.m_7654_().m_6846_().m_11259_(ownerUuid);
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_()
                || guardId == null || !MegaGuardManager.isMoonActive(guardId)
                || !MegaGuardManager.isTargetable(server.m_7654_(), guardId, owner)) {
            dissipate(server, false);
        }
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        if (!(m_9236_() instanceof ServerLevel server)) return false;
        // Hits are handled only on the server, only from a Player attacker and only while the
        // anchor has not been removed.
        if (m_213877_() || !(source.m_7639_() instanceof Player)) return false;
        // Hits 1, 2 and 3 give pitches 0.8, 1.0, 1.2 for the first sound and 1.0, 1.2, 1.4 for the
        // second; the third hit reaches HIT_LIMIT.
        int hits = getHitCount() + 1;
        this.f_19804_.m_135381_(HIT_COUNT_DATA, hits);
        // Pitch rises with each hit.
        server.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), SoundEvents.f_11744_,
                SoundSource.HOSTILE, 1.5F, 0.6F + 0.2F * hits);
        server.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), SoundEvents.f_144245_,
                SoundSource.HOSTILE, 1.0F, 0.8F + 0.2F * hits);
        server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 1.2, m_20189_(),
                12, 0.2, 0.3, 0.2, 0.2);
        if (hits >= HIT_LIMIT) dissipate(server, true);
        return true;
    }

    /** Plays the dissipation effects, then discards the anchor. */
    private void dissipate(ServerLevel server, boolean burst) {
        // Both the tick check and the hit handler can reach this, so an already removed anchor
        // plays nothing twice.
        if (m_213877_()) return;
        server.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), SoundEvents.f_11794_,
                SoundSource.HOSTILE, 2.0F, 0.7F);
        if (burst) {
            server.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), SoundEvents.f_144050_,
                    SoundSource.HOSTILE, 1.5F, 0.9F);
        }
        server.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.0, m_20189_(),
                20, 0.3, 0.6, 0.3, 0.08);
        m_146870_();
    }

    @Override
    public void m_142687_(@NotNull RemovalReason reason) {
        // Every removal reason passes through here, so a dissipated anchor and one removed any
        // other way both leave the registry.
        if (ownerUuid != null) {
            List<GuardAnchor> list = ANCHORS_BY_OWNER.get(ownerUuid);
            if (list != null) {
                list.remove(this);
                if (list.isEmpty()) {
                    ANCHORS_BY_OWNER.remove(ownerUuid);
                    // The owner's last anchor is gone: notify the manager.
                    if (!m_9236_().f_46443_ && guardId != null) {
                        MegaGuardManager.markUnchained(m_9236_(), ownerUuid, guardId);
                    }
                }
            }
        }
        // The registry is updated before the superclass removal runs.
        super.m_142687_(reason);
    }

    /**
     * Empties the registry without calling markUnchained for any owner.
     */
    static void clearAll() {
        ANCHORS_BY_OWNER.clear();
    }

    @Override
    public boolean m_6087_() {
        // The anchor stays pickable until it is removed, so players can aim hits at it.
        return !m_213877_();
    }

    @Override
    public boolean m_6097_() {
        return true;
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
        return distance < 16384.0;
    }

    @NotNull
    @Override
    public AABB m_6921_() {
        // The bounding box is grown by 9 in every direction.
        return m_20191_().m_82400_(9.0);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {}

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {}

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The Forge spawn packet lets clients create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
