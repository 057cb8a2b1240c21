/*
 * Runs the boss's attack loop one server tick at a time: tick either advances the current Attack
 * or counts down a cooldown and then starts the next attack. The next attack comes from a queue
 * when it holds entries, and otherwise is drawn at random from a pool that grows with the boss's
 * stage and shrinks with per-attack cooldowns. Each attack is an inner class whose tick method
 * gets a counter starting at 0 and returns true when done. The manager then calls end, sets the
 * boss state back to 0 and picks a new cooldown. The attacks share the manager's sound, particle,
 * packet and knockback helpers, and read damageMultiplier through scaleDuration, which rage lowers
 * so the follow-ups it queues wind up faster. forceAttack, reset and recordDamage let outside code
 * interrupt, clear or feed the loop.
 */
package dev.elsazo.boss.solvane;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.elsazo.boss.ArenaGeometry;
import dev.elsazo.boss.BossEffectPacket;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.boss.RealmBoss;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Decision making and attack execution. Phase 1 rotates a small template
 * pool; higher phases unlock move groups and shorten the cooldown between
 * them.
 */
public final class SolvaneAttackManager {

    /* ARGB colours used by the effect packets. */
    static final int GOLD_PARTICLE_COLOR   = 0xFFFFD27F;
    static final int PURPLE_PARTICLE_COLOR = 0xFFB57CFF;
    static final int TEAL_PARTICLE_COLOR   = 0xFF7A34F0;
    static final int RED_PARTICLE_COLOR    = 0xFFFF3050;
    static final int YELLOW_PARTICLE_COLOR = 0xFFF4ECFF;

    /**
     * Holds the same twelve names that createAttack's switch accepts, in the same spelling, so
     * when an attack is added both places need the new entry to stay in step.
     */
    public static final List<String> ATTACK_NAMES = List.of(
            "decree", "blackstars", "mark", "starlance", "rift", "mirror",
            "collapse", "tithe", "crunch", "execution", "rage", "myrule"
    );

    private final SolvaneEntity boss;

    /**
     * Null while the manager is cooling down; tick fills it from the queue or a random pick once
     * the cooldown has run out and players are nearby.
     */
    @Nullable
    private Attack currentAttack;
    /**
     * Follow-ups waiting to run, filled by RageAttack and forceAttack. While it has entries, the
     * gap after each attack is 8 ticks instead of a rolled cooldown, and damageMultiplier is not
     * reset.
     */
    private final Deque<Attack> attackQueue = new ArrayDeque<>();
    /**
     * Decremented before it is tested, so the starting value of 50 lets the first attack begin on
     * the 50th call to tick, and a value of 0 or 1 begins one on the very next call.
     */
    private int cooldownTicks = 50;
    /**
     * Name of the most recently started attack. pickRandomAttack removes it from the candidate
     * list so a random pick does not repeat the attack that just ran.
     */
    private String lastAttackName = "";
    /**
     * Factor applied by scaleDuration to the wind-up delays of every attack. It is 1 normally,
     * RageAttack lowers it to 0.6, and it goes back to 1 once the queue is empty or on forceAttack
     * and reset.
     */
    private float damageMultiplier = 1F;
    /**
     * Maps an attack name to the boss's f_19797_ value when that attack last started;
     * isOffCooldown measures elapsed time from these entries, and reset does not clear them.
     */
    private final Map<String, Integer> lastUsedTick = new HashMap<>();

    SolvaneAttackManager(SolvaneEntity boss) {
        this.boss = boss;
    }

    /**
     * True only while the running attack overrides isPersistent, which six attacks do: decree,
     * mirror, collapse, myrule, crunch and execution. The others report false even while they run,
     * and so does a null attack.
     */
    boolean isAttacking() {
        return currentAttack != null && currentAttack.isPersistent();
    }

    /**
     * Each call does exactly one of three things: advances the running attack, counts the cooldown
     * down, or starts a new attack. A new attack therefore never begins on the same call in which
     * the previous one ends.
     */
    void tick(ServerLevel level) {
        if (currentAttack != null) {
            // The post-increment passes the counter's current value and then raises it, so an
            // attack sees 0 on its first tick, 1 on its second, and so on, with no gaps.
            if (currentAttack.tick(level, currentAttack.tick++)) {
                currentAttack.end(level);
                currentAttack = null;
                boss.setState(0);
                // Queued follow-ups start after 8 ticks. When the queue is empty the gap comes
                // from rollCooldown instead, for example 42 ticks in stage 1 without eclipse.
                cooldownTicks = attackQueue.isEmpty() ? rollCooldown() : 8;
                // The multiplier is kept while follow-ups remain, so a 0.6 set by rage covers
                // every attack it queued and is only reset after the last one ends.
                if (attackQueue.isEmpty()) {
                    damageMultiplier = 1F;
                }
            }
            return;
        }

        // With cooldownTicks at 3 the checks see 2 and 1 and return; on the third call it reaches
        // 0, the test fails and an attack can start.
        if (--cooldownTicks > 0) {
            return;
        }
        // With nobody nearby the start is put off by 20 ticks instead of picking an attack that
        // would have no targets; queued attacks stay queued.
        if (boss.nearbyPlayers().isEmpty()) {
            cooldownTicks = 20;
            return;
        }
        // Queued attacks take priority over random picks and skip the stage and cooldown checks
        // that pickRandomAttack applies.
        currentAttack = attackQueue.isEmpty() ? pickRandomAttack() : attackQueue.poll();
        lastAttackName = currentAttack.name;
        // The start time is recorded for both queued and random attacks, so a forced or
        // rage-queued attack still puts that attack on cooldown for later random picks.
        lastUsedTick.put(currentAttack.name, boss.f_19797_);
    }

    /** Replaces any running attack with the named one, started on the next tick. */
    public boolean forceAttack(String name) {
        // An unknown name returns false before anything is touched, so the running attack, the
        // queue and the multiplier stay as they were.
        Attack attack = createAttack(name);
        if (attack == null) {
            return false;
        }
        // The running attack's end, which removes mirror clones or clears the arena for collapse,
        // is only called when the boss's m_9236_ result is a ServerLevel.
        if (currentAttack != null && boss.m_9236_() instanceof ServerLevel level) {
            currentAttack.end(level);
        }
        // This also drops any queued follow-ups, and with them their shortened timings.
        attackQueue.clear();
        damageMultiplier = 1F;
        currentAttack = null;
        // The new attack goes into the emptied queue rather than straight into currentAttack, so
        // it starts through tick's normal path on the next call, which records its name and start
        // time.
        attackQueue.add(attack);
        // Zero makes the next tick's pre-decrement give -1, which is not above 0, so the queued
        // attack starts on that very call.
        cooldownTicks = 0;
        return true;
    }

    /**
     * Ends any running attack so its cleanup runs, empties the queue and restores the first-attack
     * delay of 50. Per-attack cooldowns and lastAttackName are left as they are.
     */
    void reset(ServerLevel level) {
        if (currentAttack != null) {
            currentAttack.end(level);
        }
        currentAttack = null;
        attackQueue.clear();
        damageMultiplier = 1F;
        cooldownTicks = 50;
        boss.setState(0);
    }

    /**
     * Same effect as reset, under a second name.
     */
    void stop(ServerLevel level) {
        reset(level);
    }

    /** Adds damage taken by the boss to a running mirror attack. */
    void recordDamage(ServerLevel level, float amount) {
        // Damage only counts toward breaking the mirror while a MirrorAttack is the current
        // attack; at any other time it is dropped.
        if (currentAttack instanceof MirrorAttack mirror) {
            mirror.damageTaken += amount;
        }
    }

    /**
     * Stage 1 gives 42 ticks, stage 2 gives 32, and any other stage gives 24. Eclipse halves these
     * with integer division, giving 21, 16 and 12.
     */
    private int rollCooldown() {
        int base = boss.getStage() == 1 ? 42 : boss.getStage() == 2 ? 32 : 24;
        return boss.isEclipse() ? base / 2 : base;
    }

    /**
     * Scales a wind-up by damageMultiplier and by 0.8 during eclipse, then rounds, with a floor of
     * 8. Example: 50 under rage is 50 × 0.6 = 30, and with eclipse as well 50 × 0.6 × 0.8 = 24; a
     * base of 10 under both gives 4.8, which rounds to 5 and is raised to 8.
     */
    int scaleDuration(int ticks) {
        return Math.max(8, Math.round(ticks * damageMultiplier * (boss.isEclipse() ? 0.8F : 1F)));
    }

