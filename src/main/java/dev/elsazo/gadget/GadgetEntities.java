package dev.elsazo.gadget;

import dev.elsazo.bounty.BountyService;
import dev.elsazo.data.Identity;
import dev.elsazo.drone.DroneEntity;
import dev.elsazo.drone.DroneService;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The projectile gadgets. */
public final class GadgetEntities {
    /**
     * Holds only the nested projectile classes and is never instantiated.
     */
    private GadgetEntities() {
    }

    /** Thrown smoke bomb: leaves a smoke cloud where it lands. */
    public static class SmokeBomb extends ThrowableItemProjectile {

        /** vanilla-entity factory shape; registrars bind it via {@code EntityType.Builder#of}. */
        public SmokeBomb(EntityType<? extends SmokeBomb> type, Level level) {
            super(type, level);
        }

        /**
         * Used by ThrownGadget for a player's throw. The entity type comes from the registry, so
         * this can only run after registration.
         */
        public SmokeBomb(Level level, LivingEntity thrower) {
            super(GadgetRegistry.SMOKE_BOMB_ENTITY.get(), thrower, level);
        }

        @Override
        protected @NotNull Item m_7881_() {
            return GadgetRegistry.SMOKE_BOMB.get();
        }

        @Override
        protected void m_6532_(@NotNull HitResult hit) {
            super.m_6532_(hit);
            // Smoke and sound happen only on the server. The client copy just runs the base impact
            // handling.
            if (!(m_9236_() instanceof ServerLevel lvl)) return;
            // The cloud goes at the hit point, while the sound plays from the bomb's own position.
            SmokeService.add(lvl, hit.m_82450_());
            lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1f, 0.6f);
            // Removed on its first impact, so one throw makes exactly one cloud.
            m_146870_();
        }
    }

    /** Thrown grenade: on first hit it sticks in place and counts down {@link #FUSE} ticks,
     * chirping faster as it goes, then knocks out every drone within {@link #HALF} blocks
     * that isn't flown by the thrower or one of their allies. */
    public static class EmpGrenade extends ThrowableItemProjectile {
        /** Ticks armed before the blast (9 seconds). */
        public static final int FUSE = 180;
        /** Half-width of the blast box around the grenade. */
        public static final double HALF = 15.0;

        /** The throwing player; drones flown by them or their allies are spared. */
        @Nullable
        private UUID thrower;
        /** Armed ticks elapsed; -1 while still in flight. */
        private int armed = -1;

        public EmpGrenade(EntityType<? extends EmpGrenade> type, Level level) {
            super(type, level);
        }

        /**
         * Only this constructor records a thrower. An entity built from its type alone has none
         * until a saved tag supplies one.
         */
        public EmpGrenade(Level level, ServerPlayer thrower) {
            super(GadgetRegistry.EMP_GRENADE_ENTITY.get(), thrower, level);
            this.thrower = Identity.uuid(thrower);
        }

        @Override
        protected @NotNull Item m_7881_() {
            return GadgetRegistry.EMP_GRENADE.get();
        }

        @Override
        protected void m_6532_(@NotNull HitResult hit) {
            // Later impacts while stuck are ignored, so the fuse never restarts.
            if (armed >= 0) return; // already armed
            // Snap onto the hit point and hold it there through the fuse.
            var at = hit.m_82450_();
            m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            m_20256_(Vec3.f_82478_);
            m_20242_(true);
            armed = 0;
        }

        @Override
        public void m_8119_() {
            // In flight the normal projectile tick runs, and its impact handling is what arms the
            // grenade.
            if (armed < 0) {
                super.m_8119_();
                return;
            }
            m_6075_(); // base entity tick only; no projectile movement while armed
            m_20256_(Vec3.f_82478_);
            // The fuse only advances on the server. The client copy stays held in place but never
            // counts down or blasts.
            if (!(m_9236_() instanceof ServerLevel lvl)) return;
            armed++;
            int left = FUSE - armed;
            // The gap is recomputed each tick. For example, 120 ticks left gives 20, so armed 60
            // chirps. Below 24 ticks left the floor of 4 applies. Pitch runs from 1.6 toward 2.0
            // as armed nears FUSE.
            int gap = Math.max(4, left / 6); // chirps accelerate as the fuse dies
            if (left > 20 && armed % gap == 0) {
                // Pitch climbs as the fuse runs down.
                lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                        SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS,
                        0.7f, 1.6f + 0.4f * armed / FUSE);
                lvl.m_8767_(ParticleTypes.f_175830_,
                        m_20185_(), m_20186_() + 0.2, m_20189_(), 2, 0.05, 0.05, 0.05, 0.02);
            } else if (left == 20) {
                // A single louder cue marks 20 ticks left, before the every-other-tick chirps at
                // 18, 16, down to 2.
                lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                        SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS, 0.8f, 2.0f);
            } else if (left > 0 && left < 20 && left % 2 == 0) {
                // Final second: a chirp every other tick.
                lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                        SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS, 0.5f, 2.0f);
            }
            // At armed 180, left is 0, so no chirp plays on the blast tick.
            if (armed >= FUSE) {
                blast(lvl);
                // Removed right after the blast, so it fires only once.
                m_146870_();
            }
        }

        private void blast(ServerLevel lvl) {
            lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11913_, SoundSource.PLAYERS, 0.3f, 1.9f);
            lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8f, 1.6f);
            // A ring of 32 particles, one every 11.25 degrees at radius 2, each pushed outward at
            // 0.4.
            for (int i = 0; i < 32; i++) {
                double angle = i * Math.PI * 2.0 / 32.0;
                lvl.m_8767_(ParticleTypes.f_175830_,
                        m_20185_() + Math.cos(angle) * 2.0, m_20186_() + 0.3,
                        m_20189_() + Math.sin(angle) * 2.0,
                        1, Math.cos(angle) * 0.4, 0.0, Math.sin(angle) * 0.4, 0.4);
            }
            lvl.m_8767_(ParticleTypes.f_123747_,
                    m_20185_(), m_20186_() + 0.5, m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            // This is an axis-aligned cube 30 blocks wide, so a drone near a corner can be about
            // 26 blocks away and still be hit.
            var box = new AABB(m_20185_() - HALF, m_20186_() - HALF, m_20189_() - HALF,
                    m_20185_() + HALF, m_20186_() + HALF, m_20189_() + HALF);
            for (var drone : lvl.m_45976_(DroneEntity.class, box)) {
                var pilot = drone.identity();
                // Only drones flown by the thrower or their allies are spared; an unknown
                // pilot or thrower counts as hostile.
                boolean friendly = pilot != null && thrower != null
                        && (pilot.equals(thrower)
                        || BountyService.allied(lvl.m_7654_(), pilot, thrower));
                if (!friendly) {
                    DroneService.knockOut(lvl, drone);
                }
            }
        }

        // Cannot be damaged or picked.
        @Override public boolean m_6469_(@NotNull DamageSource source, float amount) { return false; }
        @Override public boolean m_6087_() { return false; }

        // Persist the thrower and fuse progress.
        @Override
        public void m_7380_(@NotNull CompoundTag tag) {
            super.m_7380_(tag);
            if (thrower != null) {
                tag.m_128362_("Thrower", thrower);
            }
            // Armed is written even at -1, so a grenade saved in flight stays unarmed on load.
            tag.m_128405_("Armed", armed);
        }

        @Override
        public void m_7378_(@NotNull CompoundTag tag) {
            super.m_7378_(tag);
            // A missing key restores the thrower-less, unarmed state. With no thrower, every drone
            // counts as hostile to the blast.
            thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
            armed = tag.m_128441_("Armed") ? tag.m_128451_("Armed") : -1;
        }
    }
}
