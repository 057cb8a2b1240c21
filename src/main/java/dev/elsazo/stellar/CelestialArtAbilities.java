/*
 * Implements an item's smite strike and its three timed arts, nova, eclipse and singularity, for
 * server players. Smite hits nearby hostile mobs at once, while activate picks an art from the
 * crouch state and the stack's art mode. Each timed art writes its cast tick into the stack's tag
 * under its own key, and remainingCooldown later reads that same key against a cooldown scaled by
 * ZoneManager. Eclipse and singularity add an ActiveZone to a shared static list that onServerTick
 * advances every tick and moves into expiredZones once its end tick passes, and isRegionFree reads
 * both lists to keep new zones apart. Singularity ejects Celestium wearers and stores a no-fly
 * deadline in persisted player data, which isNoFlying reads back.
 */
package dev.elsazo.stellar;

import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.bounty.BountyManager;
import dev.elsazo.core.ZoneIndex;
import dev.elsazo.core.CoreActions;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.drone.DroneManager;
import dev.elsazo.drone.ScoutDrone;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.StellarSelectPacket;
import dev.elsazo.stellar.guard.SentryGolem;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.ultima.UltimaAbility;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class CelestialArtAbilities {
    /**
     * All members are static and the static zone lists hold the state, so the class is not meant
     * to be instantiated.
     */
    private CelestialArtAbilities() {
    }

    /**
     * Smite reach in blocks; it both inflates the player's bounding box and rejects mobs in that
     * box's corners whose distance is greater.
     */
    public static final double SMITE_RANGE = 12.0;
    public static final float SMITE_DAMAGE = 300.0f;
    /**
     * Item cooldown in ticks, applied before the hit loop, so it starts even when nothing is
     * struck.
     */
    public static final int SMITE_MOB_COOLDOWN = 10;
    public static final double NOVA_RANGE = 16.0;
    public static final int NOVA_HIT_VALUE = 300;
    /**
     * Base cooldowns for nova, eclipse and singularity pass through scaledCooldown rather than
     * being used directly; before scaling, 2,400 ticks is two minutes at 20 ticks a second.
     */
    public static final int NOVA_COOLDOWN = 2_400;
    public static final double ECLIPSE_RADIUS = 25.0;
    /**
     * Zone lifetimes in ticks, added to the level's game time to form endTick: 400 ticks is 20
     * seconds, and singularity's 160 is 8 seconds.
     */
    public static final int ECLIPSE_DURATION = 400;
    public static final int ECLIPSE_COOLDOWN = 6_000;
    public static final double SINGULARITY_REACH = 40.0;
    public static final double SINGULARITY_RADIUS = 40.0;
    /**
     * Within this distance of the center a singularity hits a target outright. Casts closer than
     * this plus 4 blocks are refused, and inside twice this the pull replaces velocity directly.
     */
    public static final double SINGULARITY_CLOSE_RANGE = 10.0;
    public static final int SINGULARITY_DURATION = 160;
    public static final int SINGULARITY_COOLDOWN = 9_600;
    /**
     * How long ejected players cannot fly: 3,600 ticks, shown to them as 3,600 / 1200 = 3 minutes.
     */
    public static final int NO_FLY_TICKS = 3_600;
    /**
     * Half-width of the square around a zone center, measured on X and Z only, inside which new
     * zones are refused.
     */
    public static final double REGION_BUSY_DISTANCE = 100.0;
    // Ticks a region stays blocked after a zone there has ended
    public static final int REGION_GAP_TICKS = 400;
    /**
     * Stack tag keys under which each art records the game tick of its last cast.
     */
    private static final String NOVA_TIME_KEY = "NovaAt";
    private static final String ECLIPSE_TIME_KEY = "EclipseAt";
    private static final String SINGULARITY_TIME_KEY = "SingularityAt";
    /**
     * Key in the player's persisted data that holds the game tick until which flight is barred.
     */
    public static final String NO_FLY_UNTIL_KEY = "elsazo_no_fly_until";

    /**
     * The cooldown length comes from the server's ZoneManager scaling rather than from the
     * constant alone.
     */
    private static long scaledCooldown(MinecraftServer server, int base) {
        return ZoneManager.get(server).scaleCooldown(base);
    }

    /**
     * Returns the ticks left before the art stored under key can be used again, or 0 when there is
     * no level, no tag or no recorded cast. For example, a scaled cooldown of 2,400 with a cast at
     * tick 1,000 and a current tick of 1,600 gives 2,400 - 600 = 1,800. A negative result is
     * clamped to 0.
     */
    public static long remainingCooldown(ItemStack stack, @Nullable Level level, String key, int base) {
        if (level == null || stack.m_41783_() == null || !stack.m_41783_().m_128441_(key)) {
            return 0;
        }
        long configured = ZoneIndex.version;
        // Without a server, fall back to the synced value when one is known
        long cooldown = level.m_7654_() != null ? scaledCooldown(level.m_7654_(), base)
                : configured >= 0 ? configured : base;
        long elapsed = level.m_46467_() - stack.m_41783_().m_128454_(key);
        return Math.max(0, cooldown - elapsed);
    }

    /**
     * Returns true when the art is ready. Otherwise it shows the remaining time, formatted by
     * CoreActions.formatDuration, as an overlay message and returns false. It only reads the tag,
     * so callers must write the new cast tick themselves after it passes.
     */
    private static boolean checkCooldown(ServerPlayer player, ItemStack stack, String key, int base) {
        long remaining = remainingCooldown(stack, player.m_9236_(), key, base);
        if (remaining > 0) {
            player.m_5661_(Component.m_237110_("message.elsazo.art.cooldown",
                    CoreActions.formatDuration(remaining)).m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        return true;
    }

    /**
     * Tag key that chooses the crouch art in activate: the value 1 selects singularity, and any
     * other value selects eclipse.
     */
    public static final String ART_NBT_KEY = "CelestialArt";

    /**
     * A stack with no tag yields 0, which activate treats as eclipse.
     */
    public static int getArtMode(ItemStack stack) {
        return stack.m_41783_() == null ? 0 : stack.m_41783_().m_128451_(ART_NBT_KEY);
    }

    /**
     * A player is always allied with itself; for any other pair, BountyManager decides.
     */
    private static boolean isAllied(MinecraftServer server, UUID first, UUID second) {
        return first.equals(second) || BountyManager.isAllied(server, first, second);
    }

    /**
     * True only when StellarArmorItem reports the Celestium tier as the worn set. Such players are
     * skipped by nova, spared eclipse's longer effect, and ejected instead of killed by
     * singularity.
     */
    private static boolean isCelestium(LivingEntity entity) {
        return StellarArmorItem.getWornSet(entity) == StellarTier.CELESTIUM;
    }

    /**
     * Entity types that smite and singularity skip. Nova and eclipse do not call this because they
     * scan only players.
     */
    private static boolean isExcluded(LivingEntity entity) {
        return entity instanceof SentryGolem ||
                entity instanceof ScoutDrone ||
                entity instanceof DummyEntity ||
                entity instanceof MegaBossEntity;
    }

    /**
     * Shared gate for smite, nova and both zones. A target counts only if no ward denies the owner
     * an attack at the target's X/Z and UltimaAbility reports that a beam from origin reaches the
     * center of the target's bounding box.
     */
    private static boolean canAffect(ServerLevel level, UUID owner, Vec3 origin, LivingEntity target) {
        if (WardGuard.findWardDenyingAttack(level.m_7654_(), level.m_46472_(),
                target.m_20185_(), target.m_20189_(), owner) != null) {
            return false;
        }
        return UltimaAbility.canBeamReach(level, origin, target.m_20191_().m_82399_(), owner);
    }

    /**
     * Deals SMITE_DAMAGE to each live hostile mob within SMITE_RANGE that is not excluded, has no
     * owner set, and passes WardGuard and canAffect. Crouching changes only the particles and the
     * sound, not the targets or the damage.
     */
    public static void smite(ServerPlayer player, ItemStack stack, boolean crouching) {
        if (!WardGuard.canUseWardAbilities(player)) return;
        // The realm refusal comes before any cooldown is spent, so a blocked use costs nothing.
        if (RealmTeleport.isInRealm((Entity) player)) {
            player.m_5661_(Component.m_237115_("message.elsazo.rift.no_abilities")
                    .m_130940_(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        // Returns quietly while the item cooldown runs, so repeated use shows no message.
        if (player.m_36335_().m_41519_(stack.m_41720_())) return;
        player.m_36335_().m_41524_(stack.m_41720_(), SMITE_MOB_COOLDOWN);
        ServerLevel level = player.m_284548_();
        AABB box = player.m_20191_().m_82400_(SMITE_RANGE);
        int struck = 0;
        // The box is a cube, so the distance test in the filter trims it to a sphere. Ownable mobs
        // are skipped only when an owner is actually set.
        for (Mob mob : level.m_6443_(Mob.class, box, m ->
                m.m_6084_() && m instanceof Enemy && !isExcluded(m)
                        && (!(m instanceof OwnableEntity owned) || owned.m_21805_() == null)
                        && m.m_20270_(player) <= SMITE_RANGE)) {
            if (!WardGuard.canAttackEntity(player, mob)) continue;
            if (!canAffect(level, PlayerIdentity.getPlayerUuid(player), player.m_146892_(), mob)) continue;
            // Zeroed right before the damage call, so a mob hurt moments ago still takes the
            // strike.
            mob.f_19802_ = 0;
            mob.m_6469_(player.m_269291_().m_269075_(player), SMITE_DAMAGE);
            struck++;
            if (crouching) {
                DustParticleOptions black = new DustParticleOptions(new Vector3f(0.05f, 0.0f, 0.08f), 2.0f);
                // Crouching draws a column of 24 dark dust bursts, each 0.5 block higher than the
                // last, reaching 11.5 blocks above the mob's feet.
                for (int i = 0; i < 24; i++) {
                    level.m_8767_(black, mob.m_20185_(), mob.m_20186_() + i * 0.5, mob.m_20189_(), 2, 0.08, 0.1, 0.08, 0.0);
                }
                level.m_8767_(ParticleTypes.f_123789_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 20, 0.3, 0.5, 0.3, 0.05);
            } else {
                level.m_8767_(ParticleTypes.f_123810_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.6, mob.m_20189_(),
                        12, 0.3, 0.4, 0.3, 0.08);
                level.m_8767_(ParticleTypes.f_123747_, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                crouching ? SoundEvents.f_215771_ : SoundEvents.f_144243_,
                SoundSource.PLAYERS, crouching ? 0.35f : 1.0f, crouching ? 1.6f : 1.4f);
        // The notice appears only when no mob was hit; the sound above plays either way.
        if (struck == 0) {
            player.m_5661_(Component.m_237115_("message.elsazo.art.smite_none")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Standing use casts nova, while crouching casts singularity when the art mode is 1 and
     * eclipse otherwise. The ward and realm checks run here, so the three arts do not repeat them.
     */
    public static void activate(ServerPlayer player, ItemStack stack, boolean crouching) {
        if (!WardGuard.canUseWardAbilities(player)) return;
        if (RealmTeleport.isInRealm((Entity) player)) {
            player.m_5661_(Component.m_237115_("message.elsazo.rift.no_abilities")
                    .m_130940_(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        if (!crouching) {
            nova(player, stack);
        } else if (getArtMode(stack) == 1) {
            singularity(player, stack);
        } else {
            eclipse(player, stack);
        }
    }

    /**
     * Targets every other player within NOVA_RANGE who is not a spectator or in creative, not
     * allied, not in the Celestium set, attackable under wards, and reached by canAffect. It deals
     * no damage itself: each target is sent a StellarSelectPacket with mode 0 and NOVA_HIT_VALUE
     * plus a notice naming the caster, and the caster is told the count.
     */
    private static void nova(ServerPlayer caster, ItemStack stack) {
        if (!checkCooldown(caster, stack, NOVA_TIME_KEY, NOVA_COOLDOWN)) return;
        // The cast tick is stored before scanning, so the cooldown starts even when no player is
        // hit.
        stack.m_41784_().m_128356_(NOVA_TIME_KEY, caster.m_9236_().m_46467_());
        ServerLevel level = caster.m_284548_();
        UUID casterId = PlayerIdentity.getPlayerUuid(caster);
        int targets = 0;
        for (ServerPlayer target : level.m_6907_()) {
            if (target == caster || target.m_5833_() || target.m_7500_()) continue;
            if (target.m_20270_(caster) > NOVA_RANGE) continue;
            if (isAllied(caster.f_8924_, casterId, PlayerIdentity.getPlayerUuid(target))) continue;
            if (isCelestium(target) || !WardGuard.canAttackEntity(caster, target)) continue;
            if (!canAffect(level, casterId, caster.m_146892_(), target)) continue;
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
                    new StellarSelectPacket(0, NOVA_HIT_VALUE));
            target.m_5661_(Component.m_237110_("message.elsazo.art.nova_hit",
                    caster.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), true);
            targets++;
        }
        level.m_8767_(ParticleTypes.f_123747_, caster.m_20185_(), caster.m_20186_() + 1.2, caster.m_20189_(),
                3, 0.2, 0.2, 0.2, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, caster.m_20185_(), caster.m_20186_() + 1.2, caster.m_20189_(),
                120, 0.4, 0.4, 0.4, 0.9);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 1.5f, 2.0f);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11930_, SoundSource.PLAYERS, 1.2f, 1.4f);
        caster.m_5661_(Component.m_237110_("message.elsazo.art.nova", targets)
                .m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * Records where and when a zone ended. isRegionFree matches it by dimension key and blocks
     * nearby casts until REGION_GAP_TICKS have passed since endedTick.
     */
    private record ExpiredZone(ResourceKey<Level> dimension, Vec3 center, long endedTick) {
    }

    /**
     * Live zones from every level. Eclipse and singularity add to this list, onServerTick advances
     * and removes entries, and isInsideEclipse reads it.
     */
    private static final java.util.List<ActiveZone> activeZones = new java.util.ArrayList<>();
    // Zones that ended recently; they keep their region blocked for a while
    private static final java.util.List<ExpiredZone> expiredZones = new java.util.ArrayList<>();

    private enum ZoneKind {
        ECLIPSE,
        SINGULARITY
    }

    /**
     * One running zone. ownerId is the caster's entity UUID, used to find the online owner and to
     * skip them. allyId comes from PlayerIdentity and feeds the alliance and ward checks.
     */
    private static final class ActiveZone {
        final ZoneKind kind;
        final ServerLevel level;
        final Vec3 center;
        final UUID ownerId;
        final UUID allyId;
        /**
         * Game tick of this zone's own level at which the zone ends; each server tick compares it
         * with that level's time.
         */
        final long endTick;

        ActiveZone(ZoneKind kind, ServerLevel level, Vec3 center, UUID ownerId, UUID allyId, long endTick) {
            this.kind = kind;
            this.level = level;
            this.center = center;
            this.ownerId = ownerId;
            this.allyId = allyId;
            this.endTick = endTick;
        }
    }

    /**
     * Refuses a cast when a live zone in the same level, or a zone in the same dimension that
     * ended less than REGION_GAP_TICKS ago, has its center within REGION_BUSY_DISTANCE on both X
     * and Z. Height is ignored, so zones stacked vertically still conflict. The first match sends
     * its message and returns false.
     */
    private static boolean isRegionFree(ServerPlayer caster, Vec3 center) {
        long now = caster.m_9236_().m_46467_();
        for (ActiveZone zone : activeZones) {
            if (zone.level != caster.m_9236_()) continue;
            if (Math.abs(zone.center.f_82479_ - center.f_82479_) <= REGION_BUSY_DISTANCE
                    && Math.abs(zone.center.f_82481_ - center.f_82481_) <= REGION_BUSY_DISTANCE) {
                MessageThrottle.sendError(caster, Component.m_237115_("message.elsazo.art.region_busy"));
                return false;
            }
        }
        for (ExpiredZone expired : expiredZones) {
            if (!expired.dimension.equals(caster.m_9236_().m_46472_())) continue;
            if (now - expired.endedTick >= REGION_GAP_TICKS) continue;
            if (Math.abs(expired.center.f_82479_ - center.f_82479_) > REGION_BUSY_DISTANCE) continue;
            if (Math.abs(expired.center.f_82481_ - center.f_82481_) > REGION_BUSY_DISTANCE) continue;
            // Rounds the remaining wait up to whole seconds: a zone that ended 150 ticks ago
            // leaves 250 ticks, and (250 + 19) / 20 = 13 seconds.
            long waitSeconds = (REGION_GAP_TICKS - (now - expired.endedTick) + 19) / 20;
            caster.m_5661_(Component.m_237110_(
                    "message.elsazo.art.region_gap", waitSeconds).m_130940_(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /**
     * Centers the eclipse on the caster's position. Cooldown and region are checked before the
     * cast tick is stored, so a refused cast spends nothing. The caster is then sent a
     * StellarSelectPacket with mode 1 and ECLIPSE_DURATION.
     */
    private static void eclipse(ServerPlayer caster, ItemStack stack) {
        Vec3 center = caster.m_20182_();
        if (!checkCooldown(caster, stack, ECLIPSE_TIME_KEY, ECLIPSE_COOLDOWN)) return;
        if (!isRegionFree(caster, center)) return;
        stack.m_41784_().m_128356_(ECLIPSE_TIME_KEY, caster.m_9236_().m_46467_());
        ServerLevel level = caster.m_284548_();
        activeZones.add(new ActiveZone(ZoneKind.ECLIPSE, level, center,
                caster.m_20148_(), PlayerIdentity.getPlayerUuid(caster),
                level.m_46467_() + ECLIPSE_DURATION));
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> caster),
                new StellarSelectPacket(1, ECLIPSE_DURATION));
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12563_, SoundSource.PLAYERS, 0.8f, 0.5f);
        level.m_8767_(ParticleTypes.f_123765_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                200, 6.0, 3.0, 6.0, 0.05);
        caster.m_5661_(Component.m_237115_("message.elsazo.art.eclipse")
                .m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Casts a ray SINGULARITY_REACH blocks along the look direction. On a block hit, the center is
     * moved 1.5 blocks back along the look vector; otherwise it is the ray's end. For example,
     * aiming at a wall 20 blocks away puts the center about 18.5 blocks out.
     */
    private static void singularity(ServerPlayer caster, ItemStack stack) {
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(SINGULARITY_REACH));
        BlockHitResult hit = caster.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 center = hit.m_6662_() == HitResult.Type.MISS ? end
                : hit.m_82450_().m_82546_(caster.m_20154_().m_82490_(1.5));
        if (!checkCooldown(caster, stack, SINGULARITY_TIME_KEY, SINGULARITY_COOLDOWN)) return;
        if (!isRegionFree(caster, center)) return;
        // With SINGULARITY_CLOSE_RANGE at 10, the center must be at least 14 blocks from the
        // caster's feet, beyond the radius in which hitTarget fires. This check runs after the
        // cooldown and region checks, and a refusal still spends nothing.
        if (center.m_82554_(caster.m_20182_()) < SINGULARITY_CLOSE_RANGE + 4.0) {
            MessageThrottle.sendError(caster, Component.m_237115_("message.elsazo.art.too_close"));
            return;
        }
        stack.m_41784_().m_128356_(SINGULARITY_TIME_KEY, caster.m_9236_().m_46467_());
        ServerLevel level = caster.m_284548_();
        activeZones.add(new ActiveZone(ZoneKind.SINGULARITY, level, center,
                caster.m_20148_(), PlayerIdentity.getPlayerUuid(caster),
                level.m_46467_() + SINGULARITY_DURATION));
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11860_, SoundSource.PLAYERS, 2.0f, 0.5f);
        caster.m_5661_(Component.m_237115_("message.elsazo.art.singularity")
                .m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * True when an eclipse in this level contains either endpoint within ECLIPSE_RADIUS on every
     * axis. Endpoints 4 blocks apart or closer are never reported, and an empty zone list returns
     * at once.
     */
    public static boolean isInsideEclipse(Level level, Vec3 from, Vec3 to) {
        if (activeZones.isEmpty() || from.m_82554_(to) <= 4.0) return false;
        for (ActiveZone zone : activeZones) {
            if (zone.kind != ZoneKind.ECLIPSE || zone.level != level) continue;
            if (isWithin(zone.center, from, ECLIPSE_RADIUS) || isWithin(zone.center, to, ECLIPSE_RADIUS)) return true;
        }
        return false;
    }

    /**
     * This is a cube test, not a sphere test: each axis is compared on its own. A point 25 blocks
     * off on all three axes, about 43 blocks away, still counts for the eclipse radius.
     */
    private static boolean isWithin(Vec3 center, Vec3 pos, double radius) {
        return Math.abs(pos.f_82479_ - center.f_82479_) <= radius
                && Math.abs(pos.f_82480_ - center.f_82480_) <= radius
                && Math.abs(pos.f_82481_ - center.f_82481_) <= radius;
    }

    /**
     * Handles only the END phase and does nothing while no zone is live. An ended zone is stamped
     * with its level's time, copied to expiredZones and removed through the iterator, since the
     * list is being walked; a singularity's end also plays a burst and a sound. Live zones tick
     * according to their kind.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || activeZones.isEmpty()) return;
        MinecraftServer server = event.getServer();
        java.util.Iterator<ActiveZone> iterator = activeZones.iterator();
        while (iterator.hasNext()) {
            ActiveZone zone = iterator.next();
            long now = zone.level.m_46467_();
            if (now >= zone.endTick) {
                expiredZones.add(new ExpiredZone(zone.level.m_46472_(), zone.center, now));
                iterator.remove();
                if (zone.kind == ZoneKind.SINGULARITY) {
                    zone.level.m_8767_(ParticleTypes.f_123812_, zone.center.f_82479_, zone.center.f_82480_, zone.center.f_82481_,
                            1, 0.0, 0.0, 0.0, 0.0);
                    zone.level.m_6263_(null, zone.center.f_82479_, zone.center.f_82480_, zone.center.f_82481_,
                            SoundEvents.f_11913_, SoundSource.PLAYERS, 1.5f, 0.6f);
                }
                continue;
            }
            if (zone.kind == ZoneKind.ECLIPSE) {
                eclipseTick(server, zone, now);
            } else {
                singularityTick(server, zone, now);
            }
        }
        // Expired records are kept 40 * 20 = 800 ticks, longer than REGION_GAP_TICKS, so
        // isRegionFree's own age test decides blocking and this step only bounds the list. Age is
        // measured against the overworld's time, and pruning is skipped on ticks when no zone is
        // live.
        expiredZones.removeIf(expired -> server.m_129783_().m_46467_() - expired.endedTick > 40 * 20);
    }

    /**
     * Acts only on ticks divisible by 10. Each pass gives the owner, when online in the zone's
     * level, a 30-tick effect with amplifier 4. Each other player inside the cube who is not a
     * spectator or in creative, not allied, and passes canAffect gets a 40-tick effect, plus a
     * 120-tick one unless they wear the Celestium set. Every duration is longer than the 10-tick
     * interval, so the effects do not lapse while a target stays inside.
     */
    private static void eclipseTick(MinecraftServer server, ActiveZone zone, long now) {
        if (now % 10 != 0) return;
        ServerPlayer owner = server.m_6846_().m_11259_(zone.ownerId);
        if (owner != null && owner.m_9236_() == zone.level) {
            owner.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 4, false, false, true));
        }
        for (ServerPlayer target : zone.level.m_6907_()) {
            if (target.m_20148_().equals(zone.ownerId) || target.m_5833_() || target.m_7500_()) continue;
            if (!isWithin(zone.center, target.m_20182_(), ECLIPSE_RADIUS)) continue;
            if (isAllied(server, zone.allyId, PlayerIdentity.getPlayerUuid(target))) continue;
            if (!canAffect(zone.level, zone.allyId, zone.center, target)) continue;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false, true));
            if (!isCelestium(target)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0, false, false, true));
            }
        }
        zone.level.m_8767_(ParticleTypes.f_123765_, zone.center.f_82479_, zone.center.f_82480_ + 2.0, zone.center.f_82481_,
                30, ECLIPSE_RADIUS * 0.6, 4.0, ECLIPSE_RADIUS * 0.6, 0.01);
    }

    /**
     * Runs every tick for a live singularity. Every live entity in a cube of SINGULARITY_RADIUS
     * around the center that passes the checks is either hit within SINGULARITY_CLOSE_RANGE of its
     * mid-height or pulled inward. The owner, excluded types, spectating or creative players,
     * allied players, and entities failing canAffect are skipped.
     */
    private static void singularityTick(MinecraftServer server, ActiveZone zone, long now) {
        Vec3 center = zone.center;
        AABB box = new AABB(center.f_82479_ - SINGULARITY_RADIUS, center.f_82480_ - SINGULARITY_RADIUS,
                center.f_82481_ - SINGULARITY_RADIUS, center.f_82479_ + SINGULARITY_RADIUS,
                center.f_82480_ + SINGULARITY_RADIUS, center.f_82481_ + SINGULARITY_RADIUS);
        for (LivingEntity entity : zone.level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            if (entity.m_20148_().equals(zone.ownerId) || isExcluded(entity)) continue;
            if (entity instanceof Player player && (player.m_5833_() || player.m_7500_())) continue;
            if (entity instanceof ServerPlayer playerTarget &&
                    isAllied(server, zone.allyId, PlayerIdentity.getPlayerUuid(playerTarget))) continue;
            if (!canAffect(zone.level, zone.allyId, center, entity)) continue;
            // Measured from the entity's mid-height rather than its feet, so tall and short
            // entities are judged by their body center.
            Vec3 toCenter = center.m_82546_(entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0));
            double distance = toCenter.m_82553_();
            if (distance <= SINGULARITY_CLOSE_RANGE) {
                hitTarget(server, zone, entity);
                continue;
            }
            // Pull grows stronger closer to the center
            double strength = Math.min(2.5, 0.25 + (SINGULARITY_CLOSE_RANGE * 1.4) / (distance + 1.0));
            // For example, at distance 19 the strength is 0.25 + 14 / 20 = 0.95, and just past 10
            // it is about 0.25 + 14 / 11 ≈ 1.52. The 2.5 cap would need a distance under about
            // 5.2, which the close-range hit already takes.
            Vec3 pull = toCenter.m_82541_().m_82490_(strength);
            // Within twice the close range, velocity is replaced by the pull outright. Farther
            // out, 60% of the current velocity is kept and half the pull is added, so distant
            // entities drift in more gradually.
            if (distance < SINGULARITY_CLOSE_RANGE * 2.0) {
                entity.m_20256_(pull);
            } else {
                entity.m_20256_(entity.m_20184_().m_82490_(0.6).m_82549_(pull.m_82490_(0.5)));
            }
            // Flags the changed velocity for sending and clears accumulated fall distance, so
            // being yanked about does not end in fall damage.
            entity.f_19864_ = true;
            entity.f_19789_ = 0.0f;
            // Players within 20 blocks who are flying lose flight, and the ability change is
            // pushed to them.
            if (entity instanceof ServerPlayer mover && distance < SINGULARITY_CLOSE_RANGE * 2.0
                    && mover.m_150110_().f_35935_) {
                mover.m_150110_().f_35935_ = false;
                mover.m_6885_();
            }
        }
        if (now % 2 == 0) {
            // Draws 40 dust points on a 3.5-block sphere. Phi steps 0.61 rad per point, folded
            // into [0, π). Theta advances 0.157 rad per point and 0.3 rad per tick, which is 0.6
            // rad per draw on even ticks, so the shell appears to swirl.
            DustParticleOptions black = new DustParticleOptions(new Vector3f(0f, 0f, 0f), 3.5f);
            double time = now * 0.3;
            for (int i = 0; i < 40; i++) {
                double spread = i * 0.157;
                double alignment = i * 0.61;
                double theta = (time + spread) % (Math.PI * 2.0);
                double phi = alignment % Math.PI;
                double radius = 3.5;
                zone.level.m_8767_(black,
                        center.f_82479_ + Math.cos(theta) * Math.sin(phi) * radius,
                        center.f_82480_ + Math.cos(phi) * radius,
                        center.f_82481_ + Math.sin(theta) * Math.sin(phi) * radius,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
            zone.level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_,
                    30, SINGULARITY_RADIUS * 0.2, SINGULARITY_RADIUS * 0.2, SINGULARITY_RADIUS * 0.2, 0.2);
            zone.level.m_8767_(ParticleTypes.f_123760_, center.f_82479_, center.f_82480_, center.f_82481_,
                    40, SINGULARITY_RADIUS * 0.15, SINGULARITY_RADIUS * 0.15, SINGULARITY_RADIUS * 0.15, 1.5);
        }
        if (now % 40 == 0) {
            zone.level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0f, 0.5f);
        }
    }

    /**
     * Ejects Celestium players and drops drones through DroneManager instead of hurting them.
     * Anything else takes Float.MAX_VALUE damage, attributed to the owner when they are online
     * anywhere on the server, and otherwise from a source taken from the level's own damage
     * sources.
     */
    private static void hitTarget(MinecraftServer server, ActiveZone zone, LivingEntity entity) {
        if (entity instanceof ServerPlayer victim && isCelestium(victim)) {
            ejectPlayer(server, victim, zone.center);
            return;
        }
        if (entity instanceof ScoutDrone drone) {
            DroneManager.dropDrone(zone.level, drone);
            return;
        }
        ServerPlayer owner = server.m_6846_().m_11259_(zone.ownerId);
        DamageSource source = owner != null
                ? new DamageSource(zone.level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268724_), owner)
                : zone.level.m_269111_().m_269341_();
        entity.m_6469_(source, Float.MAX_VALUE);
    }

    /**
     * Teleports a Celestium player out of the singularity. It first tries a safe spot near the
     * block above their ZoneManager zone position, and otherwise a safe spot 48 blocks from the
     * center along the line from the center through the victim. If neither search succeeds the
     * player stays put, but velocity, fall distance and flight are still reset and the no-fly
     * deadline is still written.
     */
    private static void ejectPlayer(MinecraftServer server, ServerPlayer victim, Vec3 center) {
        ZoneState homeState = ZoneManager.get(server).getZone(PlayerIdentity.getPlayerUuid(victim));
        ServerLevel targetLevel = homeState != null ? server.m_129880_(homeState.dimension) : null;
        BlockPos target = null;
        if (targetLevel != null) {
            target = findSafeSpot(targetLevel, homeState.pos.m_7494_());
        }
        if (target == null) {
            // No home spot: push the player out of the singularity instead
            targetLevel = victim.m_284548_();
            Vec3 escape = victim.m_20182_().m_82546_(center);
            // A victim exactly at the center has no escape direction, so +X is used rather than
            // normalizing a near-zero vector.
            if (escape.m_82556_() < 1.0E-4) escape = new Vec3(1, 0, 0);
            // For example, a center at (0, 64, 0) and a victim at (3, 64, 4) give the direction
            // (0.6, 0, 0.8) and a search origin of (28.8, 64, 38.4).
            Vec3 spot = center.m_82549_(escape.m_82541_().m_82490_(48.0));
            target = findSafeSpot(targetLevel, BlockPos.m_274446_(spot));
        }
        if (target != null) {
            victim.m_8999_(targetLevel, target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5,
                    victim.m_146908_(), victim.m_146909_());
        }
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19789_ = 0.0f;
        // The deadline is the overworld time plus NO_FLY_TICKS, stored under Forge's persisted
        // player tag. The tag is written back afterwards, so a freshly created empty tag is kept
        // instead of discarded.
        CompoundTag persisted = victim.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128356_(NO_FLY_UNTIL_KEY, server.m_129783_().m_46467_() + NO_FLY_TICKS);
        victim.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        victim.m_150110_().f_35935_ = false;
        victim.m_6885_();
        victim.m_5661_(Component.m_237110_("message.elsazo.art.ejected", NO_FLY_TICKS / 1200)
                .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
    }

    // Searches outward in cube shells for an air gap two blocks high above a solid block
    @Nullable
    private static BlockPos findSafeSpot(ServerLevel level, BlockPos origin) {
        // Shells run from radius 0 to 8, so at most 17³ = 4,913 positions are examined. Within
        // each shell, y runs upward from its lowest value, so lower candidates are found first.
        for (int radius = 0; radius <= 8; radius++) {
            for (int y = -radius; y <= radius; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) != radius) continue;
                        BlockPos candidate = origin.m_7918_(x, y, z);
                        // Positions that fail the level's load check are skipped rather than read.
                        if (!level.m_46749_(candidate)) continue;
                        if (level.m_8055_(candidate).m_60795_()
                                && level.m_8055_(candidate.m_7494_()).m_60795_()
                                && level.m_8055_(candidate.m_7495_()).m_280555_()) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Player objects that are not ServerPlayer always report false. On the server, flight is
     * barred while the overworld time is below the stored deadline, and a missing key reads as 0,
     * which means no ban.
     */
    public static boolean isNoFlying(Player player) {
        if (!(player instanceof ServerPlayer server)) return false;
        CompoundTag persisted = server.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        long until = persisted.m_128454_(NO_FLY_UNTIL_KEY);
        return until > 0 && server.f_8924_.m_129783_().m_46467_() < until;
    }

    /**
     * Both static lists are cleared, so zones holding ServerLevel references from a stopped server
     * are not ticked or compared in a later server run within the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        activeZones.clear();
        expiredZones.clear();
    }
}