    /**
     * An attack never started falls back to -100_000, so its gap is far above any cooldown used
     * here and it counts as ready. The comparison is strict: a gap exactly equal to the cooldown
     * still blocks.
     */
    private boolean isOffCooldown(String name, int cooldownTicks) {
        return boss.f_19797_ - lastUsedTick.getOrDefault(name, -100_000) > cooldownTicks;
    }

    /**
     * Builds the candidate list fresh each time. The five base attacks are always present, and the
     * rest are added by stage and cooldown. A name listed twice is twice as likely to be picked.
     */
    private Attack pickRandomAttack() {
        List<String> candidates = new ArrayList<>(List.of("decree", "blackstars", "mark", "starlance", "rift"));
        // Myrule is available from stage 1, limited only by its 900-tick cooldown, which is longer
        // than the 600-tick rule it starts.
        if (isOffCooldown("myrule", 900)) {
            candidates.add("myrule");
        }
        if (boss.getStage() >= 2) {
            if (isOffCooldown("mirror", 900)) {
                candidates.add("mirror");
            }
            if (isOffCooldown("collapse", 1100)) {
                candidates.add("collapse");
            }
            // Tithe is left out while the boss is already tithing, so a second tithe cannot start
            // on top of a running one.
            if (!boss.isTithing() && isOffCooldown("tithe", 1000)) {
                candidates.add("tithe");
            }
        }
        if (boss.getStage() >= 3) {
            if (isOffCooldown("crunch", 700)) {
                // Crunch is added twice, which doubles its weight in stage 3 whenever its 700-tick
                // cooldown has passed.
                candidates.add("crunch");
                candidates.add("crunch");
            }
            // Execution has no cooldown check, so in stage 3 it is a candidate on every pick
            // except right after itself.
            candidates.add("execution");
            if (isOffCooldown("rage", 500)) {
                candidates.add("rage");
            }
        }
        // remove(Object) drops only the first match, so after a crunch one of its two copies stays
        // in the list and crunch can follow itself.
        candidates.remove(lastAttackName);
        // The value drawn from the boss's m_217043_ source with the list size as bound is used as
        // an index into the remaining candidates.
        Attack chosen = createAttack(candidates.get(boss.m_217043_().m_188503_(candidates.size())));
        // Falls back to a decree if the chosen name does not produce an attack.
        return chosen == null ? new DecreeAttack() : chosen;
    }

