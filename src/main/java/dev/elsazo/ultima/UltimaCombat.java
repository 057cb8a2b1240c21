package dev.elsazo.ultima;

import dev.elsazo.ElsaZo;
import dev.elsazo.boss.RealmService;
import dev.elsazo.bounty.BountyService;
import dev.elsazo.core.TransientState;
import dev.elsazo.core.WardService;
import dev.elsazo.data.Identity;
import dev.elsazo.network.UltimaFxPacket;
import dev.elsazo.stellar.StellarTier;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.ultima.rift.RiftService;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side mechanics of the Ultima weapon: the sword strike, the scythe
 * reap, the bow's lock-on and arrow, and the Ultima Beam.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class UltimaCombat {

    /**
     * DAMAGE is used by source(): erase and the scythe. SWORD_DAMAGE is used only by the sword's
     * strike.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("elsazo", "ultima"));

    public static final ResourceKey<DamageType> SWORD_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("elsazo", "ultima_sword"));

    /** How far the scythe's arc reaches, in blocks, and how much it deals. */
    public static final double SCYTHE_REACH = 5.4;
    public static float SCYTHE_DAMAGE = 1500.0f;
    /** Damage dealt by an Ultima arrow. */
    public static float ARROW_DAMAGE = 100.0f;

    /** Reach of the lock, and how far off the crosshair a target may be. */
    public static double LOCK_RANGE = 64.0;
    public static final double LOCK_CONE = Math.toRadians(12.0);

    /** The longest a beam may run, and the half-width of its lane. */
    public static double BEAM_MAX = 400.0;
    public static final double BEAM_HALF = 2.0;

    /** One swing at a time. */
    private static final Map<UUID, Long> LAST_SWING = TransientState.track(new HashMap<>());
    private static final Map<UUID, Long> LAST_SHOT = TransientState.track(new HashMap<>());

    /** Minimum ticks between shots of a running bow. */
    private static final int ARROW_GAP = 4;

    private UltimaCombat() {}

    /** The damage that kills what it touches. */
    public static DamageSource source(ServerLevel level, Player attacker) {
        return new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE), attacker);
    }

    /** The lighter cut of the sword. */
    public static DamageSource swordSource(ServerLevel level, Player attacker) {
        return new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(SWORD_DAMAGE), attacker);
    }

    /**
     * A great blow does not hand out children. Slimes split on death, so a dying
     * slime is discarded before it can; no other mob is touched.
     */
    private static void noSplit(LivingEntity t) {
        if (t instanceof Slime && t.m_21224_() && !t.m_213877_()) t.m_146870_();
    }

    /** True if the other entity is the player himself or a player the bounty counts as allied. */
    private static boolean ally(ServerPlayer p, Entity e) {
        return e instanceof ServerPlayer other && (other == p || BountyService.allied(
                p.f_8924_, Identity.uuid(p), Identity.uuid(other)));
    }

    /* ---------- rays: what stands in the lane ---------- */

    /** True if nothing solid stands between the two points. */
    public static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity ignore) {
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, ignore));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The distance along the ray from {@code from} to {@code to} at which it is
     * stopped, or the full length when it reaches the end. The ray stops at an
     * unloaded chunk column, at a column where a ward blocks {@code me} from
     * attacking, and at a forcefield pane inside the build height.
     */
    public static double barrier(ServerLevel level, Vec3 from, Vec3 to, @Nullable UUID me) {
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        // A zero-length ray is stopped at 0, which also guards the division below. With identical
        // points, unshielded still holds, because 0 >= -0.001.
        if (len < 1.0e-6) return 0.0;
        Vec3 u = d.m_82490_(1.0 / len);

        // Amanatides & Woo: every cell the ray touches before it arrives.
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int sx = u.f_82479_ > 0 ? 1 : u.f_82479_ < 0 ? -1 : 0;
        int sy = u.f_82480_ > 0 ? 1 : u.f_82480_ < 0 ? -1 : 0;
        int sz = u.f_82481_ > 0 ? 1 : u.f_82481_ < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / u.f_82479_);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / u.f_82480_);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / u.f_82481_);
        // These are the distances along the unit ray to the first cell boundary on each axis, and
        // tdx is the distance between boundaries. For example, from.x = 2.3 and u.x = 0.5 give tdx
        // = 2 and tmx = (3 - 2.3) * 2 = 1.4. An axis with no movement gets MAX_VALUE, so it is
        // never stepped.
        double tmx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * tdx;
        double tmy = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * tdy;
        double tmz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * tdz;

        double t = 0.0;
        // The chunk and ward checks run only when the ray enters a new (x, z) column, not on
        // vertical steps. The MIN_VALUE start forces the first column to be checked.
        int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        while (t <= len) {
            if (x != lastX || z != lastZ) {
                lastX = x; lastZ = z;
                // The shift turns a block coordinate into a chunk coordinate and floors negatives
                // as well: -1 >> 4 is -1.
                if (!level.m_7232_(x >> 4, z >> 4)) return t;
                // A warded column the attacker may not strike into stops the ray.
                if (me != null && WardService.attackBlockedAt(level.m_7654_(),
                        level.m_46472_(), x + .5, z + .5, me) != null) return t;
            }
            // Forcefield panes stop the ray; nothing outside the build height is looked up.
            if (!level.m_151562_(y)
                    && ForcefieldPaneBlock.isPane(level.m_8055_(new BlockPos(x, y, z)))) {
                return t;
            }
            // Only one axis steps per pass. On a tie the y branch is taken, and on a three-way tie
            // the z branch. t becomes the distance at which the next cell is entered, so a stop
            // reports that cell's near face.
            if (tmx < tmy && tmx < tmz) { t = tmx; tmx += tdx; x += sx; }
            else if (tmy < tmz)         { t = tmy; tmy += tdy; y += sy; }
            else                        { t = tmz; tmz += tdz; z += sz; }
        }
        return len;
    }

    /** True if the ray between the two points is not stopped by any barrier. */
    public static boolean unshielded(ServerLevel level, Vec3 from, Vec3 to, @Nullable UUID me) {
        // A stop within 0.001 blocks of the target still counts as reaching it, so rounding in the
        // cell walk does not shield a body at the very end.
        double limit = from.m_82554_(to) - 1.0e-3;
        return barrier(level, from, to, me) >= limit;
    }

    /** True if the player may hit the target, optionally requiring a line of sight. */
    public static boolean mayHit(ServerPlayer p, LivingEntity t, boolean needLine) {
        if (t == p || !t.m_6084_() || t instanceof Player pl && (pl.m_7500_() || pl.m_5833_()))
            return false;
        if (ally(p, t)) return false; // a friend is never a target
        if (!WardService.mayAttack(p, t)) return false;
        if (!needLine) return true;
        // Either the body's center or the eye being visible is enough.
        Vec3 eye = p.m_146892_();
        // The target counts as visible if either ray, to the body's center or to the eye, is
        // clear.
        return clear(p.m_284548_(), eye, t.m_20191_().m_82399_(), p)
                || clear(p.m_284548_(), eye, t.m_146892_(), p);
    }

    /** Absolute: deals maximal damage and kills whatever survives it. */
    private static void erase(ServerPlayer p, LivingEntity t) {
        t.f_19802_ = 0;
        t.m_6469_(source(p.m_284548_(), p), Float.MAX_VALUE);
        // If something caught the cut, it does not stand.
        if (t.m_6084_()) t.m_6074_();
        // noSplit acts only on a dying slime, so it must run after the damage and the kill.
        noSplit(t);
    }

    /* ---------- the strike ---------- */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!UltimaService.isReal(p, p.m_21205_())) return;
        var mode = UltimaItem.mode(p.m_21205_());
        // The bow leaves the vanilla attack alone.
        if (mode == UltimaItem.Mode.BOW) return;
        // The vanilla attack is canceled before the ability checks, so a player denied abilities
        // in a realm deals no ordinary hit either.
        event.setCanceled(true);

        if (RealmService.noAbilities(p)) return;

        // The Titan's sword tears a rift instead of striking.
        if (mode == UltimaItem.Mode.SWORD && RiftService.isTitan(p)) {
            RiftService.slash(p);
            return;
        }

        // A dragon part stands for the dragon itself.
        if (!((event.getTarget() instanceof EnderDragonPart part ? part.f_31010_ : event.getTarget())
                instanceof LivingEntity t)) return;

        // There is one swing per 20 ticks for each player. The time is stored before strike or
        // reap check the target, so a swing that hits nothing still uses up the wait. The Titan's
        // rift returns earlier and has no wait.
        long now = p.m_284548_().m_46467_();
        Long last = LAST_SWING.get(p.m_20148_());
        if (last != null && now - last < 20) return;
        LAST_SWING.put(p.m_20148_(), now);

        if (mode == UltimaItem.Mode.SWORD) strike(p, t);
        else reap(p, t);
    }

    /** The sword's single strike. */
    public static void strike(ServerPlayer p, LivingEntity t) {
        if (!mayHit(p, t, true)) return;
        ServerLevel level = p.m_284548_();
        t.f_19802_ = 0;
        // Enough for any health: the full maximum plus absorption.
        t.m_6469_(swordSource(level, p), t.m_21233_() + t.m_6103_());
        Vec3 at = t.m_20182_();
        UltimaFxPacket.send(level, at, at, 96, new UltimaFxPacket(2,
                at.f_82479_, at.f_82480_, at.f_82481_, t.m_20206_(), 0, 0, -1, 16));
        level.m_8767_(ParticleTypes.f_123789_, t.m_20185_(), t.m_20186_() + 1.0, t.m_20189_(),
                30, 0.3, 0.6, 0.3, 0.1);
        level.m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(), SoundEvents.f_215771_,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        level.m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(), SoundEvents.f_12555_,
                SoundSource.PLAYERS, 0.5f, 0.5f);
    }

    /** The scythe reaps the arc before the player. */
    public static void reap(ServerPlayer p, LivingEntity first) {
        ServerLevel level = p.m_284548_();
        Vec3 look = p.m_20154_().m_82542_(1, 0, 1).m_82541_();
        // The Reaper reaches farther and erases everything it cuts.
        boolean reaper = ScytheService.isReaper(p);
        double reach = reaper ? 12.0 : SCYTHE_REACH;

        AABB box = p.m_20191_().m_82400_(reach);
        for (LivingEntity t : level.m_45976_(LivingEntity.class, box)) {
            Vec3 to = t.m_20182_().m_82546_(p.m_20182_());
            // The struck entity always counts. Any other entity must be within reach and not
            // behind the player's horizontal facing: a dot product >= 0 gives a half-circle.
            boolean inArc = t == first || to.m_165924_() <= reach
                    && to.m_82542_(1, 0, 1).m_82541_().m_82526_(look) >= 0;
            if (inArc && mayHit(p, t, true)) {
                // The Reaper's check comes first, so armor sets give no protection against it.
                if (reaper) {
                    erase(p, t);
                } else if (UltimaService.fullSet(t, StellarTier.CELESTIUM)) {
                    // A full Celestium set loses half its maximum health instead.
                    float left = t.m_21223_() - t.m_21233_() * 0.5f;
                    if (left <= 0.01f) {
                        erase(p, t);
                        continue;
                    }
                    t.m_7911_(0.0f);
                    t.m_21153_(left);
                    t.f_19802_ = 0;
                    // The health is set directly above. This token hit only carries the attacker's
                    // damage source.
                    t.m_6469_(source(level, p), 0.001f);
                } else if (UltimaService.fullSet(t, StellarTier.STELLARITE)) {
                    // A full Stellarite set is erased outright.
                    erase(p, t);
                } else {
                    t.f_19802_ = 0;
                    t.m_6469_(source(level, p), SCYTHE_DAMAGE);
                    noSplit(t);
                }
            }
        }

        Vec3 c = p.m_20182_().m_82520_(0, 1.1, 0);
        // The extra parameter marks the Reaper's cut.
        UltimaFxPacket.send(level, c, c, 96, new UltimaFxPacket(1,
                c.f_82479_, c.f_82480_, c.f_82481_, p.m_146908_(), reach, reaper ? 1 : 0, p.m_19879_(), 12));

        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12558_,
                SoundSource.PLAYERS, 0.5f, 0.4f);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    /* ---------- the lock ---------- */

    /**
     * The living entity closest to the crosshair within the lock cone and range,
     * in the player's line of sight.
     *
     * @param serverChecks on a server player, also require that the player may hit the target
     */
    @Nullable
    public static LivingEntity lockOn(Player p, boolean serverChecks) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        LivingEntity best = null;
        // The search starts at the cone's edge, so only targets strictly inside 12 degrees count.
        // Each accepted target narrows the bound for the rest.
        double bestAngle = LOCK_CONE;

        for (LivingEntity t : p.m_9236_().m_45976_(LivingEntity.class,
                p.m_20191_().m_82400_(LOCK_RANGE))) {
            if (t == p || !t.m_6084_() || t.m_5833_() ||
                    t instanceof Player pl && pl.m_7500_()) continue;
            // Judge the mob by the center of its body.
            Vec3 to = t.m_20191_().m_82399_().m_82546_(eye);
            double d = to.m_82553_();
            // Targets closer than 0.5 blocks to the eye are skipped.
            if (d > LOCK_RANGE || d < 0.5) continue;
            // The clamp keeps acos in its domain when rounding pushes the dot product past ±1.
            double angle = Math.acos(Math.max(-1, Math.min(1, to.m_82541_().m_82526_(look))));
            if (angle >= bestAngle) continue;
            // The cheap angle test runs first, so the line-of-sight test runs only for candidates
            // that would beat the current best.
            if (!p.m_142582_(t)) continue;
            if (serverChecks && p instanceof ServerPlayer sp && !mayHit(sp, t, true)) continue;
            best = t;
            bestAngle = angle;
        }
        return best;
    }

    /* ---------- the arrow ---------- */

    public static void arrow(ServerPlayer p) {
        if (!WardService.mayUseAbility(p)) return;
        ServerLevel level = p.m_284548_();

        long now = level.m_46467_();
        Long last = LAST_SHOT.get(p.m_20148_());
        // A stored time later than now does not block, so a clock that moved backwards cannot lock
        // the bow.
        if (last != null && now - last < ARROW_GAP && now >= last) return;
        LAST_SHOT.put(p.m_20148_(), now);

        LivingEntity target = lockOn(p, true);
        UltimaArrow arrow = new UltimaArrow(level, p, target);
        Vec3 look = p.m_20154_();
        arrow.m_6034_(p.m_20185_() + look.f_82479_ * 0.6, p.m_20188_() - 0.1 + look.f_82480_ * 0.6,
                p.m_20189_() + look.f_82481_ * 0.6);
        arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, (float) UltimaArrow.SPEED, 0);
        level.m_7967_(arrow);

        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.9f, 1.8f);
    }

    /* ---------- the Ultima Beam ---------- */

    public static void beam(ServerPlayer p) {
        if (!WardService.mayUseAbility(p)) return;

        ServerLevel level = p.m_284548_();
        Vec3 eye = p.m_146892_();
        Vec3 dir = p.m_20154_();
        // The reach is also capped by a server chunk count converted to blocks. A count of 10
        // gives 160 blocks, shorter than the 400 of BEAM_MAX.
        double max = Math.min(BEAM_MAX, p.f_8924_.m_6846_().m_11312_() * 16.0);
        UUID me = Identity.uuid(p);

        // The beam runs until the first barrier.
        double length = barrier(level, eye, eye.m_82549_(dir.m_82490_(max)), me);
        Vec3 end = eye.m_82549_(dir.m_82490_(length));

        // The box is widened by 3 blocks around the segment. Entities in it are then kept only if
        // their center projects onto [0, length] and lies within BEAM_HALF plus half their width
        // of the axis.
        AABB span = new AABB(eye, end).m_82400_(3.0);
        int killed = 0;
        for (LivingEntity t : level.m_45976_(LivingEntity.class, span)) {
            Vec3 c = t.m_20191_().m_82399_();
            double along = c.m_82546_(eye).m_82526_(dir);
            if (along < 0 || along > length) continue;
            double off = c.m_82546_(eye.m_82549_(dir.m_82490_(along))).m_82553_();
            if (off > BEAM_HALF + t.m_20205_() * 0.5) continue;
            // No line of sight is needed, because the beam passes through ordinary blocks. Only
            // the barriers checked below stop it.
            if (!mayHit(p, t, false)) continue;
            // A body behind a barrier takes nothing.
            if (!unshielded(level, eye, c, me)) continue;
            erase(p, t);
            killed++;
        }

        // The visible beam starts slightly ahead of and below the eye.
        Vec3 from = eye.m_82549_(dir.m_82490_(0.8)).m_82520_(0, -0.25, 0);
        UltimaFxPacket.send(level, from, end, 256,
                new UltimaFxPacket(0,
                        from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_,
                        p.m_19879_(), 30));
        level.m_8767_(ParticleTypes.f_123789_, end.f_82479_, end.f_82480_, end.f_82481_, 60, 1.5, 1.5, 1.5, 0.4);

        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_215771_,
                SoundSource.PLAYERS, 3.0f, 0.4f);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11894_,
                SoundSource.PLAYERS, 1.2f, 0.5f);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 2.0f, 0.5f);

        ElsaZo.LOGGER.debug("Ultima beam by {}: {} blocks, {} erased",
                p.m_36316_().getName(), (int) length, killed);
    }

    private static void send(ServerLevel level, ServerPlayer to, ParticleOptions type,
                             Vec3 at, int count, double spread) {
        level.m_8624_(to, type, true, at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread, spread, 0);
    }
}
