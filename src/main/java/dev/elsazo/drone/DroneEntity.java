package dev.elsazo.drone;

import dev.elsazo.core.WardService;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Your own scout drone: a small, non-hostile flyer without gravity. The
 * pilot's steering input (forward, strafe, up, facing) lands here via
 * {@link DroneService#steer}, the body turns to match, and the drone drifts
 * toward the target velocity with simple inertia.
 *
 * It has real HP so it can be shot down, takes no fall damage, and is
 * destroyed when it ends up inside a shield that guards against its owner.
 */
public class DroneEntity extends Mob implements ItemSupplier {
    /** Blocks/tick cap: ~11 blocks/sec. */
    public static final double MAX_SPEED = 0.55;

    /** Velocity blend toward the steering target per tick. */
    private static final double ACCEL = 0.25;

    /**
     * Stays null until launch() sets it, and m_7380_ stores nothing of its own, so a reloaded
     * drone comes back without a pilot and removes itself on its first server tick.
     */
    @Nullable
    private UUID pilot;
    @Nullable
    private UUID identity;
    /**
     * itemStack() readers in DroneService check for an empty stack and substitute a fresh scout
     * drone item, so a drone never launched still yields one.
     */
    private ItemStack item = ItemStack.f_41583_;

    /**
     * The last received controls keep applying on every tick until the next steering frame
     * replaces them.
     */
    private float inForward;
    private float inStrafe;
    private float inUp;

    public DroneEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_20225_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    void launch(ServerPlayer pilot, UUID identity, ItemStack fromHand) {
        this.pilot = pilot.m_20148_();
        this.identity = identity;
        this.item = fromHand.m_255036_(1);
    }

    @Nullable
    public UUID pilot() {
        return pilot;
    }

    @Nullable
    public UUID identity() {
        return identity;
    }

    /** The stack to return on recall/end. */
    ItemStack itemStack() {
        return item;
    }

    /** Called by {@link DroneService} with the pilot's current controls. */
    void steer(float forward, float strafe, float up, float yaw, float pitch) {
        // Each axis is clamped to [-1, 1] before the tick scales the combined vector by MAX_SPEED;
        // pitch is limited to [-90, 90].
        this.inForward = Mth.m_14036_(forward, -1.0F, 1.0F);
        this.inStrafe = Mth.m_14036_(strafe, -1.0F, 1.0F);
        this.inUp = Mth.m_14036_(up, -1.0F, 1.0F);
        m_146922_(yaw);
        m_5616_(yaw);
        f_20883_ = yaw;
        m_146926_(Mth.m_14036_(pitch, -90.0F, 90.0F));
    }

    @NotNull
    @Override
    public ItemStack m_7846_() {
        // Rendered as the scout drone item.
        return new ItemStack(DroneRegistry.SCOUT_DRONE.get());
    }

    @Override
    protected void m_8099_() {
        // No goals: the drone only moves as its pilot steers it.
    }

    /**
     * Weak keys let entries vanish once a drone is no longer referenced, even if
     * onRemovedFromWorld never ran; only instances whose level has f_46443_ false are added.
     */
    public static final Set<DroneEntity> LIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!m_9236_().f_46443_) {
            LIVE.add(this);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!m_9236_().f_46443_) {
            LIVE.remove(this);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // pilot is only ever set by launch(), so a null here means the drone was never launched or
        // was reloaded.
        if (pilot == null) {
            // Orphaned (no pilot, e.g. after a reload): don't hang around as litter.
            m_146870_();
            return;
        }
        // Desired velocity from the controls in the facing's horizontal frame.
        float yaw = m_146908_() * ((float) Math.PI / 180F);
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        Vec3 want = new Vec3(
                fx * (double) inForward + fz * (double) inStrafe,
                inUp,
                fz * (double) inForward - fx * (double) inStrafe);
        // Combined input is capped at magnitude 1 so diagonal or climbing input is no faster than
        // straight forward.
        if (want.m_82556_() > 1) {
            want = want.m_82541_();
        }
        want = want.m_82490_(MAX_SPEED);
        // Per the ACCEL blend, from rest at full forward the speed is 0.1375 after one tick and
        // about 0.2406 after two, approaching 0.55.
        Vec3 vel = m_20184_().m_165921_(want, ACCEL);
        // Shields stop the drone like a wall: zero the horizontal axes.
        Vec3 next = m_20182_().m_82549_(vel);
        // Tested at the predicted next position, so the drone stops at the border instead of
        // entering; vertical velocity is kept.
        if (WardService.shieldedAgainst(server.m_7654_(),
                server.m_46472_(), next.f_82479_, next.f_82481_, identity) != null) {
            vel = new Vec3(0, vel.f_82480_, 0);
            server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.2,
                    m_20189_(), 3, 0.2, 0.1, 0.2, 0.02);
        }
        m_20256_(vel);
        m_6478_(MoverType.SELF, vel);
        // Still inside a hostile shield after moving: destroy the drone.
        if (WardService.shieldedAgainst(server.m_7654_(), server.m_46472_(),
                m_20185_(), m_20189_(), identity) != null) {
            // Float.MAX_VALUE exceeds any health pool; the pilot-hit exemption in m_6469_ only
            // skips sources whose entity is the pilot.
            m_6469_(m_269291_().m_269425_(), Float.MAX_VALUE);
        }
        // f_19797_ advances each tick, so this plays once every 30 ticks.
        if (f_19797_ % 30 == 0) { // quiet periodic ambient sound
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11691_, SoundSource.NEUTRAL, 0.25F, 1.8F);
        }
    }

    /**
     * Left empty so no other input path adds motion; velocity is set only in the tick above.
     */
    @Override
    public void m_7023_(@NotNull Vec3 input) {
        // All input comes through DroneService.steer.
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // The pilot can never damage their own drone.
        if (source.m_7639_() instanceof Player shooter
                && pilot != null && shooter.m_20148_().equals(pilot)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_(),
                    m_20189_(), 12, 0.2, 0.2, 0.2, 0.02);
            server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_(),
                    m_20189_(), 16, 0.3, 0.3, 0.3, 0.1);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.4F, 1.8F);
            // DroneService ends the flight only if this is still the pilot's current drone, and
            // gives no item back.
            DroneService.destroyed(server.m_7654_(), this);
        }
    }

    /**
     * Never takes fall damage.
     */
    @Override
    public boolean m_142535_(float distance, float multiplier,
                             @NotNull DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceSq) {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        // No persistent state: a reloaded drone has no pilot and discards itself.
        super.m_7380_(tag);
    }
}