    @Nullable
    private Attack createAttack(String name) {
        // Matches names without regard to case, using Locale.ROOT so the result does not depend on
        // the server's locale. Each call builds a fresh instance, so per-run fields such as
        // decree's maps or mirror's clones never carry over from one run to the next.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "decree" -> new DecreeAttack();
            case "blackstars" -> new BlackstarsAttack();
            case "mark" -> new MarkAttack();
            case "starlance" -> new StarlanceAttack();
            case "rift" -> new RiftAttack();
            case "mirror" -> new MirrorAttack();
            case "collapse" -> new CollapseAttack();
            case "tithe" -> new TitheAttack();
            case "crunch" -> new CrunchAttack();
            case "execution" -> new ExecutionAttack();
            case "rage" -> new RageAttack();
            case "myrule" -> new MyruleAttack();
            default -> null;
        };
    }

    /**
     * Plays the sound in the HOSTILE category at the boss's coordinates raised by 6 on the
     * vertical axis. The null first argument leaves out no player, so everyone in range hears it.
     */
    private void playBossSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, boss.m_20185_(), boss.m_20186_() + 6, boss.m_20189_(),
                sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Like playBossSound but at an arbitrary point, used for sounds at players, stars or arena
     * spots.
     */
    private static void playSoundAt(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** Expanding traveling ring via a shared wave packet. */
    private static void spawnShockwave(ServerLevel level, Vec3 center, float startRadius, float targetRadius, int color) {
        BossEffectPacket.ring(center, startRadius, targetRadius, color).sendTo(level);
    }

    /**
     * Keeps the horizontal components of the point and fixes the vertical one at 200.05. Floor
     * effects use it so they sit at one height whatever the height of the thing they follow.
     */
    private static Vec3 projectToGround(Vec3 pos) {
        return new Vec3(pos.f_82479_, 200.05, pos.f_82481_);
    }

    /**
     * Compares only the horizontal components, so a player high above a point counts as close to
     * it.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    /**
     * Replaces the player's velocity rather than adding to it: a horizontal push of the given
     * strength directly away from center, plus a fixed upward part. A player within about 0.01 of
     * the center horizontally, where the direction cannot be normalised, is pushed along +x
     * instead.
     */
    private static void pushAwayFrom(ServerPlayer player, Vec3 center, double horizontal, double upward) {
        Vec3 away = new Vec3(player.m_20185_() - center.f_82479_, 0, player.m_20189_() - center.f_82481_);
        away = away.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : away.m_82541_();
        // f_19864_ is set after the velocity change, as in addVelocity and the rift code.
        player.m_20334_(away.f_82479_ * horizontal, upward, away.f_82481_ * horizontal);
        player.f_19864_ = true;
    }

    /**
     * Adds to the player's current velocity instead of replacing it, so pulls applied every tick
     * build up over the attack.
     */
    private static void addVelocity(ServerPlayer player, double x, double y, double z) {
        player.m_20256_(player.m_20184_().m_82520_(x, y, z));
        player.f_19864_ = true;
    }

    /**
     * Projects the point onto the line through a and b and passes the fraction t through
     * Mth.m_14008_ with bounds 0 and 1. A segment of near-zero length uses t of 0, which measures
     * to a. Example: a at (0,0,0), b at (10,0,0) and point (4,1,0) give t of 0.4, nearest point
     * (4,0,0) and distance 1.
     */
    private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double t = ab.m_82556_() < 1.0E-6 ? 0 : Mth.m_14008_(point.m_82546_(a).m_82526_(ab) / ab.m_82556_(), 0, 1);
        return point.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /**
     * Sends a bold title and a grey subtitle, both built from translation keys with the given
     * suffix; the three numbers 3, 32 and 8 are passed straight to sendTitles.
     */
    private static void showTitle(List<ServerPlayer> players, String key, ChatFormatting color) {
        for (ServerPlayer player : players) {
            SolvaneEntity.sendTitles(player,
                    Component.m_237115_("title.elsazo.solvane." + key).m_130944_(color, ChatFormatting.BOLD),
                    Component.m_237115_("subtitle.elsazo.solvane." + key).m_130940_(ChatFormatting.GRAY),
                    3, 32, 8);
        }
    }

    /**
     * Calls MegaGuardManager.markSunBlind with the same tick count for every player nearby at the
     * moment of the call; players who arrive later are not included.
     */
    private void broadcastTimer(long ticks) {
        for (ServerPlayer player : boss.nearbyPlayers()) {
            MegaGuardManager.markSunBlind(player, ticks);
        }
    }

    /**
     * Builds a translated component from the message key prefix plus key, with args as its
     * arguments, and sends it with true as the second argument.
     */
    private static void sendMessage(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.m_5661_(Component.m_237110_("message.elsazo.solvane." + key, args).m_130940_(color), true);
    }

    /**
     * Returns the boss's m_20182_ point raised by 0.82 times its m_20206_ value; the mirror and
     * collapse projectiles start from here.
     */
    private Vec3 getUpperBodyPos() {
        return boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.82, 0);
    }

    /**
     * Takes the boss's m_146908_ angle and steps 3.2 along minus its cosine and minus its sine,
     * raised by m_20206_ plus 1.5; execution's beams start at this point.
     */
    private Vec3 getFrontPos() {
        double yawRad = Math.toRadians(boss.m_146908_());
        return boss.m_20182_().m_82520_(-Math.cos(yawRad) * 3.2, boss.m_20206_() + 1.5, -Math.sin(yawRad) * 3.2);
    }

    /**
     * Splits the colour into its red, green and blue bytes, each divided by 255, and drops the top
     * byte. Example: 0x804020 gives 0.50, 0.25 and about 0.125.
     */
    private static DustParticleOptions dustOptions(int argb, float scale) {
        return new DustParticleOptions(new Vector3f(((argb >> 16) & 0xFF) / 255F, ((argb >> 8) & 0xFF) / 255F, (argb & 0xFF) / 255F), scale);
    }

    // ================================================================
    // Attack base
    // ================================================================

    abstract static class Attack {
        /**
         * Used as the key into lastUsedTick and compared with lastAttackName, so it must match the
         * name createAttack maps to this class.
         */
        final String name;
        /**
         * Advanced only by the manager's tick; subclasses read the tick parameter, which carries
         * the same value before the increment.
         */
        int tick;

        Attack(String name) {
            this.name = name;
        }

        /** Returns true when finished. */
        abstract boolean tick(ServerLevel level, int tick);

        /**
         * Called when the attack finishes and also when forceAttack or reset cut it short, so any
         * cleanup placed here runs on every path out of the attack.
         */
        void end(ServerLevel level) {
        }

        /**
         * Feeds isAttacking; only attacks that override this report the boss as attacking.
         */
        boolean isPersistent() {
            return false;
        }
    }

    // ================================================================
    // Attacks
    // ================================================================

    /**
     * Shows MOVE (gold) or KNEEL (purple) overhead. During the judgement
     * window, players who move less than 2.5 blocks (MOVE) or stop
     * sneaking (KNEEL) are punished.
     */
    final class DecreeAttack extends Attack {
        /**
         * Length of the judgement window in ticks. The window runs from judgeTick through
         * judgeTick plus 19, and the verdict comes on the tick after.
         */
        static final int EVAL_TICKS = 20;
        /**
         * 0 is the MOVE command, shown in gold, and 1 is KNEEL, shown in purple; it decides both
         * the visuals and the failure rule.
         */
        private int variant;
        private int judgeTick;
        /**
         * Sums each player's horizontal step from one window tick to the next, which measures path
         * length: pacing back and forth counts in full.
         */
        private final Map<UUID, Double> distanceMoved = new HashMap<>();
        private final Map<UUID, Vec3> lastPositions = new HashMap<>();
        /**
         * Holds any player for whom m_6144_ was false on even one tick of the window; under KNEEL
         * that single tick is enough to fail.
         */
        private final Set<UUID> notSneaking = new HashSet<>();

        DecreeAttack() {
            super("decree");
        }

        @Override
        boolean isPersistent() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                // The random boolean gives each command an even chance.
                variant = boss.m_217043_().m_188499_() ? 0 : 1;
                judgeTick = scaleDuration(50);
                boss.setState(3);
                // The marker's lifetime of judgeTick plus 32 outlasts the 20-tick window and the
                // verdict, so the command stays visible until the attack is nearly over.
                BossEffectPacket.marker(
                        boss.m_20182_().m_82520_(0, boss.m_20206_() + 9.0F, 0), variant, 1F,
                        judgeTick + EVAL_TICKS + 12,
                        variant == 0 ? GOLD_PARTICLE_COLOR : PURPLE_PARTICLE_COLOR).sendTo(level);
                showTitle(boss.nearbyPlayers(), variant == 0 ? "decree.move" : "decree.kneel",
                        variant == 0 ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE);
                playBossSound(level, SoundEvents.f_11699_, 8, 0.5F);
                playBossSound(level, SoundEvents.f_11868_, 5, 0.6F);
                spawnShockwave(level, boss.m_20182_(), 0.4F, 80, 14);
            }

            // Positions are first taken at judgeTick. A player who reaches the boss later has no
            // entry, is skipped on every window tick, and gets no verdict.
            if (tick == judgeTick) {
                playBossSound(level, SoundEvents.f_11700_, 8, 0.6F);
                playBossSound(level, SoundEvents.f_11699_, 8, 0.4F);
                BossEffectPacket.dome(projectToGround(boss.m_20182_()).m_82520_(0, 0.1, 0), 50F, 26,
                        variant == 0 ? GOLD_PARTICLE_COLOR : PURPLE_PARTICLE_COLOR).sendTo(level);
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    lastPositions.put(player.m_20148_(), player.m_20182_());
                }
            }
            // The window includes judgeTick, where the stored position was taken a moment earlier,
            // so the first step adds 0; only 19 steps count. Example: 0.2 blocks a tick gives 19 ×
            // 0.2 = 3.8, which passes the 2.5 MOVE threshold.
            if (tick >= judgeTick && tick < judgeTick + EVAL_TICKS) {
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    UUID id = player.m_20148_();
                    Vec3 last = lastPositions.get(id);
                    if (last == null) {
                        continue;
                    }
                    distanceMoved.merge(id, horizontalDistance(player.m_20182_(), last), Double::sum);
                    lastPositions.put(id, player.m_20182_());
                    if (!player.m_6144_()) {
                        notSneaking.add(id);
                    }
                }
            }
            if (tick == judgeTick + EVAL_TICKS) {
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    UUID id = player.m_20148_();
                    if (!lastPositions.containsKey(id)) {
                        continue;
                    }
                    // MOVE fails below 2.5 blocks of summed movement, with a player missing from
                    // the map counted as 0; KNEEL fails if the player is in notSneaking, whatever
                    // the distance moved.
                    boolean failed = variant == 0
                            ? distanceMoved.getOrDefault(id, 0.0) < 2.5
                            : notSneaking.contains(id);
                    if (failed) {
                        // Damage is SolvaneEntity.scaledDamage with 0.5 for the player, followed
                        // by the strike visuals, an aura packet, a sound and a red message.
                        boss.hurtPlayer(player, SolvaneEntity.scaledDamage(player, 0.5F));
                        BossEffectPacket.beam(player.m_20182_().m_82520_(0, 34, 0), player.m_20182_(), 1.3F, 12, PURPLE_PARTICLE_COLOR).sendTo(level);
                        BossEffectPacket.dome(projectToGround(player.m_20182_()).m_82520_(0, 0.1, 0), 5F, 12, PURPLE_PARTICLE_COLOR).sendTo(level);
                        BossEffectPacket.ring(player.m_20182_(), 1.3F, 5F, 14).sendTo(level);
                        BossEffectPacket.aura(30, 0xB0A020FF).sendTo(player);
                        playSoundAt(level, player.m_20182_(), SoundEvents.f_12089_, 3, 0.6F);
                        sendMessage(player, "decree.defied", ChatFormatting.RED);
                    } else {
                        sendMessage(player, "decree.obeyed", ChatFormatting.GREEN);
                    }
                }
                playBossSound(level, SoundEvents.f_12090_, 6, 0.5F);
            }

            // Ends at judgeTick plus 27, six ticks after the verdict tick, leaving time for the
            // effects to play.
            return tick > judgeTick + EVAL_TICKS + 6;
        }
    }

    /** Slow orbital lightning — pulls players, chips them on contact. */
    final class BlackstarsAttack extends Attack {
        /**
         * The beams and the pull last this many ticks after fireTick, and each star takes the full
         * span to cover its path.
         */
        static final int BEAM_DURATION = 240;
        /**
         * Players whose chest point is within this distance of a star are pulled toward it.
         */
        static final double PULL_RADIUS = 16.0;
        /**
         * Distance at which a star also deals contact damage, on its 10-tick rhythm.
         */
        static final double HIT_RADIUS = 2.8;
        private final List<Vec3> starStarts = new ArrayList<>();
        private final List<Vec3> starEnds = new ArrayList<>();
        private int fireTick;

        BlackstarsAttack() {
            super("blackstars");
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                // fireTick is the wind-up during which the orbit markers show where the stars will
                // start.
                fireTick = scaleDuration(32);
                boss.setState(4);
                // Three stars below stage 3 and four from stage 3 on; each gets its own random
                // start and end point on the arena ring.
                int starCount = boss.getStage() >= 3 ? 4 : 3;
                for (int i = 0; i < starCount; i++) {
                    Vec3 start = ArenaGeometry.randomRing(boss.m_217043_(), 6.0, 32.0).m_82520_(0, 1.8, 0);
                    Vec3 end = ArenaGeometry.randomRing(boss.m_217043_(), 4.0, 34.0).m_82520_(0, 1.8, 0);
                    starStarts.add(start);
                    starEnds.add(end);
                    // The marker is drawn at floor height under the start point and lasts exactly
                    // fireTick ticks, so it vanishes as the star fires.
                    BossEffectPacket.orbit(projectToGround(start), 3.2F, fireTick, TEAL_PARTICLE_COLOR).sendTo(level);
                }
                playBossSound(level, SoundEvents.f_215772_, 5, 0.5F);
                playBossSound(level, SoundEvents.f_12288_, 4, 0.5F);
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    sendMessage(player, "blackstars", ChatFormatting.LIGHT_PURPLE);
                }
            }
            if (tick == fireTick) {
                broadcastTimer(250L);
                for (int i = 0; i < starStarts.size(); i++) {
                    BossEffectPacket.lightning(starStarts.get(i), starEnds.get(i), 2.3F, BEAM_DURATION, TEAL_PARTICLE_COLOR, false).sendTo(level);
                    playSoundAt(level, starStarts.get(i), SoundEvents.f_12558_, 3, 0.4F);
                }
                spawnShockwave(level, boss.m_20182_(), 0.5F, 80, 12);
            }
            if (tick >= fireTick && tick < fireTick + BEAM_DURATION) {
                // Goes from 0 at fireTick up to 239/240 on the last active tick, and is passed
                // with the start and end points to get each star's point for the tick.
                float progress = (tick - fireTick) / (float) BEAM_DURATION;
                for (int i = 0; i < starStarts.size(); i++) {
                    Vec3 star = starStarts.get(i).m_165921_(starEnds.get(i), progress);
                    for (ServerPlayer player : boss.nearbyPlayers()) {
                        Vec3 chest = player.m_20182_().m_82520_(0, 0.9, 0);
                        double distance = chest.m_82554_(star);
                        // Pull strength falls linearly from 0.14 at the star to 0.03 at the
                        // 16-block edge; for example 8 blocks away gives 0.03 + 0.11 × 0.5 =
                        // 0.085, with the vertical part halved. Within 0.3 there is no pull, which
                        // avoids normalising a near-zero vector.
                        if (distance < PULL_RADIUS && distance > 0.3) {
                            double pull = 0.03 + 0.11 * (1 - distance / PULL_RADIUS);
                            Vec3 dir = star.m_82546_(chest).m_82541_();
                            addVelocity(player, dir.f_82479_ * pull, dir.f_82480_ * pull * 0.5, dir.f_82481_ * pull);
                        }
                        // Damage lands only when the tick offset from fireTick is a multiple of
                        // 10, so staying inside one star costs 5 every 10 ticks; standing inside
                        // two stars at once is hit by each.
                        if (distance < HIT_RADIUS && (tick - fireTick) % 10 == 0) {
                            boss.hurtPlayer(player, 5F);
                            level.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 8, 0.3, 0.4, 0.3, 0.05);
                        }
                    }
                    if (tick % 3 == 0) {
                        level.m_8767_(ParticleTypes.f_123789_, star.f_82479_, star.f_82480_, star.f_82481_, 6, 1.4, 1.4, 1.4, 0.05);
                    }
                    if ((tick - fireTick) % 30 == 0) {
                        playSoundAt(level, star, SoundEvents.f_11737_, 2.5F, 0.3F);
                    }
                }
            }
            // Returns true on the first tick past the active window, so the last pull and damage
            // check happen at fireTick plus 239.
            return tick >= fireTick + BEAM_DURATION;
        }
    }

    /**
     * Marks up to five random players; when the delay runs out each mark
     * detonates, hurting the marked player and anyone standing close.
     */
    final class MarkAttack extends Attack {
        /**
         * A detonation hurts every other nearby player within this distance of the marked player.
         */
        static final double MARK_RADIUS = 6.0;
        /**
         * Holds the player objects chosen on tick 0; players nearby later are never marked.
         */
        private final List<ServerPlayer> markedPlayers = new ArrayList<>();
        private int detonateTick;

        MarkAttack() {
            super("mark");
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                detonateTick = scaleDuration(60);
                boss.setState(2);
                // Shuffles a copy and takes the first five at most, so everyone has the same
                // chance and small groups are all marked.
                List<ServerPlayer> players = new ArrayList<>(boss.nearbyPlayers());
                Collections.shuffle(players);
                for (int i = 0; i < players.size() && markedPlayers.size() < 5; i++) {
                    markedPlayers.add(players.get(i));
                }
                for (ServerPlayer player : markedPlayers) {
                    BossEffectPacket.orbit(player, 2.6F, detonateTick, PURPLE_PARTICLE_COLOR).sendTo(level);
                    BossEffectPacket.aura(detonateTick, 0xA07A34F0).sendTo(player);
                    playSoundAt(level, player.m_20182_(), SoundEvents.f_11880_, 1, 1.4F);
                    sendMessage(player, "mark", ChatFormatting.LIGHT_PURPLE);
                }
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    if (!markedPlayers.contains(player)) {
                        // Unmarked players are told how many were marked; with one or two players
                        // nearby every player is marked, so nobody gets this message.
                        sendMessage(player, "mark_others", ChatFormatting.LIGHT_PURPLE, markedPlayers.size());
                    }
                }
                playBossSound(level, SoundEvents.f_11862_, 5, 0.5F);
            }

            // Every 10 ticks a fresh 11-tick ring is drawn at floor height under each marked
            // player for whom m_6084_ is true, so the warning follows them as they move.
            if (tick < detonateTick && tick % 10 == 0) {
                for (ServerPlayer player : markedPlayers) {
                    if (player.m_6084_()) {
                        BossEffectPacket.orbit(projectToGround(player.m_20182_()), 6F, 11, PURPLE_PARTICLE_COLOR).sendTo(level);
                    }
                }
            }
            if (tick < detonateTick && tick % 3 == 0) {
                for (ServerPlayer player : markedPlayers) {
                    level.m_8767_(dustOptions(0xB57CFF, 1.5F), player.m_20185_(), player.m_20186_() + 2.4, player.m_20189_(), 6, 0.35, 0.1, 0.35, 0);
                    level.m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 2.2, player.m_20189_(), 2, 0.3, 0.2, 0.3, 0);
                }
            }

            if (tick == detonateTick) {
                // Without a current realm every detonation is skipped; a marked player only
                // detonates if m_6084_ is true, they are in this level and the realm lists them as
                // a fighter.
                RealmBoss realm = RealmBoss.getCurrent();
                for (ServerPlayer player : markedPlayers) {
                    if (!player.m_6084_() || player.m_9236_() != level || realm == null
                            || !realm.isFighter(player.m_20148_())) {
                        continue;
                    }
                    Vec3 at = player.m_20182_();
                    BossEffectPacket.dome(projectToGround(at).m_82520_(0, 0.1, 0), 7F, 14, PURPLE_PARTICLE_COLOR).sendTo(level);
                    BossEffectPacket.dome(at.m_82520_(0, 1.2, 0), 6F, 12, YELLOW_PARTICLE_COLOR).sendTo(level);
                    spawnShockwave(level, at, 0.9F, 14, 10);
                    level.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 120, 1.5, 1.0, 1.5, 0.4);
                    playSoundAt(level, at, SoundEvents.f_11913_, 2.5F, 0.6F);
                    playSoundAt(level, at, SoundEvents.f_144050_, 3, 0.5F);
                    // Players near a mark take 16 and are pushed away, more than the 6 the marked
                    // player takes. A player near two marks is hit by both, and the marked
                    // player's own 6 is dealt after the others.
                    for (ServerPlayer other : boss.nearbyPlayers()) {
                        if (other != player && other.m_20270_(player) <= MARK_RADIUS) {
                            boss.hurtPlayer(other, 16F);
                            pushAwayFrom(other, at, 0.7, 0.4);
                        }
                    }
                    boss.hurtPlayer(player, 6F);
                }
            }
            // Ends nine ticks after the detonation tick.
            return tick > detonateTick + 8;
        }
    }

    /** Fires a fan of projectiles at the players, one or two per player. */
    final class StarlanceAttack extends Attack {
        private int strikeTick;

        StarlanceAttack() {
            super("starlance");
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                // The boss orbit on tick 0 lasts exactly strikeTick ticks, so it ends as the
                // volley fires.
                strikeTick = scaleDuration(26);
                boss.setState(1);
                BossEffectPacket.orbit(boss, 7F, strikeTick, PURPLE_PARTICLE_COLOR).sendTo(level);
                playBossSound(level, SoundEvents.f_12517_, 5, 0.5F);
                playBossSound(level, SoundEvents.f_276532_, 5, 0.5F);
            }
            if (tick == strikeTick) {
                boss.setState(2);
                List<ServerPlayer> players = boss.nearbyPlayers();
                // Each player gets two projectiles, or one when more than 30 are nearby, with 60
                // in total at most. Example: 10 players give 20, 40 give 40, and 70 give 60, with
                // the players after the sixtieth getting none.
                int perPlayer = players.size() > 30 ? 1 : 2;
                int total = Math.min(60, players.size() * perPlayer);
                int index = 0;
                double yawRad = Math.toRadians(boss.m_146908_());
                for (ServerPlayer player : players) {
                    for (int i = 0; i < perPlayer && index < total; i++, index++) {
                        // Spreads the projectiles evenly over 1.4π radians centred on the boss's
                        // angle plus π/2. Math.max keeps the divisor at least 1, so a single
                        // projectile lands at the fan's first edge rather than dividing by zero.
                        double fan = yawRad + Math.PI / 2 + ((index / (double) Math.max(1, total - 1)) - 0.5) * Math.PI * 1.4;
                        // Spawn points sit 5 blocks out from the boss at 0.8 of its m_20206_
                        // value, raised or lowered up to 1.8 by sin(index × 1.7) so the
                        // projectiles do not line up.
                        Vec3 spawn = boss.m_20182_().m_82520_(
                                Math.cos(fan) * 5, boss.m_20206_() * 0.8 + Math.sin(index * 1.7) * 1.8, Math.sin(fan) * 5);
                        // The argument after the spawn point cycles through 8 to 19 as index
                        // advances, so neighbouring projectiles differ in it.
                        SolvaneProjectile.spawn(level, boss, player, spawn, 8 + index % 12, 12F);
                    }
                }
                playBossSound(level, SoundEvents.f_12558_, 4, 0.6F);
                playBossSound(level, SoundEvents.f_11932_, 5, 0.5F);
            }
            // Ends twelve ticks after the volley.
            return tick > strikeTick + 12;
        }
    }

    /**
     * Splits the arena along a random line through the centre. Players on
     * one side are lifted, then slammed down for damage that grows with
     * their height.
     */
    final class RiftAttack extends Attack {
        /**
         * Length in ticks of the lift on the far side, from collapseTick onward.
         */
        static final int PULL_DURATION = 80;
        /**
         * Ticks after the slam during which affected players keep having f_19789_ set to 0.
         */
        static final int SETTLE_TICKS = 40;
        private double riftAngle;
        private int collapseTick;
        /**
         * Collects players lifted on the far side or slammed later; it decides who is slammed and
         * who keeps f_19789_ at 0 afterward.
         */
        private final Set<UUID> affectedPlayers = new HashSet<>();

        RiftAttack() {
            super("rift");
        }

        /**
         * Takes the sign of the player's offset from (0.5, 0.5) along the riftAngle direction.
         * Example: with riftAngle 0 the far side is x greater than 0.5, and a player exactly on
         * the line counts as near.
         */
        private boolean isOnFarSide(ServerPlayer player) {
            double dx = player.m_20185_() - 0.5;
            double dz = player.m_20189_() - 0.5;
            return dx * Math.cos(riftAngle) + dz * Math.sin(riftAngle) > 0;
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                // The random fraction times 2π gives the line a random direction, drawn once per
                // run.
                riftAngle = boss.m_217043_().m_188500_() * Math.PI * 2;
                collapseTick = scaleDuration(36);
                boss.setState(4);
                // The spiral lasts through the wind-up and the whole pull, so players can see the
                // line until the slam.
                BossEffectPacket.spiral(ArenaGeometry.center().m_82520_(0, 0.06, 0), riftAngle, 41F,
                        collapseTick + PULL_DURATION, PURPLE_PARTICLE_COLOR).sendTo(level);
                playBossSound(level, SoundEvents.f_12288_, 4, 0.5F);
                playBossSound(level, SoundEvents.f_11738_, 4, 0.4F);
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    sendMessage(player, "rift", ChatFormatting.LIGHT_PURPLE);
                }
            }
            if (tick == collapseTick) {
                broadcastTimer(90L);
                playBossSound(level, SoundEvents.f_11893_, 6, 0.5F);
                BossEffectPacket.flash(6, 0x407A34F0).sendTo(level);
                spawnShockwave(level, ArenaGeometry.center(), 0.6F, 70, 14);
            }
            if (tick >= collapseTick && tick < collapseTick + PULL_DURATION) {
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    if (isOnFarSide(player)) {
                        Vec3 vel = player.m_20184_();
                        // Each tick raises upward velocity by 0.16 with 0.55 as the highest value,
                        // leaving horizontal motion alone; players can walk off the far side to
                        // escape further lift.
                        player.m_20334_(vel.f_82479_, Math.min(0.55, vel.f_82480_ + 0.16), vel.f_82481_);
                        player.f_19864_ = true;
                        // f_19789_ is zeroed every lift tick, as it is after the slam, and the
                        // player is remembered as affected for the slam.
                        player.f_19789_ = 0;
                        affectedPlayers.add(player.m_20148_());
                        if (tick % 3 == 0) {
                            level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() - 0.2, player.m_20189_(), 2, 0.3, 0.1, 0.3, 0.02);
                        }
                    }
                }
            }
            if (tick == collapseTick + PULL_DURATION) {
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    // Height above 200 decides the damage: 4 + 1.2 × height, kept between 8 and
                    // 28. Example: 10 blocks up gives 16, 3 up gives 7.6 raised to 8, and 25 up
                    // gives 34 cut to 28. Players on the near side are hit too if they are more
                    // than 2.5 up at that moment.
                    double dropped = player.m_20186_() - 200.0;
                    if (dropped > 2.5 || affectedPlayers.contains(player.m_20148_())) {
                        boss.hurtPlayer(player, (float) Math.max(8, Math.min(28, 4 + dropped * 1.2)));
                        // Straight downward velocity of -2.4 with no horizontal part, so everyone
                        // slammed drops where they stand.
                        player.m_20334_(0, -2.4, 0);
                        player.f_19864_ = true;
                        affectedPlayers.add(player.m_20148_());
                        BossEffectPacket.dome(projectToGround(player.m_20182_()).m_82520_(0, 0.1, 0), 4F, 10, PURPLE_PARTICLE_COLOR).sendTo(level);
                    }
                }
                playBossSound(level, SoundEvents.f_11668_, 5, 0.4F);
                spawnShockwave(level, ArenaGeometry.center(), 1.2F, 80, 18);
            }
            if (tick > collapseTick + PULL_DURATION) {
                // Slammed players take no fall damage afterwards.
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    if (affectedPlayers.contains(player.m_20148_())) {
                        player.f_19789_ = 0;
                    }
                }
            }
            // Ends after the 40 settle ticks have passed.
            return tick > collapseTick + PULL_DURATION + SETTLE_TICKS;
        }
    }

    /**
     * The boss moves to one of four spots around the arena and clones
     * take the other three. The real body keeps firing projectiles until
     * enough damage on it breaks the mirror or the time runs out.
     */
    final class MirrorAttack extends Attack {
        /**
         * After the clones appear, the attack lasts at most this many ticks unless the mirror
         * breaks first; clones are linked for 20 ticks more than this.
         */
        static final int PHASE_DURATION = 400;
        private int spawnTick;
        /**
         * Left package-visible so recordDamage can add to it. It gathers from tick 0, but is only
         * checked after spawnTick, so hits during the wind-up also count toward breaking the
         * mirror.
         */
        float damageTaken;
        private final List<SolvaneEntity> clones = new ArrayList<>();
        /**
         * Tick at which the real body fires its next projectile; first set 60 ticks after the
         * spots are taken.
         */
        private int nextSummonTick;

        MirrorAttack() {
            super("mirror");
        }

        @Override
        boolean isPersistent() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                spawnTick = scaleDuration(34);
                boss.setState(4);
                BossEffectPacket.orbit(boss, 9F, spawnTick, PURPLE_PARTICLE_COLOR).sendTo(level);
                playBossSound(level, SoundEvents.f_12054_, 6, 0.6F);
                showTitle(boss.nearbyPlayers(), "mirror", ChatFormatting.LIGHT_PURPLE);
            }
            if (tick == spawnTick) {
                // Four spots 16 blocks from (0.5, 0.5) at 90 degree steps, turned by a random
                // offset, all at a height of 203.
                double offset = boss.m_217043_().m_188500_() * Math.PI * 2;
                List<Vec3> spots = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    double angle = offset + i * Math.PI / 2;
                    spots.add(new Vec3(
                            0.5 + Math.cos(angle) * 16.0,
                            203.0,
                            0.5 + Math.sin(angle) * 16.0));
                }
                Collections.shuffle(spots); // which spot is real changes every time
                Vec3 origin = boss.m_20182_();
                // After the shuffle the boss takes spots index 0 and clones take 1 to 3, so the
                // real body's spot is random each run.
                boss.teleportTo(spots.get(0).f_82479_, spots.get(0).f_82480_, spots.get(0).f_82481_);
                for (int i = 1; i < 4; i++) {
                    SolvaneEntity clone = BossRegistry.solvaneEntity.get().m_20615_(level);
                    // If creating a clone returns null that spot stays empty, so the fight can
                    // have fewer than three clones.
                    if (clone == null) {
                        continue;
                    }
                    Vec3 spot = spots.get(i);
                    clone.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, boss.m_146908_(), 0);
                    clone.linkClone(boss, PHASE_DURATION + 20);
                    // Each clone gets the boss's m_21233_ value for the f_22276_ attribute and the
                    // boss's current m_21223_ value, so the clones match the boss in these values.
                    clone.m_21051_(Attributes.f_22276_).m_22100_(boss.m_21233_());
                    clone.m_21153_(boss.m_21223_());
                    level.m_7967_(clone);
                    clones.add(clone);
                }
                // Trails from the old position to every spot.
                for (Vec3 spot : spots) {
                    BossEffectPacket.beam(origin.m_82520_(0, 6, 0), spot.m_82520_(0, 6, 0), 0.4F, 10, PURPLE_PARTICLE_COLOR).sendTo(level);
                    BossEffectPacket.dome(projectToGround(spot).m_82520_(0, 0.1, 0), 8F, 16, PURPLE_PARTICLE_COLOR).sendTo(level);
                    level.m_8767_(ParticleTypes.f_123789_, spot.f_82479_, spot.f_82480_ + 6, spot.f_82481_, 80, 2, 4, 2, 0.3);
                }
                BossEffectPacket.flash(10, 0x807A34F0).sendTo(level);
                playBossSound(level, SoundEvents.f_12052_, 6, 0.6F);
                boss.setState(0);
                nextSummonTick = tick + 60;
            }
            if (tick > spawnTick) {
                // After each shot the next comes 70 ticks later plus a random amount drawn with
                // bound 30, aimed at one random nearby player from above the real body.
                if (tick >= nextSummonTick) {
                    nextSummonTick = tick + 70
                            + boss.m_217043_().m_188503_(30);
                    List<ServerPlayer> players = boss.nearbyPlayers();
                    if (!players.isEmpty()) {
                        SolvaneProjectile.spawn(level, boss, players.get(boss.m_217043_().m_188503_(players.size())),
                                getUpperBodyPos().m_82520_(0, 2, 0), 6, 12F);
                    }
                }
                // The mirror breaks at 3% of the boss's m_21233_ value; with 2000 that is 60
                // damage. A break ends the attack early, and end then removes the clones.
                if (damageTaken >= boss.m_21233_() * 0.03F) {
                    playBossSound(level, SoundEvents.f_11983_, 6, 0.4F);
                    for (ServerPlayer player : boss.nearbyPlayers()) {
                        sendMessage(player, "mirror_broken", ChatFormatting.GOLD);
                    }
                    return true;
                }
                // Otherwise it ends 400 ticks after the clones appear; before spawnTick the method
                // never reports done.
                return tick >= spawnTick + PHASE_DURATION;
            }
            return false;
        }

        @Override
        void end(ServerLevel level) {
            // Runs on a break, on timeout and when forceAttack or reset cut the attack short; only
            // clones for which m_6084_ is true are dissipated, and the list is emptied afterward.
            for (SolvaneEntity clone : clones) {
                if (clone.m_6084_()) {
                    clone.dissipate(level, false);
                }
            }
            clones.clear();
        }
    }

    /**
     * Three bands of the arena floor collapse one after another, from the
     * outer edge inward, while the boss fires projectiles from the centre.
     */
    final class CollapseAttack extends Attack {
        /**
         * Each wave starts 100 ticks after the one before, at startTick, startTick + 100 and
         * startTick + 200.
         */
        static final int WAVE_SPACING = 100;
        /**
         * Warning ticks between a wave's start and the clearing of its band.
         */
        static final int WAVE_LENGTH = 60;
        /**
         * Length of the whole phase from startTick to the final clearAround and the closing
         * message.
         */
        static final int COLLAPSE_DURATION = 400;
        /**
         * Inner and outer radius pairs ordered from the edge inward, so the outer band goes first;
         * the centre inside 11 is not in any band.
         */
        private final double[][] waveRanges = {{30, 41.5}, {20, 30}, {11, 20}};
        private int startTick;

        CollapseAttack() {
            super("collapse");
        }

        @Override
        boolean isPersistent() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                // Example with multiplier 1 and no eclipse: startTick is 30, the bands clear at
                // ticks 90, 190 and 290, and the phase ends at 430.
                startTick = scaleDuration(30);
                boss.teleportTo(0.5, 205.0, 0.5);
                boss.setState(4);
                showTitle(boss.nearbyPlayers(), "collapse", ChatFormatting.RED);
                // The length covers the whole attack plus ten ticks, since startTick is added to
                // the 400-tick phase.
                broadcastTimer(startTick + COLLAPSE_DURATION + 10L);
                playBossSound(level, SoundEvents.f_215781_, 6, 0.5F);
                spawnShockwave(level, ArenaGeometry.center(), 0.6F, 80, 20);
            }
            for (int wave = 0; wave < waveRanges.length; wave++) {
                int waveStart = startTick + wave * WAVE_SPACING;
                double innerR = waveRanges[wave][0];
                double outerR = waveRanges[wave][1];
                if (tick == waveStart) {
                    BossEffectPacket.wave(ArenaGeometry.center().m_82520_(0, 0.08, 0),
                            (float) innerR, (float) outerR, WAVE_LENGTH, RED_PARTICLE_COLOR).sendTo(level);
                    playBossSound(level, SoundEvents.f_144108_, 5, 0.5F);
                }
                // The warning starts on the tick after the wave and runs every fourth tick until
                // the clear, using 24 particles at random angles and radii inside the band.
                if (tick > waveStart && tick < waveStart + WAVE_LENGTH && tick % 4 == 0) {
                    for (int i = 0; i < 24; i++) {
                        double ang = boss.m_217043_().m_188500_() * Math.PI * 2;
                        double r = innerR + boss.m_217043_().m_188500_() * (outerR - innerR);
                        double x = 0.5 + Math.cos(ang) * r;
                        double z = 0.5 + Math.sin(ang) * r;
                        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, BossRegistry.celestialNightstone.get().m_49966_()),
                                x, 200.1, z, 2, 0.3, 0.05, 0.3, 0.05);
                    }
                    playSoundAt(level, ArenaGeometry.randomRing(boss.m_217043_(), innerR, outerR),
                            SoundEvents.f_11993_, 2, 0.5F);
                }
                // Once a band's warning ends, ArenaGeometry.clearBand runs for it with its inner
                // and outer radii.
                if (tick == waveStart + WAVE_LENGTH) {
                    ArenaGeometry.clearBand(level, innerR, outerR);
                    for (int i = 0; i < 10; i++) {
                        Vec3 spot = ArenaGeometry.randomRing(boss.m_217043_(), innerR, outerR);
                        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, BossRegistry.celestialBasalt.get().m_49966_()),
                                spot.f_82479_, spot.f_82480_ - 1, spot.f_82481_, 40, 2.5, 0.8, 2.5, 0.2);
                        level.m_8767_(ParticleTypes.f_123789_, spot.f_82479_, spot.f_82480_, spot.f_82481_, 20, 2, 0.5, 2, 0.1);
                    }
                    for (int i = 0; i < 4; i++) {
                        playSoundAt(level, ArenaGeometry.randomRing(boss.m_217043_(), innerR, outerR),
                                SoundEvents.f_11913_, 3, 0.5F);
                    }
                    spawnShockwave(level, ArenaGeometry.center(), 1.1F, 80, 22);
                }
            }
            // Volleys fire when the offset from startTick leaves 40 after division by 80, stopping
            // before offset 360: at 40, 120, 200 and 280, four in all, with one projectile per
            // nearby player each time.
            if (tick > startTick && (tick - startTick) % 80 == 40 && tick < startTick + COLLAPSE_DURATION - 40) {
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    SolvaneProjectile.spawn(level, boss, player, getUpperBodyPos().m_82520_(0, 3, 0), 10, 10F);
                }
                playBossSound(level, SoundEvents.f_12558_, 3, 0.7F);
            }
            // At 400 ticks ArenaGeometry.clearAround runs around the origin with radius 42, along
            // with the gold dome and the closing message.
            if (tick == startTick + COLLAPSE_DURATION) {
                ArenaGeometry.clearAround(level, 0, 0, 42);
                BossEffectPacket.dome(ArenaGeometry.center().m_82520_(0, 0.1, 0), 42F, 30, GOLD_PARTICLE_COLOR).sendTo(level);
                level.m_8767_(ParticleTypes.f_123810_, 0.5, 200.0, 0.5, 300, 20, 0.5, 20, 0.1);
                playBossSound(level, SoundEvents.f_11739_, 6, 0.6F);
                playBossSound(level, SoundEvents.f_276532_, 6, 0.5F);
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    sendMessage(player, "collapse_over", ChatFormatting.GOLD);
                }
            }
            // Ends five ticks after the final clearAround; end then calls clearAround again.
            return tick > startTick + COLLAPSE_DURATION + 4;
        }

        @Override
        void end(ServerLevel level) {
            // Repeats the final clearAround, so an interrupted collapse leaves the same result as a
            // finished one. On a normal finish it runs a second time.
            ArenaGeometry.clearAround(level, 0, 0, 42);
        }
    }

    /**
     * Picks one of two rules ("ground" or "half") and activates it for
     * RULE_DURATION ticks: the ground rule affects every nearby player,
     * the half rule puts a guard on the boss.
     */
    final class MyruleAttack extends Attack {
        /**
         * Ticks passed to broadcastTimer or setGuard. The rule outlasts the attack, which ends
         * soon after activating it, so other attacks can start while it is in force.
         */
        static final int RULE_DURATION = 600;
        /**
         * True picks the ground rule with purple visuals, false the half rule with gold; drawn as
         * an even random boolean.
         */
        private boolean ground;
        private int activateTick;

        MyruleAttack() {
            super("myrule");
        }

        @Override
        boolean isPersistent() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                ground = boss.m_217043_().m_188499_();
                // The orbit on tick 0 lasts ten ticks past activateTick, so it overlaps the dome
                // and beam of activation.
                activateTick = scaleDuration(24);
                boss.setState(3);
                BossEffectPacket.orbit(boss, 8F, activateTick + 10,
                        ground ? PURPLE_PARTICLE_COLOR : GOLD_PARTICLE_COLOR).sendTo(level);
                showTitle(boss.nearbyPlayers(), ground ? "myrule_ground" : "myrule_half",
                        ground ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD);
                playBossSound(level, SoundEvents.f_11699_, 8, 0.45F);
                playBossSound(level, SoundEvents.f_11869_, 5, 0.5F);
            }
            if (tick == activateTick) {
                boss.setState(2);
                // Ground applies the timer to the players nearby at activation, and half calls
                // setGuard on the boss instead; both use RULE_DURATION.
                if (ground) {
                    broadcastTimer(RULE_DURATION);
                } else {
                    boss.setGuard(RULE_DURATION);
                }
                BossEffectPacket.dome(projectToGround(boss.m_20182_()).m_82520_(0, 0.1, 0), 40F, 30,
                        ground ? PURPLE_PARTICLE_COLOR : GOLD_PARTICLE_COLOR).sendTo(level);
                BossEffectPacket.beam(boss.m_20182_().m_82520_(0, 40, 0), boss.m_20182_(), 2.2F, 16,
                        ground ? PURPLE_PARTICLE_COLOR : GOLD_PARTICLE_COLOR).sendTo(level);
                spawnShockwave(level, boss.m_20182_(), 0.9F, 80, 16);
                playBossSound(level, SoundEvents.f_11700_, 8, 0.5F);
                playBossSound(level, SoundEvents.f_12090_, 5, 0.6F);
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    sendMessage(player, ground ? "myrule_ground" : "myrule_half",
                            ground ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD);
                }
            }
            // Ends seventeen ticks after activation; myrule's 900-tick cooldown in
            // pickRandomAttack is longer than the rule, so the same rule cannot be picked again
            // while it is still running.
            return tick > activateTick + 16;
        }
    }

    /** Starts a 600-tick tithe on the boss. */
    final class TitheAttack extends Attack {
        private int castTick;

        TitheAttack() {
            super("tithe");
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                // The red orbit on tick 0 lasts exactly castTick ticks and ends as the tithe
                // starts.
                castTick = scaleDuration(30);
                boss.setState(4);
                BossEffectPacket.orbit(boss, 8F, castTick, RED_PARTICLE_COLOR).sendTo(level);
                playBossSound(level, SoundEvents.f_12554_, 5, 0.5F);
                playBossSound(level, SoundEvents.f_12376_, 5, 0.5F);
            }
            if (tick == castTick) {
                // Starts a 600-tick tithe; while isTithing is true, pickRandomAttack does not
                // offer tithe again.
                boss.startTithe(600);
                showTitle(boss.nearbyPlayers(), "tithe", ChatFormatting.DARK_RED);
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    // Auras go only to players nearby at the cast, with the same 600-tick length
                    // as the tithe.
                    BossEffectPacket.aura(600, 0x70C01030).sendTo(player);
                }
                BossEffectPacket.dome(boss.m_20182_().m_82520_(0, 1, 0), 40F, 30, RED_PARTICLE_COLOR).sendTo(level);
                playBossSound(level, SoundEvents.f_11894_, 6, 0.4F);
            }
            // Ends seven ticks after the cast.
            return tick > castTick + 6;
        }
    }

    /** Pulls everyone to the center, then blasts everyone outward. */
    final class CrunchAttack extends Attack {
        private int crushTick;

        CrunchAttack() {
            super("crunch");
        }

        @Override
        boolean isPersistent() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            Vec3 center = ArenaGeometry.center();
            if (tick == 0) {
                // The wind-up never drops below 70 ticks. Example: rage turns 100 into 60, which
                // is raised to 70, and so is 48 under rage and eclipse; at normal speed it stays
                // 100.
                crushTick = Math.max(70, scaleDuration(100));
                // The boss is placed above the same centre point the pull aims at before the
                // wind-up starts.
                boss.teleportTo(0.5, 207.0, 0.5);
                boss.setState(6);
                // Start and end are the same point above the centre, and the effect lasts exactly
                // the wind-up.
                BossEffectPacket.lightning(center.m_82520_(0, 4, 0), center.m_82520_(0, 4, 0), 7.5F, crushTick, TEAL_PARTICLE_COLOR, true).sendTo(level);
                BossEffectPacket.halo(crushTick, 0x90050010).sendTo(level);
                showTitle(boss.nearbyPlayers(), "crunch", ChatFormatting.RED);
                playBossSound(level, SoundEvents.f_215772_, 6, 0.4F);
                playBossSound(level, SoundEvents.f_11738_, 6, 0.3F);
            }
            // Pull strength rises linearly from 0.03 to almost 0.09 over the wind-up and is purely
            // horizontal; players within 0.6 of the centre are not pulled, which avoids dividing
            // by a near-zero distance.
            if (tick < crushTick) {
                float progress = tick / (float) crushTick;
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    double dx = center.f_82479_ - player.m_20185_();
                    double dz = center.f_82481_ - player.m_20189_();
                    double distance = Math.hypot(dx, dz);
                    if (distance > 0.6) {
                        double pull = 0.03 + 0.06 * progress;
                        addVelocity(player, dx / distance * pull, 0, dz / distance * pull);
                    }
                }
                // Every 20 ticks a sound and a ring play, with pitch and ring start radius growing
                // with progress so the build-up is audible and visible.
                if (tick % 20 == 0) {
                    playBossSound(level, SoundEvents.f_215762_, 8, 0.5F + progress * 0.4F);
                    spawnShockwave(level, center, 0.4F + progress * 0.8F, 90, 14);
                }
                // On every other tick, 8 particles appear 26 to 44 blocks out at random heights,
                // with motion values pointing toward 4 blocks above the centre.
                if (tick % 2 == 0) {
                    for (int i = 0; i < 8; i++) {
                        double ang = boss.m_217043_().m_188500_() * Math.PI * 2;
                        double r = 26 + boss.m_217043_().m_188500_() * 18;
                        double sx = center.f_82479_ + Math.cos(ang) * r;
                        double sz = center.f_82481_ + Math.sin(ang) * r;
                        double sy = center.f_82480_ + 0.5 + boss.m_217043_().m_188500_() * 8.0;
                        level.m_8767_(ParticleTypes.f_123810_, sx, sy, sz, 0, (center.f_82479_ - sx) * 0.06, (center.f_82480_ + 4 - sy) * 0.06, (center.f_82481_ - sz) * 0.06, 1.0);
                    }
                }
            }
            if (tick == crushTick) {
                BossEffectPacket.flash(18, 0xE0E8D8FF).sendTo(level);
                BossEffectPacket.dome(center.m_82520_(0, 0.2, 0), 50F, 30, YELLOW_PARTICLE_COLOR).sendTo(level);
                BossEffectPacket.dome(center.m_82520_(0, 3, 0), 70F, 45, TEAL_PARTICLE_COLOR).sendTo(level);
                spawnShockwave(level, center, 2F, 120, 40);
                playBossSound(level, SoundEvents.f_11913_, 8, 0.5F);
                playBossSound(level, SoundEvents.f_11892_, 8, 0.4F);
                playBossSound(level, SoundEvents.f_12089_, 8, 0.5F);
                level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 3, center.f_82481_, 3, 2, 1, 2, 0);
                level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 3, center.f_82481_, 400, 1, 1, 1, 1.2);
                // Within 10 blocks horizontally a player takes 0.9 scaled damage, from 10 to 20
                // takes 0.45, and beyond that none; everyone within 26 is pushed out. Example: 15
                // blocks gives 0.45 and a push, 24 a push only, and 30 nothing.
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    double distance = horizontalDistance(player.m_20182_(), center);
                    if (distance <= 10) {
                        boss.hurtPlayer(player, SolvaneEntity.scaledDamage(player, 0.9F));
                    } else if (distance <= 20) {
                        boss.hurtPlayer(player, SolvaneEntity.scaledDamage(player, 0.45F));
                    }
                    if (distance <= 26) {
                        pushAwayFrom(player, center, 1.6, 0.8);
                    }
                }
            }
            // Ends twenty ticks after the blast.
            return tick > crushTick + 20;
        }
    }

    /**
     * Targets the player with the most damage dealt. Another player
     * standing in the beam's path takes the hit instead.
     */
    final class ExecutionAttack extends Attack {
        /**
         * Chosen on tick 0 and kept for the whole attack; the run ends early if the target dies or
         * leaves the level.
         */
        @Nullable
        private ServerPlayer target;
        private int executeTick;

        ExecutionAttack() {
            super("execution");
        }

        @Override
        boolean isPersistent() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            if (tick == 0) {
                // Example: 70 becomes 42 under rage; the red aura lasts ten ticks past the strike.
                executeTick = scaleDuration(70);
                List<ServerPlayer> players = boss.nearbyPlayers();
                // With nobody nearby the attack ends on its first tick, before target or state is
                // set.
                if (players.isEmpty()) {
                    return true;
                }
                RealmBoss realm = RealmBoss.getCurrent();
                // Starting below zero means the first player is always taken even when every
                // damage value is 0, as it is without a realm. Because the test is strict, a tie
                // keeps the player listed earlier.
                float best = -1;
                for (ServerPlayer player : players) {
                    float damage = realm == null ? 0 : realm.getDamage(player.m_20148_());
                    if (damage > best) {
                        best = damage;
                        target = player;
                    }
                }
                boss.setState(3);
                SolvaneEntity.sendTitles(target,
                        Component.m_237115_("title.elsazo.solvane.execution").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                        Component.m_237115_("subtitle.elsazo.solvane.execution").m_130940_(ChatFormatting.GRAY),
                        3, 50, 10);
                BossEffectPacket.aura(executeTick + 10, 0xC0FF1030).sendTo(target);
                BossEffectPacket.orbit(target, 2.2F, executeTick, RED_PARTICLE_COLOR).sendTo(level);
                playSoundAt(level, target.m_20182_(), SoundEvents.f_11880_, 1, 0.8F);
                for (ServerPlayer player : players) {
                    if (player != target) {
                        sendMessage(player, "execution_others", ChatFormatting.RED, target.m_5446_());
                    }
                }
            }
            if (target == null) {
                return true;
            }
            // A target for which m_6084_ is false or one in another level ends the attack without
            // a strike.
            if (!target.m_6084_() || target.m_9236_() != level) {
                return true;
            }

            if (tick < executeTick) {
                // scaleDuration never returns less than 8, so the divisor is at least 2. Example:
                // 70 gives 23, and the warning sound plays at ticks 0, 23, 46 and 69.
                if (tick % (executeTick / 3) == 0) {
                    playBossSound(level, SoundEvents.f_11699_, 8, 0.35F);
                }
                // A thin three-tick beam and ring are redrawn on every other tick so they follow
                // the target as it moves.
                if (tick % 2 == 0) {
                    BossEffectPacket.beam(getFrontPos(), target.m_146892_(), 0.08F, 3, RED_PARTICLE_COLOR).sendTo(level);
                    BossEffectPacket.orbit(projectToGround(target.m_20182_()), 1.6F, 3, RED_PARTICLE_COLOR).sendTo(level);
                }
                return false;
            }
            if (tick == executeTick) {
                boss.setState(2);
                Vec3 start = getFrontPos();
                Vec3 end = target.m_146892_();
                ServerPlayer struck = target;
                // best starts as the full beam length, so only players between the boss's front
                // point and the target can take the hit.
                double best = start.m_82554_(end);
                for (ServerPlayer player : boss.nearbyPlayers()) {
                    if (player == target) {
                        continue;
                    }
                    Vec3 chest = player.m_20182_().m_82520_(0, 1, 0);
                    // along is how far the chest lies along the beam's direction. A blocker must
                    // be ahead of the start, nearer than the current best, and within 1.3 of the
                    // segment, and of all who qualify the one nearest the boss is struck.
                    double along = chest.m_82546_(start).m_82526_(end.m_82546_(start).m_82541_());
                    if (along > 0 && along < best && distanceToSegment(chest, start, end) <= 1.3) {
                        best = along;
                        struck = player;
                    }
                }
                Vec3 sc = struck.m_146892_();
                // The drawn beam goes 8 blocks past the struck player's m_146892_ point along the
                // beam's line, so it visibly passes through them.
                Vec3 endPoint = sc.m_82549_(sc.m_82546_(start).m_82541_().m_82490_(8.0));
                // Only the struck player takes damage, 0.8 scaled to them; a target shielded by
                // someone else takes nothing.
                boss.hurtPlayer(struck, SolvaneEntity.scaledDamage(struck, 0.8F));
                BossEffectPacket.beam(start, endPoint, 1.6F, 20, RED_PARTICLE_COLOR).sendTo(level);
                BossEffectPacket.beam(start, endPoint, 0.6F, 20, YELLOW_PARTICLE_COLOR).sendTo(level);
                BossEffectPacket.dome(projectToGround(struck.m_20182_()).m_82520_(0, 0.1, 0), 6F, 14, RED_PARTICLE_COLOR).sendTo(level);
                BossEffectPacket.ring(struck.m_20182_(), 1.6F, 20F, 16).sendTo(level);
                BossEffectPacket.flash(10, 0xA0FF2040).sendTo(struck);
                playBossSound(level, SoundEvents.f_12001_, 6, 0.5F);
                playBossSound(level, SoundEvents.f_12090_, 5, 0.8F);

                // The text names only the target when the hit lands, or the blocker and the target
                // when someone stepped in.
                Component message = struck == target
                        ? Component.m_237110_("message.elsazo.solvane.execution_hit", target.m_5446_())
                        : Component.m_237110_("message.elsazo.solvane.execution_blocked", struck.m_5446_(), target.m_5446_());
                // The message goes to every player in level.m_6907_(), not only those near the
                // boss.
                for (ServerPlayer player : level.m_6907_()) {
                    player.m_213846_(message.m_6881_().m_130940_(ChatFormatting.RED));
                }
            }
            // Ends twenty ticks after the strike.
            return tick > executeTick + 20;
        }
    }

    /** Speeds up attack timings and queues three random follow-up attacks. */
    final class RageAttack extends Attack {
        RageAttack() {
            super("rage");
        }

        @Override
        boolean tick(ServerLevel level, int tick) {
            // All of rage's work happens in this single call, which returns true, so the attack
            // lasts one tick and then the queue takes over after the 8-tick gap.
            showTitle(boss.nearbyPlayers(), "rage", ChatFormatting.DARK_RED);
            BossEffectPacket.aura(60, 0xC0C01040).sendTo(level);
            spawnShockwave(level, boss.m_20182_(), 1.2F, 100, 24);
            playBossSound(level, SoundEvents.f_11894_, 8, 0.6F);
            playBossSound(level, SoundEvents.f_12363_, 6, 0.5F);
            // Lowering the multiplier makes every queued follow-up's wind-up 40% shorter via
            // scaleDuration; the manager puts it back to 1 only after the last follow-up ends.
            damageMultiplier = 0.6F;
            // Shuffling six names and taking the first three gives three different attacks; they
            // skip stage and cooldown checks, and execution can appear here even though it is
            // otherwise a stage 3 attack.
            List<String> follow = new ArrayList<>(List.of("decree", "blackstars", "mark", "starlance", "rift", "execution"));
            Collections.shuffle(follow);
            for (int i = 0; i < 3; i++) {
                Attack next = createAttack(follow.get(i));
                if (next != null) {
                    attackQueue.add(next);
                }
            }
            return true;
        }
    }
}
