/*
 * Runs the boss's attack loop. The owner calls tick once per server tick. Each call either
 * advances the running Attack through update, passing it a per-attack tick counter, or counts down
 * a cooldown and then takes the next attack from the queue or picks one at random. Each Attack
 * subclass is an inner class that reads the controller's boss, damageScale and queue, and places
 * its telegraph, impact and cleanup at fixed tick offsets from its own start. When update returns
 * true, or when startAttack or stop drops an attack, the controller calls end. Wrath fills the
 * queue with follow-up attacks and lowers damageScale, which shortens their timings through
 * scaledTicks until the queue drains.
 */
package dev.elsazo.boss.seraphiel;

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

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Picks and runs Seraphiel's attacks, one at a time, with a cooldown between them.
 *
 * <p>The supernova sets {@link ServerPlayer#invulnerableTime invulnerableTime = 0}
 * right before hurting, so its hit is not swallowed by invincibility frames.
 */
public final class AttackController {

    /**
     * Package-private colour values passed as the colour argument of the BossEffectPacket calls
     * made by the attacks below.
     */
    static final int PRIMARY_COLOR   = 0xFFFFD27F;
    static final int SECONDARY_COLOR = 0xFFFFF6E0;
    static final int ACCENT_COLOR    = 0xFFFF5A4A;
    static final int CHAIN_COLOR     = 0xFF8FE9FF;
    static final int COLLAPSE_COLOR  = 0xC0302040;
    static final int WARNING_COLOR   = 0xFFC58BFF;

    /**
     * Supplies the stage, enrage flag, random source, nearby players and position behind every
     * choice; each inner Attack reaches it through the enclosing controller.
     */
    private final SeraphielEntity boss;

    /**
     * Null between attacks; while it is non-null, tick does nothing but advance it.
     */
    @Nullable private Attack current;
    /**
     * Attacks waiting to run, filled by startAttack and WrathAttack and polled before any random
     * pick.
     */
    private final Deque<Attack> queue = new ArrayDeque<>();
    /**
     * Ticks left before the next pick; because tick pre-decrements, the start value of 60 lets the
     * first attack be chosen on the 60th call.
     */
    private int cooldown = 60;
    /**
     * Removed from the random pool in chooseNext, so chooseNext never returns the attack that ran
     * just before.
     */
    private String lastAttackId = "";
    /**
     * Despite its name this only multiplies wind-up lengths in scaledTicks; it is 0.6 while wrath
     * follow-ups run and returns to 1.0 once the queue is empty.
     */
    private float damageScale = 1.0F;
    /**
     * The value of boss.f_19797_ recorded when a supernova starts; chooseNext only offers
     * supernova once f_19797_ has moved more than 800 past it, and the large negative start keeps
     * that gate open before the first one.
     */
    private int lastSupernovaTick = -100000;

    AttackController(SeraphielEntity boss) {
        this.boss = boss;
    }

    /**
     * True only while an attack runs and its isBusy agrees; the base Attack says false,
     * LanceAttack says true from firing onward, and DiveAttack and SupernovaAttack say true for
     * their whole run.
     */
    boolean isActive() {
        return current != null && current.isBusy();
    }

    /**
     * Lists exactly the ten ids that createAttack has a case for.
     */
    public static final List<String> ATTACK_IDS = List.of("barrage", "halo", "lance", "tempest",
            "dive", "chains", "choir", "collapse", "supernova", "wrath");

    /**
     * A call either advances the running attack or works the cooldown, never both, so a newly
     * chosen attack gets its first update (tick 0) on the following call.
     */
    void tick(ServerLevel level) {
        if (current != null) {
            // The post-increment passes the value before it rises, so every attack sees 0, 1, 2,
            // ... and can key its phases on tick 0.
            if (current.update(level, current.ticks++)) {
                current.end(level);
                current = null;
                boss.setAttackState(0);
                // Queued follow-ups start 6 ticks apart; otherwise the stage cooldown applies, for
                // example 30 / 2 = 15 for an enraged stage-2 boss.
                cooldown = queue.isEmpty() ? nextCooldown() : 6;
                // Restoring the scale only on an empty queue keeps wrath's 0.6 for all three of
                // its follow-ups.
                if (queue.isEmpty()) {
                    damageScale = 1.0F;
                }
            }
            return;
        }
        // With cooldown 1 this reaches 0 and falls through; startAttack sets 0, which becomes -1
        // and also falls through on the next call.
        if (--cooldown > 0) {
            return;
        }
        // With nobody nearby the pick is deferred by 20 ticks, and this also holds back an attack
        // queued by startAttack.
        if (boss.getNearbyPlayers().isEmpty()) {
            cooldown = 20;
            return;
        }
        // Queued attacks take priority over random choices; the chosen attack first updates on the
        // next call.
        current = queue.isEmpty() ? chooseNext() : queue.poll();
        lastAttackId = current.id;
    }

    /** Replaces whatever is running and starts {@code id} on the next tick. */
    public boolean startAttack(String id) {
        // An unknown id returns before anything changes, so the running attack and the queue stay
        // as they were.
        Attack attack = createAttack(id);
        if (attack == null) {
            return false;
        }
        // The queue is cleared, and with it the shortened timings of its wrath follow-ups.
        queue.clear();
        damageScale = 1.0F;
        // The pattern match both checks and binds the ServerLevel that end needs.
        if (current != null && boss.m_9236_() instanceof ServerLevel level) {
            current.end(level); // the running attack undoes its effects before being dropped
        }
        current = null;
        // With cooldown 0 the next tick polls this attack at once, as long as players are nearby.
        queue.add(attack);
        cooldown = 0;
        return true;
    }

    /**
     * Drops the running attack after its end cleanup, empties the queue and waits 50 ticks before
     * the next pick; reset does the same.
     */
    void stop(ServerLevel level) {
        if (current != null) {
            current.end(level);
        }
        current = null;
        queue.clear();
        damageScale = 1.0F;
        cooldown = 50;
        boss.setAttackState(0);
    }

    void reset(ServerLevel level) {
        stop(level);
    }

    private int nextCooldown() {
        // Stage 1 gives 40 ticks, stage 2 gives 30, and any other stage 22; enrage halves it with
        // integer division, so 22 becomes 11.
        int base = switch (boss.getStage()) {
            case 1 -> 40;
            case 2 -> 30;
            default -> 22;
        };
        return boss.isEnraged() ? base / 2 : base;
    }

    int scaledTicks(int ticks) {
        // Example: an enraged boss during wrath scales 32 to round(32 × 0.6 × 0.8) = round(15.36)
        // = 15, and a short 8 would give 4 but is raised to the floor of 6.
        return Math.max(6, Math.round(ticks * damageScale * (boss.isEnraged() ? 0.80F : 1.0F)));
    }

    private Attack chooseNext() {
        // Stage 1 offers five attacks, stage 2 adds three, and stage 3 adds wrath and, once the
        // gate opens, two supernova entries, giving supernova 2 of 11 slots before removals.
        List<String> pool = new ArrayList<>(List.of("barrage", "halo", "lance", "tempest", "dive"));
        if (boss.getStage() >= 2) {
            pool.addAll(List.of("chains", "choir", "collapse"));
        }
        if (boss.getStage() >= 3) {
            pool.add("wrath");
            if (boss.f_19797_ - lastSupernovaTick > 800) {
                pool.add("supernova");
                pool.add("supernova"); // a bit more likely once unlocked
            }
        }
        // List.remove(Object) drops only the first match, which is enough since every other id
        // appears once.
        pool.remove(lastAttackId);
        // Chains needs two players to form a pair, so it is left out with fewer than two nearby.
        if (boss.getNearbyPlayers().size() < 2) {
            pool.remove("chains");
        }
        // After removals the pool keeps at least four entries, so the random index always has a
        // range to draw from.
        Attack next = createAttack(pool.get(boss.m_217043_().m_188503_(pool.size())));
        // Every id in the pool has a case in createAttack, so the barrage fallback only matters if
        // the two lists drift apart.
        return next == null ? new BarrageAttack() : next;
    }

    @Nullable
    private Attack createAttack(String id) {
        // Lower-casing with Locale.ROOT makes the match ignore case and the default locale, so
        // "Halo" and "HALO" both start a halo.
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "barrage" -> new BarrageAttack();
            case "halo" -> new HaloAttack();
            case "lance" -> new LanceAttack();
            case "tempest" -> new TempestAttack();
            case "dive" -> new DiveAttack();
            case "chains" -> new ChainsAttack();
            case "choir" -> new ChoirAttack();
            case "collapse" -> new CollapseAttack();
            case "supernova" -> new SupernovaAttack();
            case "wrath" -> new WrathAttack();
            default -> null;
        };
    }

    // ------------------------------------------------------------------
    // Shared effect helpers
    // ------------------------------------------------------------------

    private void playSoundAtBoss(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // The sound sits 4 blocks above the boss coordinates, in the hostile sound category.
        level.m_6263_(null, boss.m_20185_(), boss.m_20186_() + 4, boss.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    private static void playSoundAt(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private static void spawnBurst(ServerLevel level, Vec3 pos, float radius, float power, int lifetime) {
        // A thin wrapper that sends a burst with a radius, a power and a lifetime in ticks to the
        // whole level.
        BossEffectPacket.burst(pos, radius, power, lifetime).sendTo(level);
    }

    private static void spawnBeam(ServerLevel level, Vec3 from, float width, int lifetime, int color) {
        // The beam always runs straight up, from the given point to 45 blocks above it.
        BossEffectPacket.beam(from, from.m_82520_(0, 45, 0), width, lifetime, color).sendTo(level);
    }

    /**
     * Three particle layers around pos, using the arena's starfallCloud block state for the first;
     * the other two use half the count with integer division, so 30 gives 15.
     */
    private static void spawnParticles(ServerLevel level, Vec3 pos, int count, double radius) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, BossRegistry.starfallCloud.get().m_49966_()),
                pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, count, radius, 0.4, radius, 0.35);
        level.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                count / 2, radius, 0.6, radius, 0.3);
        level.m_8767_(ParticleTypes.f_123796_, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_,
                count / 2, radius * 0.8, 0.2, radius * 0.8, 0.08);
    }

    /** The given horizontal position at arena floor height (y = 200.05). */
    private static Vec3 projectToSky(Vec3 groundPos) {
        // The height is dropped and only x and z are kept, so markers and hit centres sit on the
        // floor wherever the source was.
        return new Vec3(groundPos.f_82479_, 200.05, groundPos.f_82481_);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        // Height is ignored; for example points 3 apart in x and 4 apart in z are 5 apart.
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    private static void knockBack(ServerPlayer player, Vec3 origin, double strength, double up) {
        // The push direction runs from origin to the player, flattened onto the horizontal plane.
        Vec3 away = new Vec3(player.m_20185_() - origin.f_82479_, 0, player.m_20189_() - origin.f_82481_);
        // A player within about 0.01 blocks of the origin is pushed along +x, so normalising never
        // meets a zero vector.
        Vec3 dir = away.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
        // strength scales the horizontal direction and up is given directly as the vertical
        // component.
        player.m_20334_(dir.f_82479_ * strength, up, dir.f_82481_ * strength);
        player.f_19864_ = true;
    }

    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        // Projects the point onto the segment, clamps the fraction to 0..1 and measures to that
        // nearest point.
        Vec3 segment = end.m_82546_(start);
        // Example: from (0,0,0) to (10,0,0) with point (12,3,0), t is 1.2, clamped to 1, giving a
        // distance of √13 ≈ 3.61; a zero-length segment uses t = 0 and measures to start.
        double t = segment.m_82556_() < 1e-6 ? 0 : Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / segment.m_82556_(), 0, 1);
        return point.m_82554_(start.m_82549_(segment.m_82490_(t)));
    }

    private static void sendActionBar(List<ServerPlayer> players, String key, Object... args) {
        for (ServerPlayer player : players) {
            // Each player gets the same translatable key and arguments, coloured gold, as an
            // action-bar message.
            player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static void sendTitles(List<ServerPlayer> players, String titleKey, String subtitleKey, ChatFormatting color) {
        for (ServerPlayer player : players) {
            // The timing packet, fade-in 4, stay 30 and fade-out 8 ticks, goes before the texts so
            // it governs this title.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(4, 30, 8));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(subtitleKey).m_130940_(ChatFormatting.GRAY)));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_(titleKey).m_130944_(color, ChatFormatting.BOLD)));
        }
    }

    private Vec3 bossCenter() {
        // A point at 0.76 of the boss's height above its feet; the lance fires from it and the
        // supernova checks cover from it.
        return boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.76, 0);
    }

    // ==================================================================
    // Attack lifecycle
    // ==================================================================

    abstract static class Attack {
        final String id;
        /**
         * Only the controller's tick increments this; subclasses read it, as LanceAttack.isBusy
         * does.
         */
        int ticks;

        Attack(String id) {
            this.id = id;
        }

        /** @return {@code true} when the attack is finished */
        abstract boolean update(ServerLevel level, int tick);

        void end(ServerLevel level) {
        }

        /** Reported by {@link AttackController#isActive()}. */
        boolean isBusy() {
            return false;
        }
    }

    // ==================================================================
    // 1 — Barrage
    // ==================================================================

    final class BarrageAttack extends Attack {
        private final List<Vec3> spots = new ArrayList<>();
        private int impactsAt;

        BarrageAttack() {
            super("barrage");
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            // 16 impacts in stage 1 and 24 from stage 2; the value is recomputed each tick but
            // only tick 0 uses it to fill spots.
            int count = boss.getStage() == 1 ? 16 : 24;
            if (tick == 0) {
                impactsAt = scaledTicks(32);
                boss.setAttackState(1);
                List<ServerPlayer> players = new ArrayList<>(boss.getNearbyPlayers());
                Collections.shuffle(players);
                // At most count / 3 spots land under players (5 of 16, or 8 of 24); the shuffle
                // varies which players are chosen, and the rest come from ArenaGeometry.randomRing
                // with bounds 0 and 38.
                for (int i = 0; i < players.size() && spots.size() < count / 3; i++) {
                    spots.add(projectToSky(players.get(i).m_20182_()));
                }
                while (spots.size() < count) {
                    spots.add(projectToSky(ArenaGeometry.randomRing(boss.m_217043_(), 0, 38.0)));
                }
                for (Vec3 spot : spots) {
                    // The marker lasts impactsAt + 24 ticks, past the last staggered impact at
                    // impactsAt + 21.
                    BossEffectPacket.burst(spot, 2.8F, impactsAt + 24, PRIMARY_COLOR).sendTo(level);
                }
                BossEffectPacket.burst(boss, 6.0F, impactsAt, PRIMARY_COLOR).sendTo(level);
                playSoundAtBoss(level, SoundEvents.f_276532_, 5.0F, 0.5F);
                playSoundAtBoss(level, SoundEvents.f_11739_, 5.0F, 0.6F);
            }
            for (int i = 0; i < spots.size(); i++) {
                // Impacts are spread over 22 ticks in list order; with 24 spots, spot 23 lands at
                // impactsAt + 506 / 24 = impactsAt + 21.
                int impactAt = impactsAt + (i * 22) / spots.size();
                Vec3 spot = spots.get(i);
                // Each spot is warned 10 ticks before it lands; impactsAt is at least 15 even when
                // fully shortened, so the warning never falls before tick 0.
                if (tick == impactAt - 10) {
                    BossEffectPacket.point(spot, 10, SECONDARY_COLOR).sendTo(level);
                    playSoundAt(level, spot.m_82520_(0, 20, 0), SoundEvents.f_11932_, 3.0F, 0.5F);
                }
                if (tick == impactAt) {
                    boss.setAttackState(2);
                    level.m_8767_(ParticleTypes.f_123747_, spot.f_82479_, spot.f_82480_ + 0.5, spot.f_82481_, 1, 0, 0, 0, 0);
                    BossEffectPacket.ring(spot.m_82520_(0, 0.1, 0), 5.0F, 12, PRIMARY_COLOR).sendTo(level);
                    spawnParticles(level, spot, 30, 1.2);
                    spawnBurst(level, spot, 0.55F, 14.0F, 10);
                    playSoundAt(level, spot, SoundEvents.f_11913_, 2.5F, 0.9F + boss.m_217043_().m_188501_() * 0.4F);
                    playSoundAt(level, spot, SoundEvents.f_11930_, 3.0F, 0.6F);
                    for (ServerPlayer player : boss.getNearbyPlayers()) {
                        // Only players within 2.8 blocks horizontally and below y = 203 are hit,
                        // so anyone at least 3 blocks above the floor escapes.
                        if (horizontalDistance(player.m_20182_(), spot) <= 2.8
                                && player.m_20186_() < 203.0) {
                            boss.hurtPlayer(player, 10.0F);
                            knockBack(player, spot, 0.9, 0.6);
                        }
                    }
                }
            }
            // Ends at impactsAt + 27, a few ticks after the last impact.
            return tick > impactsAt + 26;
        }
    }

    // ==================================================================
    // 2 — Halo
    // ==================================================================

    final class HaloAttack extends Attack {
        private int emitAt;
        private Vec3 center;
        /**
         * Each player is hurt at most once per halo.
         */
        private final Set<UUID> struck = new HashSet<>();

        HaloAttack() {
            super("halo");
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                emitAt = scaledTicks(22);
                boss.setAttackState(1);
                BossEffectPacket.burst(boss, 7.0F, emitAt, PRIMARY_COLOR).sendTo(level);
                playSoundAtBoss(level, SoundEvents.f_11739_, 5.0F, 1.8F);
                playSoundAtBoss(level, SoundEvents.f_12521_, 3.0F, 1.6F);
                level.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 7, boss.m_20189_(),
                        60, 2.5, 1.5, 2.5, 0.05);
            }
            if (tick == emitAt) {
                // The centre is fixed where the boss stands at emit time, so moving afterwards
                // does not shift the wave.
                center = projectToSky(boss.m_20182_());
                boss.setAttackState(2);
                BossEffectPacket.ring(center.m_82520_(0, 0.2, 0), 48.0F, 2.2F, 38, PRIMARY_COLOR).sendTo(level);
                BossEffectPacket.ring(center.m_82520_(0, 0.1, 0), 48.0F, 38, SECONDARY_COLOR).sendTo(level);
                spawnBurst(level, center, 0.45F, 40.0F, 12);
                playSoundAtBoss(level, SoundEvents.f_12519_, 5.0F, 0.9F);
                playSoundAtBoss(level, SoundEvents.f_12317_, 5.0F, 0.5F);
            }
            if (tick >= emitAt && center != null) {
                // The wavefront grows 1.25 blocks per tick and reaches 47.5 at emitAt + 38,
                // matching the 48-block ring visual.
                double radius = (tick - emitAt) * 1.25;
                for (ServerPlayer player : boss.getNearbyPlayers()) {
                    if (struck.contains(player.m_20148_())) {
                        continue;
                    }
                    // A hit needs a horizontal distance within 1.4 of the wavefront and feet less
                    // than 0.9 above y = 200, so being high enough at the right moment dodges it;
                    // at emitAt itself anyone within 1.4 of the centre is hit.
                    if (Math.abs(horizontalDistance(player.m_20182_(), center) - radius) < 1.4
                            && player.m_20186_() - 200.0 < 0.9) {
                        struck.add(player.m_20148_());
                        boss.hurtPlayer(player, 14.0F);
                        spawnBurst(level, player.m_20182_(), 0.6F, 3.0F, 8);
                        level.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 1,
                                player.m_20189_(), 20, 0.4, 0.4, 0.4, 0.3);
                    }
                }
            }
            // Ends at emitAt + 39, after the front's last step.
            return tick > emitAt + 38;
        }
    }

    // ==================================================================
    // 3 — Lance
    // ==================================================================

    final class LanceAttack extends Attack {
        private int fireAt;
        /**
         * Replaced in the middle of the attack if it dies or leaves the level.
         */
        @Nullable private ServerPlayer target;
        /**
         * The aim point; it copies the target during the wind-up and chases it at a capped speed
         * once firing.
         */
        private Vec3 currentTarget;
        /**
         * The earliest tick at which each player may be hurt again; the default 0 lets first
         * contact hit at once, and later hits come at most every 10 ticks.
         */
        private final Map<UUID, Integer> nextHitTick = new HashMap<>();

        LanceAttack() {
            super("lance");
        }

        @Override
        boolean isBusy() {
            // fireAt is 0 until the first update and at least 6 after it, so this is false during
            // the wind-up and true from firing onward.
            return ticks >= fireAt && fireAt > 0;
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                fireAt = scaledTicks(32);
                List<ServerPlayer> players = boss.getNearbyPlayers();
                // With nobody nearby the attack ends at tick 0 before any effect or state change.
                if (players.isEmpty()) {
                    return true;
                }
                target = players.get(boss.m_217043_().m_188503_(players.size()));
                currentTarget = target.m_146892_();
                boss.setAttackState(1);
                playSoundAtBoss(level, SoundEvents.f_11737_, 5.0F, 1.5F);
                playSoundAtBoss(level, SoundEvents.f_11880_, 1.5F, 1.3F);
                target.m_5661_(Component.m_237115_("message.elsazo.seraphiel.lance").m_130940_(ChatFormatting.RED), true);
                BossEffectPacket.aura(fireAt + 64, 0xB0FF2A20).sendTo(target);
            }
            // When the target is gone the first nearby player takes its place, and with nobody
            // left the attack ends.
            if (target == null || !target.m_6084_() || target.m_9236_() != level) {
                List<ServerPlayer> players = boss.getNearbyPlayers();
                if (players.isEmpty()) {
                    return true;
                }
                target = players.get(0);
            }
            Vec3 muzzle = bossCenter();

            if (tick < fireAt) {
                // Track the target, telegraphed by a thin beam and a floor marker.
                currentTarget = target.m_146892_();
                if (tick % 2 == 0) {
                    BossEffectPacket.beam(muzzle, currentTarget, 0.07F, 3, ACCENT_COLOR).sendTo(level);
                    BossEffectPacket.burst(projectToSky(target.m_20182_()), 1.4F, 3, ACCENT_COLOR).sendTo(level);
                }
                return false;
            }
            if (tick == fireAt) {
                boss.setAttackState(2);
                playSoundAtBoss(level, SoundEvents.f_12001_, 5.0F, 0.6F);
                playSoundAtBoss(level, SoundEvents.f_11736_, 5.0F, 1.8F);
                playSoundAtBoss(level, SoundEvents.f_12090_, 2.5F, 1.6F);
                spawnBurst(level, muzzle, 0.5F, 60.0F, 10);
            }

            // Sweep towards the (moving) target by at most 0.35 blocks per tick.
            Vec3 sweep = target.m_146892_().m_82546_(currentTarget);
            double sweepLength = sweep.m_82553_();
            // Example: a target 1 block from the aim point is caught up in three ticks (0.35,
            // 0.35, then the remaining 0.30).
            if (sweepLength > 0.35) {
                sweep = sweep.m_82490_(0.35 / sweepLength);
            }
            currentTarget = currentTarget.m_82549_(sweep);

            Vec3 beamEnd = currentTarget.m_82546_(muzzle);
            // The beam extends 80 blocks from the muzzle through the aim point; if the aim point
            // is on the muzzle, it ends there so no zero vector is normalised.
            beamEnd = beamEnd.m_82556_() < 1e-4 ? currentTarget
                    : muzzle.m_82549_(beamEnd.m_82541_().m_82490_(80));

            if (tick % 2 == 0) {
                BossEffectPacket.beam(muzzle, beamEnd, 1.1F, 3, SECONDARY_COLOR).sendTo(level);
                BossEffectPacket.beam(muzzle, beamEnd, 0.45F, 3, PRIMARY_COLOR).sendTo(level);
                // Marks on the floor below the aim point.
                Vec3 floorSpot = projectToSky(currentTarget);
                level.m_8767_(ParticleTypes.f_123745_, floorSpot.f_82479_, floorSpot.f_82480_ + 0.1,
                        floorSpot.f_82481_, 6, 0.5, 0.05, 0.5, 0.02);
                level.m_8767_(ParticleTypes.f_123810_, currentTarget.f_82479_, currentTarget.f_82480_,
                        currentTarget.f_82481_, 4, 0.3, 0.3, 0.3, 0.08);
            }
            if (tick % 10 == 0) {
                BossEffectPacket.burst(target.m_20182_(), 0.35F, 6.0F, 10).sendTo(target); // sent only to the target
                playSoundAt(level, currentTarget, SoundEvents.f_11737_, 2.0F, 2.0F);
            }

            for (ServerPlayer player : boss.getNearbyPlayers()) {
                // The test runs against the whole 80-block segment, 0.9 above each player's feet,
                // so anyone on the line is hit, not only the target.
                if (distanceToSegment(player.m_20182_().m_82520_(0, 0.9, 0), muzzle, beamEnd) < 1.4
                        && nextHitTick.getOrDefault(player.m_20148_(), 0) <= tick) {
                    nextHitTick.put(player.m_20148_(), tick + 10);
                    boss.hurtPlayer(player, 6.0F);
                    level.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 1,
                            player.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
                }
            }
            // The beam runs from fireAt to fireAt + 60 and the attack ends a tick later; staying
            // in it costs 6 damage every 10 ticks.
            return tick > fireAt + 60;
        }
    }

    // ==================================================================
    // 4 — Tempest
    // ==================================================================

    final class TempestAttack extends Attack {
        private int castAt;

        TempestAttack() {
            super("tempest");
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                castAt = scaledTicks(24);
                boss.setAttackState(3);
                playSoundAtBoss(level, SoundEvents.f_11893_, 6.0F, 0.5F);
                playSoundAtBoss(level, SoundEvents.f_11886_, 3.0F, 0.6F);
            }
            // Every third tick before the cast, 16 particles appear at a random angle, 12 to 30
            // blocks out and 201 to 205 high, with (-cos, -sin) passed as the inward direction.
            if (tick < castAt && tick % 3 == 0) {
                // Particles drawn in towards the boss from all around.
                for (int i = 0; i < 16; i++) {
                    double angle = boss.m_217043_().m_188500_() * Math.PI * 2;
                    double radius = 12 + boss.m_217043_().m_188500_() * 18.0;
                    double x = boss.m_20185_() + Math.cos(angle) * radius;
                    double z = boss.m_20189_() + Math.sin(angle) * radius;
                    level.m_8767_(ParticleTypes.f_123796_, x, 201.0 + boss.m_217043_().m_188500_() * 4,
                            z, 0, -Math.cos(angle), 0.05, -Math.sin(angle), 0.6);
                }
            }
            if (tick == castAt) {
                Vec3 center = projectToSky(boss.m_20182_());
                BossEffectPacket.ring(center.m_82520_(0, 0.3, 0), 50.0F, 20, SECONDARY_COLOR).sendTo(level);
                BossEffectPacket.ring(center.m_82520_(0, 3.0, 0), 40.0F, 26, PRIMARY_COLOR).sendTo(level);
                BossEffectPacket.spiral(5, 0x40FFFFFF).sendTo(level);
                spawnBurst(level, center, 1.0F, 55.0F, 20);
                playSoundAtBoss(level, SoundEvents.f_12230_, 6.0F, 0.4F);
                playSoundAtBoss(level, SoundEvents.f_11893_, 6.0F, 0.8F);
                playSoundAtBoss(level, SoundEvents.f_12558_, 4.0F, 0.5F);
                // Outward ring of particles around the boss.
                for (int i = 0; i < 90; i++) {
                    // 90 evenly spaced particles, 4 degrees apart, 3 blocks from the boss, each
                    // given its outward direction.
                    double angle = i * Math.PI * 2 / 90.0;
                    level.m_8767_(ParticleTypes.f_123796_, boss.m_20185_() + Math.cos(angle) * 3.0, 201.5,
                            boss.m_20189_() + Math.sin(angle) * 3.0, 0, Math.cos(angle), 0.02, Math.sin(angle), 1.4);
                }
                // Everyone within 50 blocks is hurt and knocked away.
                for (ServerPlayer player : boss.getNearbyPlayers()) {
                    // The push is 3.4 away from the boss's position with a lift of 0.6, after 4
                    // damage.
                    if (player.m_20270_(boss) < 50.0F) {
                        boss.hurtPlayer(player, 4.0F);
                        knockBack(player, boss.m_20182_(), 3.4, 0.6);
                    }
                }
            }
            // Ends 11 ticks after the cast.
            return tick > castAt + 10;
        }
    }

    // ==================================================================
    // 5 — Dive
    // ==================================================================

    final class DiveAttack extends Attack {
        private int diveAt;
        /**
         * Stays null until tick 10 locks it; if nobody is nearby then, the attack ends instead.
         */
        private Vec3 swapSpot;

        DiveAttack() {
            super("dive");
        }

        @Override
        boolean isBusy() {
            // The whole dive counts as busy, from the wind-up to the rise.
            return true;
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                diveAt = scaledTicks(26);
                level.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 4, boss.m_20189_(),
                        150, 2.0, 4.0, 2.0, 0.3);
                BossEffectPacket.spiral(4, 0x50FFFFFF).sendTo(level);
                playSoundAtBoss(level, SoundEvents.f_11852_, 5.0F, 0.5F);
                playSoundAtBoss(level, SoundEvents.f_11738_, 5.0F, 1.2F);
                // The shield stays on until landAt; end also turns it off, so an interrupted dive
                // does not leave the boss shielded.
                boss.setShielded(true);
            }
            if (tick == 10) {
                // Lock the spot under the player with the most players within 8 blocks.
                List<ServerPlayer> players = boss.getNearbyPlayers();
                if (players.isEmpty()) {
                    return true;
                }
                ServerPlayer best = players.get(0);
                // Starting at -1 lets the first candidate's score replace it; the strict > keeps
                // the first of equal clusters.
                int bestCluster = -1;
                for (ServerPlayer candidate : players) {
                    int cluster = 0;
                    for (ServerPlayer other : players) {
                        // A squared distance below 64 means within 8 blocks, and each candidate
                        // counts itself. Example: A and B 5 apart with C far away score 2, 2 and
                        // 1, so A is chosen.
                        if (other.m_20280_(candidate) < 64) {
                            cluster++;
                        }
                    }
                    if (cluster > bestCluster) {
                        bestCluster = cluster;
                        best = candidate;
                    }
                }
                swapSpot = projectToSky(best.m_20182_());
                // The marker starts at tick 10 and lasts diveAt + 8 ticks, until landAt + 8, just
                // past the impact at landAt + 7.
                BossEffectPacket.burst(swapSpot, 6.5F, diveAt + 8, ACCENT_COLOR).sendTo(level);
                spawnBeam(level, swapSpot, 1.6F, diveAt + 8, ACCENT_COLOR);
                playSoundAt(level, swapSpot, SoundEvents.f_11739_, 4.0F, 0.5F);
                playSoundAt(level, swapSpot, SoundEvents.f_215772_, 3.0F, 0.8F);
            }
            // Only true before tick 10 has run, when this keeps the attack going by returning
            // false.
            if (swapSpot == null) {
                return tick > 10;
            }
            // Example: diveAt 26 gives the reappearance at 36, the impact at 43, the rise through
            // 63 and the end at 64.
            int landAt = 10 + diveAt;
            if (tick == landAt) {
                // Reappear 22 blocks above the marked spot.
                boss.relocate(swapSpot.f_82479_, swapSpot.f_82480_ + 22.0, swapSpot.f_82481_);
                boss.setShielded(false);
                boss.setAttackState(2);
                playSoundAtBoss(level, SoundEvents.f_11894_, 5.0F, 1.4F);
            }
            if (tick > landAt && tick <= landAt + 7) {
                // Plunge down over seven ticks.
                boss.relocate(swapSpot.f_82479_, swapSpot.f_82480_ + 22.0 - (tick - landAt) * 3.1, swapSpot.f_82481_);
                level.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 6, boss.m_20189_(),
                        12, 1.5, 3.0, 1.5, 0.05);
            }
            if (tick == landAt + 7) {
                // Impact.
                BossEffectPacket.ring(swapSpot.m_82520_(0, 0.2, 0), 14.0F, 16, PRIMARY_COLOR).sendTo(level);
                BossEffectPacket.ring(swapSpot.m_82520_(0, 0.4, 0), 26.0F, 24, SECONDARY_COLOR).sendTo(level);
                BossEffectPacket.spiral(6, 0x70FFFFFF).sendTo(level);
                spawnBurst(level, swapSpot, 1.6F, 60.0F, 26);
                level.m_8767_(ParticleTypes.f_123812_, swapSpot.f_82479_, swapSpot.f_82480_ + 0.5, swapSpot.f_82481_, 2, 1.0, 0, 1.0, 0);
                spawnParticles(level, swapSpot, 120, 3.0);
                playSoundAt(level, swapSpot, SoundEvents.f_11913_, 6.0F, 0.6F);
                playSoundAt(level, swapSpot, SoundEvents.f_215771_, 5.0F, 1.2F);
                playSoundAt(level, swapSpot, SoundEvents.f_12090_, 4.0F, 0.7F);
                // Shockwave: heavier damage within 5 blocks, lighter up to 9.
                for (ServerPlayer player : boss.getNearbyPlayers()) {
                    double distance = horizontalDistance(player.m_20182_(), swapSpot);
                    // Players more than 6 blocks above or below the spot are not hit, however
                    // close they are horizontally.
                    if (distance <= 9.0 && Math.abs(player.m_20186_() - swapSpot.f_82480_) < 6.0) {
                        boss.hurtPlayer(player, distance <= 5.0 ? 16.0F : 8.0F);
                        knockBack(player, swapSpot, 1.8, 0.7);
                    }
                }
            }
            if (tick > landAt + 7 && tick <= landAt + 27) {
                // Slowly rise back up.
                boss.relocate(swapSpot.f_82479_, boss.m_20186_() + 0.2, swapSpot.f_82481_);
            }
            return tick > landAt + 27;
        }

        @Override
        void end(ServerLevel level) {
            boss.setShielded(false);
        }
    }

    // ==================================================================
    // 6 — Chains
    // ==================================================================

    final class ChainsAttack extends Attack {
        /**
         * Each array holds the two players of one chain; a pair is dropped when it snaps or either
         * player becomes invalid.
         */
        private final List<ServerPlayer[]> pairs = new ArrayList<>();
        private static final int DURATION_TICKS = 160;

        ChainsAttack() {
            super("chains");
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                List<ServerPlayer> players = new ArrayList<>(boss.getNearbyPlayers());
                Collections.shuffle(players);
                // Consecutive shuffled players are paired, up to three pairs (six players); with
                // five players one stays unchained.
                for (int i = 0; i + 1 < players.size() && pairs.size() < 3; i += 2) {
                    ServerPlayer a = players.get(i);
                    ServerPlayer b = players.get(i + 1);
                    pairs.add(new ServerPlayer[]{a, b});
                    BossEffectPacket.link(a, b, DURATION_TICKS, CHAIN_COLOR).sendTo(level);
                    for (ServerPlayer linked : new ServerPlayer[]{a, b}) {
                        BossEffectPacket.aura(DURATION_TICKS, 0x9040E0FF).sendTo(linked);
                        BossEffectPacket.burst(linked.m_20182_(), 0.4F, 4.0F, 10).sendTo(linked);
                    }
                    a.m_5661_(Component.m_237110_("message.elsazo.seraphiel.chained", b.m_5446_()).m_130940_(ChatFormatting.AQUA), true);
                    b.m_5661_(Component.m_237110_("message.elsazo.seraphiel.chained", a.m_5446_()).m_130940_(ChatFormatting.AQUA), true);
                }
                // Fewer than two players give no pairs, and the attack ends at tick 0 before any
                // sound or state change.
                if (pairs.isEmpty()) {
                    return true;
                }
                boss.setAttackState(4);
                playSoundAtBoss(level, SoundEvents.f_11745_, 6.0F, 0.5F);
                playSoundAtBoss(level, SoundEvents.f_11739_, 4.0F, 1.2F);
                playSoundAtBoss(level, SoundEvents.f_11669_, 2.0F, 0.5F);
            }
            // This runs every tick from tick 0; a snapped pair is removed in the same pass, so
            // each chain can deal its 16 damage only once.
            pairs.removeIf(pair -> {
                ServerPlayer a = pair[0];
                ServerPlayer b = pair[1];
                if (!a.m_6084_() || !b.m_6084_() || a.m_9236_() != level || b.m_9236_() != level) {
                    return true; // a player died or left the level
                }
                if (a.m_20270_(b) > 8.0F) {
                    // The chain snaps when the pair is more than 8 blocks apart.
                    boss.hurtPlayer(a, 16.0F);
                    boss.hurtPlayer(b, 16.0F);
                    // The snap effects appear at the pair's midpoint, one block up.
                    Vec3 spot = a.m_20182_().m_82549_(b.m_20182_()).m_82490_(0.5).m_82520_(0, 1, 0);
                    level.m_8767_(ParticleTypes.f_123797_, spot.f_82479_, spot.f_82480_, spot.f_82481_, 60, 1.5, 0.8, 1.5, 0.5);
                    level.m_8767_(ParticleTypes.f_175830_, spot.f_82479_, spot.f_82480_, spot.f_82481_, 40, 1.0, 0.5, 1.0, 0.4);
                    playSoundAt(level, spot, SoundEvents.f_11794_, 4.0F, 0.5F);
                    playSoundAt(level, spot, SoundEvents.f_11668_, 1.5F, 1.2F);
                    spawnBurst(level, spot, 0.9F, 8.0F, 14);
                    BossEffectPacket.link(a, b, 0, CHAIN_COLOR).sendTo(level); // snap the VFX now
                    return true;
                }
                return false;
            });
            // The attack ends at 160 ticks or when every pair has snapped or gone; pairs that last
            // the full time take no damage.
            return tick >= DURATION_TICKS || pairs.isEmpty();
        }
    }

    // ==================================================================
    // 7 — Choir
    // ==================================================================

    final class ChoirAttack extends Attack {
        ChoirAttack() {
            super("choir");
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                // No new minions while three or more are alive; otherwise top up to six.
                long warden = level.m_143280_(BossRegistry.starWardenEntity.get(), Entity::m_6084_).size();
                // Example: no living minions spawn six, two spawn four, and three or more spawn
                // none.
                int count = warden >= 3 ? 0 : (int) (6L - warden);
                // A random start angle; minions are spread 2π / count apart on an 18-block circle
                // around (0.5, 0.5) at y 204, so the arena centre is used, not the boss position.
                double base = boss.m_217043_().m_188500_() * Math.PI * 2;
                for (int i = 0; i < count; i++) {
                    SeraphielBoss minion = BossRegistry.starWardenEntity.get().m_20615_(level);
                    // A failed creation is skipped but its angle slot is not reused, which leaves
                    // a gap in the circle.
                    if (minion == null) {
                        continue;
                    }
                    double angle = base + i * Math.PI * 2 / count;
                    Vec3 spawnPos = new Vec3(0.5 + Math.cos(angle) * 18.0, 204.0,
                            0.5 + Math.sin(angle) * 18.0);
                    minion.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0);
                    minion.setTarget(boss, angle);
                    level.m_7967_(minion);
                    spawnBeam(level, projectToSky(spawnPos), 0.9F, 30, CHAIN_COLOR);
                    level.m_8767_(ParticleTypes.f_123810_, spawnPos.f_82479_, spawnPos.f_82480_ + 1, spawnPos.f_82481_,
                            50, 0.5, 1.2, 0.5, 0.15);
                }
                boss.setAttackState(4);
                playSoundAtBoss(level, SoundEvents.f_215670_, 6.0F, 0.5F);
                playSoundAtBoss(level, SoundEvents.f_11736_, 5.0F, 1.4F);
                playSoundAtBoss(level, SoundEvents.f_144243_, 6.0F, 0.5F);
                // The sounds and attack state play whatever the count; the message and burst only
                // appear when something spawned.
                if (count > 0) {
                    sendActionBar(boss.getNearbyPlayers(), "message.elsazo.seraphiel.choir");
                    spawnBurst(level, boss.m_20182_(), 0.35F, 60.0F, 12);
                }
            }
            // Ends at tick 21.
            return tick > 20;
        }
    }

    // ==================================================================
    // 8 — Collapse
    // ==================================================================

    final class CollapseAttack extends Attack {
        /**
         * Three random floor points from ArenaGeometry.randomRing with bounds 0 and 33.
         */
        private final List<Vec3> zones = new ArrayList<>();
        private int collapseAt;
        /**
         * Set when blocks are removed and cleared by end, so the restore at collapseAt + 100 and
         * the controller's later end call act only once.
         */
        private boolean collapsed;

        CollapseAttack() {
            super("collapse");
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                collapseAt = scaledTicks(32);
                for (int i = 0; i < 3; i++) {
                    zones.add(projectToSky(ArenaGeometry.randomRing(boss.m_217043_(), 0, 33.0)));
                }
                for (Vec3 zone : zones) {
                    BossEffectPacket.burst(zone, 6.0F, collapseAt, COLLAPSE_COLOR).sendTo(level);
                }
                boss.setAttackState(1);
                playSoundAtBoss(level, SoundEvents.f_11726_, 5.0F, 0.5F);
                // The burst's lifetime is collapseAt, so it lasts exactly through the warning
                // phase.
                spawnBurst(level, boss.m_20182_(), 0.3F, 60.0F, collapseAt);
            }
            // During the warning, every fourth tick adds particles and a sound at each zone.
            if (tick < collapseAt && tick % 4 == 0) {
                for (Vec3 zone : zones) {
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, BossRegistry.starfallCloud.get().m_49966_()),
                            zone.f_82479_, zone.f_82480_ + 0.1, zone.f_82481_, 10, 3.0, 0.05, 3.0, 0.1);
                    playSoundAt(level, zone, SoundEvents.f_11985_, 1.5F, 0.5F);
                }
            }
            if (tick == collapseAt) {
                collapsed = true;
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                for (Vec3 zone : zones) {
                    int bx = Mth.m_14107_(zone.f_82479_);
                    int bz = Mth.m_14107_(zone.f_82481_);
                    // The 13 × 13 square around each zone is cut down to a disk by skipping cells
                    // whose centres lie more than 6 blocks from the zone.
                    for (int x = bx - 6; x <= bx + 6; x++) {
                        for (int z = bz - 6; z <= bz + 6; z++) {
                            if (Math.hypot(x + 0.5 - zone.f_82479_, z + 0.5 - zone.f_82481_) > 6.0) {
                                continue;
                            }
                            // The six layers from y = 194 to 199 under the floor height; only
                            // blocks that ArenaGeometry.isArenaBlock accepts are removed.
                            for (int y = 194; y < 200; y++) {
                                // m_122178_ moves the shared mutable pos in place, and the next
                                // line reuses that same pos.
                                if (ArenaGeometry.isArenaBlock(level.m_8055_(pos.m_122178_(x, y, z)))) {
                                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2); // flag 2: no neighbour updates
                                }
                            }
                        }
                    }
                    spawnParticles(level, zone, 80, 3.5);
                    playSoundAt(level, zone, SoundEvents.f_11983_, 4.0F, 0.4F);
                    playSoundAt(level, zone, SoundEvents.f_11913_, 2.0F, 0.5F);
                }
                spawnBurst(level, boss.m_20182_(), 0.9F, 60.0F, 18);
            }
            if (tick == collapseAt + 100) {
                // The restore runs 100 ticks after the collapse, one tick before the attack
                // reports done.
                end(level);
            }
            return tick > collapseAt + 100;
        }

        @Override
        void end(ServerLevel level) {
            if (collapsed) {
                for (Vec3 zone : zones) {
                    // Each zone's block column is passed with radius 7, one more than the removal
                    // radius of 6.
                    ArenaGeometry.clearAround(level, Mth.m_14107_(zone.f_82479_), Mth.m_14107_(zone.f_82481_), 7);
                    level.m_8767_(ParticleTypes.f_123796_, zone.f_82479_, zone.f_82480_, zone.f_82481_, 40, 3, 0.2, 3, 0.02);
                }
                collapsed = false;
            }
        }
    }

    // ==================================================================
    // 9 — Supernova
    // ==================================================================

    final class SupernovaAttack extends Attack {
        /**
         * Four 2 × 2 footprints at y 200; end clears the list, so a second end call finds nothing
         * left to remove.
         */
        private final List<BlockPos> pillarBases = new ArrayList<>();
        private int detonateAt;

        SupernovaAttack() {
            super("supernova");
        }

        @Override
        boolean isBusy() {
            return true;
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                // 120 ticks, or round(120 × 0.8) = 96 when enraged.
                detonateAt = scaledTicks(120);
                // Recording the start closes chooseNext's 800-tick supernova gate.
                lastSupernovaTick = boss.f_19797_;
                double startAngle = boss.m_217043_().m_188500_() * Math.PI * 2;
                for (int i = 0; i < 4; i++) {
                    double angle = startAngle + i * Math.PI / 2;
                    // The four bases are 90 degrees apart on a 17-block circle around (0.5, 0.5)
                    // at y 200.
                    pillarBases.add(BlockPos.m_274561_(0.5 + Math.cos(angle) * 17.0,
                            200.0, 0.5 + Math.sin(angle) * 17.0));
                }
                boss.setAttackState(4);
                BossEffectPacket.burst(boss, 16.0F, detonateAt, SECONDARY_COLOR).sendTo(level);
                BossEffectPacket.ring(detonateAt, 0xD0000000).sendTo(level);
                playSoundAtBoss(level, SoundEvents.f_11736_, 6.0F, 0.5F);
                playSoundAtBoss(level, SoundEvents.f_12563_, 4.0F, 1.6F);
                sendTitles(boss.getNearbyPlayers(), "title.elsazo.seraphiel.supernova",
                        "subtitle.elsazo.seraphiel.supernova", ChatFormatting.RED);
                sendActionBar(boss.getNearbyPlayers(), "message.elsazo.seraphiel.supernova");
            }

            // Levitate to the centre over one second.
            if (tick < 20) {
                // The start is re-read each tick and tick / 20 of the remaining gap is closed, so
                // the move eases in; tick 0 does not move, and by tick 19 the boss is very close
                // to (0.5, 212, 0.5).
                boss.relocate(Mth.m_14139_(tick / 20.0, boss.m_20185_(), 0.5),
                        Mth.m_14139_(tick / 20.0, boss.m_20186_(), 212.0),
                        Mth.m_14139_(tick / 20.0, boss.m_20189_(), 0.5));
            }

            // Four 2x2 crystal pillars rise six blocks out of the floor.
            if (tick < 18 && tick % 3 == 0) {
                // Ticks 0, 3, ..., 15 give layers 0 to 5, the six blocks of each pillar.
                int layer = tick / 3;
                for (BlockPos base : pillarBases) {
                    for (int dx = 0; dx < 2; dx++) {
                        for (int dz = 0; dz < 2; dz++) {
                            BlockPos pos = base.m_7918_(dx, layer, dz);
                            // Only positions that pass m_60795_ are filled, so blocks already
                            // there are not replaced.
                            if (level.m_8055_(pos).m_60795_()) {
                                level.m_7731_(pos, BossRegistry.starfallCrystal.get().m_49966_(), 3);
                            }
                        }
                    }
                    level.m_5594_(null, base, SoundEvents.f_144053_, SoundSource.HOSTILE, 3.0F, 0.6F + layer * 0.1F);
                    level.m_8767_(ParticleTypes.f_123810_, base.m_123341_() + 1, base.m_123342_() + layer,
                            base.m_123343_() + 1, 10, 0.6, 0.3, 0.6, 0.05);
                }
                spawnBurst(level, boss.m_20182_(), 0.25F, 60.0F, 4);
            }
            if (tick == 18) {
                for (BlockPos base : pillarBases) {
                    // Beams start at the pillar tops, offset by 1 to the centre of each 2 × 2, and
                    // last until detonateAt.
                    spawnBeam(level, new Vec3(base.m_123341_() + 1, base.m_123342_() + 6, base.m_123343_() + 1),
                            0.6F, detonateAt - 18, CHAIN_COLOR);
                }
            }

            // Channelling: pulses speed up and rise in pitch; beams converge on the boss.
            if (tick > 20 && tick < detonateAt) {
                int left = detonateAt - tick;
                // The pulse interval is a quarter of the ticks left, but never under 4. Example
                // with detonateAt 120: left 96 pulses with interval 24, left 40 with interval 10,
                // and left 8 and 4 with interval 4; the pitch rises from 1.2 at left 96 to about
                // 1.97 at left 4.
                if (left % Math.max(4, left / 4) == 0) {
                    playSoundAtBoss(level, SoundEvents.f_215762_, 6.0F, 1.0F + (1.0F - left / (float) detonateAt));
                    spawnBurst(level, boss.m_20182_(), 0.25F + 0.6F * (1.0F - left / (float) detonateAt), 80.0F, 6);
                }
                if (tick % 2 == 0) {
                    double angle = boss.m_217043_().m_188500_() * Math.PI * 2;
                    // Every other tick a thin beam runs from a random point 15 to 35 blocks out
                    // and up to 18 above the boss into bossCenter.
                    double radius = 15 + boss.m_217043_().m_188500_() * 20.0;
                    Vec3 origin = new Vec3(boss.m_20185_() + Math.cos(angle) * radius,
                            boss.m_20186_() + boss.m_217043_().m_188500_() * 18,
                            boss.m_20189_() + Math.sin(angle) * radius);
                    BossEffectPacket.beam(origin, bossCenter(), 0.12F, 5, SECONDARY_COLOR).sendTo(level);
                }
            }

            if (tick == detonateAt) {
                BossEffectPacket.spiral(40, 0xF0FFF8E8).sendTo(level);
                BossEffectPacket.ring(boss.m_20182_(), 80.0F, 30, SECONDARY_COLOR).sendTo(level);
                BossEffectPacket.ring(boss.m_20182_().m_82520_(0, 6.0, 0), 60.0F, 40, PRIMARY_COLOR).sendTo(level);
                spawnBurst(level, boss.m_20182_(), 2.0F, 120.0F, 40);
                playSoundAtBoss(level, SoundEvents.f_11913_, 8.0F, 0.4F);
                playSoundAtBoss(level, SoundEvents.f_12090_, 8.0F, 0.5F);
                playSoundAtBoss(level, SoundEvents.f_11894_, 8.0F, 0.6F);
                level.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 6, boss.m_20189_(),
                        400, 8.0, 6.0, 8.0, 0.8);
                // Near-lethal wave; a player with a crystal pillar between them and the core is spared.
                Vec3 core = bossCenter();
                for (ServerPlayer player : boss.getNearbyPlayers()) {
                    // Only starfallCrystal blocks on the line from the core to the player's
                    // m_146892_ point give cover; other blocks do not shield.
                    if (!hasBlockBetween(level, core, player.m_146892_())) {
                        player.f_19802_ = 0;
                        // The damage is 0.9 times the sum of the player's m_21233_ and m_6103_
                        // values.
                        boss.hurtPlayer(player, 0.9F * (player.m_21233_() + player.m_6103_()));
                    }
                }
            }
            if (tick == detonateAt + 4) {
                // The pillars go 4 ticks after the blast; the list is emptied then, so the
                // controller's end call at the finish does nothing more.
                end(level);
            }
            return tick > detonateAt + 10;
        }

        /**
         * Samples points every 0.4 blocks from `from` toward `to`, leaving out the end point; a
         * zero length skips the loop and returns false.
         */
        private boolean hasBlockBetween(ServerLevel level, Vec3 from, Vec3 to) {
            Vec3 delta = to.m_82546_(from);
            double length = delta.m_82553_();
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (double t = 0; t < length; t += 0.4) {
                Vec3 point = from.m_82549_(delta.m_82490_(t / length));
                // m_122169_ moves the shared cursor to the block containing each sample before the
                // lookup.
                if (level.m_8055_(cursor.m_122169_(point.f_82479_, point.f_82480_, point.f_82481_))
                        .m_60713_(BossRegistry.starfallCrystal.get())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        void end(ServerLevel level) {
            // Only starfallCrystal blocks in each 2 × 2 × 6 volume are removed, so anything else
            // there stays; each base plays a sound even if nothing was removed.
            for (BlockPos base : pillarBases) {
                for (int dx = 0; dx < 2; dx++) {
                    for (int dz = 0; dz < 2; dz++) {
                        for (int dy = 0; dy < 6; dy++) {
                            BlockPos pos = base.m_7918_(dx, dy, dz);
                            if (level.m_8055_(pos).m_60713_(BossRegistry.starfallCrystal.get())) {
                                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                                level.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                                        pos.m_123343_() + 0.5, 8, 0.3, 0.3, 0.3, 0.15);
                            }
                        }
                    }
                }
                level.m_5594_(null, base, SoundEvents.f_144050_, SoundSource.HOSTILE, 4.0F, 0.5F);
            }
            pillarBases.clear();
        }
    }

    // ==================================================================
    // 10 — Wrath
    // ==================================================================

    final class WrathAttack extends Attack {
        WrathAttack() {
            super("wrath");
        }

        @Override
        boolean update(ServerLevel level, int tick) {
            if (tick == 0) {
                // Queue three random attacks, run with shortened timings.
                List<String> ids = new ArrayList<>(List.of("barrage", "halo", "lance", "tempest", "dive", "collapse"));
                if (boss.getNearbyPlayers().size() >= 2) {
                    ids.add("chains");
                }
                Collections.shuffle(ids);
                for (int i = 0; i < 3; i++) {
                    Attack next = createAttack(ids.get(i));
                    if (next != null) {
                        queue.add(next);
                    }
                }
                // Shortens the follow-ups' wind-ups, for example barrage's 32 becomes round(19.2)
                // = 19; tick restores 1.0 once the queue is empty.
                damageScale = 0.6F;
                playSoundAtBoss(level, SoundEvents.f_11894_, 6.0F, 1.1F);
                playSoundAtBoss(level, SoundEvents.f_12090_, 5.0F, 0.8F);
                spawnBurst(level, boss.m_20182_(), 0.8F, 80.0F, 16);
                BossEffectPacket.aura(160, 0xA0FF3020).sendTo(level);
                sendTitles(boss.getNearbyPlayers(), "title.elsazo.seraphiel.wrath",
                        "subtitle.elsazo.seraphiel.wrath", ChatFormatting.DARK_RED);
            }
            // Finishing on tick 0 makes the controller end it at once and, with the queue filled,
            // set only the 6-tick gap before the first follow-up.
            return true; // instant — the queued attacks do the work
        }
    }

    /** A Seraphiel's max health times 0.001; 0 for any other entity. */
    static float healthScale(Entity boss) {
        return boss instanceof SeraphielEntity seraphiel ? seraphiel.m_21233_() * 0.001F : 0.0F;
    }
}
