package dev.elsazo.gadget;

import dev.elsazo.bounty.BountyManager;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.drone.DroneManager;
import dev.elsazo.drone.ScoutDrone;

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

/**
 * The thrown gadget projectiles: the smoke bomb, which hands its hit point to {@link RecallZones},
 * and the EMP grenade, which stops where it hits, waits out its fuse and then drops the Scout Drones
 * inside its blast.
 */
public final class GadgetProjectiles {

	/**
	 * Holder for the two projectile types; never instantiated.
	 */
	private GadgetProjectiles(){}

	/**
	 * Smoke bomb: on impact registers its hit point with {@link RecallZones}, plays a hiss and vanishes.
	 */
	public static class SmokeBombEntity extends ThrowableItemProjectile {

		/**
		 * Constructor the registered entity type uses to build the entity, so no thrower is known
		 * here.
		 */
		public SmokeBombEntity(final EntityType<? extends SmokeBombEntity> type, final Level level){
			super(type, level);
		}

		/**
		 * Throw-time constructor; it reads the registered entity type, so it works only after
		 * Gadgets.register has attached the registers.
		 */
		public SmokeBombEntity(final Level level, final LivingEntity thrower){
			super(Gadgets.SMOKE_BOMB_ENTITY.get(), thrower, level);
		}

		@Override
		@NotNull
		protected Item m_7881_(){
			return Gadgets.SMOKE_BOMB_ITEM.get();
		}

