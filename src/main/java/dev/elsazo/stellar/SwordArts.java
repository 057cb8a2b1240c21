/*
 * Runs the Stellar Sword arts on the server: Smite, plus one cast that branches to Supernova,
 * Eclipse Field or Event Horizon depending on the sword and its stored art. Art cooldowns are
 * game-time stamps written into the sword's tag and read back through left and ready. Eclipse and
 * Event Horizon casts add a Spell to the static ACTIVE list. The end-phase server tick then drives
 * each spell until its expiry time and moves it into ENDED. regionFree consults ENDED to space out
 * nearby casts, and the server-stopped handler empties both lists.
 */
package dev.elsazo.stellar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Stellar Sword arts.
 *
 * <p>Celestium swords carry their art: 0 = Eclipse Field, 1 = Event Horizon; other swords cast Supernova.
 * <ul>
 *   <li>Smite: hostile mobs within twelve blocks take heavy damage.</li>
 *   <li><b>Supernova</b>: every player you are not allied with within 16 is sent the Supernova
 *       effect where they stand. Two minutes.</li>
 *   <li><b>Eclipse Field</b>: a 50×50×50 field around the cast, lasting twenty seconds. Blindness
 *       to any player not allied with the wielder, and Nausea unless they wear full Celestium.
 *       Five minutes.</li>
 *   <li><b>Event Horizon</b>: a singularity forms where you look, up to forty away, for eight
 *       seconds; it pulls everything in and kills what comes within ten. Full Celestium wearers are
 *       thrown out instead and may not fly for three minutes. Eight minutes.</li>
 * </ul>
 *
 * <p>Regions may not overlap, and a new cast nearby starts no sooner than twenty seconds after the
 * last region finished. Spectators and creative players are not affected.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class SwordArts {

    private SwordArts() {}

    // ------------------------------------------------------------------
    // Numbers
    // ------------------------------------------------------------------

    private static long cooldown(net.minecraft.server.MinecraftServer server, int base) {
        // The base cooldown in ticks is handed to the registry, which returns the effective length
        // under the server's cooldown restriction.
        return dev.elsazo.data.EmcRegistry.get(server).cooldown(base);
    }

    /** Cooldown remaining for the given art, accounting for the server's cooldown restriction. */
    public static long left(ItemStack sword, @Nullable Level level, String key, int base) {
        // Returns zero when there is no level, the sword has no tag, or the key was never stamped.
        // In those cases the art counts as ready.
        if (level == null || sword.m_41783_() == null || !sword.m_41783_().m_128441_(key)) return 0L;
        // Client-side there is no server; use the synced override, else the base.
        long override = dev.elsazo.core.ClientWardState.cooldownOverride;
        // With a server, the registry decides the length. Without one, a synced override of zero
        // or more wins over the base. Example: base 2400, stamped at time 1000, now 1500 gives
        // 2400 - 500 = 1900 ticks left.
        long total = level.m_7654_() != null
                ? cooldown(level.m_7654_(), base)
                : (override >= 0 ? override : base);
        // Clamped at zero, so a stamp older than the full cooldown never yields a negative value.
        return Math.max(0L, total - (level.m_46467_() - sword.m_41783_().m_128454_(key)));
    }

    private static boolean ready(ServerPlayer p, ItemStack sword, String key, int base) {
        // This only checks and reports the remaining time. Each caller writes the new stamp
        // itself, and only once its other checks have passed.
        long left = left(sword, p.m_9236_(), key, base);
        if (left > 0) {
            p.m_5661_(Component.m_237110_("message.elsazo.art.cooldown",
                    dev.elsazo.core.CoreService.formatTicks(left)).m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return false;
        }
        return true;
    }

    private static boolean ally(net.minecraft.server.MinecraftServer server, UUID a, UUID b) {
        // A player is always their own ally, so that case never reaches the bounty service.
        return a.equals(b) || dev.elsazo.bounty.BountyService.allied(server, a, b);
    }

    private static boolean fullCelestium(LivingEntity e) {
        return dev.elsazo.stellar.StellarArmorItem.fullSetTier(e) == dev.elsazo.stellar.StellarTier.CELESTIUM;
    }

    private static boolean ours(LivingEntity e) {
        // These entity types are skipped by Smite and by the Event Horizon pull and kill.
        return e instanceof dev.elsazo.stellar.guard.GuardEntity
                || e instanceof dev.elsazo.drone.DroneEntity
                || e instanceof TrainingDummy
                || e instanceof dev.elsazo.stellar.guard.mega.MegaEntity;
    }

    /** Whether the caster may hit the entity from the given point: no ward blocks it and no shield covers it. */
    private static boolean reachable(ServerLevel level, UUID caster, Vec3 from, LivingEntity e) {
        // The ward check uses the target's x and z with the caster's identity. The shield check
        // then tests the path from the given point to the centre of the target's bounding box.
        // Both must pass.
        if (dev.elsazo.core.WardService.attackBlockedAt(level.m_7654_(), level.m_46472_(),
                e.m_20185_(), e.m_20189_(), caster) != null) return false;
        return dev.elsazo.ultima.UltimaCombat.unshielded(level, from, e.m_20191_().m_82399_(), caster);
    }

    // ------------------------------------------------------------------
    // The art an item carries
    // ------------------------------------------------------------------

    public static final String ART = "CelestialArt";

    /** The art stored on the sword; 0 when none is set. */
    public static int artOf(ItemStack sword) {
        // A missing tag reads as 0, and cast treats that as Eclipse Field.
        return sword.m_41783_() == null ? 0 : sword.m_41783_().m_128451_(ART);
    }

    // ------------------------------------------------------------------
    // Smite
    // ------------------------------------------------------------------

    public static final double SMITE_RADIUS = 12;
    public static final float SMITE_DAMAGE = 300;
    /**
     * This is an item cooldown in ticks, kept separately from the stamped art cooldowns in the
     * sword's tag.
     */
    public static final int SMITE_COOLDOWN = 10;

    public static void smite(ServerPlayer p, ItemStack sword, boolean celestium) {
        if (!dev.elsazo.core.WardService.mayUseAbility(p)) return;
        // No abilities inside a rift realm.
        if (dev.elsazo.boss.RealmService.noAbilities(p)) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.elsazo.rift.no_abilities").m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE), true);
            return;
        }

        // The item cooldown is held per item type on the player, so it covers every sword stack of
        // this item.
        if (p.m_36335_().m_41519_(sword.m_41720_())) return;
        p.m_36335_().m_41524_(sword.m_41720_(), SMITE_COOLDOWN);
        ServerLevel level = p.m_284548_();
        // The box is a cube grown by 12 on every side. The distance test in the filter below trims
        // it to a twelve-block sphere.
        AABB box = p.m_20191_().m_82400_(SMITE_RADIUS);

        int hit = 0;
        // Living hostile mobs in range that are neither ours nor owned.
        for (Mob m : level.m_6443_(Mob.class, box,
                m -> m.m_6084_()
                        && m instanceof net.minecraft.world.entity.monster.Enemy
                        && !ours(m)
                        && !(m instanceof net.minecraft.world.entity.OwnableEntity o && o.m_21805_() != null)
                        && m.m_20270_(p) <= SMITE_RADIUS)) {
            if (!dev.elsazo.core.WardService.mayAttack(p, m)) continue;
            // Reach is tested from the caster's eye position.
            if (!reachable(level, dev.elsazo.data.Identity.uuid(p), p.m_146892_(), m)) continue;
            m.f_19802_ = 0;
            m.m_6469_(p.m_269291_().m_269075_(p), SMITE_DAMAGE);
            hit++;

            if (celestium) {
                // A column of black dust rises over each target.
                net.minecraft.core.particles.DustParticleOptions black =
                        new net.minecraft.core.particles.DustParticleOptions(
                                new org.joml.Vector3f(0.05f, 0.0f, 0.08f), 2.0f);
                // Twenty-four steps of 0.5 give a column twelve blocks tall above each target.
                for (int i = 0; i < 24; i++) {
                    level.m_8767_(black, m.m_20185_(), m.m_20186_() + i * 0.5, m.m_20189_(),
                            2, 0.08, 0.1, 0.08, 0);
                }
                level.m_8767_(ParticleTypes.f_123789_, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(),
                        20, 0.3, 0.5, 0.3, 0.05);
            } else {
                level.m_8767_(ParticleTypes.f_123810_, m.m_20185_(), m.m_20186_() + m.m_20206_() * 0.6,
                        m.m_20189_(), 12, 0.3, 0.4, 0.3, 0.08);
                level.m_8767_(ParticleTypes.f_123747_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(), 1, 0, 0, 0, 0);
            }
        }
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                celestium ? SoundEvents.f_215771_ : SoundEvents.f_144243_,
                SoundSource.PLAYERS, celestium ? 0.35f : 1.0f, celestium ? 1.6f : 1.4f);
        // The "none hit" message only goes out when no mob passed every filter. The sound plays
        // either way.
        if (hit == 0) {
            p.m_5661_(Component.m_237115_("message.elsazo.art.smite_none")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    // ------------------------------------------------------------------
    // Art selection
    // ------------------------------------------------------------------

    public static void cast(ServerPlayer p, ItemStack sword, boolean celestium) {
        if (!dev.elsazo.core.WardService.mayUseAbility(p)) return;
        // No abilities inside a rift realm.
        if (dev.elsazo.boss.RealmService.noAbilities(p)) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.elsazo.rift.no_abilities").m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE), true);
            return;
        }


        // Any sword cast with celestium false gets Supernova, whatever art is stored.
        if (!celestium) {
            supernova(p, sword);
            return;
        }
        // Only art 1 selects Event Horizon. Every other stored value, including a missing tag,
        // falls through to Eclipse Field.
        if (artOf(sword) == 1) singularity(p, sword);
        else eclipse(p, sword);
    }

    // ------------------------------------------------------------------
    // Supernova
    // ------------------------------------------------------------------

    public static final double NOVA_RADIUS = 16;
    /**
     * NOVA_TICKS is the effect length sent to each victim's client. NOVA_COOLDOWN is 2400 ticks,
     * which is two minutes at twenty ticks a second.
     */
    public static final int NOVA_TICKS = 300;
    public static final int NOVA_COOLDOWN = 2400;
    private static final String NOVA_AT = "NovaAt";

    private static void supernova(ServerPlayer p, ItemStack sword) {
        if (!ready(p, sword, NOVA_AT, NOVA_COOLDOWN)) return;
        // The stamp is written before the scan, so the cooldown starts even if no player is hit.
        sword.m_41784_().m_128356_(NOVA_AT, p.m_9236_().m_46467_());

        ServerLevel level = p.m_284548_();
        UUID me = dev.elsazo.data.Identity.uuid(p);
        int n = 0;
        for (ServerPlayer o : level.m_6907_()) {
            // Skips the caster, spectators, creative players and anyone beyond 16 blocks. Allies,
            // full Celestium wearers, ward-protected and unreachable players are dropped next, in
            // that order.
            if (o == p || o.m_5833_() || o.m_7500_() || o.m_20270_(p) > NOVA_RADIUS) continue;
            if (ally(p.f_8924_, me, dev.elsazo.data.Identity.uuid(o))) continue;
            if (fullCelestium(o) || !dev.elsazo.core.WardService.mayAttack(p, o)) continue;
            if (!reachable(level, me, p.m_146892_(), o)) continue;
            // Effect 0 is the Supernova burst.
            dev.elsazo.network.EmcNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> o),
                    new dev.elsazo.network.SwordFxPacket(0, NOVA_TICKS));
            o.m_5661_(Component.m_237110_("message.elsazo.art.nova_hit",
                    p.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), true);
            n++;
        }
        // Flash and sound at the caster.
        level.m_8767_(ParticleTypes.f_123747_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 3, 0.2, 0.2, 0.2, 0);
        level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 120, 0.4, 0.4, 0.4, 0.9);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.5f, 2.0f);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11930_,
                SoundSource.PLAYERS, 1.2f, 1.4f);
        // n counts only players who were actually sent the effect.
        p.m_5661_(Component.m_237110_("message.elsazo.art.nova", n).m_130940_(ChatFormatting.GOLD), true);
    }

    // ------------------------------------------------------------------
    // Eclipse Field and Event Horizon
    // ------------------------------------------------------------------

    public static final int ECLIPSE_TICKS = 400;
    public static final int ECLIPSE_COOLDOWN = 6000;
    /**
     * This is a half-width, so the field is a 50-block cube centred on the cast point.
     */
    public static final double ECLIPSE_HALF = 25;
    private static final String ECLIPSE_AT = "EclipseAt";

    public static final int SINGULARITY_TICKS = 160;
    public static final int SINGULARITY_COOLDOWN = 9600;
    public static final double SINGULARITY_REACH = 40;
    public static final double SINGULARITY_PULL = 40;
    public static final double EVENT_HORIZON = 10;
    private static final String SINGULARITY_AT = "SingularityAt";

    /**
     * 3600 ticks equals three minutes. NO_FLY_KEY stores an absolute expiry time, not a duration.
     */
    public static final int NO_FLY_TICKS = 3600;
    public static final String NO_FLY_KEY = "elsazo_no_fly_until";

    // A cast within 100 blocks (x/z) of an active field is refused, as is one near a field that ended under 20 s ago.
    public static final double REGION_HALF = 100;
    /**
     * 400 ticks equals twenty seconds after a region's end.
     */
    public static final int REGION_GAP = 400;

    private enum Kind { ECLIPSE, SINGULARITY }

    /**
     * caster is the entity UUID, used to look up the online player. identity comes from
     * Identity.uuid and is what ally, ward and shield checks compare against.
     */
    private static final class Spell {
        final Kind kind;
        final ServerLevel level;
        final Vec3 centre;
        final UUID caster;
        final UUID identity;
        final long until;
        Spell(Kind kind, ServerLevel level, Vec3 centre, UUID caster, UUID identity, long until) {
            this.kind = kind; this.level = level; this.centre = centre;
            this.caster = caster; this.identity = identity; this.until = until;
        }
    }

    /**
     * Both lists are static and shared across all levels. Each entry carries its own level or
     * dimension so checks can filter on it.
     */
    private static final List<Spell> ACTIVE = new ArrayList<>();
    private record Ended(net.minecraft.resources.ResourceKey<Level> dim, Vec3 centre, long at) {}
    private static final List<Ended> ENDED = new ArrayList<>();

    private static boolean regionFree(ServerPlayer p, Vec3 at) {
        // Only x and z are compared, so height never separates two regions. Example: an active
        // spell at x=0, z=0 blocks a cast at x=100, z=-60 but not one at x=101.
        long now = p.m_9236_().m_46467_();
        for (Spell s : ACTIVE) {
            if (s.level != p.m_9236_()) continue;
            if (Math.abs(s.centre.f_82479_ - at.f_82479_) <= REGION_HALF
                    && Math.abs(s.centre.f_82481_ - at.f_82481_) <= REGION_HALF) {
                dev.elsazo.core.MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.art.region_busy"));
                return false;
            }
        }
        for (Ended e : ENDED) {
            if (!e.dim.equals(p.m_9236_().m_46472_()) || now - e.at >= REGION_GAP) continue;
            if (Math.abs(e.centre.f_82479_ - at.f_82479_) <= REGION_HALF
                    && Math.abs(e.centre.f_82481_ - at.f_82481_) <= REGION_HALF) {
                // Rounds up to whole seconds. Example: ended at 1000, now 1150, giving (1000 + 400
                // - 1150 + 19) / 20 = 13.
                long left = (e.at + REGION_GAP - now + 19) / 20;
                p.m_5661_(Component.m_237110_("message.elsazo.art.region_gap", left)
                        .m_130940_(ChatFormatting.RED), true);
                return false;
            }
        }
        return true;
    }

    private static void eclipse(ServerPlayer p, ItemStack sword) {
        Vec3 at = p.m_20182_();
        // The cooldown is checked before the region, so a busy region reports nothing while the
        // art is still cooling down. The stamp is only written once both checks pass.
        if (!ready(p, sword, ECLIPSE_AT, ECLIPSE_COOLDOWN) || !regionFree(p, at)) return;
        sword.m_41784_().m_128356_(ECLIPSE_AT, p.m_9236_().m_46467_());

        ServerLevel level = p.m_284548_();
        ACTIVE.add(new Spell(Kind.ECLIPSE, level, at, p.m_20148_(),
                dev.elsazo.data.Identity.uuid(p), level.m_46467_() + ECLIPSE_TICKS));
        // Effect 1 is the Eclipse overlay.
        dev.elsazo.network.EmcNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                new dev.elsazo.network.SwordFxPacket(1, ECLIPSE_TICKS));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12563_, SoundSource.PLAYERS, 0.8f, 0.5f);
        level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 200, 6, 3, 6, 0.05);
        p.m_5661_(Component.m_237115_("message.elsazo.art.eclipse").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    private static void singularity(ServerPlayer p, ItemStack sword) {
        Vec3 eye = p.m_146892_();
        // The end point is forty blocks along the look direction from the eye.
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(SINGULARITY_REACH));
        // On a miss it forms at full reach; otherwise just short of the block that was hit.
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A hit point is pulled back 1.5 blocks towards the caster. Example: a wall 10 blocks away
        // puts the centre about 8.5 blocks out, which the distance check below refuses.
        Vec3 at = hit.m_6662_() == HitResult.Type.MISS
                ? end : hit.m_82450_().m_82546_(p.m_20154_().m_82490_(1.5));
        if (!ready(p, sword, SINGULARITY_AT, SINGULARITY_COOLDOWN) || !regionFree(p, at)) return;
        // The singularity must form at least 14 blocks from the caster.
        if (at.m_82554_(p.m_20182_()) < 14) {
            dev.elsazo.core.MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.art.too_close"));
            return;
        }
        // Only at this point has every check passed, so the cooldown begins here.
        sword.m_41784_().m_128356_(SINGULARITY_AT, p.m_9236_().m_46467_());

        ServerLevel level = p.m_284548_();
        ACTIVE.add(new Spell(Kind.SINGULARITY, level, at, p.m_20148_(),
                dev.elsazo.data.Identity.uuid(p), level.m_46467_() + SINGULARITY_TICKS));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11860_, SoundSource.PLAYERS, 2.0f, 0.5f);
        p.m_5661_(Component.m_237115_("message.elsazo.art.singularity").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /** True when the points are more than 4 apart and either lies inside an Eclipse Field in this level. */
    public static boolean eclipseHides(Level level, Vec3 from, Vec3 to) {
        // Points four blocks apart or closer are never hidden, and an empty ACTIVE list returns
        // without scanning.
        if (ACTIVE.isEmpty() || from.m_82554_(to) <= 4) return false;
        for (Spell s : ACTIVE) {
            if (s.kind != Kind.ECLIPSE || s.level != level) continue;
            if (inCube(s.centre, from, ECLIPSE_HALF) || inCube(s.centre, to, ECLIPSE_HALF)) return true;
        }
        return false;
    }

    private static boolean inCube(Vec3 c, Vec3 p, double half) {
        // The bounds are inclusive, so a point exactly half blocks from the centre on an axis
        // counts as inside.
        return Math.abs(p.f_82479_ - c.f_82479_) <= half && Math.abs(p.f_82480_ - c.f_82480_) <= half
                && Math.abs(p.f_82481_ - c.f_82481_) <= half;
    }

    // ------------------------------------------------------------------
    // The fields at work
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens only in the END phase, so each server tick runs the spells once.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        Iterator<Spell> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Spell s = it.next();
            // Each spell is timed against its own level's clock, which is the clock its expiry was
            // computed from.
            long now = s.level.m_46467_();
            if (now >= s.until) {
                // The ended record takes the tick at which removal happened. That time is what
                // regionFree's twenty-second gap is measured from.
                ENDED.add(new Ended(s.level.m_46472_(), s.centre, now));
                // Removal goes through the iterator so the loop can keep walking the same list.
                it.remove();
                if (s.kind == Kind.SINGULARITY) {
                    s.level.m_8767_(ParticleTypes.f_123812_, s.centre.f_82479_, s.centre.f_82480_, s.centre.f_82481_,
                            1, 0, 0, 0, 0);
                    s.level.m_6263_(null, s.centre.f_82479_, s.centre.f_82480_, s.centre.f_82481_,
                            SoundEvents.f_11913_, SoundSource.PLAYERS, 1.5f, 0.6f);
                }
                continue;
            }
            if (s.kind == Kind.ECLIPSE) tickEclipse(server, s, now);
            else tickSingularity(server, s, now);
        }
        // Ended records are dropped once older than 800 ticks, twice the gap. regionFree already
        // ignores them after 400.
        ENDED.removeIf(e -> server.m_129783_().m_46467_() - e.at > REGION_GAP * 2L);
    }

    private static void tickEclipse(net.minecraft.server.MinecraftServer server, Spell s, long now) {
        // The field only acts every ten ticks.
        if (now % 10 != 0) return;
        // Buff for the caster while in the field's level.
        net.minecraft.server.level.ServerPlayer caster = server.m_6846_().m_11259_(s.caster);
        // The caster is found by entity UUID and only buffed while in the field's level. Leaving
        // the level does not end the field.
        if (caster != null && caster.m_9236_() == s.level) {
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 4, false, false, true));
        }
        for (ServerPlayer o : s.level.m_6907_()) {
            // The caster, spectators and creative players are skipped before the cube and ally
            // tests.
            if (o.m_20148_().equals(s.caster) || o.m_5833_() || o.m_7500_()) continue;
            if (!inCube(s.centre, o.m_20182_(), ECLIPSE_HALF)) continue;
            if (ally(server, s.identity, dev.elsazo.data.Identity.uuid(o))) continue;
            // Reach is tested from the field's centre, not from the caster's position.
            if (!reachable(s.level, s.identity, s.centre, o)) continue;
            o.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false, true));
            // Full Celestium wearers are spared the nausea.
            if (!fullCelestium(o)) {
                o.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0, false, false, true));
            }
        }
        s.level.m_8767_(ParticleTypes.f_123765_, s.centre.f_82479_, s.centre.f_82480_ + 2, s.centre.f_82481_,
                30, 15, 4, 15, 0.01);
    }

    private static void tickSingularity(net.minecraft.server.MinecraftServer server, Spell s, long now) {
        Vec3 c = s.centre;
        // The affected volume is a cube of ±40 around the centre. Entities in its corners are
        // pulled as well.
        AABB box = new AABB(c.f_82479_ - SINGULARITY_REACH, c.f_82480_ - SINGULARITY_REACH, c.f_82481_ - SINGULARITY_REACH,
                c.f_82479_ + SINGULARITY_REACH, c.f_82480_ + SINGULARITY_REACH, c.f_82481_ + SINGULARITY_REACH);
        for (LivingEntity e : s.level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            if (e.m_20148_().equals(s.caster)) continue;
            if (ours(e)) continue;
            if (e instanceof Player pl && (pl.m_5833_() || pl.m_7500_())) continue;
            // The ally exemption applies only to server players. Allied non-player entities are
            // still pulled.
            if (e instanceof ServerPlayer sp && ally(server, s.identity, dev.elsazo.data.Identity.uuid(sp))) continue;
            if (!reachable(s.level, s.identity, c, e)) continue;

            // The vector points from the entity's mid-height to the centre, and d is its length.
            Vec3 to = c.m_82546_(e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0));
            double d = to.m_82553_();
            // Anything within ten blocks is consumed and gets no pull that tick.
            if (d <= EVENT_HORIZON) {
                consume(server, s, e);
                continue;
            }
            // Pull towards the centre, faster when closer; inside 20 blocks the pull replaces all motion.
            double speed = Math.min(2.5, 0.25 + 14.0 / (d + 1));
            Vec3 pull = to.m_82541_().m_82490_(speed);
            // Beyond 20 blocks the entity keeps 60% of its own motion plus half the pull. Inside
            // 20 it moves with the pull alone.
            Vec3 v = d < SINGULARITY_REACH * 0.5
                    ? pull : e.m_20184_().m_82490_(0.6).m_82549_(pull.m_82490_(0.5));
            e.m_20256_(v);
            e.f_19864_ = true;
            e.f_19789_ = 0;
            // Only players who are flying and within 20 blocks lose flight. The following call
            // sends the changed abilities.
            if (e instanceof ServerPlayer sp && d < SINGULARITY_REACH * 0.5
                    && sp.m_150110_().f_35935_) {
                // Close to the centre, flying players are grounded.
                sp.m_150110_().f_35935_ = false;
                sp.m_6885_();
            }
        }

        // Visuals run on even ticks, and sound on ticks divisible by forty.
        if (now % 2 == 0) {
            net.minecraft.core.particles.DustParticleOptions darkness =
                    new net.minecraft.core.particles.DustParticleOptions(
                            new org.joml.Vector3f(0f, 0f, 0f), 3.5f);
            for (int i = 0; i < 40; i++) {
                // Forty points lie on a sphere of radius 3.5 (0.35 × 10). The angle a advances
                // with time, so the ring turns from one tick to the next.
                double a = (now * 0.3 + i * 0.157) % (Math.PI * 2);
                double b = (i * 0.61) % Math.PI;
                double r = EVENT_HORIZON * 0.35;
                s.level.m_8767_(darkness, c.f_82479_ + Math.cos(a) * Math.sin(b) * r,
                        c.f_82480_ + Math.cos(b) * r, c.f_82481_ + Math.sin(a) * Math.sin(b) * r,
                        1, 0, 0, 0, 0);
            }
            s.level.m_8767_(ParticleTypes.f_123789_, c.f_82479_, c.f_82480_, c.f_82481_, 30, 8, 8, 8, 0.2);
            s.level.m_8767_(ParticleTypes.f_123760_, c.f_82479_, c.f_82480_, c.f_82481_, 40, 6, 6, 6, 1.5);
        }
        if (now % 40 == 0) {
            s.level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0f, 0.5f);
        }
    }

    /** Kills outright, except full Celestium players (thrown out) and drones (knocked out). */
    private static void consume(net.minecraft.server.MinecraftServer server, Spell s, LivingEntity e) {
        // Full Celestium players are ejected instead, and drones are knocked out. Every other
        // living entity takes Float.MAX_VALUE damage.
        if (e instanceof ServerPlayer sp && fullCelestium(sp)) {
            eject(server, sp, s.centre);
            return;
        }
        // Drones are knocked out rather than killed.
        if (e instanceof dev.elsazo.drone.DroneEntity d) {
            dev.elsazo.drone.DroneService.knockOut(s.level, d);
            return;
        }
        net.minecraft.server.level.ServerPlayer caster = server.m_6846_().m_11259_(s.caster);
        // With the caster online, the damage is credited to them. Otherwise a source supplied by
        // the level is used.
        DamageSource src = caster != null
                ? new DamageSource(s.level.m_9598_()
                        .m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268724_), caster)
                : s.level.m_269111_().m_269341_();
        e.m_6469_(src, Float.MAX_VALUE);
    }

    /**
     * Sends the player next to their core, or else 48 blocks away from the centre, and bars flight
     * for three minutes.
     */
    private static void eject(net.minecraft.server.MinecraftServer server, ServerPlayer p, Vec3 centre) {
        // The eject target prefers the player's core record, using that core's dimension.
        dev.elsazo.data.CoreRecord core = dev.elsazo.data.EmcRegistry.get(server)
                .getCore(dev.elsazo.data.Identity.uuid(p));
        ServerLevel dest = core != null ? server.m_129880_(core.dimension) : null;
        BlockPos spot = null;
        // The search starts one block above the core position.
        if (dest != null) spot = safeNear(dest, core.pos.m_7494_());
        if (spot == null) {
            // No core or no room there: away from the centre, onto whatever ground is found.
            dest = p.m_284548_();
            Vec3 away = p.m_20182_().m_82546_(centre);
            // A player standing exactly at the centre has no away direction, so +x is used to
            // avoid normalising a zero vector.
            away = away.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
            // The fallback spot is 48 blocks (40 × 1.2) from the centre along the away direction,
            // in the player's current level.
            spot = safeNear(dest, BlockPos.m_274446_(centre.m_82549_(away.m_82490_(SINGULARITY_REACH * 1.2))));
        }
        // When neither search finds a spot, the player is not moved. Motion is still zeroed and
        // the no-fly ban still applies.
        if (spot != null) {
            p.m_8999_(dest, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
        }
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0;

        // The expiry is stored under the persisted tag, and the tag is written back afterwards.
        net.minecraft.nbt.CompoundTag root = p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // The expiry is measured on the same server time source that noFly compares against.
        root.m_128356_(NO_FLY_KEY, server.m_129783_().m_46467_() + NO_FLY_TICKS);
        p.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
        p.m_150110_().f_35935_ = false;
        p.m_6885_();
        // 3600 / 1200 gives the three minutes shown in the message.
        p.m_5661_(Component.m_237110_("message.elsazo.art.ejected",
                NO_FLY_TICKS / 1200).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Nearest spot within 8 blocks with two air blocks above solid ground. */
    @Nullable
    private static BlockPos safeNear(ServerLevel level, BlockPos around) {
        // Searches cube shells of radius 0 to 8, moving outwards. The first spot found is the
        // nearest by the largest single-axis offset.
        for (int r = 0; r <= 8; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only positions on the surface of the current shell are tested. Example:
                        // r=1 covers the 26 neighbours, and inner points are skipped because they
                        // were tested at smaller r.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                        BlockPos p = around.m_7918_(dx, dy, dz);
                        // A spot counts only if its chunk is loaded, it and the block above
                        // satisfy the same emptiness test, and the block below passes the support
                        // test.
                        if (level.m_46749_(p) && level.m_8055_(p).m_60795_()
                                && level.m_8055_(p.m_7494_()).m_60795_()
                                && level.m_8055_(p.m_7495_()).m_280555_()) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Whether the player is still barred from flying. */
    public static boolean noFly(Player p) {
        // Anything that is not a server player, such as a client-side player, is never barred.
        if (!(p instanceof ServerPlayer sp)) return false;
        long until = sp.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128454_(NO_FLY_KEY);
        // A missing key reads as 0, which means no ban was ever set.
        return until > 0 && sp.f_8924_.m_129783_().m_46467_() < until;
    }

    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent e) {
        // Both lists are static, so they are emptied here to stop spells from a stopped server
        // carrying over.
        ACTIVE.clear();
        ENDED.clear();
    }
}
