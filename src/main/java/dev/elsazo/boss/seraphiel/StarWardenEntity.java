/*
 * Keeps a construct circling a fixed ring, healing its boss and striking the closest fighter on a
 * fixed rhythm. bind must be called after creation. m_8024_ then resolves the boss from the stored
 * id on each server-side call, and it removes the construct as soon as any of its checks fails.
 * m_6153_ removes it once f_20919_ reaches 10, and m_6667_ adds a larger particle burst and a
 * sound.
 */
package dev.elsazo.boss.seraphiel;

import dev.elsazo.boss.BossFxPacket;
import dev.elsazo.boss.RealmBoss;
import dev.elsazo.boss.RealmEvent;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/** Construct orbiting the arena for Seraphiel: periodically heals the boss and strikes the nearest fighter,
 *  and vanishes when its lifetime runs out, the boss is gone or the fight phase ends. */
public class StarWardenEntity extends Monster implements RealmBoss {

    public static final float HEALTH = 3000f;
    private static final int LIFE = 20 * 40;

    /**
     * -1 means unbound: no boss resolves, so the first server-side m_8024_ call removes the
     * construct.
     */
    private int bossId = -1;
    private double angle;

    public StarWardenEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, HEALTH)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    public boolean m_142391_() { return false; }
    public boolean m_6785_(double distance) { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_142535_(float distance, float mult, @NotNull DamageSource src) { return false; }
    public boolean m_6072_() { return false; }
    public boolean m_6149_() { return false; }
    protected boolean m_8028_() { return false; }

    /**
     * Because only the m_19879_ id is kept, a boss no longer in the level resolves to null, and
     * that ends the construct.
     */
    void bind(SeraphielEntity boss, double angle) {
        this.bossId = boss.m_19879_();
        this.angle = angle;
    }

    protected void m_8024_() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        Entity boss = bossId < 0 ? null : sl.m_6815_(bossId);
        RealmEvent ev = RealmEvent.active();
        if (f_19797_ > LIFE || boss == null || !boss.m_6084_() || ev == null || ev.phase() != RealmEvent.Phase.FIGHT) {
            sl.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1, m_20189_(), 20, 0.4, 0.6, 0.4, 0.1);
            m_146870_();
            return;
        }
        // Circle 18 blocks around the arena centre while bobbing slightly.
        angle += 0.012;
        Vec3 to = new Vec3(0.5 + Math.cos(angle) * 18, 204.0 + Mth.m_14031_(f_19797_ * 0.1f) * 0.8,
                0.5 + Math.sin(angle) * 18);
        Vec3 d = to.m_82546_(m_20182_());
        // Velocity heads for the target point with its length capped at 0.3, so a 2-block gap
        // moves 0.3 and a 0.1 gap moves the full 0.1. A squared gap under 1.0E-4 stops it instead
        // of dividing by a near-zero length.
        m_20256_(d.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : d.m_82490_(Math.min(0.3, d.m_82553_()) / d.m_82553_()));

        // Heals only on every 20th count, and only while the boss is below m_21233_, drawing a
        // beam up to 3.5 above the boss.
        if (f_19797_ % 20 == 0 && boss instanceof SeraphielEntity s && s.m_21223_() < s.m_21233_()) {
            s.m_5634_(SeraphielMoves.wardenHeal(s));
            BossFxPacket.beam(m_20182_().m_82520_(0, 1.0, 0), s.m_20182_().m_82520_(0, 3.5, 0), 0.08f, 10, 0xFF8FE9FF).send(sl);
        }
        // Strikes fall on counts 20, 60, 100 and so on, and each of these is also a heal count.
        if (f_19797_ % 40 == 20 && boss instanceof SeraphielEntity s) {
            // best starts at 196 (14 squared), so only fighters with a smaller m_20280_ value
            // qualify; the smallest wins, and a tie keeps the earlier fighter.
            ServerPlayer near = null; double best = 14 * 14;
            for (ServerPlayer p : s.fighters()) { double dd = p.m_20280_(this); if (dd < best) { best = dd; near = p; } }
            if (near != null) {
                BossFxPacket.beam(m_20182_().m_82520_(0, 1.0, 0), near.m_146892_(), 0.15f, 6, 0xFF8FE9FF).send(sl);
                near.m_6469_(s.starfall(this), 4f);
                sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_144245_, SoundSource.HOSTILE, 2f, 1.6f);
            }
        }
    }

    protected void m_6153_() {
        ++this.f_20919_;
        if (this.f_20919_ >= 10 && !this.m_9236_().f_46443_) this.m_142687_(RemovalReason.KILLED);
    }

    public boolean m_6673_(@NotNull DamageSource src) {
        // Returns false only for sources tagged f_268738_ or whose m_7639_ is a Player, and true
        // for all others.
        return !src.m_269533_(DamageTypeTags.f_268738_) && !(src.m_7639_() instanceof Player);
    }

    @Override
    public void m_6667_(@NotNull DamageSource src) {
        super.m_6667_(src);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1, m_20189_(), 60, 0.6, 0.8, 0.6, 0.2);
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 3f, 1.2f);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // With f_46443_ set, every third count adds one particle within ±0.5 sideways and 0.5 to
        // 1.5 up, drifting down at 0.03.
        if (m_9236_().f_46443_ && f_19797_ % 3 == 0)
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20185_() + (f_19796_.m_188500_() - 0.5), m_20186_() + 0.5 + f_19796_.m_188500_(),
                    m_20189_() + (f_19796_.m_188500_() - 0.5), 0, -0.03, 0);
    }
}
