/*
 * Lances are created through launch, which fixes owner, target, hang delay and damage, points the
 * lance at the target and adds it to the level. On the server, each m_8119_ call first validates
 * the lance. It then either slows the lance while the delay runs or turns it toward its target,
 * moves it by its velocity, and tests alive fighters for a hit along that step. A hit routes
 * damage through the owning boss when that boss is found; burst and clearAll end lances
 * explicitly.
 */
package dev.elsazo.boss.solvane;

import dev.elsazo.boss.Arena;
import dev.elsazo.boss.BossFxPacket;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.boss.RealmEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A homing lance that hangs in place for a short delay, then steers toward its target fighter. */
public class SolvaneLanceEntity extends Entity {

    /**
     * SPEED is blocks per homing step; TURN is the share of the gap between the current and the
     * wanted heading that is closed each step.
     */
    static final double SPEED = 1.55;
    static final double TURN = 0.20;
    static final int LIFE = 110;

    @Nullable private UUID target;
    @Nullable private UUID owner;
    private int delay;
    private int age;
    private float damage = 12f;

    public SolvaneLanceEntity(EntityType<? extends SolvaneLanceEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    static SolvaneLanceEntity launch(ServerLevel lvl, SolvaneEntity owner, ServerPlayer target, Vec3 at, int delay, float damage) {
        SolvaneLanceEntity l = new SolvaneLanceEntity(BossRegistry.SOLVANE_LANCE.get(), lvl);
        l.owner = owner.m_20148_();
        l.target = target.m_20148_();
        l.delay = delay;
        l.damage = damage;
        Vec3 dir = target.m_146892_().m_82546_(at);
        // A target at the spawn point gives a zero vector, so the aim falls back to straight down.
        dir = dir.m_82556_() < 1.0E-4 ? new Vec3(0, -1, 0) : dir.m_82541_();
        l.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Starts with a 0.02 drift, which the delay branch shrinks by 0.9 each step.
        l.m_20256_(dir.m_82490_(0.02));
        l.aim(dir);
        lvl.m_7967_(l);
        return l;
    }

    /** Removes every lance in the level. */
    static void clearAll(ServerLevel lvl) {
        // Lances are collected first and removed afterwards, so the level's entity collection is
        // not changed while it is being walked.
        List<Entity> gone = new ArrayList<>();
        for (Entity e : lvl.m_8583_()) if (e instanceof SolvaneLanceEntity) gone.add(e);
        gone.forEach(Entity::m_146870_);
    }

    private void aim(Vec3 dir) {
        // 57.2957763671875 is 180/π, turning radians into degrees.
        m_146922_((float) (Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875));
        m_146926_((float) (Mth.m_14136_(dir.f_82480_, dir.m_165924_()) * 57.2957763671875));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
    }

    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_6783_(double d) { return d < 160 * 160; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            if (f_19797_ % 2 == 0) m_9236_().m_7106_(ParticleTypes.f_123789_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
            return;
        }
        if (!(m_9236_() instanceof ServerLevel lvl)) return;
        // age grows only once delay is 0, so hanging does not count toward LIFE. With delay 20,
        // the lance hangs 20 steps, homes for 110, and bursts when age reaches 111.
        if ((delay > 0 ? age : ++age) > LIFE || RealmEvent.active() == null) { burst(lvl, false); return; }

        ServerPlayer t = target == null ? null : lvl.m_7654_().m_6846_().m_11259_(target);
        RealmEvent ev = RealmEvent.active();
        // An offline, dead, off-level or non-fighter target is dropped, and the lance keeps its
        // current heading.
        if (t == null || !t.m_6084_() || t.m_9236_() != lvl || ev == null || !ev.isFighter(t.m_20148_())) t = null;

        Vec3 v = m_20184_();
        if (delay > 0) {
            --delay;
            m_20256_(v.m_82490_(0.9));
            if (delay == 0) lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12520_, SoundSource.HOSTILE, 2f, 0.5f);
        } else {
            // Turn part of the way toward the target each tick.
            Vec3 want = t != null ? t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0).m_82546_(m_20182_()) : v;
            want = want.m_82556_() < 1.0E-6 ? new Vec3(0, -1, 0) : want.m_82541_();
            Vec3 cur = v.m_82556_() < 1.0E-6 ? want : v.m_82541_();
            // A heading of (1,0,0) toward a wanted (0,0,1) gives (0.8,0,0.2) before normalising,
            // about 14 degrees of turn per step.
            Vec3 dir = cur.m_82549_(want.m_82546_(cur).m_82490_(TURN)).m_82541_();
            m_20256_(dir.m_82490_(SPEED));
            aim(dir);
        }

        Vec3 before = m_20182_();
        // Moves by velocity directly; before keeps the start point for the swept hit test.
        m_6034_(m_20185_() + m_20184_().f_82479_, m_20186_() + m_20184_().f_82480_, m_20189_() + m_20184_().f_82481_);
        // While hanging, the lance skips the hit test and the platform and bounds checks. Once it
        // is homing, a lance at y 185 and radius 50 passes both checks and keeps flying.
        if (delay > 0) return;

        if (ev != null) {
            for (ServerPlayer p : ev.aliveFighters(lvl.m_7654_())) {
                AABB box = p.m_20191_().m_82400_(0.7);
                // The box is grown by 0.7 on each side. The segment test catches a lance that
                // moves 1.55 per step and would otherwise pass a player between two positions.
                if (p.m_9236_() == lvl && (box.m_82390_(m_20182_()) || box.m_82371_(before, m_20182_()).isPresent())) {
                    Entity by = owner == null ? null : lvl.m_8791_(owner);
                    SolvaneEntity boss = by instanceof SolvaneEntity s ? s : null;
                    // Only the first player hit is affected; the fallback source is used when the
                    // owner cannot be found or is not a SolvaneEntity.
                    if (boss != null) boss.strike(p, damage);
                    else p.m_6469_(p.m_269291_().m_269425_(), damage);
                    Vec3 push = m_20184_().m_82541_();
                    p.m_20334_(push.f_82479_ * 0.8, 0.35, push.f_82481_ * 0.8);
                    p.f_19864_ = true;
                    BossFxPacket.shake(p.m_20182_(), 0.7f, 4f, 8).sendTo(p);
                    burst(lvl, true);
                    return;
                }
            }
        }
        // Shatter on reaching the platform; drop lances that stray far out or below.
        if (m_20186_() < 199.8 && Arena.radius(m_20185_(), m_20189_()) <= 40.0)
            burst(lvl, false);
        else if (Arena.radius(m_20185_(), m_20189_()) > 68.0 || m_20186_() < 170.0)
            m_146870_();
    }

    private void burst(ServerLevel lvl, boolean hit) {
        // A hit doubles both particle counts and picks a different sound; every burst removes the
        // lance.
        lvl.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_(), m_20189_(), hit ? 40 : 20, 0.3, 0.3, 0.3, 0.2);
        lvl.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(), hit ? 12 : 6, 0.2, 0.2, 0.2, 0.15);
        lvl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), hit ? SoundEvents.f_12514_ : SoundEvents.f_144242_,
                SoundSource.HOSTILE, 1.5f, 0.6f);
        m_146870_();
    }
}
