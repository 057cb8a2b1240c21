package dev.elsazo.ultima;

import dev.elsazo.ElsaZo;
import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.bounty.BountyManager;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.network.BeamEffectPacket;
import dev.elsazo.stellar.StellarTier;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.ultima.rift.RiftManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class UltimaAbility {

    public static final ResourceKey<DamageType> ULTIMA_DAMAGE = ResourceKey.m_135785_(
        Registries.f_268580_, new ResourceLocation("elsazo", "ultima"));
    public static final ResourceKey<DamageType> ULTIMA_SWORD_DAMAGE = ResourceKey.m_135785_(
        Registries.f_268580_, new ResourceLocation("elsazo", "ultima_sword"));

    /** Reach of the sweep attack, in blocks. */
    public static final double reach = 5.4;
    /** Sweep damage dealt to ordinary targets. */
    public static float damage = 1500f;
    public static float altDamage = 100f;
    /** Targeting range for the aiming assist. */
    public static double targetRange = 64;
    /** Maximum deviation from the look direction for the aiming assist (radians). */
    public static final double aimAngle = Math.toRadians(12);
    /** Max range of the beam trace / beam attack, in blocks (before capping against view distance). */
    public static double beamRange = 400;
    /** Half-width of the beam: entities this close to the ray (plus half their width) are hit. */
    public static final double beamWidth = 2.0;

    private static final Map<UUID, Long> lastAttackTimes = TrackedCollections.registerMap(new HashMap<>());
    private static final Map<UUID, Long> lastShotTimes = TrackedCollections.registerMap(new HashMap<>());
    private static final int shotCooldown = 4;

    private UltimaAbility() {}

    /** Damage source for Ultima erases, attributed to its wielder. */
    public static DamageSource ultimaDamageSource(ServerLevel level, Player player) {
        return new DamageSource(level.m_9598_()
            .m_175515_(Registries.f_268580_).m_246971_(ULTIMA_DAMAGE), player);
    }

    /**
     * As {@link #ultimaDamageSource} but for the Ultima Sword's focused strike,
     * under the {@code elsazo:ultima_sword} damage type.
     */
    public static DamageSource ultimaSwordDamageSource(ServerLevel level, Player player) {
        return new DamageSource(level.m_9598_()
            .m_175515_(Registries.f_268580_).m_246971_(ULTIMA_SWORD_DAMAGE), player);
    }

    /** Discards a dying slime so it does not split. */
    private static void killSlime(LivingEntity entity) {
        // Only a slime that is already dead and not yet removed is discarded. Living slimes are
        // left alone.
        if (entity instanceof Slime && entity.m_21224_()
            && !entity.m_213877_()) {
            entity.m_146870_();
        }
    }

    private static boolean isAlly(ServerPlayer player, Entity entity) {
        // The wielder counts as its own ally. Other players are compared by PlayerIdentity UUID,
        // not by entity identity.
        return entity instanceof ServerPlayer other && (other == player
            || BountyManager.isAllied(player.f_8924_, PlayerIdentity.getPlayerUuid(player),
            PlayerIdentity.getPlayerUuid(other)));
    }

    /** True when the segment does not pass through solid blocks. */
    public static boolean hasClearLine(ServerLevel level, Vec3 from, Vec3 to, Entity caster) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Voxel raycast from {@code from} to {@code to}: the distance travelled
     * before the first forcefield pane or unloaded chunk, or the full length
     * when clear. A non-null {@code owner} also stops the ray at a protected
     * ward area.
     */
    public static double traceBeam(ServerLevel level, Vec3 from, Vec3 to, @Nullable UUID owner) {
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        // A zero-length segment would divide by zero when normalising, so it reports no travel at
        // all.
        if (length < 1.0E-6) return 0.0;
        Vec3 dir = delta.m_82490_(1.0 / length);

        int x = Mth.m_14107_(from.f_82479_);
        int y = Mth.m_14107_(from.f_82480_);
        int z = Mth.m_14107_(from.f_82481_);
        int stepX = dir.f_82479_ > 0.0 ? 1 : dir.f_82479_ < 0.0 ? -1 : 0;
        int stepY = dir.f_82480_ > 0.0 ? 1 : dir.f_82480_ < 0.0 ? -1 : 0;
        int stepZ = dir.f_82481_ > 0.0 ? 1 : dir.f_82481_ < 0.0 ? -1 : 0;
        // An axis the ray does not move along gets MAX_VALUE, so the stepping below never chooses
        // it and never divides by zero.
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.f_82479_);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.f_82480_);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.f_82481_);
        // tMax is the ray distance to the first cell boundary on each axis. For example, x = 3.25
        // with dir.x = 0.5 gives tDeltaX = 2 and tMaxX = (4 - 3.25) * 2 = 1.5.
        double tMaxX = stepX == 0 ? Double.MAX_VALUE
            : (stepX > 0 ? (x + 1 - from.f_82479_) : (from.f_82479_ - x)) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE
            : (stepY > 0 ? (y + 1 - from.f_82480_) : (from.f_82480_ - y)) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE
            : (stepZ > 0 ? (z + 1 - from.f_82481_) : (from.f_82481_ - z)) * tDeltaZ;

        double t = 0.0;
        // The MIN_VALUE sentinel matches no real column, so the chunk and ward checks always run
        // for the starting cell.
        int columnX = Integer.MIN_VALUE;
        int columnZ = Integer.MIN_VALUE;
        // The cell entered at each step is tested on the next pass. A ray that leaves the segment
        // without a stop returns the full length rather than the overshoot t.
        while (t <= length) {
            if (x != columnX || z != columnZ) {
                columnX = x;
                columnZ = z;
                // Re-check chunk loading and the ward at each column change so
                // the beam stops at any protected area it reaches.
                if (!level.m_7232_(x >> 4, z >> 4)) return t;
                if (owner != null && WardGuard.findWardContaining(
                    level.m_7654_(), level.m_46472_(), x + 0.5, z + 0.5, owner) != null) {
                    return t;
                }
            }
            // A forcefield pane stops the ray like a wall.
            if (!level.m_151562_(y)
                && ForcefieldPaneBlock.isPane(level.m_8055_(new BlockPos(x, y, z)))) return t;
            // Exactly one axis advances per iteration. On a tie the strict comparisons step Y or Z
            // before X, so a ray through an edge or corner also visits a neighbouring cell.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
            }
        }
        return length;
    }

    /**
     * True when a beam from {@code from} reaches {@code to} without being
     * stopped by a forcefield pane, an unloaded chunk or a protected ward area.
     */
    public static boolean canBeamReach(ServerLevel level, Vec3 from, Vec3 to, @Nullable UUID owner) {
        // The clear case returns length exactly, but the distance here is recomputed separately.
        // The 1e-3 slack absorbs rounding so an unobstructed beam still counts as reaching.
        return traceBeam(level, from, to, owner) >= from.m_82554_(to) - 1.0e-3;
    }

    /** A living, non-allied entity the player can actually attack right now. */
    public static boolean isValidTarget(ServerPlayer player, LivingEntity entity, boolean checkLineOfSight) {
        if (entity == player || !entity.m_6084_()) return false;
        if (entity instanceof Player other && (other.m_7500_() || other.m_5833_())) return false;
        if (isAlly(player, entity)) return false;
        if (!WardGuard.canAttackEntity(player, entity)) return false;
        if (checkLineOfSight) {
            Vec3 eye = player.m_146892_();
            // Either a ray to the box centre or one to the eyes is enough, so a target partly
            // behind cover still counts.
            return hasClearLine(player.m_284548_(), eye, entity.m_20191_().m_82399_(), player)
                || hasClearLine(player.m_284548_(), eye, entity.m_146892_(), player);
        }
        return true;
    }

    private static void erase(ServerPlayer player, LivingEntity target) {
        target.f_19802_ = 0;
        target.m_6469_(ultimaDamageSource(player.m_284548_(), player), Float.MAX_VALUE);
        // Force death when the hit alone did not kill.
        if (target.m_6084_()) target.m_6074_();
        // Runs after the kill so a dead slime is discarded before it can split.
        killSlime(target);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!UltimaManager.isGenuineHeld(player, player.m_21205_())) return;
        UltimaItem.Mode mode = UltimaItem.getMode(player.m_21205_());
        if (mode == UltimaItem.Mode.BOW) return;
        // Vanilla melee is cancelled; the Ultima strikes on its own below.
        event.setCanceled(true);
        if (RealmTeleport.isInRealm(player)) return;
        // Opening a rift returns before the attack cooldown is read or written.
        if (mode == UltimaItem.Mode.SWORD && RiftManager.hasTitan(player)) {
            // The focused strike opens a rift instead of striking the target.
            RiftManager.openRift(player);
            return;
        }
        Entity hit = event.getTarget();
        // A dragon part is swapped for its parent so the dragon itself is damaged and validated.
        if (hit instanceof EnderDragonPart part) {
            hit = part.f_31010_;
        }
        if (!(hit instanceof LivingEntity target)) return;

        long now = player.m_284548_().m_46467_();
        Long last = lastAttackTimes.get(player.m_20148_());
        // Twenty ticks is about one second. The stamp is written only past the realm, rift and
        // living-target checks, so those swings never use up the cooldown.
        if (last != null && now - last < 20) return; // manual swing gated to ~1/sec
        lastAttackTimes.put(player.m_20148_(), now);

        if (mode == UltimaItem.Mode.SWORD) swordStrike(player, target);
        else sweepStrike(player, target);
    }

    /**
     * The Ultima Sword's focused strike: hits the target for its full max
     * health plus absorption.
     */
    public static void swordStrike(ServerPlayer player, LivingEntity target) {
        if (!isValidTarget(player, target, true)) return;
        ServerLevel level = player.m_284548_();
        target.f_19802_ = 0;
        // The amount is sized from the target's own max health plus absorption, unlike the fixed
        // sweep damage.
        target.m_6469_(ultimaSwordDamageSource(level, player), target.m_21233_() + target.m_6103_());
        // Strike visuals and sounds.
        Vec3 pos = target.m_20182_();
        BeamEffectPacket.broadcast(level, pos, pos, 96.0,
            new BeamEffectPacket(2, pos.f_82479_, pos.f_82480_, pos.f_82481_, target.m_20206_(),
                0.0, 0.0, -1, 16));
        level.m_8767_(ParticleTypes.f_123789_,
            target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 30, 0.3, 0.6, 0.3, 0.1);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            SoundEvents.f_215771_, SoundSource.PLAYERS, 0.8f, 0.6f);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            SoundEvents.f_12555_, SoundSource.PLAYERS, 0.5f, 0.5f);
    }

    /** Sweeps every valid target in the half-circle in front of the player, plus the primary target. */
    public static void sweepStrike(ServerPlayer player, LivingEntity primary) {
        ServerLevel level = player.m_284548_();
        // The look vector is flattened to the horizontal. A dot product of at least 0 then marks
        // the half-circle within 90° either side of facing.
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
        // Reaper mode lengthens the sweep and erases everything in it.
        boolean reaper = UltimaScythe.isReaper(player);
        double sweepReach = reaper ? 12 : reach;
        AABB box = player.m_20191_().m_82400_(sweepReach);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, box)) {
            Vec3 to = target.m_20182_().m_82546_(player.m_20182_());
            // The primary target skips the arc test but must still pass validation. Other entities
            // are limited by horizontal distance, and vertically only by the box.
            boolean inArc = target == primary || (to.m_165924_() <= sweepReach
                && to.m_82542_(1, 0, 1).m_82541_().m_82526_(look) >= 0.0);
            if (!inArc || !isValidTarget(player, target, true)) continue;
            if (reaper) { erase(player, target); continue; } // reaper erases regardless of tier
            if (UltimaManager.isStellarOf(target, StellarTier.CELESTIUM)) {
                // Each sweep takes half the max health; a Celestium with
                // nothing left above that is erased.
                float limit = target.m_21233_() * 0.5f;
                float remaining = target.m_21223_() - limit;
                // Setting health directly puts the half-max loss outside the damage call, which
                // deals only the token 0.001.
                if (remaining <= 0.01f) { erase(player, target); continue; }
                target.m_7911_(0.0f);
                target.m_21153_(remaining);
                // A tiny hit so the sweep still registers as an attack.
                target.f_19802_ = 0;
                target.m_6469_(ultimaDamageSource(level, player), 0.001f);
            } else if (UltimaManager.isStellarOf(target, StellarTier.STELLARITE)) {
                erase(player, target); // stellarite is simply erased
            } else {
                target.f_19802_ = 0;
                target.m_6469_(ultimaDamageSource(level, player), damage);
                killSlime(target);
            }
        }
        Vec3 eye = player.m_20182_().m_82520_(0, 1.1, 0);
        BeamEffectPacket.broadcast(level, eye, eye, 96.0, new BeamEffectPacket(
            1, eye.f_82479_, eye.f_82480_, eye.f_82481_, player.m_146908_(),
            sweepReach, reaper ? 1.0 : 0.0, player.m_19879_(), 12));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12558_, SoundSource.PLAYERS, 0.5f, 0.4f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    /** The living entity closest to the look direction within the aim cone, or null. */
    @Nullable
    public static LivingEntity findTarget(Player player, boolean needsLineOfSight) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        // Starting at aimAngle admits only entities strictly inside the 12° cone. Each accepted
        // entity narrows the cone for the rest.
        double bestAngle = aimAngle;
        for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class,
            player.m_20191_().m_82400_(targetRange))) {
            if (entity == player || !entity.m_6084_() || entity.m_5833_()) continue;
            if (entity instanceof Player other && other.m_7500_()) continue;

            Vec3 to = entity.m_20191_().m_82399_().m_82546_(eye);
            double distance = to.m_82553_();
            // Entities closer than 0.5 are skipped, since normalising a near-zero vector gives an
            // unreliable direction.
            if (distance > targetRange || distance < 0.5) continue;
            // Rounding can push the dot product slightly past ±1, where acos returns NaN. Clamping
            // keeps the angle defined.
            double angle = Math.acos(Math.max(-1, Math.min(1, to.m_82541_().m_82526_(look))));
            if (angle >= bestAngle) continue;
            if (!player.m_142582_(entity)) continue;
            // Projectiles must never curve onto party members, and the shot
            // must have a clear line from the eye.
            if (needsLineOfSight && player instanceof ServerPlayer shooter
                && !isValidTarget(shooter, entity, true)) continue;
            bestAngle = angle;
            best = entity;
        }
        return best;
    }

    /** Fires a Soul Projectile at the target in the aim cone, at most once every few ticks. */
    public static void launchProjectile(ServerPlayer player) {
        if (!WardGuard.canUseWardAbilities(player)) return; // no casting inside wards
        ServerLevel level = player.m_284548_();
        Long last = lastShotTimes.get(player.m_20148_());
        // The now >= last condition lets a shot through when the clock reads earlier than the
        // stored stamp, rather than blocking until it catches up. Otherwise a shot at tick 100
        // allows the next at tick 104.
        if (last != null && level.m_46467_() - last < shotCooldown
            && level.m_46467_() >= last) {
            return;
        }
        lastShotTimes.put(player.m_20148_(), level.m_46467_());

        LivingEntity target = findTarget(player, true);
        SoulProjectile projectile = new SoulProjectile(level, player, target);
        Vec3 look = player.m_20154_();
        projectile.m_6034_(player.m_20185_() + look.f_82479_ * 0.6,
            player.m_20188_() - 0.1 + look.f_82480_ * 0.6,
            player.m_20189_() + look.f_82481_ * 0.6);
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, (float) SoulProjectile.speed, 0f);
        level.m_7967_(projectile);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_276532_, SoundSource.PLAYERS, 0.9f, 1.8f);
    }

    /** Bow beam: erases the targets that lie along the straight ray; terrain is not modified. */
    public static void beamAttack(ServerPlayer player) {
        if (!WardGuard.canUseWardAbilities(player)) return; // no casting inside wards
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Capped at the server view distance, in blocks.
        double range = Math.min(beamRange, player.f_8924_.m_6846_().m_11312_() * 16.0);

        UUID owner = PlayerIdentity.getPlayerUuid(player);
        // travel is where the beam stopped, so end and the along > travel test never reach past a
        // forcefield or ward.
        double travel = traceBeam(level, eye, eye.m_82549_(look.m_82490_(range)), owner);
        Vec3 end = eye.m_82549_(look.m_82490_(travel));

        AABB box = new AABB(eye, end).m_82400_(3.0);
        int killed = 0;
        for (LivingEntity target : level.m_45976_(LivingEntity.class, box)) {
            Vec3 center = target.m_20191_().m_82399_();
            // look is a unit vector, so this dot product is the distance along the ray. Negative
            // values lie behind the eye and are skipped.
            double along = center.m_82546_(eye).m_82526_(look);
            if (along < 0 || along > travel) continue;
            // Perpendicular distance from the ray. A 0.6-wide entity is hit within 2.0 + 0.3 = 2.3
            // blocks of it.
            if (center.m_82546_(eye.m_82549_(look.m_82490_(along))).m_82553_() > beamWidth + target.m_20205_() * 0.5) continue;
            // Line of sight is off because the beam passes through ordinary blocks. Only panes,
            // unloaded chunks and wards stop it, and canBeamReach below checks those per target.
            if (!isValidTarget(player, target, false)) continue;
            // The beam must also reach the entity itself, so nothing behind a
            // forcefield or inside a protected ward is hit.
            if (!canBeamReach(level, eye, center, owner)) continue;
            erase(player, target);
            killed++;
        }

        Vec3 start = eye.m_82549_(look.m_82490_(0.8)).m_82520_(0.0, -0.25, 0.0);
        BeamEffectPacket.broadcast(level, start, end, 256.0, new BeamEffectPacket(
            0, start.f_82479_, start.f_82480_, start.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_,
            player.m_19879_(), 30));
        level.m_8767_(ParticleTypes.f_123789_, end.f_82479_, end.f_82480_, end.f_82481_, 60, 1.5, 1.5, 1.5, 0.4);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_215771_, SoundSource.PLAYERS, 3.0f, 0.4f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11894_, SoundSource.PLAYERS, 1.2f, 0.5f);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
            SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 0.5f);
        ElsaZo.LOGGER.debug("Ultima beam by {}: {} blocks, {} erased",
            player.m_36316_().getName(), (int) travel, killed);
    }

    private static void sendParticles(ServerLevel level, ServerPlayer viewer,
                                      ParticleOptions options, Vec3 pos, int count, double spread) {
        level.m_8624_(viewer, options, true,
            pos.f_82479_, pos.f_82480_, pos.f_82481_, count, spread, spread, spread, 0.0);
    }
}