		@Override
		protected void m_6532_(@NotNull final HitResult hit){
			super.m_6532_(hit);
			if(!(m_9236_() instanceof ServerLevel server)) return; // server logic only
			// The zone is centred on the hit location, not on the entity's own position, which the
			// sound below uses.
			RecallZones.addZone(server, hit.m_82450_());
			server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1.0F, 0.6F);
			// Vanishing on the first hit keeps each bomb to one zone.
			m_146870_();
		}
	}

	/**
	 * EMP grenade: stops where it first hits, then counts down {@link #FUSE_TICKS} with a beeping that
	 * quickens towards the end, then detonates — a spark ring, the blast sounds, and every Scout Drone
	 * within {@link #BLAST_RADIUS} that is not the thrower's or an ally's is dropped via {@link DroneManager}.
	 * Never hurts players or mobs: drones only.
	 */
	public static class EmpGrenadeEntity extends ThrowableItemProjectile {

		/** Ticks from the first touchdown to the blast. */
		public static final int FUSE_TICKS = 180;
		/** Blast reach in blocks along each axis — an EMP, not an explosive; drones only. */
		public static final double BLAST_RADIUS = 15.0D;

		/**
		 * Stays null when built by the type constructor and not restored from a save; such a
		 * grenade spares no drone.
		 */
		@Nullable
		private UUID thrower; // for the alliance check at detonation
		private int armedTicks = -1; // -1 = still in flight; otherwise ticks since first touchdown

		public EmpGrenadeEntity(final EntityType<? extends EmpGrenadeEntity> type, final Level level){
			super(type, level);
		}

		/**
		 * The thrower's id comes from PlayerIdentity, the same id that drone link ids are compared
		 * with at detonation.
		 */
		public EmpGrenadeEntity(final Level level, final ServerPlayer thrower){
			super(Gadgets.EMP_GRENADE_ENTITY.get(), thrower, level);
			this.thrower = PlayerIdentity.getPlayerUuid(thrower);
		}

		@Override
		@NotNull
		protected Item m_7881_(){
			return Gadgets.EMP_GRENADE_ITEM.get();
		}

		@Override
		protected void m_6532_(@NotNull final HitResult hit){
			if(armedTicks >= 0) return; // already armed; don't re-seat it
			final var at = hit.m_82450_();
			m_6034_(at.f_82479_, at.f_82480_, at.f_82481_); // seat on the struck point
			m_20256_(Vec3.f_82478_);
			m_20242_(true); // stays where it landed for the whole fuse
			// This is the flight/armed switch read at the top of m_8119_. Super is not called, so
			// the grenade stays alive for the whole fuse.
			armedTicks = 0;
		}

		@Override
		public void m_8119_(){
			// In flight it ticks normally; once armed, super is skipped and it does not leave its
			// seat.
			if(armedTicks < 0){ // in flight
				super.m_8119_();
				return;
			}
			// armed: frozen in place, counting down
			m_6075_();
			m_20256_(Vec3.f_82478_);
			// Counting runs only on the server, so client copies stay frozen and never detonate.
			if(!(m_9236_() instanceof ServerLevel server)) return; // server logic only
			armedTicks++;

			// armedTicks is raised first, so remaining runs from 179 down to 0 and the blast falls
			// on the 180th armed tick.
			final int remaining = FUSE_TICKS - armedTicks;
			// Integer division. At armedTicks 25, remaining is 155 and the gap is 25, so it
			// chirps. At 135, remaining is 45, the gap is 7 and 135 % 7 = 2, so it stays silent.
			// From remaining 29 down, the gap is floored at 4.
			final int beepEvery = Math.max(4, remaining / 6); // beeps quicken as it nears zero
			// Pitch climbs from 1.6 towards 2.0; at armedTicks 90 it is 1.8.
			if(remaining > 20 && armedTicks % beepEvery == 0){
				// countdown chirps — spaced early, closer together and higher pitched late
				server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS,
						0.7F, 1.6F + 0.4F * armedTicks / FUSE_TICKS);
				server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.2D, m_20189_(), 2, 0.05D, 0.05D, 0.05D, 0.02D);
			}
			else if(remaining == 20){
				// the final second begins
				server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS,
						0.8F, 2.0F);
			}
			else if(remaining > 0 && remaining < 20 && remaining % 2 == 0){
				// quick ticking every 2 ticks through the last second
				server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS,
						0.5F, 2.0F);
			}

			// This is checked after the sounds, so the tick with remaining 0 plays no chirp and
			// detonates.
			if(armedTicks >= FUSE_TICKS){ // boom
				explode(server);
				// Removed right after the blast so it cannot detonate twice.
				m_146870_();
			}
		}

		private void explode(final ServerLevel server){
			server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.3F, 1.9F);
			server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8F, 1.6F);
			// expanding ring of sparks — a pure pulse; no blocks are touched
			for(int i = 0; i < 32; ++i){
				// 32 sparks, 11.25 degrees apart on a 2-block circle, each pushed outward.
				final double angle = 2 * Math.PI * i / 32;
				server.m_8767_(ParticleTypes.f_175830_,
						m_20185_() + Math.cos(angle) * 2.0D, m_20186_() + 0.3D, m_20189_() + Math.sin(angle) * 2.0D,
						1, Math.cos(angle) * 0.4D, 0.0D, Math.sin(angle) * 0.4D, 0.4D);
			}
			server.m_8767_(ParticleTypes.f_123747_, m_20185_(), m_20186_() + 0.5D, m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);

			// A cube, not a sphere: 30 blocks on a side, so a drone near a corner about 26 blocks
			// away is still hit.
			final var area = new AABB(m_20185_() - BLAST_RADIUS, m_20186_() - BLAST_RADIUS, m_20189_() - BLAST_RADIUS,
					m_20185_() + BLAST_RADIUS, m_20186_() + BLAST_RADIUS, m_20189_() + BLAST_RADIUS);
			for(final var drone : server.m_45976_(ScoutDrone.class, area)){
				final var owner = drone.getLinkId();
				boolean spare = owner != null && thrower != null && // unknown owner or thrower: never spared
						(owner.equals(thrower) || BountyManager.isAllied(server.m_7654_(), owner, thrower));
				if(!spare) DroneManager.dropDrone(server, drone); // EMP never harms players, only drones
			}
		}

		@Override
		public boolean m_6469_(@NotNull final DamageSource source, final float amount){
			return false; // the grenade can't be destroyed by damage
		}

		@Override
		public boolean m_6087_(){
			return false;
		}

		@Override
		public void m_7380_(@NotNull final CompoundTag tag){
			super.m_7380_(tag);
			if(thrower != null) tag.m_128362_("Thrower", thrower);
			tag.m_128405_("Armed", armedTicks);
		}

		@Override
		public void m_7378_(@NotNull final CompoundTag tag){
			super.m_7378_(tag);
			thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
			armedTicks = tag.m_128441_("Armed") ? tag.m_128451_("Armed") : -1;
		}
	}
}
