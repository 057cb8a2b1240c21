package dev.elsazo.drone;

import dev.elsazo.core.WardGuard;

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
 * AI-less drone entity steered by its owner. The last received inputs are
 * held and applied every tick until the next control update.
 */
public class ScoutDrone extends Mob implements ItemSupplier {

    /**
     * Null until bind runs, and never saved, so a reloaded drone stays ownerless and the tick
     * removes it.
     */
    @Nullable private UUID ownerId;
    @Nullable private UUID linkId; // owner/split group, for Null Ward
    private ItemStack carriedItem = ItemStack.f_41583_;

    private float strafeInput;
    private float forwardInput;
    private float verticalInput;

    public ScoutDrone(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_20225_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.0);
    }

    /**
     * launch calls this before it shrinks the player's stack, so m_255036_ still sees the
     * launching item in the stack.
     */
    void bind(ServerPlayer owner, UUID link, ItemStack carried) {
        this.ownerId = owner.m_20148_();
        this.linkId = link;
        this.carriedItem = carried.m_255036_(1);
    }

    @Nullable public UUID getOwnerId() { return ownerId; }
    @Nullable public UUID getLinkId() { return linkId; }

    ItemStack getCarriedItem() { return carriedItem; }

    /**
     * Inputs are clamped to [-1, 1] and kept until the next call; the tick turns them into motion.
     * Yaw goes into all three rotation fields so they agree, and pitch is limited to [-90, 90].
     */
    void applyControls(float strafe, float forward, float vertical, float yaw, float pitch) {
        this.strafeInput = Mth.m_14036_(strafe, -1, 1);
        this.forwardInput = Mth.m_14036_(forward, -1, 1);
        this.verticalInput = Mth.m_14036_(vertical, -1, 1);
        m_146922_(yaw);
        m_5616_(yaw);
        f_20883_ = yaw;
        m_146926_(Mth.m_14036_(pitch, -90, 90));
    }

    @Override public ItemStack m_7846_() { return new ItemStack(DroneRegistry.SCOUT_DRONE_ITEM.get()); }

    @Override protected void m_8099_() {
        // No AI, intentionally. This entity only exists under player control.
    }

    /**
     * Server-side drones currently in a world. Weak references let removed
     * drones drop out automatically.
     */
    public static final Set<ScoutDrone> ACTIVE_DRONES =
            Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Only server-side instances are tracked; client copies never enter the set.
        if (!m_9236_().f_46443_) ACTIVE_DRONES.add(this);
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Client instances were never added, so only the server side touches the set.
        if (!m_9236_().f_46443_) ACTIVE_DRONES.remove(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel level) {
            if (ownerId == null) {
                // No owner: remove rather than fly unattended.
                m_146870_();
                return;
            }
            // Camera-relative movement from the held inputs, based on yaw only.
            float yawRad = m_146908_() * 0.017453292F;
            // 0.017453292 is π/180. At yaw 0, sin = 0 and cos = 1, so forward maps to +Z and
            // strafe to +X. At yaw 90, sin = -1, so forward maps to -X and strafe to +Z.
            double sin = -Mth.m_14031_(yawRad);
            double cos = Mth.m_14089_(yawRad);
            Vec3 intended = new Vec3(
                    sin * forwardInput + cos * strafeInput,
                    verticalInput,
                    cos * forwardInput - sin * strafeInput);
            // Forward 1 plus strafe 1 gives length √2 ≈ 1.41 and is scaled back to 1, so a
            // diagonal is no faster. Top target speed is SPEED_FACTOR (0.55) in every direction.
            if (intended.m_82556_() > 1.0) intended = intended.m_82541_();
            Vec3 desired = intended.m_82490_(SPEED_FACTOR);
            Vec3 velocity = m_20184_().m_165921_(desired, INERTIA);

            // Stop horizontal motion when the next position lies inside a ward.
            Vec3 next = m_20182_().m_82549_(velocity);
            var denied = WardGuard.findWardContaining(level.m_7654_(), level.m_46472_(),
                    next.f_82479_, next.f_82481_, linkId);
            if (denied != null) {
                // Vertical speed is kept so the drone can still climb or sink at a ward edge. Only
                // X and Z are passed to the lookup, so a ward blocks at every height.
                velocity = new Vec3(0, velocity.f_82480_, 0);
                level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.2, m_20189_(),
                        3, 0.2, 0.1, 0.2, 0.02);
            }

            m_20256_(velocity);
            m_6478_(MoverType.SELF, velocity);
            // This check uses the position actually reached. A drone already inside a ward also
            // fails the first check, so it gets no horizontal motion and is destroyed here.
            var activeWard = WardGuard.findWardContaining(level.m_7654_(), level.m_46472_(),
                    m_20185_(), m_20189_(), linkId);
            if (activeWard != null) {
                // Inside a ward after moving: destroy the drone.
                m_6469_(m_269291_().m_269425_(), Float.MAX_VALUE);
            }

            // Every 30 ticks, which is 1.5 seconds at 20 ticks per second.
            if (f_19797_ % 30 == 0) {
                level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                        SoundEvents.f_11691_, SoundSource.NEUTRAL, 0.25f, 1.8f);
            }
        }
    }

    @Override
    public void m_7023_(@NotNull Vec3 inputVelocity) {
        // Disable vanilla travel physics; movement is applied in the tick.
    }

    /**
     * The owner cannot damage their own drone.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // This blocks only damage whose source is the owner's own player entity. An ownerless
        // drone can be damaged by anyone.
        if (source.m_7639_() instanceof Player p
                && ownerId != null && p.m_20148_().equals(ownerId)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_(), m_20189_(), 12, 0.2, 0.2, 0.2, 0.02);
            level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_(), m_20189_(), 16, 0.3, 0.3, 0.3, 0.1);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_,
                    SoundSource.NEUTRAL, 0.4f, 1.8f);
            // Runs only on the server. If this drone is still the owner's active one, the
            // deployment ends without a refund.
            DroneManager.onDroneDestroyed(level.m_7654_(), this);
        }
    }

    @Override public boolean m_142535_(float d, float m, @NotNull DamageSource s) { return false; }
    @Override public boolean m_6785_(double r) { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_6072_() { return false; }
    @Override public boolean m_6094_() { return false; }

    @Override
    public void m_7380_(@NotNull CompoundTag compound) {
        super.m_7380_(compound);
        // Nothing extra is saved: a reloaded drone has no owner and removes
        // itself in the owner check above.
    }

    /**
     * Caps the target speed per tick after normalization.
     */
    public static final double SPEED_FACTOR = 0.55;
    private static final double INERTIA = 0.25;
}
