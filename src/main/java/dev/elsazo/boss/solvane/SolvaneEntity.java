/*
 * Runs a flying boss on the server through a small set of synced values (state, phase, eclipse,
 * clone and tithe flags) that the client also reads for its particles. Each server step routes a
 * clone to updateLinked; the original counts down its invulnerability, ends an expired tithe,
 * plays the 120-tick intro, then ticks SolvaneAttackManager and hovers whenever no attack is
 * running. Incoming damage is halved by eclipse and guard, credited to the current realm and the
 * attack manager, and then checkPhase may raise the stage through enterPhase. Death stops the
 * attacks, removes clones and projectiles and reports the win to the realm.
 */
package dev.elsazo.boss.solvane;

import dev.elsazo.boss.ArenaGeometry;
import dev.elsazo.boss.BossEffectPacket;
import dev.elsazo.boss.BossEntity;
import dev.elsazo.boss.BossType;
import dev.elsazo.boss.RealmBoss;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Solvane, a flying boss with three phases. She opens with a kneeling intro,
 * rises to her station above the arena, and changes phase at two thirds and one
 * third of her health. Clones mirror the original's state and fire projectiles
 * until their lifetime runs out; striking a clone hits back and dispels it.
 * During a tithe, damage taken by players heals her.
 */
public class SolvaneEntity extends Monster implements BossEntity.BossState {

