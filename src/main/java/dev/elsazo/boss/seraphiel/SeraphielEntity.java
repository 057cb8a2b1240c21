/*
 * Drives a flying, health-phased boss on the server and draws its ambient particles on the client.
 * Each server tick in m_8024_ counts down a post-phase cooldown and ticks the AttackController
 * held in fightController. It drifts toward a random hover point whenever no attack is active and
 * turns toward the nearest fighter supplied by the current RealmBoss. Health lost through m_6469_
 * or damageFromPlayer is credited to players through RealmBoss.addDamage and mapped to phases 1 to
 * 3 by thirds of m_21233_(). Crossing into a higher phase calls enterPhase, which stops the
 * attack, drops the shield and broadcasts effects. Attack state, shield, enraged flag and phase
 * live in synched entity data so both sides read them.
 */
package dev.elsazo.boss.seraphiel;

import dev.elsazo.boss.ArenaGeometry;
import dev.elsazo.boss.BossEntity;
import dev.elsazo.boss.BossEffectPacket;
import dev.elsazo.boss.BossType;
import dev.elsazo.boss.RealmBoss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeraphielEntity extends Monster implements BossEntity.BossState {

    /**
     * Resolves to the elsazo:starfall key. starfallDamage looks it up in the level's registry on
     * every call.
     */
    public static final ResourceKey<DamageType> STARFALL_DAMAGE_TYPE = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("elsazo", "starfall"));

    public static final int STATE_IDLE = 0;
    public static final int STATE_CHARGING = 1;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_ENRAGED = 3;
    public static final int STATE_FINAL = 4;

    /**
     * Registered with defaults in m_8097_ below. PHASE starts at 1, and only enterPhase and
     * setStage write it afterwards.
     */
    private static final EntityDataAccessor<Integer> ATTACK_STATE =
            SynchedEntityData.m_135353_(SeraphielEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SHIELDED =
            SynchedEntityData.m_135353_(SeraphielEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.m_135353_(SeraphielEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.m_135353_(SeraphielEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Built with this entity. m_8024_ ticks it, enterPhase stops it and m_6667_ resets it.
     */
    final AttackController fightController = new AttackController(this);
    /**
     * Null means a new hover point is chosen on the next flyTowardTarget. relocate clears it so
     * the boss does not return to its old point.
     */
    @Nullable private Vec3 hoverTarget;
    /**
     * Absolute f_19797_ value after which the hover point is replaced, even if it has not been
     * reached.
     */
    private int retargetTick;
    /**
     * Set to 40 by enterPhase and lowered by one per server tick. While it is above zero, m_6673_
     * returns true for every source not tagged f_268738_.
     */
    private int cooldownTicks;

    public SeraphielEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
        this.f_21364_ = 0;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 2_000_000.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 128.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22284_, 0.0);
    }

    // === BossState ===

    @Override public List<String> getAbilityNames() { return AttackController.ATTACK_IDS; }
    /**
     * Sets the f_22276_ attribute's value and m_21153_ to the same health, then stores enraged
     * through setFlag.
     */
    @Override public void setHealthFlagged(float health, boolean enraged) {
        m_21051_(Attributes.f_22276_).m_22100_(health);
        m_21153_(health);
        setFlag(enraged);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ATTACK_STATE, STATE_IDLE);
        f_19804_.m_135372_(SHIELDED, false);
        f_19804_.m_135372_(ENRAGED, false);
        f_19804_.m_135372_(PHASE, 1);
    }

    public int getAttackState() { return f_19804_.m_135370_(ATTACK_STATE); }
    void setAttackState(int state) { f_19804_.m_135381_(ATTACK_STATE, state); }
    public boolean isShielded() { return f_19804_.m_135370_(SHIELDED); }
    /**
     * Besides the synched flag, the shield state is also passed to m_6842_. m_8119_ draws
     * particles only while it is false.
     */
    void setShielded(boolean v) { f_19804_.m_135381_(SHIELDED, v); m_6842_(v); }
    public boolean isEnraged() { return f_19804_.m_135370_(ENRAGED); }
    /** Enraged mode flag. */
    @Override public void setFlag(boolean enraged) { f_19804_.m_135381_(ENRAGED, enraged); }
    /** Current fight phase, starting at 1. */
    @Override public int getStage() { return f_19804_.m_135370_(PHASE); }

    public DamageSource starfallDamage(@Nullable Entity attacker) {
        return new DamageSource(m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(STARFALL_DAMAGE_TYPE), attacker);
    }

    /** Hits a player with starfall damage caused by this boss. */
    public void hurtPlayer(ServerPlayer player, float amount) {
        player.m_6469_(starfallDamage(this), amount);
    }

    /**
     * Returns an empty list on the client or when no RealmBoss is current. Otherwise it returns
     * the controller's fighters, kept only when they share this entity's level, so players
     * elsewhere are neither faced nor sent phase titles.
     */
    List<ServerPlayer> getNearbyPlayers() {
        RealmBoss controller = RealmBoss.getCurrent();
        if (controller == null || !(m_9236_() instanceof ServerLevel server)) return List.of();
        return controller.findFighters(server.m_7654_()).stream()
                .filter(player -> player.m_9236_() == m_9236_()).toList();
    }

    // === Movement & fight setup ===

    @Override
    protected void m_8024_() {
        if (!(m_9236_() instanceof ServerLevel level)) return;

        if (cooldownTicks > 0) cooldownTicks--;
        fightController.tick(level);
        // Hover movement runs only while fightController reports no active attack.
        if (!fightController.isActive()) {
            flyTowardTarget();
        }
        faceNearestPlayer();

        if (f_19797_ % 80 == 0) {
            m_5496_(SoundEvents.f_276532_, 3.0F, 0.5F + f_19796_.m_188501_() * 0.2F);
        }
        var rng = f_19796_;
        // Lightning arcs flickering between drifting points.
        if (rng.m_188503_(isEnraged() ? 12 : 25) == 0) {
            double a = rng.m_188500_() * Math.PI * 2;
            double b = a + 0.6 + rng.m_188500_();
            Vec3 start = new Vec3(0.5 + Math.cos(a) * 110, 270 + rng.m_188500_() * 50, 0.5 + Math.sin(a) * 110);
            Vec3 end = new Vec3(0.5 + Math.cos(b) * 90, 180 - rng.m_188500_() * 30, 0.5 + Math.sin(b) * 90);
            BossEffectPacket.arc(start, end, 18 + rng.m_188503_(14), rng.m_188503_(3) == 0 ? 0xFFFFD27F : 0xFFFFF6E0)
                    .sendTo(level);
        }
        // Occasional distant thunder.
        if (rng.m_188503_(isEnraged() ? 120 : 400) == 0) {
            level.m_6263_(null, m_20185_() + rng.m_188583_() * 60, m_20186_() + 40,
                    m_20189_() + rng.m_188583_() * 60, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 4.0F, 0.5F + rng.m_188501_() * 0.3F);
        }
    }

    private void flyTowardTarget() {
        // A new point is picked when none exists, when the deadline has passed, or when the
        // m_82557_ measure to the point falls below 1.0. The new deadline is 80 to 159 ticks
        // ahead.
        if (hoverTarget == null || f_19797_ >= retargetTick || m_20182_().m_82557_(hoverTarget) < 1.0) {
            Vec3 point = ArenaGeometry.randomRing(f_19796_, 0, 22);
            // ArenaGeometry.randomRing supplies x and z; the height is drawn from 201.5 to 204.5.
            hoverTarget = new Vec3(point.f_82479_, 201.5 + f_19796_.m_188500_() * 3, point.f_82481_);
            retargetTick = f_19797_ + 80 + f_19796_.m_188503_(80);
        }
        Vec3 to = hoverTarget.m_82546_(m_20182_());
        double dist = to.m_82553_();
        double speed = isEnraged() ? 0.28 : 0.18;
        // Speed is min(cap, 0.08 × distance) along the unit direction. With the 0.18 cap, a point
        // 10 away gives 0.18 per tick and one 1 away gives 0.08, so the boss slows near the point.
        // Below 0.05 it stops, which also avoids dividing by a near-zero distance.
        m_20256_(dist < 0.05 ? Vec3.f_82478_ : to.m_82490_(Math.min(speed, dist * 0.08) / dist));
    }

    private void faceNearestPlayer() {
        ServerPlayer nearest = null;
        // Picks the fighter with the smallest m_20280_ value. With no fighters, the rotation is
        // left untouched.
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : getNearbyPlayers()) {
            double d = player.m_20280_(this);
            if (d < best) { best = d; nearest = player; }
        }
        if (nearest == null) return;
        float yaw = (float) (Mth.m_14136_(nearest.m_20189_() - m_20189_(), nearest.m_20185_() - m_20185_())
                * 57.2957763671875) - 90;
        // Mth.m_14148_ with step 8.0 moves the current yaw toward the target yaw, and the result
        // is copied into f_20883_ and f_20885_.
        m_146922_(Mth.m_14148_(m_146908_(), yaw, 8.0F));
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();
    }

    /** Snap to an arena point. */
    void relocate(double x, double y, double z) {
        // Velocity is zeroed and hoverTarget cleared, so the next movement tick starts from the
        // new position with a freshly chosen point.
        m_20256_(Vec3.f_82478_);
        m_7678_(x, y, z, m_146908_(), m_146909_());
        hoverTarget = null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Particles are drawn only on the client side and only while unshielded. The second stream
        // runs on even ticks and switches particle type when enraged.
        if (m_9236_().f_46443_ && !isShielded()) {
            var rng = f_19796_;
            double angle = rng.m_188500_() * Math.PI * 2;
            m_9236_().m_7106_(ParticleTypes.f_123810_,
                    m_20185_() + Math.cos(angle) * 4.5, m_20186_() + 5 + rng.m_188500_() * 3,
                    m_20189_() + Math.sin(angle) * 4.5, 0, -0.06, 0);
            if (f_19797_ % 2 == 0) {
                double a2 = rng.m_188500_() * Math.PI * 2;
                m_9236_().m_7106_(isEnraged() ? ParticleTypes.f_123744_ : ParticleTypes.f_175829_,
                        m_20185_() + Math.cos(a2) * 1.8, m_20186_() + rng.m_188500_() * 2, m_20189_() + Math.sin(a2) * 1.8,
                        0, 0.08, 0);
            }
        }
    }

    // === Vulnerability ===

    @Override
    public boolean m_6673_(@NotNull DamageSource source) {
        // Order matters here. A source tagged f_268738_ returns false even while shielded or
        // cooling down. Otherwise the result is true for the shield, for the cooldown, or for any
        // source whose m_7639_() is not a Player.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (isShielded()) return true;
        if (cooldownTicks > 0) return true;
        return !(source.m_7639_() instanceof Player);
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Client-side calls return false without touching health.
        if (!(m_9236_() instanceof ServerLevel level)) return false;
        float before = m_21223_();
        boolean result = super.m_6469_(source, amount);
        // Credit is the health actually lost across the superclass call, not the requested amount,
        // so only health really removed counts toward a player.
        float dealt = before - m_21223_();
        RealmBoss controller = RealmBoss.getCurrent();
        if (result && dealt > 0 && controller != null && source.m_7639_() instanceof ServerPlayer sp) {
            controller.addDamage(sp.m_20148_(), dealt);
        }
        // Phase is recomputed only while m_6084_() holds. A ratio of 0.5 of m_21233_() gives phase
        // 2 and 0.2 gives phase 3. A result no higher than getStage() is ignored, so damage never
        // moves the phase back.
        if (m_6084_()) {
            float ratio = m_21223_() / m_21233_();
            int newPhase = ratio <= 0.33333334F ? 3 : ratio <= 0.6666667F ? 2 : 1;
            if (newPhase > getStage()) enterPhase(level, newPhase);
        }
        return result;
    }

    private void enterPhase(ServerLevel level, int newPhase) {
        f_19804_.m_135381_(PHASE, newPhase);
        // Forty ticks of cooldown follow every phase change. The running attack is stopped and the
        // shield dropped before the effects go out.
        cooldownTicks = 40;
        fightController.stop(level);
        setShielded(false);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 1, 0), 40f, 24, 0xFFFFE9A8).sendTo(level);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 5, 0), 60f, 34,
                newPhase == 2 ? 0xFFFFD27F : 0xFFFF6A50).sendTo(level);
        BossEffectPacket.pillar(14, 0x90FFF2C8).sendTo(level);
        BossEffectPacket.wave(m_20182_(), 1.4f, 90f, 30).sendTo(level);
        BossEffectPacket.dome(80, newPhase == 2 ? 0xA0FFC040 : 0xB0FF3020).sendTo(level);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11894_,
                SoundSource.HOSTILE, 6.0F, 1.4F);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12090_,
                SoundSource.HOSTILE, 6.0F, 0.6F);
        level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 5, m_20189_(), 250, 3, 4, 3, 0.4);
        for (ServerPlayer player : getNearbyPlayers()) {
            // The timings and subtitle are sent ahead of the title text so the client applies them
            // when the title appears.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 10));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237115_(newPhase == 2
                            ? "subtitle.elsazo.seraphiel.zenith" : "subtitle.elsazo.seraphiel.final")
                            .m_130940_(ChatFormatting.GRAY)));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237115_(newPhase == 2
                            ? "title.elsazo.seraphiel.zenith" : "title.elsazo.seraphiel.final")
                            .m_130944_(newPhase == 2 ? ChatFormatting.GOLD : ChatFormatting.RED, ChatFormatting.BOLD)));
        }
        // The broadcast chat line names the boss through RealmBoss.getShortName for
        // BossType.STELLARITE.
        level.m_7654_().m_6846_().m_240416_(
                Component.m_237110_(newPhase == 2
                        ? "message.elsazo.boss.phase2" : "message.elsazo.boss.phase3",
                        new Object[]{RealmBoss.getShortName(BossType.STELLARITE)})
                        .m_130940_(newPhase == 2 ? ChatFormatting.YELLOW : ChatFormatting.RED), false);
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        // Effects and the win call run only on the server, after the superclass handling.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        fightController.reset(level);
        BossEffectPacket.pillar(40, 0xE0FFFFFF).sendTo(level);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 2, 0), 80f, 40, 0xFFFFE9A8).sendTo(level);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 6, 0), 100f, 60, 0xFFFFFFFF).sendTo(level);
        BossEffectPacket.wave(m_20182_(), 2f, 150f, 50).sendTo(level);
        level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 5, m_20189_(), 800, 4, 5, 4, 0.5);
        level.m_8767_(ParticleTypes.f_123767_, m_20185_(), m_20186_() + 5, m_20189_(), 500, 3, 5, 3, 0.8);
        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 4, m_20189_(), 3, 2, 2, 2, 0);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11891_,
                SoundSource.HOSTILE, 8.0F, 1.2F);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12090_,
                SoundSource.HOSTILE, 8.0F, 0.5F);
        RealmBoss controller = RealmBoss.getCurrent();
        // The win is reported only when a RealmBoss is current, with m_21233_() as the last
        // argument.
        if (controller != null) controller.win(level.m_7654_(), level, m_21233_());
    }

    @Override protected void m_6153_() {
        // Removal with KILLED happens once f_20919_ reaches 20, and only on the server.
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().f_46443_) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    // === BossEntity.BossState ===

    @Override public boolean hasAbility(String name) { return fightController.startAttack(name); }

    /**
     * Applies direct damage that never drops health below 1, credits the
     * player and advances the phase when a threshold is crossed.
     */
    @Override
    public void damageFromPlayer(@Nullable ServerPlayer player, float amount) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        float before = m_21223_();
        // Health is floored at 1, so this path never finishes the boss. At 5 health, a hit of 10
        // leaves 1 and credits 4. The same thirds-based phase check as in m_6469_ follows, even
        // when player is null.
        m_21153_(Math.max(1f, m_21223_() - amount));
        RealmBoss controller = RealmBoss.getCurrent();
        if (player != null && controller != null) {
            controller.addDamage(player.m_20148_(), before - m_21223_());
        }
        float ratio = m_21223_() / m_21233_();
        int newPhase = ratio <= 0.33333334F ? 3 : ratio <= 0.6666667F ? 2 : 1;
        if (newPhase > getStage()) enterPhase(level, newPhase);
    }

    @Override
    public void setTarget(@Nullable ServerPlayer player) {
        RealmBoss controller = RealmBoss.getCurrent();
        if (player != null && controller != null) {
            // Credits the player with all remaining health before m_6074_(), so the whole
            // remainder counts toward that player.
            controller.addDamage(player.m_20148_(), m_21223_());
        }
        m_6074_();
    }

    @Override
    public void setStage(int newPhase) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Phase 3 sets health to 0.3 of m_21233_() and phase 2 to 0.6. Both lie inside the
        // thresholds used by m_6469_, so a later hit recomputes the same phase. Any other value
        // restores full health.
        float ratio = newPhase == 3 ? 0.3f : newPhase == 2 ? 0.6f : 1f;
        m_21153_(m_21233_() * ratio);
        // Raising the phase runs enterPhase with its cooldown and effects. An equal or lower phase
        // is written with no effects.
        if (newPhase > getStage()) {
            enterPhase(level, newPhase);
        } else {
            f_19804_.m_135381_(PHASE, newPhase);
        }
    }

    // === Misc overrides ===

    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6785_(double distanceToClosest) { return false; }
    @Override public void m_6043_() {}
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(@NotNull Entity entity) {}
    @Override public boolean m_142535_(float fallDistance, float multiplier, @NotNull DamageSource source) { return false; }
    @Override public boolean m_6072_() { return false; }
    @Override protected void m_7472_(@NotNull DamageSource source, int looting, boolean recentlyHit) {}
    @Override public boolean m_6149_() { return false; }
    @Override protected boolean m_8028_() { return false; }
}
