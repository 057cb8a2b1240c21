/*
 * Runs the boss's attacks from one clock: tick either advances the running move by one step, or
 * counts down a cooldown and then starts the next move, taken from the queue if it has one or
 * picked at random from a pool that depends on the phase. Each move is an inner class with its own
 * tick counter. Its step method returns true when the move is finished, and then end runs its
 * cleanup and the pose resets to 0. The moves share outer state: Wrath fills the queue and lowers
 * teleFactor, so the queued moves chain with 6-tick gaps and shorter wind-ups. force, phaseChanged
 * and clearAll interrupt the running move through its end before they reset that state. The static
 * helpers send the sounds, particles, screen shakes and BossFxPacket effects the moves use.
 */
package dev.elsazo.boss.seraphiel;

import dev.elsazo.boss.Arena;
import dev.elsazo.boss.BossFxPacket;
import dev.elsazo.boss.BossRegistry;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Seraphiel's attacks. Phase decides which moves are in the pool and how often they come.
 *
 * <p>Everything here runs from {@link #tick(ServerLevel)} — one clock, strictly sequential, so no
 * two moves ever run at once. Moves are classes with a tiny state machine: {@code step(t)} returns
 * {@code true} when it's finished.
 */
public final class SeraphielMoves {

    /** Boss palette (ARGB). */
    static final int GOLD = 0xFFFFD27F;
    static final int WHITE = 0xFFFFF6E0;
    static final int RED = 0xFFFF5A4A;
    static final int CYAN = 0xFF8FE9FF;
    /**
     * Unlike the other palette entries, its alpha byte (0xC0) is below full opacity.
     */
    static final int DARK = 0xC0302040;
    static final int VIOLET = 0xFFC58BFF;

    /**
     * The owner whose phase, fighters, random source, pose and position the moves read and change.
     */
    private final SeraphielEntity boss;
    /**
     * The running move, or null between moves. While it is set, tick only steps it and the
     * cooldown does not count down.
     */
    @Nullable private Move current;
    /**
     * Moves that run before any random pick. Wrath and force fill it, and force and phaseChanged
     * empty it. While it is non-empty, the pause after a finished move is 6 ticks instead of the
     * phase gap.
     */
    private final Deque<Move> queue = new ArrayDeque<>();
    /**
     * Ticks until the next move starts. tick decrements it before testing, so the starting value
     * 60 means the first cast comes on the 60th idle tick.
     */
    private int cooldown = 60;
    /**
     * Id of the most recently started move, forced ones included. pick removes one occurrence of
     * it so a random pick does not repeat it at once.
     */
    private String last = "";
    /**
     * Reset to 1 when a move finishes with the queue empty, and by force and phaseChanged.
     */
    private float teleFactor = 1f; // <1 = everything snaps faster for a while (the Wrath window)
    /**
     * The boss tick-counter value at the last Supernova start. The large negative start lets the
     * 800-tick cooldown test in pick pass the first time phase 3 is reached.
     */
    private int lastSupernova = -100_000;

    /**
     * No move runs until the cooldown field runs out on later tick calls.
     */
    SeraphielMoves(SeraphielEntity boss) {
        this.boss = boss;
    }

    /** The current move freezes the boss in place. */
    boolean locksMovement() {
        // Delegates to the running move. This is false between moves and for every move that keeps
        // the default locks.
        return current != null && current.locks();
    }

    /** Every move id, for `force`. */
    public static final List<String> IDS = List.of("barrage", "halo", "lance", "tempest", "dive",
            "chains", "choir", "collapse", "supernova", "wrath");

    /** One move at a time, always. */
    void tick(ServerLevel lvl) {
        // step receives the counter's value before the increment, so a move's first call sees t ==
        // 0. The field t is updated right after, for locks to read.
        if (current != null) {
            if (current.step(lvl, current.t++)) {
                current.end(lvl);
                current = null;
                boss.setPoseId(0);
                // Example: in phase 2 while enraged with nothing queued, the gap is 30 / 2 = 15
                // ticks. With Wrath's follow-ups still queued, it is 6.
                cooldown = queue.isEmpty() ? gap() : 6; // queued moves chain back-to-back (the Wrath)
                // teleFactor stays lowered until the last queued move finishes, so each Wrath
                // follow-up winds up faster.
                if (queue.isEmpty()) teleFactor = 1f;
            }
            // Returning here means a move's final step and the next move's start never share a
            // tick.
            return;
        }
        // The pre-decrement means a cooldown of 6 starts the next move on the sixth tick call
        // after it is set.
        if (--cooldown > 0) return;
        // With no fighters, it retries every 20 ticks and takes nothing from the queue.
        if (boss.fighters().isEmpty()) {
            cooldown = 20;
            return;
        }
        // Queued moves always come before random picks. last is recorded either way.
        current = queue.isEmpty() ? pick() : queue.poll();
        last = current.id;
    }

    /** Next cast is this move, queue cleared. */
    public boolean force(String id) {
        // An unknown id returns false and leaves the running move, queue and cooldown untouched.
        Move m = create(id);
        if (m == null) return false;
        queue.clear();
        teleFactor = 1f;
        // The interrupted move's end runs first, so a hidden boss, removed floor or crystal
        // pillars are put back before the forced move replaces it.
        if (current != null && boss.m_9236_() instanceof ServerLevel lvl) current.end(lvl);
        current = null;
        queue.add(m);
        // With cooldown 0, the next tick pre-decrements it to -1, which fails the > 0 test. The
        // forced move then starts on that tick if there are fighters.
        cooldown = 0;
        return true;
    }

    /**
     * Interrupts the running move with its cleanup, discards the queue and any Wrath speed-up, and
     * waits 50 ticks before the next move.
     */
    void phaseChanged(ServerLevel lvl) {
        if (current != null) current.end(lvl);
        current = null;
        queue.clear();
        teleFactor = 1f;
        cooldown = 50; // the phase shift's own breath
        boss.setPoseId(0);
    }

    /**
     * Performs the same full reset as a phase change.
     */
    void clearAll(ServerLevel lvl) {
        phaseChanged(lvl);
    }

    /**
     * The pause between moves: 40, 30 or 22 ticks for phase 1, 2 or 3+, halved (integer division)
     * while enraged. For example, phase 3 enraged gives 11.
     */
    private int gap() {
        int base = boss.phase() == 1 ? 40 : boss.phase() == 2 ? 30 : 22;
        return boss.enraged() ? base / 2 : base;
    }

    /** Wind-up scaling: the Wrath window and enrage both compress the telegraph. */
    int tele(int ticks) {
        // Example: tele(32) during Wrath (0.6) while enraged (0.8) gives round(32 × 0.48) = 15.
        // Supernova's tele(120) gives 58 there. The result never drops below 6 ticks.
        return Math.max(6, Math.round(ticks * teleFactor * (boss.enraged() ? 0.8f : 1f)));
    }

    private Move pick() {
        // A fresh list each call, because entries are added and removed below.
        List<String> pool = new ArrayList<>(List.of("barrage", "halo", "lance", "tempest", "dive"));
        if (boss.phase() >= 2) pool.addAll(List.of("chains", "choir", "collapse"));
        if (boss.phase() >= 3) {
            pool.add("wrath");
            // The Supernova has its own cooldown.
            if (boss.f_19797_ - lastSupernova > 800) {
                pool.add("supernova");
                pool.add("supernova");
            }
        }
        // List.remove(Object) drops only the first match. The five base entries mean the pool
        // still has at least four ids afterwards.
        pool.remove(last);
        // Chains needs at least two fighters to form a pair.
        if (boss.fighters().size() < 2) pool.remove("chains");
        // Uniform choice over the list entries, so a doubled id is twice as likely.
        Move m = create(pool.get(boss.m_217043_().m_188503_(pool.size())));
        // Every id in the pool is known to create, so the Barrage fallback only covers a null from
        // create.
        return m != null ? m : new Barrage();
    }

    @Nullable
    private Move create(String id) {
        // The root locale keeps case folding independent of the server's default locale, so force
        // accepts any casing of an id.
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "barrage" -> new Barrage();
            case "halo" -> new HaloSlash();
            case "lance" -> new JudgmentLance();
            case "tempest" -> new WingTempest();
            case "dive" -> new RadiantDive();
            case "chains" -> new Chains();
            case "choir" -> new Choir();
            case "collapse" -> new Collapse();
            case "supernova" -> new Supernova();
            case "wrath" -> new Wrath();
            default -> null;
        };
    }

    // ───────────────────────── staging helpers ─────────────────────────

    private void sound(ServerLevel lvl, SoundEvent s, float vol, float pitch) {
        // Plays the sound 4 blocks above the boss's position in the hostile category. The null
        // player argument means no player is left out of hearing it.
        lvl.m_6263_(null, boss.m_20185_(), boss.m_20186_() + 4, boss.m_20189_(), s, SoundSource.HOSTILE, vol, pitch);
    }

    private static void soundAt(ServerLevel lvl, Vec3 at, SoundEvent s, float vol, float pitch) {
        lvl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, s, SoundSource.HOSTILE, vol, pitch);
    }

    /** Screen shake around `at`, sent through a {@link BossFxPacket}. */
    private static void quake(ServerLevel lvl, Vec3 at, float strength, float radius, int ticks) {
        // strength, radius and ticks go straight into the packet. The packet is sent to the level,
        // not to single players.
        BossFxPacket.shake(at, strength, radius, ticks).send(lvl);
    }

    /** A landing's debris burst. */
    private static void debris(ServerLevel lvl, Vec3 at, int n, double spread) {
        // Three bursts at once: n block particles of STARFALL_CLOUD's default state, plus two
        // bursts of n / 2 other particles. For example, n = 30 sends 30, 15 and 15.
        lvl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                BossRegistry.STARFALL_CLOUD.get().m_49966_()), at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                n, spread, 0.4, spread, 0.35);
        lvl.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                n / 2, spread, 0.6, spread, 0.3);
        lvl.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                n / 2, spread * 0.8, 0.2, spread * 0.8, 0.08);
    }

    /** A beam of light from `at` straight up. */
    private static void pillar(ServerLevel lvl, Vec3 at, float width, int ticks, int color) {
        // The beam runs from at to a point 45 blocks straight above it.
        BossFxPacket.beam(at, at.m_82520_(0, 45, 0), width, ticks, color).send(lvl);
    }

    private static Vec3 floorOf(Vec3 p) {
        // Keeps x and z and moves the point to height 200.05, just above the y = 200 level that
        // the hit checks measure against. Barrage hits only below 203, and Halo only within 0.9
        // above 200.
        return new Vec3(p.f_82479_, 200.05D, p.f_82481_);
    }

    private static double horiz(Vec3 a, Vec3 b) {
        // Distance in the x–z plane only, so height differences do not stop floor hits.
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    private static void push(ServerPlayer p, Vec3 from, double strength, double up) {
        // A flat direction from the source to the player.
        Vec3 d = new Vec3(p.m_20185_() - from.f_82479_, 0, p.m_20189_() - from.f_82481_);
        // A player standing on the source point (squared length under 1e-4) is pushed along +x, so
        // a zero vector is never normalised.
        d = d.m_82556_() < 1.0E-4D ? new Vec3(1, 0, 0) : d.m_82541_();
        // Horizontal speed scales the unit direction, while up is applied as-is. The motion is set
        // to these values, not added to them.
        p.m_20334_(d.f_82479_ * strength, up, d.f_82481_ * strength);
        // Flags the player so the new motion is sent to their client.
        p.f_19864_ = true;
    }

    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Distance from p to segment ab: project p onto ab, clamp the fraction to [0, 1], and
        // measure to that point.
        Vec3 ab = b.m_82546_(a);
        // A segment shorter than 1e-3 falls back to a. Example: a = (0,0,0), b = (10,0,0), p =
        // (12,1,0) clamps t to 1, giving √5 ≈ 2.24.
        double t = ab.m_82556_() < 1.0E-6D ? 0 : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / ab.m_82556_(), 0, 1);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    private static void tellFighters(List<ServerPlayer> ps, String key, Object... args) {
        for (ServerPlayer p : ps) {
            // The true argument sends the text as an overlay message, not a chat line, with args
            // filling the translation key.
            p.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static void title(List<ServerPlayer> ps, String titleKey, String subKey, ChatFormatting color) {
        for (ServerPlayer p : ps) {
            // The timing packet is sent first: 4 ticks fade in, 30 stay, 8 fade out. The subtitle
            // goes before the title text.
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(4, 30, 8));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(subKey).m_130940_(ChatFormatting.GRAY)));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237115_(titleKey).m_130944_(color, ChatFormatting.BOLD)));
        }
    }

    private Vec3 eye() {
        // A point 76% up the boss's height, used as the origin of Lance beams and as the Supernova
        // aim and cover-check origin.
        return boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.76, 0);
    }

    // ═════════════════════════════════ moves ═════════════════════════════════

    abstract static class Move {
        /**
         * Stored into last when the move starts, which is how pick avoids repeats.
         */
        final String id;
        /**
         * tick increments this after each step call. locks overrides read it.
         */
        int t;

        Move(String id) {
            this.id = id;
        }

        /** Advance one tick; true = finished. */
        abstract boolean step(ServerLevel lvl, int t);

        /** Cleanup, run when the move finishes or is interrupted (phase change). */
        void end(ServerLevel lvl) {
        }

        /** True for moves that freeze the boss mid-cast (beams, lunges). */
        boolean locks() {
            // By default a move lets the boss keep moving.
            return false;
        }
    }

    // ── 1. Radiant Barrage: sequential impact markers ──
    final class Barrage extends Move {
        /**
         * Impact points, all at floor height, filled once at t == 0.
         */
        private final List<Vec3> spots = new ArrayList<>();
        /**
         * The scaled wind-up, set at t == 0 and used for every impact's timing.
         */
        private int tele;

        Barrage() {
            super("barrage");
        }

        boolean step(ServerLevel lvl, int t) {
            // 16 impacts in phase 1 and 24 in later phases. The list is filled only on the first
            // tick, so later calls just recompute the number.
            int n = boss.phase() == 1 ? 16 : 24;
            if (t == 0) {
                // At base speed this is 32 ticks, so the first impact lands at t = 32.
                tele = tele(32);
                boss.setPoseId(1);
                // Up to a third land on players (they must move), the rest anywhere on the floor.
                List<ServerPlayer> fs = new ArrayList<>(boss.fighters());
                Collections.shuffle(fs);
                // At most n / 3 spots (5 or 8) target players, one per player, in shuffled order,
                // so with many fighters a random subset is targeted.
                for (int i = 0; i < fs.size() && spots.size() < n / 3; i++) {
                    spots.add(floorOf(fs.get(i).m_20182_()));
                }
                while (spots.size() < n) {
                    // The remaining spots are random floor positions from the arena centre out to
                    // 38.
                    spots.add(floorOf(Arena.floorSpot(boss.m_217043_(), 0, 38)));
                }
                for (Vec3 s : spots) {
                    // Markers last tele + 24 ticks, longer than the last impact's offset, which is
                    // always under 22 ticks past tele.
                    BossFxPacket.marker(s, 2.8f, tele + 24, GOLD).send(lvl);
                }
                BossFxPacket.glow(boss, 6f, tele, GOLD).send(lvl);
                sound(lvl, SoundEvents.f_276532_, 5f, 0.5f);
                sound(lvl, SoundEvents.f_11739_, 5f, 0.6f);
            }
            // The impacts go off one by one — never all at once.
            for (int i = 0; i < spots.size(); i++) {
                // Impacts spread over 22 ticks in list order. Example: tele 32 with 16 spots puts
                // spot 5 at 32 + 110 / 16 = 38 and its warning star at t = 28.
                int impact = tele + i * 22 / spots.size();
                Vec3 s = spots.get(i);
                // Exact equality means a spot whose impact - 10 is below zero never gets the star.
                if (t == impact - 10) {
                    BossFxPacket.star(s, 10, WHITE).send(lvl);
                    soundAt(lvl, s.m_82520_(0, 20, 0), SoundEvents.f_11932_, 3f, 0.5f);
                }
                if (t == impact) {
                    boss.setPoseId(2);
                    lvl.m_8767_(ParticleTypes.f_123747_, s.f_82479_, s.f_82480_ + 0.5, s.f_82481_, 1, 0, 0, 0, 0);
                    BossFxPacket.shock(s.m_82520_(0, 0.1, 0), 5f, 12, GOLD).send(lvl);
                    debris(lvl, s, 30, 1.2);
                    quake(lvl, s, 0.55f, 14f, 10);
                    soundAt(lvl, s, SoundEvents.f_11913_, 2.5f, 0.9f + boss.m_217043_().m_188501_() * 0.4f);
                    soundAt(lvl, s, SoundEvents.f_11930_, 3f, 0.6f);
                    for (ServerPlayer p : boss.fighters()) {
                        // Hits anyone within the 2.8 marker radius horizontally whose feet are
                        // below y = 203, so standing high enough above the floor avoids it.
                        if (horiz(p.m_20182_(), s) <= 2.8 && p.m_20186_() < 203.0) {
                            boss.strike(p, 10f);
                            push(p, s, 0.9, 0.6);
                        }
                    }
                }
            }
            // Ends 26 ticks after tele, past the latest impact at tele + 21.
            return t > tele + 26;
        }
    }

    // ── 2. Radiant Halo Slash: an expanding ring from the boss along the floor. Jump it ──
    final class HaloSlash extends Move {
        /**
         * Ring release tick, from tele(22).
         */
        private int tele;
        /**
         * Fixed on the floor under the boss at release, so the ring keeps its centre if the boss
         * moves.
         */
        private Vec3 centre;
        /**
         * Players already struck, so the ring hits each player at most once.
         */
        private final Set<UUID> hit = new HashSet<>();

        HaloSlash() {
            super("halo");
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(22);
                boss.setPoseId(1);
                BossFxPacket.glow(boss, 7f, tele, GOLD).send(lvl);
                sound(lvl, SoundEvents.f_11739_, 5f, 1.8f);
                sound(lvl, SoundEvents.f_12521_, 3f, 1.6f);
                lvl.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 7, boss.m_20189_(),
                        60, 2.5, 1.5, 2.5, 0.05);
            }
            // The glow above lasts exactly tele ticks, ending as the ring starts.
            if (t == tele) {
                centre = floorOf(boss.m_20182_());
                boss.setPoseId(2);
                BossFxPacket.ring(centre.m_82520_(0, 0.2, 0), 48f, 2.2f, 38, GOLD).send(lvl);
                BossFxPacket.shock(centre.m_82520_(0, 0.1, 0), 48f, 38, WHITE).send(lvl);
                quake(lvl, centre, 0.45f, 40f, 12);
                sound(lvl, SoundEvents.f_12519_, 5f, 0.9f);
                sound(lvl, SoundEvents.f_12317_, 5f, 0.5f);
            }
            if (t >= tele && centre != null) {
                // The radius grows 1.25 blocks per tick, reaching 47.5 at tele + 38, to match the
                // 48-block ring effect that lasts 38 ticks.
                double r = (t - tele) * 1.25;
                for (ServerPlayer p : boss.fighters()) {
                    if (hit.contains(p.m_20148_())) continue;
                    // A hit needs both conditions. The player's horizontal distance must be within
                    // 1.4 of the ring radius, and their feet less than 0.9 above y = 200, so
                    // jumping clears it. Example: at tele + 8 the radius is 10, so a grounded
                    // player 9.2 blocks away is hit.
                    if (Math.abs(horiz(p.m_20182_(), centre) - r) < 1.4 && p.m_20186_() - 200.0 < 0.9) {
                        hit.add(p.m_20148_());
                        boss.strike(p, 14f);
                        quake(lvl, p.m_20182_(), 0.6f, 3f, 8);
                        lvl.m_8767_(ParticleTypes.f_123797_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 20, 0.4, 0.4, 0.4, 0.3);
                    }
                }
            }
            // Ends once the ring has passed its full radius.
            return t > tele + 38;
        }
    }

    // ── 3. Judgment Lance: a warning line tracks the chosen target, then the beam fires and
    //       drags after them at a limited speed. Outrun the line. ──
    final class JudgmentLance extends Move {
        private int tele;
        /**
         * Chosen at t == 0. It is replaced if it dies or leaves the level.
         */
        @Nullable private ServerPlayer target;
        /**
         * Where the beam points. It tracks the target exactly during the wind-up and lags behind
         * while firing.
         */
        private Vec3 aim;
        /**
         * Per player, the first tick they can be hurt again by the beam.
         */
        private final Map<UUID, Integer> nextHit = new HashMap<>();

        JudgmentLance() {
            super("lance");
        }

        boolean locks() {
            // tele > 0 keeps this false before the first step has set tele.
            return t >= tele && tele > 0; // frozen in place while the beam is actually on
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(32);
                List<ServerPlayer> fs = boss.fighters();
                // With no fighters at the start, the move finishes at once.
                if (fs.isEmpty()) return true;
                target = fs.get(boss.m_217043_().m_188503_(fs.size()));
                aim = target.m_146892_();
                boss.setPoseId(1);
                sound(lvl, SoundEvents.f_11737_, 5f, 1.5f);
                sound(lvl, SoundEvents.f_11880_, 1.5f, 1.3f);
                target.m_5661_(Component.m_237115_("message.elsazo.seraphiel.lance").m_130940_(ChatFormatting.RED), true);
                // The red vignette goes only to the target and lasts through the 60-tick firing
                // window.
                BossFxPacket.vignette(tele + 64, 0xB0FF2A20).sendTo(target);
            }
            // A dead or departed target is swapped for the first fighter. aim keeps its old value,
            // so while firing the beam slides toward the new target at the capped speed.
            if (target == null || !target.m_6084_() || target.m_9236_() != lvl) {
                List<ServerPlayer> fs = boss.fighters();
                if (fs.isEmpty()) return true;
                target = fs.get(0);
            }
            Vec3 eye = eye();
            if (t < tele) {
                // Wind-up: the aim follows the target exactly.
                aim = target.m_146892_();
                // Sent every other tick with a 3-tick lifetime, so consecutive lines overlap and
                // look continuous.
                if (t % 2 == 0) {
                    BossFxPacket.beam(eye, aim, 0.07f, 3, RED).send(lvl); // the warning line
                    BossFxPacket.marker(floorOf(target.m_20182_()), 1.4f, 3, RED).send(lvl); // the target's spot
                }
                // No damage is dealt during the wind-up.
                return false;
            }
            if (t == tele) {
                boss.setPoseId(2);
                sound(lvl, SoundEvents.f_12001_, 5f, 0.6f);
                sound(lvl, SoundEvents.f_11736_, 5f, 1.8f);
                sound(lvl, SoundEvents.f_12090_, 2.5f, 1.6f);
                quake(lvl, eye, 0.5f, 60f, 10);
            }
            // Firing: the aim chases the target at no more than 0.35 blocks per tick.
            Vec3 want = target.m_146892_();
            Vec3 step = want.m_82546_(aim);
            double len = step.m_82553_();
            // Example: if the target's eye is 2 blocks from the aim, the step is scaled to 0.35. A
            // player moving faster than 0.35 blocks per tick keeps ahead of the beam.
            if (len > 0.35) step = step.m_82490_(0.35 / len);
            aim = aim.m_82549_(step);
            Vec3 dir = aim.m_82546_(eye);
            // The beam runs 80 blocks from the eye through the aim. If the aim is almost at the
            // eye, it just ends at the aim.
            Vec3 end = dir.m_82556_() < 1.0E-4D ? aim : eye.m_82549_(dir.m_82541_().m_82490_(80));
            if (t % 2 == 0) {
                BossFxPacket.beam(eye, end, 1.1f, 3, WHITE).send(lvl); // wide outer column
                BossFxPacket.beam(eye, end, 0.45f, 3, GOLD).send(lvl); // the searing core
                Vec3 ground = floorOf(aim);
                lvl.m_8767_(ParticleTypes.f_123745_, ground.f_82479_, ground.f_82480_ + 0.1, ground.f_82481_,
                        6, 0.5, 0.05, 0.5, 0.02);
                lvl.m_8767_(ParticleTypes.f_123810_, aim.f_82479_, aim.f_82480_, aim.f_82481_,
                        4, 0.3, 0.3, 0.3, 0.08);
            }
            if (t % 10 == 0) {
                BossFxPacket.shake(target.m_20182_(), 0.35f, 6f, 10).sendTo(target);
                soundAt(lvl, aim, SoundEvents.f_11737_, 2f, 2f);
            }
            for (ServerPlayer p : boss.fighters()) {
                // Tests a point 0.9 above the feet against the beam segment with a 1.4-block
                // radius.
                if (distToSegment(p.m_20182_().m_82520_(0, 0.9, 0), eye, end) < 1.4
                        && nextHit.getOrDefault(p.m_20148_(), 0) <= t) {
                    // A 10-tick per-player cooldown. Over the 61 firing ticks from tele to tele +
                    // 60, one player can take at most seven 6-damage hits.
                    nextHit.put(p.m_20148_(), t + 10);
                    boss.strike(p, 6f);
                    lvl.m_8767_(ParticleTypes.f_123797_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                            10, 0.3, 0.3, 0.3, 0.2);
                }
            }
            // Firing lasts from tele to tele + 60 inclusive.
            return t > tele + 60;
        }
    }

    // ── 4. Wing Tempest: particles rush in, then a blast knocks back everyone within 50 blocks ──
    final class WingTempest extends Move {
        /**
         * Blast tick, from tele(24).
         */
        private int tele;

        WingTempest() {
            super("tempest");
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(24);
                boss.setPoseId(3);
                sound(lvl, SoundEvents.f_11893_, 6f, 0.5f);
                sound(lvl, SoundEvents.f_11886_, 3f, 0.6f);
            }
            // Every third wind-up tick, 16 particles spawn 12 to 30 blocks out. A count of 0 makes
            // the offset values act as a motion direction, here pointing back at the boss.
            if (t < tele && t % 3 == 0) {
                // Particles rushing inward toward the boss.
                for (int i = 0; i < 16; i++) {
                    double a = boss.m_217043_().m_188500_() * Math.PI * 2;
                    double d = 12 + boss.m_217043_().m_188500_() * 18;
                    double x = boss.m_20185_() + Math.cos(a) * d, z = boss.m_20189_() + Math.sin(a) * d;
                    lvl.m_8767_(ParticleTypes.f_123796_, x, 201.0 + boss.m_217043_().m_188500_() * 4, z,
                            0, -Math.cos(a), 0.05, -Math.sin(a), 0.6);
                }
            }
            if (t == tele) {
                Vec3 at = floorOf(boss.m_20182_());
                BossFxPacket.shock(at.m_82520_(0, 0.3, 0), 50f, 20, WHITE).send(lvl);
                BossFxPacket.shock(at.m_82520_(0, 3, 0), 40f, 26, GOLD).send(lvl);
                BossFxPacket.flash(5, 0x40FFFFFF).send(lvl);
                quake(lvl, at, 1f, 55f, 20);
                sound(lvl, SoundEvents.f_12230_, 6f, 0.4f);
                sound(lvl, SoundEvents.f_11893_, 6f, 0.8f);
                sound(lvl, SoundEvents.f_12558_, 4f, 0.5f);
                for (int i = 0; i < 90; i++) { // one outward ring at the surface — bounded
                    double a = i * Math.PI * 2 / 90;
                    lvl.m_8767_(ParticleTypes.f_123796_, boss.m_20185_() + Math.cos(a) * 3, 201.5,
                            boss.m_20189_() + Math.sin(a) * 3, 0, Math.cos(a), 0.02, Math.sin(a), 1.4);
                }
                for (ServerPlayer p : boss.fighters()) {
                    // Uses full 3D distance to the boss, unlike the floor moves. Everyone under 50
                    // blocks takes 4 damage and an outward push of 3.4.
                    if (p.m_20270_(boss) < 50f) {
                        boss.strike(p, 4f);
                        push(p, boss.m_20182_(), 3.4, 0.6);
                    }
                }
            }
            // Finishes 10 ticks after the blast.
            return t > tele + 10;
        }
    }

    // ── 5. Radiant Dive: vanishes, marks the busiest spot and drops onto it ──
    final class RadiantDive extends Move {
        private int tele;
        /**
         * The landing point, chosen at t == 10.
         */
        private Vec3 spot;

        RadiantDive() {
            super("dive");
        }

        boolean locks() {
            // Locked for the whole move, so the boss's own movement does not fight the place
            // calls.
            return true;
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(26);
                lvl.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 4, boss.m_20189_(),
                        150, 2.0, 4.0, 2.0, 0.3); // climb effect
                BossFxPacket.flash(4, 0x50FFFFFF).send(lvl);
                sound(lvl, SoundEvents.f_11852_, 5f, 0.5f);
                sound(lvl, SoundEvents.f_11738_, 5f, 1.2f);
                // The boss stays hidden until the drop. end unhides it if the move is cut short.
                boss.setHidden(true);
            }
            if (t == 10) { // choose the BUSIEST spot — dive the clump, not a loner
                // With no fighters at t == 10, the move finishes and end unhides the boss.
                List<ServerPlayer> fs = boss.fighters();
                if (fs.isEmpty()) return true;
                ServerPlayer best = fs.get(0);
                int most = -1;
                for (ServerPlayer p : fs) {
                    int near = 0;
                    // Counts fighters within 8 blocks (squared distance under 64), the player
                    // themself included. Ties keep the earlier player. Example: three players
                    // clumped and one alone picks one of the three, with a count of 3.
                    for (ServerPlayer q : fs) if (q.m_20280_(p) < 64) near++;
                    if (near > most) {
                        most = near;
                        best = p;
                    }
                }
                spot = floorOf(best.m_20182_());
                BossFxPacket.marker(spot, 6.5f, tele + 8, RED).send(lvl);
                pillar(lvl, spot, 1.6f, tele + 8, RED); // marks where the dive lands
                soundAt(lvl, spot, SoundEvents.f_11739_, 4f, 0.5f);
                soundAt(lvl, spot, SoundEvents.f_215772_, 3f, 0.8f);
            }
            // Before t == 10 the target is not chosen yet, so the move just waits.
            if (spot == null) return t > 10;
            // The drop begins tele ticks after the target is marked, matching the marker and
            // pillar lifetime minus their 8 spare ticks.
            int drop = 10 + tele;
            if (t == drop) { // reappear high
                // Reappears 22 blocks above the spot.
                boss.place(spot.f_82479_, spot.f_82480_ + 22, spot.f_82481_);
                boss.setHidden(false);
                boss.setPoseId(2);
                sound(lvl, SoundEvents.f_11894_, 5f, 1.4f);
            }
            if (t > drop && t <= drop + 7) {
                // Falls 3.1 blocks per tick for 7 ticks, ending 22 - 21.7 = 0.3 above the spot on
                // the landing tick.
                boss.place(spot.f_82479_, spot.f_82480_ + 22 - (t - drop) * 3.1, spot.f_82481_);
                lvl.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 6, boss.m_20189_(),
                        12, 1.5, 3.0, 1.5, 0.05);
            }
            if (t == drop + 7) { // LAND
                BossFxPacket.shock(spot.m_82520_(0, 0.2, 0), 14f, 16, GOLD).send(lvl);
                BossFxPacket.shock(spot.m_82520_(0, 0.4, 0), 26f, 24, WHITE).send(lvl);
                BossFxPacket.flash(6, 0x70FFFFFF).send(lvl);
                quake(lvl, spot, 1.6f, 60f, 26);
                lvl.m_8767_(ParticleTypes.f_123812_, spot.f_82479_, spot.f_82480_ + 0.5, spot.f_82481_,
                        2, 1, 0, 1, 0); // crater rim
                debris(lvl, spot, 120, 3.0);
                soundAt(lvl, spot, SoundEvents.f_11913_, 6f, 0.6f);
                soundAt(lvl, spot, SoundEvents.f_215771_, 5f, 1.2f);
                soundAt(lvl, spot, SoundEvents.f_12090_, 4f, 0.7f);
                for (ServerPlayer p : boss.fighters()) {
                    double d = horiz(p.m_20182_(), spot);
                    // Hits within 9 blocks horizontally and 6 vertically: 16 damage within 5
                    // blocks, 8 beyond that.
                    if (d <= 9 && Math.abs(p.m_20186_() - spot.f_82480_) < 6) {
                        boss.strike(p, d <= 5 ? 16f : 8f);
                        push(p, spot, 1.8, 0.7);
                    }
                }
            }
            if (t > drop + 7 && t <= drop + 27) {
                // Rises 0.2 per tick for 20 ticks, 4 blocks in total, before the move ends.
                boss.place(spot.f_82479_, boss.m_20186_() + 0.2, spot.f_82481_); // rise again
            }
            return t > drop + 27;
        }

        /**
         * Runs both when the move finishes normally and when it is interrupted, so the boss is
         * never left hidden.
         */
        void end(ServerLevel lvl) {
            boss.setHidden(false);
        }
    }

    // ── 6. Chains: pairs of players are bound together; drift more than 8 blocks apart and both
    //       are struck and the chain breaks ──
    final class Chains extends Move {
        /**
         * Each entry is a two-player pair. Broken or invalid pairs are removed while the move
         * runs.
         */
        private final List<ServerPlayer[]> pairs = new ArrayList<>();
        /**
         * The chain lifetime in ticks. It is used for the effects and as the move's maximum
         * length.
         */
        private static final int LAST = 160;

        Chains() {
            super("chains");
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                List<ServerPlayer> fs = new ArrayList<>(boss.fighters());
                Collections.shuffle(fs);
                // Takes shuffled fighters two at a time, up to three pairs. Example: seven
                // fighters give three pairs and one unchained player.
                for (int i = 0; i + 1 < fs.size() && pairs.size() < 3; i += 2) {
                    ServerPlayer a = fs.get(i), b = fs.get(i + 1);
                    pairs.add(new ServerPlayer[]{a, b});
                    BossFxPacket.chain(a, b, LAST, CYAN).send(lvl);
                    for (ServerPlayer x : new ServerPlayer[]{a, b}) {
                        BossFxPacket.vignette(LAST, 0x9040E0FF).sendTo(x);
                        BossFxPacket.shake(x.m_20182_(), 0.4f, 4f, 10).sendTo(x);
                    }
                    a.m_5661_(Component.m_237110_("message.elsazo.seraphiel.chained", b.m_5446_()).m_130940_(ChatFormatting.AQUA), true);
                    b.m_5661_(Component.m_237110_("message.elsazo.seraphiel.chained", a.m_5446_()).m_130940_(ChatFormatting.AQUA), true);
                }
                // Fewer than two fighters means no pairs, so the move ends at once.
                if (pairs.isEmpty()) return true;
                boss.setPoseId(4);
                sound(lvl, SoundEvents.f_11745_, 6f, 0.5f);
                sound(lvl, SoundEvents.f_11739_, 4f, 1.2f);
                sound(lvl, SoundEvents.f_11669_, 2f, 0.5f);
            }
            // Iterates over a copy so pairs can be removed inside the loop.
            for (ServerPlayer[] pr : new ArrayList<>(pairs)) {
                ServerPlayer a = pr[0], b = pr[1];
                // A pair with a dead member, or one who left the level, is dropped without damage.
                if (!a.m_6084_() || !b.m_6084_() || a.m_9236_() != lvl || b.m_9236_() != lvl) {
                    pairs.remove(pr);
                    continue;
                }
                // Distance is checked every tick, so a pair takes the 16 damage the first tick it
                // goes past 8 blocks.
                if (a.m_20270_(b) > 8f) {
                    // Pulled too far apart: both take the hit and the chain breaks.
                    boss.strike(a, 16f);
                    boss.strike(b, 16f);
                    Vec3 mid = a.m_20182_().m_82549_(b.m_20182_()).m_82490_(0.5).m_82520_(0, 1, 0);
                    lvl.m_8767_(ParticleTypes.f_123797_, mid.f_82479_, mid.f_82480_, mid.f_82481_,
                            60, 1.5, 0.8, 1.5, 0.5);
                    lvl.m_8767_(ParticleTypes.f_175830_, mid.f_82479_, mid.f_82480_, mid.f_82481_,
                            40, 1.0, 0.5, 1.0, 0.4);
                    soundAt(lvl, mid, SoundEvents.f_11794_, 4f, 0.5f);
                    soundAt(lvl, mid, SoundEvents.f_11668_, 1.5f, 1.2f);
                    quake(lvl, mid, 0.9f, 8f, 14);
                    // Resends the chain with a 0-tick lifetime to remove the visual early.
                    BossFxPacket.chain(a, b, 0, CYAN).send(lvl); // dissolve the thread
                    pairs.remove(pr);
                }
            }
            // Ends at 160 ticks, or earlier once every pair has broken or been dropped.
            return t >= LAST || pairs.isEmpty();
        }
    }

    // ── 7. Choir: summons Star Wardens in a ring around the arena centre ──
    final class Choir extends Move {
        Choir() {
            super("choir");
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                // Only summons while fewer than three wardens are alive.
                long alive = lvl.m_143280_(BossRegistry.STAR_WARDEN.get(), e -> e.m_6084_()).size();
                // Counts every living warden in the level. With three or more, none are summoned.
                // Otherwise enough are added to reach six: one alive gives five new wardens.
                int want = alive >= 3L ? 0 : (int) (6L - alive);
                double base = boss.m_217043_().m_188500_() * Math.PI * 2;
                for (int i = 0; i < want; i++) {
                    StarWardenEntity w = (StarWardenEntity) BossRegistry.STAR_WARDEN.get().m_20615_(lvl);
                    if (w == null) continue;
                    // Spaced evenly from a random start angle, at radius 18 around (0.5, 0.5) and
                    // height 204.
                    double a = base + i * Math.PI * 2 / want;
                    Vec3 at = new Vec3(0.5 + Math.cos(a) * 18, 204.0, 0.5 + Math.sin(a) * 18);
                    w.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                    // Each warden gets the boss and its own ring angle.
                    w.bind(boss, a);
                    lvl.m_7967_(w);
                    pillar(lvl, floorOf(at), 0.9f, 30, CYAN);
                    lvl.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                            50, 0.5, 1.2, 0.5, 0.15);
                }
                boss.setPoseId(4);
                sound(lvl, SoundEvents.f_215670_, 6f, 0.5f);
                sound(lvl, SoundEvents.f_11736_, 5f, 1.4f);
                sound(lvl, SoundEvents.f_144243_, 6f, 0.5f);
                // The message and quake only appear if something was summoned, but the pose and
                // sounds play regardless.
                if (want > 0) {
                    tellFighters(boss.fighters(), "message.elsazo.seraphiel.choir");
                    quake(lvl, boss.m_20182_(), 0.35f, 60f, 12);
                }
            }
            // A short cast that ends after 21 ticks. The wardens stay after it ends.
            return t > 20;
        }
    }

    // ── 8. Collapse: three marked patches of floor fall away, then are restored. Read the floor. ──
    final class Collapse extends Move {
        /**
         * Three floor points chosen at t == 0.
         */
        private final List<Vec3> holes = new ArrayList<>();
        private int tele;
        /**
         * True while blocks are removed, so end restores the floor only once and only if it
         * actually opened.
         */
        private boolean open;

        Collapse() {
            super("collapse");
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(32);
                for (int i = 0; i < 3; i++) {
                    // Random floor spots out to 33 from the centre. Holes may overlap.
                    holes.add(floorOf(Arena.floorSpot(boss.m_217043_(), 0, 33)));
                }
                for (Vec3 h : holes) BossFxPacket.marker(h, 6f, tele, 0xC0302040).send(lvl);
                boss.setPoseId(1);
                sound(lvl, SoundEvents.f_11726_, 5f, 0.5f);
                // A light quake for the whole wind-up.
                quake(lvl, boss.m_20182_(), 0.3f, 60f, tele);
            }
            if (t < tele && t % 4 == 0) {
                for (Vec3 h : holes) {
                    lvl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                            BossRegistry.STARFALL_CLOUD.get().m_49966_()), h.f_82479_, h.f_82480_ + 0.1, h.f_82481_,
                            10, 3, 0.05, 3, 0.1);
                    soundAt(lvl, h, SoundEvents.f_11985_, 1.5f, 0.5f);
                }
            }
            if (t == tele) {
                open = true;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                for (Vec3 h : holes) {
                    int cx = Mth.m_14107_(h.f_82479_), cz = Mth.m_14107_(h.f_82481_);
                    for (int x = cx - 6; x <= cx + 6; x++) {
                        for (int z = cz - 6; z <= cz + 6; z++) {
                            // Turns a 13 × 13 square into a disc of radius 6 by checking each
                            // column's centre.
                            if (Math.hypot(x + 0.5 - h.f_82479_, z + 0.5 - h.f_82481_) > 6) continue;
                            for (int y = 194; y < 200; y++) {
                                BlockState has = lvl.m_8055_(p.m_122178_(x, y, z));
                                // Only blocks Arena counts as arena blocks, in layers y = 194 to
                                // 199, are replaced with air, using update flag 2.
                                if (Arena.isArenaBlock(has)) lvl.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                            }
                        }
                    }
                    debris(lvl, h, 80, 3.5);
                    soundAt(lvl, h, SoundEvents.f_11983_, 4f, 0.4f);
                    soundAt(lvl, h, SoundEvents.f_11913_, 2f, 0.5f);
                }
                quake(lvl, boss.m_20182_(), 0.9f, 60f, 18);
            }
            // Restores the floor after 100 ticks. end clears open, so the later end call from tick
            // does nothing.
            if (t == tele + 100) end(lvl);
            return t > tele + 100;
        }

        void end(ServerLevel lvl) {
            if (open) {
                for (Vec3 h : holes) {
                    // Restores radius 7, one more than the carved radius of 6.
                    Arena.restore(lvl, Mth.m_14107_(h.f_82479_), Mth.m_14107_(h.f_82481_), 7);
                    lvl.m_8767_(ParticleTypes.f_123796_, h.f_82479_, h.f_82480_, h.f_82481_, 40, 3, 0.2, 3, 0.02);
                }
                open = false;
            }
        }
    }

    // ── 9. SUPERNOVA: a long wind-up, then a blast that only the crystal pillars block ──
    final class Supernova extends Move {
        /**
         * The four 2 × 2 pillar bases, kept so end can remove exactly those columns.
         */
        private final List<BlockPos> pillars = new ArrayList<>();
        private int tele;

        Supernova() {
            super("supernova");
        }

        boolean locks() {
            return true;
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(120); // 6 seconds at the base rate
                // Recorded at the start, so pick's 800-tick cooldown counts from the cast, not
                // from the blast.
                lastSupernova = boss.f_19797_;
                double base = boss.m_217043_().m_188500_() * Math.PI * 2;
                for (int i = 0; i < 4; i++) {
                    double a = base + i * Math.PI / 2;
                    // Four bases 90° apart from a random angle, at radius 17 around (0.5, 0.5) on
                    // y = 200.
                    pillars.add(BlockPos.m_274561_(0.5 + Math.cos(a) * 17, 200.0, 0.5 + Math.sin(a) * 17));
                }
                boss.setPoseId(4);
                BossFxPacket.glow(boss, 16f, tele, WHITE).send(lvl);
                BossFxPacket.darken(tele, 0xD0000000).send(lvl);
                sound(lvl, SoundEvents.f_11736_, 6f, 0.5f);
                sound(lvl, SoundEvents.f_12563_, 4f, 1.6f);
                title(boss.fighters(), "title.elsazo.seraphiel.supernova", "subtitle.elsazo.seraphiel.supernova", ChatFormatting.RED);
                tellFighters(boss.fighters(), "message.elsazo.seraphiel.supernova");
            }
            // Glide to the centre, high above the floor.
            if (t < 20) boss.place(Mth.m_14139_(t / 20.0, boss.m_20185_(), 0.5),
                    Mth.m_14139_(t / 20.0, boss.m_20186_(), 212.0), Mth.m_14139_(t / 20.0, boss.m_20189_(), 0.5));
            // Four crystal pillars rise around the centre, one layer every 3 ticks.
            if (t < 18 && t % 3 == 0) {
                // t = 0, 3, …, 15 build layers 0 to 5, so each pillar grows to 2 × 2 × 6. Only air
                // is replaced.
                int layer = t / 3;
                for (BlockPos base : pillars) {
                    for (int dx = 0; dx < 2; dx++) {
                        for (int dz = 0; dz < 2; dz++) {
                            BlockPos at = base.m_7918_(dx, layer, dz);
                            if (lvl.m_8055_(at).m_60795_()) {
                                lvl.m_7731_(at, BossRegistry.STARFALL_CRYSTAL.get().m_49966_(), 3);
                            }
                        }
                    }
                    lvl.m_5594_(null, base, SoundEvents.f_144053_, SoundSource.HOSTILE, 3f, 0.6f + layer * 0.1f);
                    lvl.m_8767_(ParticleTypes.f_123810_, base.m_123341_() + 1, base.m_123342_() + layer,
                            base.m_123343_() + 1, 10, 0.6, 0.3, 0.6, 0.05);
                }
                quake(lvl, boss.m_20182_(), 0.25f, 60f, 4);
            }
            if (t == 18) {
                for (BlockPos base : pillars) {
                    // Beams start 6 above the base, the top of a full pillar, and last until the
                    // blast.
                    pillar(lvl, new Vec3(base.m_123341_() + 1, base.m_123342_() + 6, base.m_123343_() + 1),
                            0.6f, tele - 18, CYAN);
                }
            }
            // The charge: ever faster tremors, and beams of light converging on the boss.
            if (t > 20 && t < tele) {
                int left = tele - t;
                // The tremor interval shrinks as the blast nears. Example: tele 120 at t = 40
                // leaves 80, so every = 20; below 16 ticks left it stays at 4.
                int every = Math.max(4, left / 4);
                if (left % every == 0) {
                    // The pitch climbs from about 1.0 toward 2.0 as left falls to 0.
                    sound(lvl, SoundEvents.f_215762_, 6f, 1.0f + (1.0f - left / (float) tele));
                    quake(lvl, boss.m_20182_(), 0.25f + 0.6f * (1.0f - left / (float) tele), 80f, 6);
                }
                if (t % 2 == 0) {
                    double a = boss.m_217043_().m_188500_() * Math.PI * 2;
                    double d = 15 + boss.m_217043_().m_188500_() * 20;
                    Vec3 from = new Vec3(boss.m_20185_() + Math.cos(a) * d,
                            boss.m_20186_() + boss.m_217043_().m_188500_() * 18, boss.m_20189_() + Math.sin(a) * d);
                    BossFxPacket.beam(from, eye(), 0.12f, 5, WHITE).send(lvl);
                }
            }
            if (t == tele) {
                BossFxPacket.flash(40, 0xF0FFF8E8).send(lvl);
                BossFxPacket.shock(boss.m_20182_(), 80f, 30, WHITE).send(lvl);
                BossFxPacket.shock(boss.m_20182_().m_82520_(0, 6, 0), 60f, 40, GOLD).send(lvl);
                quake(lvl, boss.m_20182_(), 2f, 120f, 40);
                sound(lvl, SoundEvents.f_11913_, 8f, 0.4f);
                sound(lvl, SoundEvents.f_12090_, 8f, 0.5f);
                sound(lvl, SoundEvents.f_11894_, 8f, 0.6f);
                lvl.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 6, boss.m_20189_(),
                        400, 8, 6, 8, 0.8);
                Vec3 eye = eye();
                for (ServerPlayer p : boss.fighters()) {
                    // Only players with no crystal between the boss's eye and their own eye are
                    // hit. The damage is 90% of their max health plus the m_6103_ amount.
                    if (!covered(lvl, eye, p.m_146892_())) {
                        p.f_19802_ = 0; // no invulnerability frames
                        boss.strike(p, 0.9f * (p.m_21233_() + p.m_6103_()));
                    }
                }
            }
            // The pillars crumble shortly after the blast.
            if (t == tele + 4) end(lvl);
            // Finishes 10 ticks after the blast, by which point the pillars have already been
            // removed.
            return t > tele + 10;
        }

        /**
         * Supernova shade check: samples the eye→player ray every 0.4 blocks for STARFALL_CRYSTAL
         * blocks. Stand behind a pillar and the blast misses you.
         */
        private boolean covered(ServerLevel lvl, Vec3 from, Vec3 to) {
            // Example: a 10-block ray samples 25 points, at s = 0, 0.4, …, 9.6.
            Vec3 d = to.m_82546_(from);
            double len = d.m_82553_();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // If from equals to, len is 0, the loop never runs, and the player counts as exposed.
            for (double s = 0; s < len; s += 0.4) {
                Vec3 at = from.m_82549_(d.m_82490_(s / len));
                if (lvl.m_8055_(p.m_122169_(at.f_82479_, at.f_82480_, at.f_82481_))
                        .m_60713_(BossRegistry.STARFALL_CRYSTAL.get())) return true;
            }
            return false;
        }

        void end(ServerLevel lvl) {
            // Removes only crystal in each pillar's 2 × 2 × 6 volume, so other blocks there stay.
            for (BlockPos base : pillars) {
                for (int dx = 0; dx < 2; dx++) {
                    for (int dz = 0; dz < 2; dz++) {
                        for (int y = 0; y < 6; y++) {
                            BlockPos at = base.m_7918_(dx, y, dz);
                            if (lvl.m_8055_(at).m_60713_(BossRegistry.STARFALL_CRYSTAL.get())) {
                                lvl.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
                                lvl.m_8767_(ParticleTypes.f_123810_, at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                                        at.m_123343_() + 0.5, 8, 0.3, 0.3, 0.3, 0.15);
                            }
                        }
                    }
                }
                lvl.m_5594_(null, base, SoundEvents.f_144050_, SoundSource.HOSTILE, 4f, 0.5f);
            }
            // Clearing the list makes the second end call, from tick after finishing, do nothing.
            pillars.clear();
        }
    }

    // ── 10. WRATH: queues three moves back to back with wind-ups cut to 0.6x ──
    final class Wrath extends Move {
        Wrath() {
            super("wrath");
        }

        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                // Six moves, plus chains with two or more fighters. After the shuffle, the first
                // three are queued, so the three are always different.
                List<String> pool = new ArrayList<>(List.of("barrage", "halo", "lance", "tempest", "dive", "collapse"));
                if (boss.fighters().size() >= 2) pool.add("chains");
                Collections.shuffle(pool);
                for (int i = 0; i < 3; i++) {
                    Move m = create(pool.get(i));
                    if (m != null) queue.add(m);
                }
                // The queued moves read this lowered factor through tele at their own t == 0.
                teleFactor = 0.6f;
                sound(lvl, SoundEvents.f_11894_, 6f, 1.1f);
                sound(lvl, SoundEvents.f_12090_, 5f, 0.8f);
                quake(lvl, boss.m_20182_(), 0.8f, 80f, 16);
                BossFxPacket.vignette(160, 0xA0FF3020).send(lvl);
                title(boss.fighters(), "title.elsazo.seraphiel.wrath", "subtitle.elsazo.seraphiel.wrath", ChatFormatting.DARK_RED);
            }
            // Finishing on the first tick makes tick set the 6-tick cooldown, because the queue
            // now holds the three moves.
            return true; // one-shot: the chained moves play out behind it
        }
    }

    /** Heal amount for a Star Warden: 0.1% of Seraphiel's max health. */
    static float wardenHeal(Entity boss) {
        // 0.1% of the boss's max health. Example: 2000 max health heals 2. A non-Seraphiel entity
        // gives 0.
        return boss instanceof SeraphielEntity s ? s.m_21233_() * 0.001f : 0f;
    }
}