    /**
     * Resolved against the level's damage-type registry in damageSource, so every hit she deals
     * through hurtPlayer uses this type.
     */
    public static final ResourceKey<DamageType> DOMINION_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("elsazo", "dominion"));

    /**
     * Values stored in DATA_STATE; the intro writes INTRO, then RISING at RISE_START_TICK, and
     * IDLE when it ends or is skipped.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_STAGE_ONE = 1;
    public static final int STATE_STAGE_TWO = 2;
    public static final int STATE_STAGE_THREE = 3;
    public static final int STATE_RISING = 4;
    public static final int STATE_INTRO = 5;
    public static final int STATE_FINAL = 6;

    /** Intro: she kneels for RISE_START_TICK ticks, then rises over RISE_DURATION ticks. */
    static final int RISE_START_TICK = 70;
    /**
     * RISE_START_TICK plus RISE_DURATION is 70 + 50 = 120, the intro length that runIntro and
     * introTicks assume, so the rise ends as the intro does; change all three together.
     */
    static final int RISE_DURATION = 50;

    static final int ARENA_LIMIT = 440;

    /** Fraction of max health healed per point of damage absorbed during a tithe. */
    public static final float HEAL_PER_DAMAGE = 0.0002f;

    /**
     * Synced so the client-side ambient code can read the tithe, eclipse and clone flags;
     * DATA_PHASE holds the stage 1 to 3 that getStage returns.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData.m_135353_(SolvaneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_ECLIPSE = SynchedEntityData.m_135353_(SolvaneEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.m_135353_(SolvaneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_CLONE = SynchedEntityData.m_135353_(SolvaneEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_TITHING = SynchedEntityData.m_135353_(SolvaneEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Owned by this entity; ticked only for the original after the intro, fed the damage she
     * takes, reset on each phase change and stopped on death.
     */
    final SolvaneAttackManager mechanics = new SolvaneAttackManager(this);

    /** Current hover station. */
    @Nullable
    private Vec3 hoverTarget;
    /**
     * tickCount after which moveToHover picks a new station even if the current one has not been
     * reached.
     */
    private int nextTargetTick;
    /**
     * Set to 40 by enterPhase and counted down once per server step of the original; while it is
     * positive m_6673_ treats her as invulnerable.
     */
    private int invulnerableTicks;
    /**
     * Counts down from 120; runIntro derives the elapsed tick from it, and zero means the intro is
     * done. skipIntro, linkClone and setTarget set it to 0, while hasAbility sets it to 1 so the
     * intro closes on the next step.
     */
    int introTicks = 120;
    /**
     * Captured at the first intro tick as the origin of the rise.
     */
    private Vec3 startPos = Vec3.f_82478_;

    /** Clone only: the original she mirrors. */
    @Nullable
    private UUID partnerId;
    /** Clone lifetime in ticks. */
    private int linkTicks;
    /** Tick at which the tithe ends. */
    private int titheDeadline;
    /** Clone only: ticks to the next SolvaneProjectile burst. */
    private int summonTimer;
    /** While tickCount is below this, incoming damage is halved. */
    private int guardUntilTick;

    public SolvaneEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true; // No block collision
        this.m_21530_();
        this.f_21364_ = 0;
    }

    /**
     * Base max health is 3,500,000; setHealthFlagged can replace it at runtime.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 3_500_000.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22284_, 0.0D);
    }

    /** Sets max and current health, and the eclipse flag. */
    @Override
    public void setHealthFlagged(float health, boolean goldenPact) {
        // Max health is raised before current health is set, so the new health is not held to the
        // old maximum.
        m_21051_(Attributes.f_22276_).m_22100_(health);
        m_21153_(health);
        setFlag(goldenPact);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // A new entity starts in the intro state at phase 1 with every flag off.
        this.f_19804_.m_135372_(DATA_STATE, STATE_INTRO);
        this.f_19804_.m_135372_(DATA_ECLIPSE, false);
        this.f_19804_.m_135372_(DATA_PHASE, 1);
        this.f_19804_.m_135372_(DATA_CLONE, false);
        this.f_19804_.m_135372_(DATA_TITHING, false);
    }

    public int getState() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    void setState(int state) {
        this.f_19804_.m_135381_(DATA_STATE, state);
    }

    /** Eclipse form: she moves faster and takes half damage. */
    public boolean isEclipse() {
        return this.f_19804_.m_135370_(DATA_ECLIPSE);
    }

    @Override
    public void setFlag(boolean flag) {
        this.f_19804_.m_135381_(DATA_ECLIPSE, flag);
    }

    @Override
    public int getStage() {
        return this.f_19804_.m_135370_(DATA_PHASE);
    }

    public boolean isCloned() {
        return this.f_19804_.m_135370_(DATA_CLONE);
    }

    public boolean isTithing() {
        return this.f_19804_.m_135370_(DATA_TITHING);
    }

    /** Has the intro finished? */
    boolean isIntroDone() {
        // True once introTicks has reached zero; the server step then goes straight to the attack
        // manager.
        return this.introTicks <= 0;
    }

    /** Skip the intro entirely. */
    public void skipIntro() {
        // Only zeroes the counter, so the end-of-intro flash, ring and titles in runIntro never
        // play.
        this.introTicks = 0;
        setState(STATE_IDLE);
    }

    @Override
    public List<String> getAbilityNames() {
        return SolvaneAttackManager.ATTACK_NAMES;
    }

    /**
     * Make this entity a clone of {@code partner} for {@code durationTicks}
     * ticks. It takes over the partner's phase and eclipse flag and skips the
     * intro.
     */
    public void linkClone(SolvaneEntity partner, int durationTicks) {
        // The clone flag must be set before the next server step so the step routes to
        // updateLinked. Phase and eclipse are copied here once and then kept in sync by
        // updateLinked. The first projectile burst comes after 40 to 99 steps.
        this.f_19804_.m_135381_(DATA_CLONE, true);
        this.f_19804_.m_135381_(DATA_PHASE, partner.getStage());
        this.f_19804_.m_135381_(DATA_ECLIPSE, partner.isEclipse());
        this.partnerId = partner.m_20148_();
        this.linkTicks = durationTicks;
        this.introTicks = 0;
        this.summonTimer = 40 + this.f_19796_.m_188503_(60);
    }

    /** Damage source of the dominion damage type. */
    public DamageSource damageSource(@Nullable Entity cause) {
        // Builds a fresh source from the level registry on every call, with the given entity as
        // its cause.
        return new DamageSource(m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DOMINION_DAMAGE), cause);
    }

    /** Hurt a player with dominion damage caused by her. */
    public void hurtPlayer(ServerPlayer player, float amount) {
        player.m_6469_(damageSource(this), amount);
    }

    /** Fixed Solvane pressure follows max HP plus absorption, not a missing-HP formula. */
    static float scaledDamage(ServerPlayer player, float fraction) {
        // Example: fraction 0.25, max health 20 and absorption 4 give 0.25 × 24 = 6; current
        // health plays no part.
        return fraction * (player.m_21233_() + player.m_6103_());
    }

    /** Fighters of the current realm fight that are in her level. */
    List<ServerPlayer> nearbyPlayers() {
        // Empty on the client or when no realm fight is running; the filter keeps only fighters
        // whose level object is hers. Facing, tithe messages, clone targets and bystander hits all
        // use this list.
        RealmBoss realm = RealmBoss.getCurrent();
        if (realm == null || !(m_9236_() instanceof ServerLevel level)) return List.of();
        return realm.findFighters(level.m_7654_()).stream()
                .filter(player -> player.m_9236_() == m_9236_()).toList();
    }

    /** Start a tithe: damage taken by players heals her until it ends. */
    public void startTithe(int durationTicks) {
        // Example: at tickCount 1000 with duration 200 the deadline is 1200, and the server step
        // ends the tithe once tickCount reaches 1200. A second call replaces the deadline.
        this.titheDeadline = this.f_19797_ + durationTicks;
        this.f_19804_.m_135381_(DATA_TITHING, true);
    }

    void endTithe() {
        this.titheDeadline = 0;
        this.f_19804_.m_135381_(DATA_TITHING, false);
    }

    /** During a tithe, heal by a share of the damage a player took. */
    public void absorbPlayer(ServerPlayer player, float amount) {
        // Nothing happens outside a tithe, on non-positive amounts or on the client. The heal is
        // amount × 0.0002 × max health: with max health 3,500,000 a 10-point hit heals 7,000.
        if (!isTithing() || amount <= 0 || !(m_9236_() instanceof ServerLevel level)) return;
        m_5634_(amount * HEAL_PER_DAMAGE * m_21233_());
        // A beam from the player's chest to her upper body shows the drain.
        BossEffectPacket.beam(player.m_20182_().m_82520_(0, 1, 0),
                m_20182_().m_82520_(0, m_20206_() * 0.55, 0), 0.18f, 8, 0xFFFF3050)
                .sendTo(level);
        level.m_8767_(ParticleTypes.f_123750_, m_20185_(), m_20186_() + m_20206_() * 0.6, m_20189_(),
                2, 1.5, 1.5, 1.5, 0.05);
        level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(1f, 0.15f, 0.25f), 1.6f),
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
    }

    @Override
    protected void m_8024_() {
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // Clones return here, so they never count down invulnerability, expire a tithe, play the
        // intro or run attacks; their tithe flag is mirrored from the original instead.
        if (isCloned()) {
            updateLinked(level);
            return;
        }

        // Counting down happens before the intro check, so the phase window also runs out while
        // the intro plays.
        if (invulnerableTicks > 0) invulnerableTicks--;

        // Tithe expired.
        if (isTithing() && this.f_19797_ >= this.titheDeadline) {
            endTithe();
            // Only current fighters in her level are told that the tithe is over.
            for (ServerPlayer player : nearbyPlayers()) {
                player.m_5661_(Component.m_237115_("message.elsazo.solvane.tithe_over")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            }
        }

        // Tithe expiry above is still checked during the intro, but attacks, hovering and facing
        // wait until the intro is over.
        if (introTicks > 0) {
            runIntro(level);
            return;
        }

        // The attack manager runs first, and hovering is applied only when no attack is active, so
        // hovering does not overwrite the motion an attack sets.
        mechanics.tick(level);
        if (!mechanics.isAttacking()) {
            moveToHover();
        }
        faceNearestPlayer();
        playAmbient(level);
    }

    // ---- Intro ----

    /**
     * Intro: she kneels for RISE_START_TICK ticks, then rises in an arc to her
     * station above the arena; titles mark the start and the end.
     */
    private void runIntro(ServerLevel level) {
        // Elapsed intro ticks: introTicks 120 gives t = 0. If hasAbility has set introTicks to 1,
        // t is 119, so this step takes one rise step and then runs the end-of-intro effects.
        int t = 120 - introTicks;

        // First intro tick: fix the rise origin, zero every rotation, and start a fade and a shake
        // that last the whole kneel. Titles go to every player in the level, not just fighters.
        if (t == 0) {
            this.startPos = m_20182_();
            m_146922_(0f);
            this.f_20883_ = 0f;
            this.f_20885_ = 0f;
            setState(STATE_INTRO);
            BossEffectPacket.fade(RISE_START_TICK, 0xB0100418).sendTo(level);
            BossEffectPacket.screenShake(m_20182_(), 0.7f, 120f, RISE_START_TICK).sendTo(level);
            level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(), SoundEvents.f_11689_.m_203334_(), SoundSource.HOSTILE, 6f, 0.5f);
            level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(), SoundEvents.f_11737_, SoundSource.HOSTILE, 6f, 0.5f);
            for (ServerPlayer player : level.m_6907_()) {
                sendTitles(player, Component.m_237115_("title.elsazo.solvane.intro")
                        .m_130944_(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.BOLD),
                        Component.m_237115_("subtitle.elsazo.solvane.intro")
                                .m_130940_(net.minecraft.ChatFormatting.GOLD),
                        10, 60, 20);
            }
        }

        // Kneeling: at t = 10, 30 and 50 a ring is sent with radius 10 + t/5, that is 12, 16 and
        // 20.
        if (t < RISE_START_TICK) {
            // Kneeling.
            if (t % 20 == 10) {
                level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 8f, 0.5f);
                BossEffectPacket.ring(m_20182_().m_82520_(0, 0.2, 0), 10f + t / 5f, 20, 0xFF9A50FF).sendTo(level);
            }
            level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_() + 6, m_20189_(), 12, 3, 4, 3, 0.1);
        } else {
            // Rising to her station.
            if (t == RISE_START_TICK) {
                // Switching to RISING happens once, at the first rise tick.
                setState(STATE_RISING);
                level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 8f, 0.45f);
                level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 5f, 0.6f);
                BossEffectPacket.screenShake(m_20182_(), 1.4f, 160f, 40).sendTo(level);
                BossEffectPacket.ring(m_20182_().m_82520_(0, 0.5, 0), 40f, 40, 0xFFFFD27F).sendTo(level);
            }
            // p runs from 0 at t = 70 to 0.98 at t = 119 and never reaches 1. At p = 0.98 the
            // smoothstep is about 0.999 and the arc adds sin(0.98π) × 5 ≈ 0.31, so she ends
            // slightly above and short of the station. The arc peaks at 5 blocks when p = 0.5.
            float p = (t - RISE_START_TICK) / (float) RISE_DURATION;
            float eased = p * p * (3f - 2f * p); // smoothstep
            // Eased path to the station, with an arc over the linear progress.
            Vec3 end = new Vec3(0.5, 204.0, -12);
            Vec3 pos = new Vec3(
                    Mth.m_14139_(eased, startPos.f_82479_, end.f_82479_),
                    Mth.m_14139_(eased, startPos.f_82480_, end.f_82480_) + Math.sin(p * Math.PI) * 5,
                    Mth.m_14139_(eased, startPos.f_82481_, end.f_82481_));
            // She is placed directly on the path each step rather than moved by velocity, with
            // rotation held at zero.
            m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0);
            this.f_20883_ = 0;
            this.f_20885_ = 0;

            level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1, m_20189_(), 6, 1.5, 0.5, 1.5, 0.05);
        }

        // The decrement comes after this step's work, so the first call sees t = 0.
        introTicks--;
        // The end titles go only to realm fighters in her level, unlike the opening titles.
        if (introTicks == 0) {
            setState(STATE_IDLE);
            BossEffectPacket.flash(12, 0x90C8A0FF).sendTo(level);
            BossEffectPacket.ring(m_20182_().m_82520_(0, 0.5, 0), 60f, 40, 0xFF9A50FF).sendTo(level);
            level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(), SoundEvents.f_12090_, SoundSource.HOSTILE, 6f, 0.5f);
            for (ServerPlayer player : nearbyPlayers()) {
                sendTitles(player, Component.m_237115_("title.elsazo.solvane.kneel")
                        .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD),
                        Component.m_237115_("subtitle.elsazo.solvane.kneel")
                                .m_130940_(net.minecraft.ChatFormatting.GRAY),
                        4, 30, 10);
            }
        }
    }

    // ---- Clone ----

    private void updateLinked(ServerLevel level) {
        // The original is looked up by UUID every step; if it is missing, not a SolvaneEntity or
        // no longer alive, the clone gets null and vanishes.
        SolvaneEntity partner = partnerId == null ? null
                : level.m_8791_(partnerId) instanceof SolvaneEntity s && s.m_6084_() ? s : null;
        // The decrement comes before the check, so a clone linked for N ticks behaves for N − 1
        // steps and dissipates on step N; with N = 1 it goes at once.
        linkTicks--;
        if (linkTicks <= 0 || partner == null) {
            dissipate(level, false);
            return;
        }

        // Mirror the original's state, phase, eclipse and tithe.
        setState(partner.getState() == STATE_INTRO ? STATE_IDLE : partner.getState());
        // Phase, eclipse and tithe are re-synced every step, so a phase change of the original
        // shows on its clones at once.
        this.f_19804_.m_135381_(DATA_PHASE, partner.getStage());
        this.f_19804_.m_135381_(DATA_ECLIPSE, partner.isEclipse());
        this.f_19804_.m_135381_(DATA_TITHING, partner.isTithing());

        // A clone keeps the first position it had as its station and closes 5% of the gap per
        // step. A bob of amplitude 0.02, offset by m_19879_(), keeps clones out of step with each
        // other.
        if (hoverTarget == null) hoverTarget = m_20182_();
        double floatY = Math.sin((this.f_19797_ + this.m_19879_()) * 0.05) * 0.02;
        m_20256_(new Vec3(
                (hoverTarget.f_82479_ - m_20185_()) * 0.05,
                (hoverTarget.f_82480_ - m_20186_()) * 0.05 + floatY,
                (hoverTarget.f_82481_ - m_20189_()) * 0.05));
        faceNearestPlayer();

        // The timer is reset to 70 to 119 steps whether or not anyone is targeted. The target is a
        // random fighter from the original's list, and the shot starts at 85% of the clone's
        // height.
        if (--summonTimer <= 0) {
            summonTimer = 70 + f_19796_.m_188503_(50);
            List<ServerPlayer> fighters = partner.nearbyPlayers();
            if (!fighters.isEmpty()) {
                SolvaneProjectile.spawn(level, this, fighters.get(f_19796_.m_188503_(fighters.size())),
                        m_20182_().m_82520_(0, m_20206_() * 0.85, 0), 6, 12);
            }
        }
    }

    /** Particles and sound, then the entity is discarded. */
    void dissipate(ServerLevel level, boolean dramatic) {
        // Dramatic mode sends 300 particles instead of 120 and adds a second sound; removal is
        // always last, so callers must not use the entity afterwards.
        level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_() + 6, m_20189_(),
                dramatic ? 300 : 120, 2, 4, 2, 0.3);
        level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(0.6f, 0.3f, 1f), 2f),
                m_20185_(), m_20186_() + 6, m_20189_(), 80, 2, 4, 2, 0.1);
        level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(),
                SoundEvents.f_11983_, SoundSource.HOSTILE, 4f, 0.5f);
        if (dramatic) {
            level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(),
                    SoundEvents.f_144050_, SoundSource.HOSTILE, 4f, 0.6f);
        }
        this.m_146870_();
    }

    // ---- Motion ----

    private void moveToHover() {
        // A new station is picked when none exists, when the retarget tick has passed, or when she
        // is within 1 block of it.
        if (hoverTarget == null || this.f_19797_ >= nextTargetTick || m_20182_().m_82557_(hoverTarget) < 1.0) {
            // Pick a new hover station.
            Vec3 flat = ArenaGeometry.randomRing(f_19796_, 0, 20);
            // Stations lie at radius 0 to 20 from ArenaGeometry and at height 202 to 205; the next
            // forced retarget comes after 100 to 179 steps.
            hoverTarget = new Vec3(flat.f_82479_, 202.0 + f_19796_.m_188500_() * 3,
                    flat.f_82481_);
            nextTargetTick = f_19797_ + 100 + f_19796_.m_188503_(80);
        }
        // Step length is min(speed, dist × 0.07): at 10 blocks it is capped at 0.15 (0.24 in
        // eclipse), and at 1 block it is 0.07. Below 0.05 the velocity is zeroed to avoid dividing
        // by a near-zero distance.
        Vec3 delta = hoverTarget.m_82546_(m_20182_());
        double dist = delta.m_82553_();
        double speed = isEclipse() ? 0.24 : 0.15;
        m_20256_(dist < 0.05 ? Vec3.f_82478_ : delta.m_82490_(Math.min(speed, dist * 0.07) / dist));
    }

    /**
     * Keeps the player with the smallest m_20280_ value. The yaw toward that player is the atan2
     * angle minus 90; her yaw is then moved toward it with a limit of 6f per call, and head and
     * body copy it.
     */
    private void faceNearestPlayer() {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : nearbyPlayers()) {
            double d = player.m_20280_(this);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        if (nearest != null) {
            // Radians to degrees (float precision factor).
            float yaw = (float) (Mth.m_14136_(nearest.m_20189_() - m_20189_(),
                    nearest.m_20185_() - m_20185_()) * 57.2957763671875) - 90;
            m_146922_(Mth.m_14148_(m_146908_(), yaw, 6f));
            this.f_20885_ = m_146908_();
            this.f_20883_ = m_146908_();
        }
    }

    /**
     * The ambient sound plays every 90 steps. Each step a comet has a 1 in 10 chance in eclipse
     * and 1 in 22 otherwise. It starts on a radius-110 ring at height 270 to 320 and ends 0.6 to
     * 1.6 radians further round on a radius-90 ring at height 150 to 180. It is gold one time in
     * three and violet otherwise.
     */
    private void playAmbient(ServerLevel level) {
        if (this.f_19797_ % 90 == 0) {
            m_5496_(SoundEvents.f_11737_, 4f, 0.4f + f_19796_.m_188501_() * 0.1f);
        }
        // Occasional distant comet.
        if (f_19796_.m_188503_(isEclipse() ? 10 : 22) == 0) {
            double angle = f_19796_.m_188500_() * Math.PI * 2;
            double elevation = angle + 0.6 + f_19796_.m_188500_();
            Vec3 start = new Vec3(0.5 + Math.cos(angle) * 110, 270 + f_19796_.m_188500_() * 50, 0.5 + Math.sin(angle) * 110);
            Vec3 end = new Vec3(0.5 + Math.cos(elevation) * 90, 180 - f_19796_.m_188500_() * 30, 0.5 + Math.sin(elevation) * 90);
            BossEffectPacket.comet(start, end, 18 + f_19796_.m_188503_(14),
                    f_19796_.m_188503_(3) == 0 ? 0xFFFFD27F : 0xFFB57CFF).sendTo(level);
        }
        // Occasional distant thunder.
        if (f_19796_.m_188503_(isEclipse() ? 120 : 360) == 0) {
            // Thunder (1 in 120 in eclipse, 1 in 360 otherwise) sounds 40 blocks above her at a
            // Gaussian offset scaled by 60.
            level.m_6263_(null, m_20185_() + f_19796_.m_188583_() * 60, m_20186_() + 40,
                    m_20189_() + f_19796_.m_188583_() * 60, SoundEvents.f_12090_, SoundSource.WEATHER,
                    4f, 0.4f + f_19796_.m_188501_() * 0.3f);
        }
    }

    /** Teleport, stop moving and drop the current hover station. */
    void teleportTo(double x, double y, double z) {
        // Rotation is kept, and the station is cleared so the next hover step picks a new one
        // instead of flying back.
        m_20256_(Vec3.f_82478_);
        m_7678_(x, y, z, m_146908_(), m_146909_());
        this.hoverTarget = null;
    }

    // ---- Client ambient ----

    @Override
    public void m_8119_() {
        // The inherited step runs first on both sides; everything below is client-only.
        super.m_8119_();
        if (!m_9236_().f_46443_) return;
        // Slowly falling particles around her.
        if (f_19796_.m_188503_(isCloned() ? 3 : 1) == 0) {
            double angle = f_19796_.m_188500_() * Math.PI * 2;
            m_9236_().m_7106_(ParticleTypes.f_123789_,
                    m_20185_() + Math.cos(angle) * 3,
                    m_20186_() + 4 + f_19796_.m_188500_() * 6,
                    m_20189_() + Math.sin(angle) * 3, 0, -0.02, 0);
        }
        // Rising particles around her, by tithe or eclipse state.
        if (this.f_19797_ % 3 == 0) {
            // Tithe takes precedence over eclipse when choosing the rising particle; one spawns
            // every third step.
            double a = f_19796_.m_188500_() * Math.PI * 2;
            m_9236_().m_7106_(isTithing() ? ParticleTypes.f_123784_
                            : isEclipse() ? ParticleTypes.f_123744_ : ParticleTypes.f_123771_,
                    m_20185_() + Math.cos(a) * 2.2,
                    m_20186_() + f_19796_.m_188500_() * 3,
                    m_20189_() + Math.sin(a) * 2.2, 0, 0.06, 0);
        }
    }

    /**
     * Guard halving stacks with eclipse in m_6469_: with both active, 1000 damage becomes 250.
     */
    void setGuard(int durationTicks) {
        this.guardUntilTick = this.f_19797_ + durationTicks;
    }

    /**
     * Invulnerable during the intro, during the window after a phase change,
     * and to anything not caused by a player; damage that bypasses
     * invulnerability always lands.
     */
    @Override
    public boolean m_6673_(@NotNull DamageSource damageSource) {
        // Checked first, so a bypassing source lands even during the intro or a phase window.
        if (damageSource.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            return false;
        }
        return this.introTicks > 0 || invulnerableTicks > 0
                || !(damageSource.m_7639_() instanceof Player);
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource damageSource, float amount) {
        // On the client no damage is ever applied.
        if (!(m_9236_() instanceof ServerLevel level)) return false;
        // A clone never loses health because this branch always returns false. Only a server
        // player's hit triggers the echo: 25% of that player's max health plus absorption (20 max
        // and no absorption gives 5), the same share of their own for bystanders within 7 blocks,
        // and then the clone dissipates.
        if (isCloned()) {
            // A clone takes no damage: a player striking it is hit back, and
            // then the clone vanishes.
            if (damageSource.m_7639_() instanceof ServerPlayer attacker && !m_213877_()) {
                float echo = scaledDamage(attacker, 0.25f);
                hurtPlayer(attacker, echo);
                BossEffectPacket.ring(m_20182_().m_82520_(0, 0.3, 0), 6, 16, 0xFFB57CFF).sendTo(level);
                BossEffectPacket.beam(m_20182_().m_82520_(0, m_20206_() * 0.6, 0),
                        attacker.m_20182_().m_82520_(0, 1, 0), 0.5f, 10, 0xFFB57CFF).sendTo(level);
                BossEffectPacket.screenShake(attacker.m_20182_(), 1f, 8f, 14).sendTo(level);
                // Other players within 7 blocks of the clone are hit too.
                for (ServerPlayer bystander : nearbyPlayers()) {
                    if (bystander != attacker && bystander.m_20270_(this) < 7f) {
                        hurtPlayer(bystander, scaledDamage(bystander, 0.25f));
                    }
                }
                attacker.m_5661_(Component.m_237115_("message.elsazo.solvane.echo_struck")
                        .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
                dissipate(level, true);
            }
            return false;
        }
        // Damage that bypasses invulnerability is applied unchanged.
        if (damageSource.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            // This path skips the eclipse and guard halving, realm credit, the attack-manager
            // record and the phase check.
            return super.m_6469_(damageSource, amount);
        }
        if (isEclipse()) amount *= 0.5f;
        // Guard halves damage.
        if (this.f_19797_ < this.guardUntilTick) amount *= 0.5f;

        // Damage dealt is measured from the change in health, so it can be less than the amount
        // passed in, for example when the hit exceeds her remaining health.
        float beforeHealth = m_21223_();
        boolean hurt = super.m_6469_(damageSource, amount);
        float dealt = beforeHealth - m_21223_();

        RealmBoss realm = RealmBoss.getCurrent();
        // Only hits caused by a server player are credited to the realm; the attack manager
        // receives every positive hit.
        if (hurt && dealt > 0 && realm != null && damageSource.m_7639_() instanceof ServerPlayer player) {
            realm.addDamage(player.m_20148_(), dealt);
        }
        if (hurt && dealt > 0) mechanics.recordDamage(level, dealt);
        // Runs even when the hit did not land, using the current health.
        checkPhase(level);
        return hurt;
    }

    /**
     * Stages come from the health ratio: 1,000,000 of 3,500,000 is about 0.29, at most one third,
     * so stage 3. The stage only ever rises, so a large hit in stage 1 jumps straight to stage 3
     * with phase 3 effects and no phase 2 effects.
     */
    private void checkPhase(ServerLevel level) {
        if (!m_6084_()) return;
        float ratio = m_21223_() / m_21233_();
        int newStage = ratio <= 1 / 3f ? 3 : ratio <= 2 / 3f ? 2 : 1;
        if (newStage > getStage()) {
            enterPhase(level, newStage);
        }
    }

    /**
     * Phase change: brief invulnerability, an attack reset, effects, titles
     * for all players in the level and a server-wide chat message.
     */
    private void enterPhase(ServerLevel level, int phase) {
        // The new phase is written before the reset, so the attack manager sees it; the 40-step
        // window shields her while the transition plays.
        this.f_19804_.m_135381_(DATA_PHASE, phase);
        this.invulnerableTicks = 40;
        mechanics.reset(level);

        int colorA = phase == 2 ? 0xFF9A50FF : 0xFFFF3A6A;
        BossEffectPacket.fade(24, 0xE0000000).sendTo(level);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 1, 0), 50f, 30, 0xFFFFD27F).sendTo(level);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 6, 0), 70f, 40, colorA).sendTo(level);
        BossEffectPacket.screenShake(m_20182_(), 1.6f, 120f, 40).sendTo(level);
        BossEffectPacket.tint(90, phase == 2 ? 0xB06020C0 : 0xC0C01040).sendTo(level);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 8f, 0.5f);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 6f, 0.5f);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12090_, SoundSource.HOSTILE, 8f, 0.4f);
        level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_() + 6, m_20189_(), 400, 4, 5, 4, 0.6);

        // Any phase other than 2 uses the dominion keys. This method does not change the eclipse
        // flag.
        String key = phase == 2 ? "eclipse" : "dominion";
        for (ServerPlayer player : level.m_6907_()) {
            sendTitles(player, Component.m_237115_("title.elsazo.solvane." + key)
                    .m_130944_(phase == 2 ? net.minecraft.ChatFormatting.DARK_PURPLE
                            : net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD),
                    Component.m_237115_("subtitle.elsazo.solvane." + key)
                            .m_130940_(net.minecraft.ChatFormatting.GRAY), 5, 45, 12);
        }
        level.m_7654_().m_6846_().m_240416_(
                Component.m_237110_(phase == 2 ? "message.elsazo.boss.phase2.celestium"
                                : "message.elsazo.boss.phase3.celestium",
                        RealmBoss.getShortName(BossType.CELESTIUM))
                        .m_130940_(phase == 2
                                ? net.minecraft.ChatFormatting.LIGHT_PURPLE
                                : net.minecraft.ChatFormatting.RED), false);
    }

    @Override
    public void m_6667_(@NotNull DamageSource cause) {
        // The inherited death handling runs first. A dying clone does nothing more; the original
        // stops attacks, ends the tithe, dissipates clones within 120 blocks of her bounding box
        // and discards all projectiles before the effects and the win report, which passes her max
        // health.
        super.m_6667_(cause);
        if (!(m_9236_() instanceof ServerLevel level) || isCloned()) return;
        mechanics.stop(level);
        endTithe();

        // Clones and projectiles go with her.
        for (SolvaneEntity clone : level.m_6443_(SolvaneEntity.class,
                m_20191_().m_82400_(120), SolvaneEntity::isCloned)) {
            clone.dissipate(level, false);
        }
        SolvaneProjectile.discardAll(level);

        BossEffectPacket.flash(50, 0xF0FFFFFF).sendTo(level);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 2, 0), 90f, 50, 0xFF9A50FF).sendTo(level);
        BossEffectPacket.ring(m_20182_().m_82520_(0, 7, 0), 120f, 70, 0xFFFFD27F).sendTo(level);
        BossEffectPacket.screenShake(m_20182_(), 2f, 200f, 70).sendTo(level);
        level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_() + 6, m_20189_(), 1200, 5, 7, 5, 0.8);
        level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 6, m_20189_(), 600, 4, 6, 4, 0.5);
        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 5, m_20189_(), 4, 3, 3, 3, 0);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11891_, SoundSource.HOSTILE, 10f, 0.6f);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12556_, SoundSource.HOSTILE, 8f, 0.5f);

        RealmBoss realm = RealmBoss.getCurrent();
        if (realm != null) realm.win(level.m_7654_(), level, m_21233_());
    }

    /**
     * Counts death ticks and removes her as killed on the 20th, on the server only.
     */
    protected void m_6153_() {
        this.f_20919_++;
        if (this.f_20919_ >= 20 && !m_9236_().f_46443_) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Times are in ticks. The subtitle is sent before the title because the title packet is what
     * makes the client show them.
     */
    static void sendTitles(ServerPlayer player, Component title, Component subtitle,
                                    int fadeIn, int stay, int fadeOut) {
        player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(subtitle));
        player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(title));
    }

    @Override
    public boolean hasAbility(String name) {
        // Setting 1 rather than 0 lets runIntro run its end step, so state, flash and titles still
        // follow; the result is whatever forceAttack returns.
        if (introTicks > 0) introTicks = 1; // end the intro on the next tick
        return mechanics.forceAttack(name);
    }

    @Override
    public void damageFromPlayer(@Nullable ServerPlayer source, float amount) {
        // Skips invulnerability, the eclipse and guard halving, and the hurt path. Health is
        // floored at 1, so this never kills her: health 10 and amount 50 leave 1 and credit 9.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        float beforeHealth = m_21223_();
        m_21153_(Math.max(1, m_21223_() - amount));
        RealmBoss realm = RealmBoss.getCurrent();
        if (source != null && realm != null) {
            realm.addDamage(source.m_20148_(), beforeHealth - m_21223_());
        }
        mechanics.recordDamage(level, beforeHealth - m_21223_());
        checkPhase(level);
    }

    @Override
    public void setTarget(@Nullable ServerPlayer target) {
        // The target is credited with her entire current health, read before m_6074_() runs; the
        // intro is also cleared.
        RealmBoss realm = RealmBoss.getCurrent();
        if (target != null && realm != null) {
            realm.addDamage(target.m_20148_(), m_21223_());
        }
        this.introTicks = 0;
        m_6074_();
    }

    @Override
    public void setStage(int stage) {
        // Health is set to 30% or 60% of max, just below the 1/3 and 2/3 thresholds, so a later
        // checkPhase agrees with the stage: max 3,500,000 at stage 2 gives 2,100,000. Raising the
        // stage plays enterPhase; lowering it or keeping it only rewrites DATA_PHASE.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        float fraction = stage == 3 ? 0.3f : stage == 2 ? 0.6f : 1f;
        m_21153_(m_21233_() * fraction);
        if (stage > getStage()) {
            enterPhase(level, stage);
        } else {
            this.f_19804_.m_135381_(DATA_PHASE, stage);
        }
    }

    /**
     * Inherited behaviours are switched off here by returning false or doing nothing.
     */
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6785_(double distance) { return false; }
    @Override public void m_6043_() {}
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(@NotNull Entity entity) {}
    @Override public boolean m_142535_(float distance, float damageMultiplier, @NotNull DamageSource source) { return false; }
    @Override public boolean m_6072_() { return false; }
    @Override protected void m_7472_(@NotNull DamageSource source, int looting, boolean hitByPlayer) {}
    @Override public boolean m_6149_() { return false; }
    @Override protected boolean m_8028_() { return false; }
}
