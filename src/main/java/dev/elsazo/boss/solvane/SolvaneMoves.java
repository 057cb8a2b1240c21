/*
 * Runs a boss's attack cycle, one move at a time, on the server. tick gives the running Move its
 * own tick count, starting at 0, until step returns true, then ends it and waits a gap that
 * depends on phase and enrage. After the gap it polls a queued follow-up or draws a weighted
 * random move from pick, which only offers moves that are off their cooldowns. Each move is an
 * inner class that shares the boss, the queue and teleFactor: at t == 0 it sets its telegraph
 * length through tele, at t == tele it acts, and end undoes any lasting changes. force, clearAll
 * and phaseChanged all end the running move before clearing the queue, so echoes and removed floor
 * do not outlive it.
 */
package dev.elsazo.boss.solvane;

import dev.elsazo.boss.Arena;
import dev.elsazo.boss.BossFxPacket;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.boss.RealmEvent;
import dev.elsazo.stellar.guard.mega.MegaService;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Solvane's moves. Each move telegraphs first, then resolves; one runs at a time, with a gap between them.
 *
 *  Phase 1: Decree · Black Stars · Dominion Mark · Starlance Volley · Gravity Rift · My Rule
 *  Phase 2: adds Void Mirror · Collapse of Stars · Tithe of Ruin
 *  Phase 3: adds Big Crunch · Execution · Absolute Rage
 *
 * Moves that report {@link Move#locks()} are exposed through {@link #locksMovement()} while they run.
 */
public final class SolvaneMoves {
    // ARGB palette.
    static final int GOLD     = 0xFFFFD27F;
    /**
     * dust uses only the low 24 bits of these values, so the alpha byte matters only to callers
     * that pass the value unchanged, such as the BossFxPacket effects.
     */
    static final int VIOLET   = 0xFFB57CFF;
    static final int DEEP     = 0xFF7A34F0;
    static final int CRIMSON  = 0xFFFF3050;  // Tithe
    static final int WHITE    = 0xFFF4ECFF;

    /**
     * Every entry is a case in create, so each one can be passed to force; pick and AbsoluteRage
     * use the same strings.
     */
    public static final List<String> IDS = List.of("decree", "blackstars", "mark", "starlance", "rift",
            "mirror", "collapse", "tithe", "crunch", "execution", "rage", "myrule");

    private final SolvaneEntity boss;
    /**
     * The running move, or null between moves. tick, force and phaseChanged all call end on it
     * before dropping it.
     */
    @Nullable private Move current;
    /**
     * Follow-ups that run before pick is asked again. Only AbsoluteRage and force fill it.
     */
    private final Deque<Move> queue = new ArrayDeque<>();
    /**
     * Ticks until the next move may start. The initial 50 gives a newly created boss a pause of 49
     * ticks before its first move.
     */
    private int cooldown = 50;
    /**
     * The id of the last started move, removed from the next pick's pool. The empty start value
     * matches no pool entry.
     */
    private String last = "";
    /** Telegraph scale; Absolute Rage shortens it until the queue drains. */
    private float teleFactor = 1f;
    /** Tick each move was last started, for per-move cooldowns. */
    private final Map<String, Integer> lastUsed = new HashMap<>();

    /**
     * The boss owns this controller. Every move reads its random source, fighters, phase and
     * position from here.
     */
    SolvaneMoves(SolvaneEntity boss) {
        this.boss = boss;
    }

    /** True while the running move reports {@link Move#locks()}. */
    boolean locksMovement() {
        // Whether the boss may move is decided elsewhere from this flag, so a move that returns
        // true from locks holds the boss in place from its first tick until it is dropped.
        return current != null && current.locks();
    }

    /** Called once a tick: runs the active move, otherwise counts down to the next pick. */
    void tick(ServerLevel lvl) {
        // A move that is running blocks the cooldown countdown, so gaps are counted only between
        // moves.
        if (current != null) {
            // The post-increment passes the current value and then advances it, so step sees 0, 1,
            // 2 and so on. A move ends on the tick its step returns true, never one tick later.
            if (current.step(lvl, current.t++)) {
                current.end(lvl);
                current = null;
                boss.setPoseId(0);
                // While queued moves remain, the next one starts after only 8 ticks: the countdown
                // goes from 7 down to 1 on the idle ticks and the move starts on the 8th.
                cooldown = queue.isEmpty() ? gap() : 8;
                // teleFactor is reset only once the last queued move has finished, so every move
                // from an AbsoluteRage burst, including the final one, computes its telegraph at
                // the reduced scale.
                if (queue.isEmpty()) teleFactor = 1f;
            }
            return;
        }
        // The pre-decrement also handles the 0 that force sets: it becomes -1, the test fails, and
        // a move starts on the very next tick.
        if (--cooldown > 0) return;
        // With no fighters the boss checks again every 20 ticks. Queued moves are kept for later.
        if (boss.fighters().isEmpty()) {            // alone: idle and wait
            cooldown = 20;
            return;
        }
        current = queue.isEmpty() ? pick() : queue.poll();
        last = current.id;
        // Moves started from the queue are also recorded here, so a queued move still starts its
        // own cooldown in ready.
        lastUsed.put(current.id, boss.f_19797_);
    }

    /** Drop whatever is running or queued and start this move next. */
    public boolean force(String id) {
        // Unknown ids return false and leave the running move and the queue untouched.
        var m = create(id);
        if (m == null) return false;
        // end runs only when the boss's level is a ServerLevel; otherwise the running move is
        // dropped without its cleanup.
        if (current != null && boss.m_9236_() instanceof ServerLevel lvl) current.end(lvl);
        queue.clear();
        teleFactor = 1f;
        current = null;
        // The move goes through the queue rather than straight into current, so tick starts it,
        // records it in last and lastUsed, and applies the no-fighters check.
        queue.add(m);
        cooldown = 0;
        return true;
    }

    /** Hard reset: no lingering move or queued follow-up. */
    void clearAll(ServerLevel lvl) {
        // Same reset as a phase change, including the 50-tick pause before the next move.
        phaseChanged(lvl);
    }

    void onHurt(ServerLevel lvl, float dealt) {
        // Damage counts toward breaking the mirror only while a VoidMirror is the running move,
        // including during its telegraph. At other times the value is discarded.
        if (current instanceof VoidMirror m) m.taken += dealt;
    }

    /**
     * Ends and clears everything so no move from the previous phase carries over, and resets the
     * pose the move may have set.
     */
    void phaseChanged(ServerLevel lvl) {
        if (current != null) current.end(lvl);
        current = null;
        queue.clear();
        teleFactor = 1f;
        cooldown = 50;
        boss.setPoseId(0);
    }

    /**
     * Phase 1 waits 42 ticks, phase 2 waits 32, and later phases wait 24. Enrage halves this with
     * integer division, so phase 2 enraged gives 16.
     */
    private int gap() {
        int base = boss.phase() == 1 ? 42 : boss.phase() == 2 ? 32 : 24;
        return boss.enraged() ? base / 2 : base;
    }

    /** Telegraph length, scaled by teleFactor and enrage, never below 8 ticks. */
    int tele(int ticks) {
        // Example: tele(50) during AbsoluteRage (0.6) while enraged (0.8) gives 50 × 0.6 × 0.8 =
        // 24. tele(10) under the same factors would give 5 and is raised to 8.
        return Math.max(8, Math.round(ticks * teleFactor * (boss.enraged() ? 0.8f : 1f)));
    }

    private boolean ready(String id, int gap) {
        // The -100000 default makes a never-used move ready at once. Example: last used at 200,
        // now 1000, gap 900: 800 is not greater than 900, so the move is not ready.
        return boss.f_19797_ - lastUsed.getOrDefault(id, -100000) > gap;
    }

    /** Weighted pick: never the same move twice in a row, cooldown-gated moves only when ready. */
    private Move pick() {
        // These five are always in the pool, whatever the phase and cooldowns.
        List<String> pool = new ArrayList<>(List.of("decree", "blackstars", "mark", "starlance", "rift"));
        if (ready("myrule", 900)) pool.add("myrule");
        if (boss.phase() >= 2) {
            if (ready("mirror", 900)) pool.add("mirror");
            if (ready("collapse", 1100)) pool.add("collapse");
            if (!boss.tithe() && ready("tithe", 1000)) pool.add("tithe");
        }
        if (boss.phase() >= 3) {
            if (ready("crunch", 700)) {
                pool.add("crunch");
                // A second copy doubles the chance of drawing this move from the uniform index
                // below.
                pool.add("crunch"); // weighted double
            }
            // Execution has no cooldown gate, so in phase 3 it is always a candidate unless it was
            // the last move.
            pool.add("execution");
            if (ready("rage", 500)) pool.add("rage");
        }
        // List.remove(Object) removes only the first equal entry.
        pool.remove(last); // no same move twice in a row
        // The index is drawn uniformly from 0 to size − 1, so each entry, counting duplicates, is
        // equally likely.
        Move m = create(pool.get(boss.m_217043_().m_188503_(pool.size())));
        // Every pool string is a case in create, so the Decree fallback only guards against a null
        // from create.
        return m != null ? m : new Decree();
    }

    @Nullable
    private Move create(String id) {
        // Lower-casing with the root locale lets force accept ids in any case, the same way on
        // every default locale.
        return switch (id.toLowerCase(java.util.Locale.ROOT)) {
            case "decree" -> new Decree();
            case "blackstars" -> new BlackStars();
            case "mark" -> new DominionMark();
            case "starlance" -> new StarlanceVolley();
            case "rift" -> new GravityRift();
            case "mirror" -> new VoidMirror();
            case "collapse" -> new CollapseOfStars();
            case "tithe" -> new TitheOfRuin();
            case "crunch" -> new BigCrunch();
            case "execution" -> new Execution();
            case "rage" -> new AbsoluteRage();
            case "myrule" -> new MyRule();
            default -> null;
        };
    }

    // ---- move base + helpers --------------------------------------------------------------

    abstract static class Move {
        final String id;
        /**
         * The move's own tick counter, advanced only by tick. step receives its value before the
         * increment.
         */
        int t;

        Move(String id) {
            this.id = id;
        }

        /** @return true when finished. */
        abstract boolean step(ServerLevel lvl, int t);

        /**
         * Cleanup hook. It runs when the move finishes normally and also when force or
         * phaseChanged cut it short, so it must be correct in both cases.
         */
        void end(ServerLevel lvl) {
        }

        boolean locks() {
            return false;
        }
    }

    private void sound(ServerLevel lvl, SoundEvent s, float vol, float pitch) {
        // The sound plays 6 blocks above the boss's feet at hostile volume. Passing null as the
        // first argument means no player is left out of hearing it.
        lvl.m_6263_(null, boss.m_20185_(), boss.m_20186_() + 6, boss.m_20189_(), s, SoundSource.HOSTILE, vol, pitch);
    }

    private static void soundAt(ServerLevel lvl, Vec3 at, SoundEvent s, float vol, float pitch) {
        lvl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, s, SoundSource.HOSTILE, vol, pitch);
    }

    /** Screen shake around a point. */
    private static void quake(ServerLevel lvl, Vec3 at, float strength, float radius, int ticks) {
        // The packet is built and sent to the whole level.
        BossFxPacket.shake(at, strength, radius, ticks).send(lvl);
    }

    private static Vec3 floorOf(Vec3 p) {
        // Keeps x and z and fixes y at 200.05, just above the y = 200 level that GravityRift
        // measures heights from, so floor effects sit on the arena floor wherever the source point
        // is.
        return new Vec3(p.f_82479_, 200.05, p.f_82481_);
    }

    private static double horiz(Vec3 a, Vec3 b) {
        // Ignores height, so a player jumping or being lifted does not change the result.
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    /** Server knockback: sets the velocity away from a point. */
    private static void push(ServerPlayer p, Vec3 from, double strength, double up) {
        // Only the horizontal offset sets the direction; the vertical part is given by up.
        Vec3 d = new Vec3(p.m_20185_() - from.f_82479_, 0, p.m_20189_() - from.f_82481_);
        // A player standing almost exactly on the source point (squared length under 1e-4) is
        // pushed along +x, so the zero vector is never normalized.
        d = d.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : d.m_82541_();
        p.m_20334_(d.f_82479_ * strength, up, d.f_82481_ * strength);
        p.f_19864_ = true;
    }

    /** Continuous-field push: ADD velocity (a per-tick set would cancel the player's own walking). */
    private static void nudge(ServerPlayer p, double x, double y, double z) {
        // Adds to the current velocity rather than replacing it, so the player's own movement and
        // any other fields that tick add up.
        p.m_20256_(p.m_20184_().m_82520_(x, y, z));
        p.f_19864_ = true;
    }

    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        // t is the projection of p onto ab as a fraction of the segment, clamped to 0..1. A
        // segment with almost zero length uses t = 0, which is the start point a.
        double t = ab.m_82556_() < 1e-6 ? 0 : net.minecraft.util.Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / ab.m_82556_(), 0, 1);
        // Example: a = (0,0,0), b = (10,0,0), p = (12,1,0). The projection gives 1.2, clamped to
        // 1, so the distance to (10,0,0) is √5 ≈ 2.24.
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /** Title and subtitle for every listed player. */
    private static void title(List<ServerPlayer> ps, String key, ChatFormatting color) {
        for (ServerPlayer p : ps) {
            // Keys are built from the prefix plus key, so each title key needs both a title and a
            // subtitle translation. The numbers 3, 32 and 8 are the fade-in, stay and fade-out
            // lengths passed through.
            SolvaneEntity.title(p,
                    Component.m_237115_("title.elsazo.solvane." + key).m_130944_(color, ChatFormatting.BOLD),
                    Component.m_237115_("subtitle.elsazo.solvane." + key).m_130940_(ChatFormatting.GRAY),
                    3, 32, 8);
        }
    }

    /** Grounds every fighter through MegaService for the given ticks. */
    private void groundAll(long ticks) {
        // Only players in boss.fighters() at the moment of the call are grounded. Anyone who joins
        // later is not.
        for (ServerPlayer p : boss.fighters()) MegaService.groundFor(p, ticks);
    }

    private static void tell(ServerPlayer p, String key, ChatFormatting color, Object... args) {
        // The true argument sends the message to the action bar rather than chat. args fill the
        // translation's placeholders.
        p.m_5661_(Component.m_237110_("message.elsazo.solvane." + key, args).m_130940_(color), true);
    }

    /** The boss's eye and the sceptre tip, from its yaw. */
    private Vec3 eye() {
        // The point 0.82 of the boss's height above its feet.
        return boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.82, 0);
    }

    private Vec3 sceptre() {
        double yaw = Math.toRadians(boss.m_146908_());
        // The tip sits 3.2 blocks out horizontally, along (-cos yaw, -sin yaw), and 1.5 blocks
        // above the top of the boss, so it turns as the boss turns.
        return boss.m_20182_().m_82520_(-Math.cos(yaw) * 3.2, boss.m_20206_() + 1.5, -Math.sin(yaw) * 3.2);
    }

    private static DustParticleOptions dust(int rgb, float size) {
        // Splits packed RGB into 0..1 channels. Example: 0xB57CFF becomes about (0.71, 0.49, 1.0).
        return new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f), size);
    }

    // ===== Phase 1 =========================================================================

    /** DECREE — a spoken word (MOVE or KNEEL); fighters who defy it during the window are struck. */
    final class Decree extends Move {
        /**
         * The window opens at t = tele, but that tick only records starting positions, so movement
         * is summed over the 19 later ticks.
         */
        static final int WINDOW = 20;
        private int word; // 0 MOVE (defy = stand still) · 1 KNEEL
        private int tele;
        /**
         * Total horizontal distance each fighter covers during the window, built by summing
         * per-tick steps in the window loop.
         */
        private final Map<UUID, Double> moved = new HashMap<>();
        /**
         * The position each fighter had on the previous tick. A fighter with no entry here was not
         * present when the word landed and is never judged.
         */
        private final Map<UUID, Vec3> lastPos = new HashMap<>();
        /**
         * Fighters seen not crouching on at least one tick of the window. One such tick is enough
         * to defy KNEEL.
         */
        private final Set<UUID> stood = new HashSet<>();

        Decree() {
            super("decree");
        }

        @Override
        boolean locks() {
            return true;
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                // A fair coin: 0 is MOVE, 1 is KNEEL.
                word = boss.m_217043_().m_188499_() ? 0 : 1;
                tele = tele(50);
                boss.setPoseId(3);
                Vec3 at = boss.m_20182_().m_82520_(0, boss.m_20206_() + 9, 0);
                // The floating word lasts 12 ticks longer than the telegraph plus the window, so
                // it is still shown when the verdict arrives.
                BossFxPacket.word(at, word, 1f, tele + WINDOW + 12, word == 0 ? GOLD : VIOLET).send(lvl);
                title(boss.fighters(), word == 0 ? "decree.move" : "decree.kneel",
                        word == 0 ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE);
                sound(lvl, SoundEvents.f_11699_, 8, 0.5f);
                sound(lvl, SoundEvents.f_11868_, 5, 0.6f);
                quake(lvl, boss.m_20182_(), 0.4f, 80f, 14);
            }
            if (t == tele) {                        // the word lands: shockwave, start tracking positions
                sound(lvl, SoundEvents.f_11700_, 8, 0.6f);
                sound(lvl, SoundEvents.f_11699_, 8, 0.4f);
                BossFxPacket.shock(floorOf(boss.m_20182_()).m_82520_(0, 0.1, 0), 50, 26, word == 0 ? GOLD : VIOLET).send(lvl);
                // Only fighters present at this tick get a starting position, and only they are
                // tracked and judged afterwards.
                for (ServerPlayer p : boss.fighters()) lastPos.put(p.m_20148_(), p.m_20182_());
            }
            // The t == tele tick falls inside this range too. On that tick each step is measured
            // from the position just stored, so it adds 0.
            if (t >= tele && t < tele + WINDOW) { // verification window: read motion and crouching
                for (ServerPlayer p : boss.fighters()) {
                    UUID id = p.m_20148_();
                    Vec3 was = lastPos.get(id);
                    if (was == null) continue;
                    // Steps are summed tick by tick, so moving back and forth counts in full even
                    // if the player ends where they started.
                    moved.merge(id, horiz(p.m_20182_(), was), Double::sum);
                    lastPos.put(id, p.m_20182_());
                    if (!p.m_6144_()) stood.add(id); // stood up at least once
                }
            }
            if (t == tele + WINDOW) {
                for (ServerPlayer p : boss.fighters()) {
                    UUID id = p.m_20148_();
                    if (!lastPos.containsKey(id)) continue; // joined after the word was spoken
                    // Under MOVE, a player who covered less than 2.5 blocks in total defied it.
                    // Under KNEEL, one tick of not crouching defied it.
                    boolean defied = word == 0 ? moved.getOrDefault(id, 0d) < 2.5 : stood.contains(id);
                    if (defied) {
                        boss.strike(p, SolvaneEntity.share(p, 0.5f));
                        BossFxPacket.beam(p.m_20182_().m_82520_(0, 34, 0), p.m_20182_(), 1.3f, 12, VIOLET).send(lvl);
                        BossFxPacket.shock(floorOf(p.m_20182_()).m_82520_(0, 0.1, 0), 5, 12, VIOLET).send(lvl);
                        BossFxPacket.shake(p.m_20182_(), 1.3f, 5f, 14).send(lvl);
                        BossFxPacket.vignette(30, 0xB0A020FF).sendTo(p);
                        soundAt(lvl, p.m_20182_(), SoundEvents.f_12089_, 3, 0.6f);
                        tell(p, "decree.defied", ChatFormatting.RED);
                    } else {
                        tell(p, "decree.obeyed", ChatFormatting.GREEN);
                    }
                }
                sound(lvl, SoundEvents.f_12090_, 6, 0.5f);
            }
            // With tele = 50 the verdict comes at t = 70 and the move ends at t = 77, leaving a
            // short pause for the effects.
            return t > tele + WINDOW + 6;
        }
    }

    /** BLACK STARS — gravity wells drift across the arena, pulling fighters in and burning them at the core. */
    final class BlackStars extends Move {
        /**
         * The length of the active phase, after the telegraph. Pull and core damage apply only
         * between tele and tele + DUR.
         */
        static final int DUR = 240;       // 12s
        static final double PULL_R = 16;
        /**
         * Inside this distance a fighter also takes damage every 10 ticks.
         */
        static final double CORE_R = 2.8;
        /**
         * The start and end points of each well, kept at the same index in both lists. Each well
         * moves in a straight line between its two points.
         */
        private final List<Vec3> from = new ArrayList<>(), to = new ArrayList<>();
        private int tele;

        BlackStars() {
            super("blackstars");
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(32);
                boss.setPoseId(4);
                // Three wells, or four from phase 3 on.
                int n = boss.phase() >= 3 ? 4 : 3;
                for (int i = 0; i < n; i++) {
                    // Start points come from the range 6 to 32 and end points from 4 to 34, both
                    // raised 1.8 blocks, so the wells drift at chest height.
                    Vec3 s = Arena.floorSpot(boss.m_217043_(), 6, 32).m_82520_(0, 1.8, 0);
                    Vec3 e = Arena.floorSpot(boss.m_217043_(), 4, 34).m_82520_(0, 1.8, 0);
                    from.add(s);
                    to.add(e);
                    BossFxPacket.marker(floorOf(s), 3.2f, tele, DEEP).send(lvl);
                }
                sound(lvl, SoundEvents.f_215772_, 5, 0.5f);
                sound(lvl, SoundEvents.f_12288_, 4, 0.5f);
                for (ServerPlayer p : boss.fighters()) tell(p, "blackstars", ChatFormatting.LIGHT_PURPLE);
            }
            if (t == tele) {
                // Grounding lasts 10 ticks past the drift, so fighters cannot fly out of the pull
                // while it is active.
                groundAll(DUR + 10);
                for (int i = 0; i < from.size(); i++) {
                    BossFxPacket.voidStar(from.get(i), to.get(i), 2.3f, DUR, DEEP, false).send(lvl);
                    soundAt(lvl, from.get(i), SoundEvents.f_12558_, 3, 0.4f);
                }
                quake(lvl, boss.m_20182_(), 0.5f, 80f, 12);
            }
            if (t >= tele && t < tele + DUR) {
                // k goes from 0 to (DUR − 1)/DUR, so a well comes close to its end point but the
                // drift stops before k reaches 1.
                float k = (t - tele) / (float) DUR;
                for (int i = 0; i < from.size(); i++) {
                    Vec3 c = from.get(i).m_165921_(to.get(i), k); // linear drift
                    for (ServerPlayer p : boss.fighters()) {
                        Vec3 body = p.m_20182_().m_82520_(0, 0.9, 0);
                        double d = body.m_82554_(c);
                        // The d > 0.3 lower bound avoids normalizing a direction that is almost
                        // zero when the player is at the centre of a well.
                        if (d < PULL_R && d > 0.3) {
                            // pull grows stronger toward the well
                            double s = 0.030 + 0.110 * (1 - d / PULL_R);
                            Vec3 dir = c.m_82546_(body).m_82541_();
                            nudge(p, dir.f_82479_ * s, dir.f_82480_ * s * 0.5, dir.f_82481_ * s);
                        }
                        // Each well is checked separately, so a fighter inside two overlapping
                        // cores takes 5 from each.
                        if (d < CORE_R && (t - tele) % 10 == 0) { // every half second inside the core
                            boss.strike(p, 5f);
                            lvl.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 8, 0.3, 0.4, 0.3, 0.05);
                        }
                    }
                    if (t % 3 == 0) lvl.m_8767_(ParticleTypes.f_123789_, c.f_82479_, c.f_82480_, c.f_82481_, 6, 1.4, 1.4, 1.4, 0.05);
                    if ((t - tele) % 30 == 0) soundAt(lvl, c, SoundEvents.f_11737_, 2.5f, 0.3f);
                }
            }
            return t >= tele + DUR;
        }
    }

    /** DOMINION MARK — up to five fighters are marked; each mark bursts on everyone standing near it. */
    final class DominionMark extends Move {
        /**
         * Each mark bursts on other fighters within this distance of the marked player, and the
         * same value sets the size of the warning ring.
         */
        static final double BURST_R = 6;
        private final List<ServerPlayer> marked = new ArrayList<>();
        private int tele;

        DominionMark() {
            super("mark");
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(60);
                boss.setPoseId(2);
                List<ServerPlayer> fs = new ArrayList<>(boss.fighters());
                Collections.shuffle(fs);
                // Up to five marked after shuffling. With five or fewer fighters, everyone is
                // marked.
                for (int i = 0; i < fs.size() && marked.size() < 5; i++) marked.add(fs.get(i));
                for (ServerPlayer m : marked) {
                    BossFxPacket.glow(m, 2.6f, tele, VIOLET).send(lvl);
                    BossFxPacket.vignette(tele, 0xA07A34F0).sendTo(m);
                    soundAt(lvl, m.m_20182_(), SoundEvents.f_11880_, 1, 1.4f);
                    tell(m, "mark", ChatFormatting.LIGHT_PURPLE);
                }
                for (ServerPlayer p : boss.fighters()) {
                    // Unmarked fighters are told how many were marked.
                    if (!marked.contains(p)) tell(p, "mark_others", ChatFormatting.LIGHT_PURPLE, marked.size());
                }
                sound(lvl, SoundEvents.f_11862_, 5, 0.5f);
            }
            // ring markers follow the marked during the lead time
            if (t < tele && t % 10 == 0) {
                // A new ring every 10 ticks that lasts 11 ticks, so the rings overlap and seem to
                // follow the marked player. Dead marked players get no ring.
                for (ServerPlayer m : marked) if (m.m_6084_()) BossFxPacket.marker(floorOf(m.m_20182_()), (float) BURST_R, 11, VIOLET).send(lvl);
            }
            // halo over each marked player
            if (t < tele && t % 3 == 0) {
                for (ServerPlayer m : marked) {
                    lvl.m_8767_(dust(0xB57CFF, 1.5f), m.m_20185_(), m.m_20186_() + 2.4, m.m_20189_(), 6, 0.35, 0.1, 0.35, 0);
                    lvl.m_8767_(ParticleTypes.f_123771_, m.m_20185_(), m.m_20186_() + 2.2, m.m_20189_(), 2, 0.3, 0.2, 0.3, 0);
                }
            }
            if (t == tele) {
                RealmEvent ev = RealmEvent.active();
                for (ServerPlayer m : marked) {
                    // only marks still alive, in this level and in the fight burst
                    if (!m.m_6084_() || m.m_9236_() != lvl) continue;
                    if (ev == null || !ev.isFighter(m.m_20148_())) continue;
                    Vec3 at = m.m_20182_();
                    BossFxPacket.shock(floorOf(at).m_82520_(0, 0.1, 0), 7f, 14, VIOLET).send(lvl);
                    BossFxPacket.shock(at.m_82520_(0, 1.2, 0), 6, 12, WHITE).send(lvl);
                    quake(lvl, at, 0.9f, 14f, 10);
                    lvl.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 120, 1.5, 1, 1.5, 0.4);
                    soundAt(lvl, at, SoundEvents.f_11913_, 2.5f, 0.6f);
                    soundAt(lvl, at, SoundEvents.f_144050_, 3, 0.5f);
                    for (ServerPlayer f : boss.fighters()) {
                        // Bursts add up. A player within range of two marks takes 16 twice, and a
                        // marked player near another mark takes 16 from it as well as their own 6.
                        if (f != m && f.m_20270_(m) <= BURST_R) {
                            boss.strike(f, 16f);
                            push(f, at, 0.7, 0.4);
                        }
                    }
                    // The marked player's own hit is smaller and has no knockback.
                    boss.strike(m, 6f);
                }
            }
            // Ends 9 ticks after the bursts.
            return t > tele + 8;
        }
    }

    /** Starlance Volley — two lances per fighter (one above 30 fighters), fanned around the boss. */
    final class StarlanceVolley extends Move {
        private int tele;

        StarlanceVolley() {
            super("starlance");
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(26);
                boss.setPoseId(1);
                BossFxPacket.glow(boss, 7, tele, VIOLET).send(lvl);
                sound(lvl, SoundEvents.f_12517_, 5, 0.5f);
                sound(lvl, SoundEvents.f_276532_, 5, 0.5f);
            }
            if (t == tele) {
                boss.setPoseId(2);
                // Capped at 60 lances.
                List<ServerPlayer> fs = boss.fighters();
                // Above 30 fighters each gets one lance, otherwise two. Example: 25 fighters give
                // 50 lances, while 31 give 31.
                int per = fs.size() > 30 ? 1 : 2;
                // i numbers the lances across all fighters, so the fan is spread by total count
                // rather than by fighter.
                int total = Math.min(60, fs.size() * per), i = 0;
                double yaw = Math.toRadians(boss.m_146908_());
                for (ServerPlayer p : fs) {
                    for (int j = 0; j < per && i < total; j++, i++) {
                        // The fan spans 1.4π radians, centred a quarter turn from yaw. Lance 0 is
                        // at −0.7π and the last at +0.7π. Math.max(1, total − 1) avoids division
                        // by zero when there is one lance, which then sits at −0.7π.
                        double a = yaw + Math.PI / 2 + (i / (double) Math.max(1, total - 1) - 0.5) * Math.PI * 1.4;
                        // Each lance starts 5 blocks out on its fan angle. The sin(i × 1.7) term
                        // varies its height by up to ±1.8 blocks so they do not form a flat line.
                        Vec3 at = boss.m_20182_().m_82520_(Math.cos(a) * 5, boss.m_20206_() * 0.8 + Math.sin(i * 1.7) * 1.8, Math.sin(a) * 5);
                        // The fifth argument goes 8, 9, … 19 and then starts again, so
                        // neighbouring lances get different values.
                        SolvaneLanceEntity.launch(lvl, boss, p, at, 8 + (i % 12), 12f);
                    }
                }
                sound(lvl, SoundEvents.f_12558_, 4, 0.6f);
                sound(lvl, SoundEvents.f_11932_, 5, 0.5f);
            }
            return t > tele + 12;
        }
    }

    /** GRAVITY RIFT — the arena splits; one half lifts skyward, then everyone lifted is slammed down. */
    final class GravityRift extends Move {
        /**
         * The length of the lift phase. The slam comes at tele + FLIP.
         */
        static final int FLIP = 80; // 4s lift
        /**
         * Ticks after the slam during which lifted players keep having their fall distance reset.
         */
        static final int GRACE = 40;
        private double angle;
        private int tele;
        /**
         * Every fighter who was lifted at any tick or slammed. Membership is never removed, so a
         * player who walks out of the lifted half is still slammed.
         */
        private final Set<UUID> lifted = new HashSet<>();

        GravityRift() {
            super("rift");
        }

        private boolean inHalf(ServerPlayer p) {
            // The sign of a dot product between the offset from (0.5, 0.5) and the direction (cos
            // angle, sin angle). A player exactly on the dividing line is in neither half.
            return (p.m_20185_() - 0.5) * Math.cos(angle) + (p.m_20189_() - 0.5) * Math.sin(angle) > 0;
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                angle = boss.m_217043_().m_188500_() * Math.PI * 2;
                tele = tele(36);
                boss.setPoseId(4);
                // The half marker stays until the slam.
                BossFxPacket.half(Arena.centre().m_82520_(0, 0.06, 0), angle, 41, tele + FLIP, VIOLET).send(lvl);
                sound(lvl, SoundEvents.f_12288_, 4, 0.5f);
                sound(lvl, SoundEvents.f_11738_, 4, 0.4f);
                for (ServerPlayer p : boss.fighters()) tell(p, "rift", ChatFormatting.LIGHT_PURPLE);
            }
            if (t == tele) {
                groundAll(FLIP + 10);
                sound(lvl, SoundEvents.f_11893_, 6, 0.5f);
                BossFxPacket.flash(6, 0x407A34F0).send(lvl);
                quake(lvl, Arena.centre(), 0.6f, 70f, 14);
            }
            if (t >= tele && t < tele + FLIP) {
                for (ServerPlayer p : boss.fighters()) {
                    if (!inHalf(p)) continue;
                    // gentle rise, capped upward speed
                    Vec3 v = p.m_20184_();
                    // The upward speed grows by 0.16 each tick and is capped at 0.55. Horizontal
                    // speed is kept, so players can still walk out of the half.
                    p.m_20334_(v.f_82479_, Math.min(0.55, v.f_82480_ + 0.16), v.f_82481_);
                    p.f_19864_ = true;
                    // Fall distance is reset every lift tick, so rising and falling here build up
                    // no fall damage before the slam.
                    p.f_19789_ = 0;
                    lifted.add(p.m_20148_());
                    if (t % 3 == 0) lvl.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_(), 2, 0.3, 0.1, 0.3, 0.02);
                }
            }
            if (t == tele + FLIP) { // slam: damage by height (4 base + 1.2 per block, clamped to 8..28)
                for (ServerPlayer p : boss.fighters()) {
                    // Height above the y = 200 floor level.
                    double h = p.m_20186_() - 200.0;
                    // A player more than 2.5 blocks up is slammed even if they were never in the
                    // lifted half, for example after jumping.
                    if (h > 2.5 || lifted.contains(p.m_20148_())) {
                        // Example: h = 10 gives 4 + 12 = 16. h = 2 (lifted) gives 6.4, raised to
                        // 8. h = 25 gives 34, capped at 28.
                        boss.strike(p, (float) Math.max(8, Math.min(28, 4 + h * 1.2)));
                        p.m_20334_(0, -2.4, 0);
                        p.f_19864_ = true;
                        // Added here so that players slammed only because of their height also get
                        // the fall-damage reset afterwards.
                        lifted.add(p.m_20148_());
                        BossFxPacket.shock(floorOf(p.m_20182_()).m_82520_(0, 0.1, 0), 4, 10, VIOLET).send(lvl);
                    }
                }
                sound(lvl, SoundEvents.f_11668_, 5, 0.4f);
                quake(lvl, Arena.centre(), 1.2f, 80f, 18);
            }
            if (t > tele + FLIP) {
                for (ServerPlayer p : boss.fighters()) if (lifted.contains(p.m_20148_())) p.f_19789_ = 0f; // no extra fall damage after the slam
            }
            // Ends GRACE ticks after the slam.
            return t > tele + FLIP + GRACE;
        }
    }

    // ===== Phase 2 =========================================================================

    /** VOID MIRROR — the boss splits into four; the echoes vanish when the mirror breaks or time runs out. */
    final class VoidMirror extends Move {
        /**
         * The longest the mirror can last, counted from tele. Echoes are given 20 ticks more so
         * they do not disappear before end removes them.
         */
        static final int DUR = 400; // 20s
        private int tele;
        /**
         * Package-private so onHurt can add to it. It is compared with 3% of max health only once
         * the split has happened.
         */
        float taken;                       // damage taken while the mirror holds (fed by onHurt)
        private final List<SolvaneEntity> echoes = new ArrayList<>();
        /**
         * The tick of the next lance. It is first set at the split.
         */
        private int nextLance;

        VoidMirror() {
            super("mirror");
        }

        @Override
        boolean locks() {
            return true;
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(34);
                boss.setPoseId(4);
                BossFxPacket.glow(boss, 9, tele, VIOLET).send(lvl);
                sound(lvl, SoundEvents.f_12054_, 6, 0.6f);
                title(boss.fighters(), "mirror", ChatFormatting.LIGHT_PURPLE);
            }
            if (t == tele) {
                double a0 = boss.m_217043_().m_188500_() * Math.PI * 2;
                List<Vec3> spots = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    double a = a0 + i * Math.PI / 2;
                    // Four spots 90° apart on a circle of radius 16 around (0.5, 203, 0.5),
                    // starting at a random angle.
                    spots.add(new Vec3(0.5 + Math.cos(a) * 16, 203.0, 0.5 + Math.sin(a) * 16));
                }
                // After the shuffle the real boss goes to a random one of the four spots, so
                // fighters cannot tell it apart by position.
                Collections.shuffle(spots);
                Vec3 was = boss.m_20182_();
                boss.place(spots.get(0).f_82479_, spots.get(0).f_82480_, spots.get(0).f_82481_);
                for (int i = 1; i < 4; i++) {
                    var e = BossRegistry.SOLVANE.get().m_20615_(lvl);
                    // If an entity cannot be created its spot stays empty, so there can be fewer
                    // than three echoes.
                    if (e == null) continue;
                    Vec3 s = spots.get(i);
                    e.m_7678_(s.f_82479_, s.f_82480_, s.f_82481_, boss.m_146908_(), 0);
                    e.makeEcho(boss, DUR + 20);
                    e.m_21051_(Attributes.f_22276_).m_22100_(boss.m_21233_());
                    // Echoes copy both the boss's max health and its current health, so health
                    // bars do not reveal which one is real.
                    e.m_21153_(boss.m_21223_());
                    lvl.m_7967_(e);
                    echoes.add(e);
                }
                for (Vec3 s : spots) {
                    BossFxPacket.beam(was.m_82520_(0, 6, 0), s.m_82520_(0, 6, 0), 0.4f, 10, VIOLET).send(lvl);
                    BossFxPacket.shock(floorOf(s).m_82520_(0, 0.1, 0), 8, 16, VIOLET).send(lvl);
                    lvl.m_8767_(ParticleTypes.f_123789_, s.f_82479_, s.f_82480_ + 6, s.f_82481_, 80, 2, 4, 2, 0.3);
                }
                BossFxPacket.flash(10, 0x807A34F0).send(lvl);
                sound(lvl, SoundEvents.f_12052_, 6, 0.6f);
                boss.setPoseId(0);
                // The first lance comes 60 ticks after the split.
                nextLance = t + 60;
            }
            if (t > tele) {
                // The real boss fires a lance at a random fighter every few seconds.
                if (t >= nextLance) {
                    // Later lances come every 70 to 99 ticks, one at a time at a random fighter.
                    nextLance = t + 70 + boss.m_217043_().m_188503_(30);
                    List<ServerPlayer> fs = boss.fighters();
                    if (!fs.isEmpty()) {
                        SolvaneLanceEntity.launch(lvl, boss, fs.get(boss.m_217043_().m_188503_(fs.size())),
                                eye().m_82520_(0, 2, 0), 6, 12f);
                    }
                }
                // Example: with a max health of 20000, 600 damage taken breaks the mirror.
                if (taken >= boss.m_21233_() * 0.03f) { // 3% of max health breaks the mirror
                    sound(lvl, SoundEvents.f_11983_, 6, 0.4f);
                    for (ServerPlayer p : boss.fighters()) tell(p, "mirror_broken", ChatFormatting.GOLD);
                    return true;
                }
                return t >= tele + DUR;
            }
            return false;
        }

        @Override
        void end(ServerLevel lvl) {
            // Removes any echo that still exists, whether the mirror broke, ran out of time or the
            // move was cut short.
            for (SolvaneEntity e : echoes) if (e.m_6084_()) e.vanish(lvl, false);
            echoes.clear();
        }
    }

    /** COLLAPSE OF STARS — three bands of floor crack and vanish one after another, then the floor returns. */
    final class CollapseOfStars extends Move {
        static final int STEP = 100;  // 5s between bands
        static final int WARN = 60;   // 3s creak warning
        static final int TOTAL = 400; // 20s
        /**
         * Bands run from the outer edge inwards, as ring radius pairs from Arena.centre(). Band i
         * starts warning at tele + i × STEP.
         */
        private final double[][] bands = {{30, 41.5}, {20, 30}, {11, 20}};
        private int tele;

        CollapseOfStars() {
            super("collapse");
        }

        @Override
        boolean locks() {
            return true;
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(30);
                // The boss hovers over the centre for the whole collapse.
                boss.place(0.5, 205.0, 0.5);
                boss.setPoseId(4);
                title(boss.fighters(), "collapse", ChatFormatting.RED);
                // Fighters are grounded for the whole collapse plus 10 ticks, so they cannot fly
                // over the missing floor.
                groundAll(tele + TOTAL + 10);
                sound(lvl, SoundEvents.f_215781_, 6, 0.5f);
                quake(lvl, Arena.centre(), 0.6f, 80f, 20);
            }
            for (int i = 0; i < bands.length; i++) {
                // With STEP = 100 the warnings start at tele, tele + 100 and tele + 200, and the
                // floor falls 60 ticks after each.
                int w = tele + i * STEP;
                double r0 = bands[i][0], r1 = bands[i][1];
                if (t == w) {
                    BossFxPacket.band(Arena.centre().m_82520_(0, 0.08, 0), (float) r0, (float) r1, WARN, CRIMSON).send(lvl);
                    sound(lvl, SoundEvents.f_144108_, 5, 0.5f);
                }
                // While a band is warning, every 4 ticks 24 crack particles appear at random
                // points in its ring, with one creak.
                if (t > w && t < w + WARN && t % 4 == 0) { // hairline cracks
                    for (int k = 0; k < 24; k++) {
                        double a = boss.m_217043_().m_188500_() * Math.PI * 2;
                        double r = r0 + boss.m_217043_().m_188500_() * (r1 - r0);
                        double x = 0.5 + Math.cos(a) * r, z = 0.5 + Math.sin(a) * r;
                        lvl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                                BossRegistry.CELESTIAL_NIGHTSTONE.get().m_49966_()), x, 200.1, z, 2, 0.3, 0.05, 0.3, 0.05);
                    }
                    Vec3 at = Arena.floorSpot(boss.m_217043_(), r0, r1); // one creak per pulse
                    soundAt(lvl, at, SoundEvents.f_11993_, 2, 0.5f);
                }
                if (t == w + WARN) {
                    // Clears the band's floor. It comes back only through Arena.restore, at tele +
                    // TOTAL or in end.
                    Arena.clearBand(lvl, r0, r1);
                    for (int k = 0; k < 10; k++) {
                        Vec3 at = Arena.floorSpot(boss.m_217043_(), r0, r1); // debris inside the band
                        lvl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                                BossRegistry.CELESTIAL_BASALT.get().m_49966_()), at.f_82479_, at.f_82480_ - 1, at.f_82481_, 40, 2.5, 0.8, 2.5, 0.2);
                        lvl.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_, at.f_82481_, 20, 2, 0.5, 2, 0.1);
                    }
                    for (int k = 0; k < 4; k++) soundAt(lvl, Arena.floorSpot(boss.m_217043_(), r0, r1), SoundEvents.f_11913_, 3, 0.5f);
                    quake(lvl, Arena.centre(), 1.1f, 80f, 22);
                }
            }
            // A lance at every fighter every 4s while the floor falls.
            if (t > tele && (t - tele) % 80 == 40 && t < tele + TOTAL - 40) {
                for (ServerPlayer p : boss.fighters()) {
                    SolvaneLanceEntity.launch(lvl, boss, p, eye().m_82520_(0, 3, 0), 10, 10f);
                }
                sound(lvl, SoundEvents.f_12558_, 3, 0.7f);
            }
            if (t == tele + TOTAL) {
                // Puts the floor back 5 ticks before the move ends. end restores it again after a
                // normal finish.
                Arena.restore(lvl, 0, 0, 42);
                BossFxPacket.shock(Arena.centre().m_82520_(0, 0.1, 0), 42, 30, GOLD).send(lvl);
                lvl.m_8767_(ParticleTypes.f_123810_, 0.5, 200.0, 0.5, 300, 20, 0.5, 20, 0.1);
                sound(lvl, SoundEvents.f_11739_, 6, 0.6f);
                sound(lvl, SoundEvents.f_276532_, 6, 0.5f);
                for (ServerPlayer p : boss.fighters()) tell(p, "collapse_over", ChatFormatting.GOLD);
            }
            return t > tele + TOTAL + 4;
        }

        @Override
        void end(ServerLevel lvl) {
            // Runs both after a normal finish and when force or a phase change cuts the move
            // short, so the floor is always restored.
            Arena.restore(lvl, 0, 0, 42); // never leave a hole if the move ends mid-collapse
        }
    }

    /** MY RULE — for 30s either every fighter is grounded or the boss's halveDamageFor takes effect. */
    final class MyRule extends Move {
        /**
         * The length of the grounding or the damage halving, counted from tele.
         */
        static final int LAST = 600;
        private boolean ground;
        private int tele;

        MyRule() {
            super("myrule");
        }

        @Override
        boolean locks() {
            return true;
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                // A fair coin. true grounds every fighter; false halves damage through the boss's
                // halveDamageFor.
                ground = boss.m_217043_().m_188499_();
                tele = tele(24);
                boss.setPoseId(3);
                BossFxPacket.glow(boss, 8, tele + 10, ground ? VIOLET : GOLD).send(lvl);
                title(boss.fighters(), ground ? "myrule_ground" : "myrule_half",
                        ground ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD);
                sound(lvl, SoundEvents.f_11699_, 8, 0.45f);
                sound(lvl, SoundEvents.f_11869_, 5, 0.5f);
            }
            if (t == tele) {
                boss.setPoseId(2);
                // Only fighters present at this tick are grounded. Players who join during the 600
                // ticks are not.
                if (ground) groundAll(LAST);
                else boss.halveDamageFor(LAST);
                BossFxPacket.shock(floorOf(boss.m_20182_()).m_82520_(0, 0.1, 0), 40, 30, ground ? VIOLET : GOLD).send(lvl);
                BossFxPacket.beam(boss.m_20182_().m_82520_(0, 40, 0), boss.m_20182_(), 2.2f, 16, ground ? VIOLET : GOLD).send(lvl);
                quake(lvl, boss.m_20182_(), 0.9f, 80f, 16);
                sound(lvl, SoundEvents.f_11700_, 8, 0.5f);
                sound(lvl, SoundEvents.f_12090_, 5, 0.6f);
                for (ServerPlayer p : boss.fighters()) {
                    tell(p, ground ? "myrule_ground" : "myrule_half",
                            ground ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD);
                }
            }
            // The effect keeps going after the move ends, so a new move can start while the rule
            // still applies.
            return t > tele + 16;
        }
    }

    /** TITHE OF RUIN — starts the boss's 30s tithe. */
    final class TitheOfRuin extends Move {
        private int tele;

        TitheOfRuin() {
            super("tithe");
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(30);
                boss.setPoseId(4);
                BossFxPacket.glow(boss, 8, tele, CRIMSON).send(lvl);
                sound(lvl, SoundEvents.f_12554_, 5, 0.5f);
                sound(lvl, SoundEvents.f_12376_, 5, 0.5f);
            }
            if (t == tele) {
                // The length here matches the 600-tick vignette below. pick will not offer this
                // move again while boss.tithe() is true.
                boss.startTithe(600);
                title(boss.fighters(), "tithe", ChatFormatting.DARK_RED);
                for (ServerPlayer p : boss.fighters()) BossFxPacket.vignette(600, 0x70C01030).sendTo(p);
                BossFxPacket.shock(boss.m_20182_().m_82520_(0, 1, 0), 40, 30, CRIMSON).send(lvl);
                sound(lvl, SoundEvents.f_11894_, 6, 0.4f);
            }
            return t > tele + 6;
        }
    }

    // ===== Phase 3 =========================================================================

    /** BIG CRUNCH — pulls everyone toward the arena centre, then implodes. */
    final class BigCrunch extends Move {
        private int tele;

        BigCrunch() {
            super("crunch");
        }

        @Override
        boolean locks() {
            return true;
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            Vec3 c = Arena.centre();
            if (t == 0) {
                // Never under 70 ticks. Example: enraged during AbsoluteRage, tele(100) gives 48,
                // raised to 70.
                tele = Math.max(70, tele(100));
                // The boss is pinned above the arena centre for the whole move.
                boss.place(0.5, 207.0, 0.5);
                boss.setPoseId(6);
                // The same start and end point make the star stay still for the whole telegraph.
                BossFxPacket.voidStar(c.m_82520_(0, 4, 0), c.m_82520_(0, 4, 0), 7.5f, tele, DEEP, true).send(lvl);
                BossFxPacket.darken(tele, 0x90050010).send(lvl);
                title(boss.fighters(), "crunch", ChatFormatting.RED);
                sound(lvl, SoundEvents.f_215772_, 6, 0.4f);
                sound(lvl, SoundEvents.f_11738_, 6, 0.3f);
            }
            if (t < tele) {
                // k goes from 0 towards 1 over the telegraph and makes the pull, the sound and the
                // shaking stronger.
                float k = t / (float) tele;
                for (ServerPlayer p : boss.fighters()) {
                    double dx = c.f_82479_ - p.m_20185_(), dz = c.f_82481_ - p.m_20189_();
                    double d = Math.hypot(dx, dz);
                    // horizontal pull toward the centre, growing over the telegraph
                    if (d > 0.6) nudge(p, dx / d * (0.030 + 0.060 * k), 0, dz / d * (0.030 + 0.060 * k));
                }
                if (t % 20 == 0) { // grows in strength as the pull tightens
                    // Example: at t = 60 of 100, k = 0.6, so the pitch is 0.74 and the shake
                    // strength 0.88.
                    sound(lvl, SoundEvents.f_215762_, 8, 0.5f + k * 0.4f);
                    quake(lvl, c, 0.4f + k * 0.8f, 90f, 14);
                }
                if (t % 2 == 0) {
                    for (int i = 0; i < 8; i++) {
                        double a = boss.m_217043_().m_188500_() * Math.PI * 2;
                        double r = 26 + boss.m_217043_().m_188500_() * 18;
                        double x = c.f_82479_ + Math.cos(a) * r, z = c.f_82481_ + Math.sin(a) * r;
                        double y = c.f_82480_ + 0.5 + boss.m_217043_().m_188500_() * 8;
                        // A count of 0 makes the offset triple act as the particle's motion, so
                        // each mote starts 26 to 44 blocks out and drifts towards the point 4
                        // above the centre.
                        lvl.m_8767_(ParticleTypes.f_123810_, x, y, z, 0,
                                (c.f_82479_ - x) * 0.06, (c.f_82480_ + 4 - y) * 0.06, (c.f_82481_ - z) * 0.06, 1);
                    }
                }
            }
            if (t == tele) { // IMPLOSION
                BossFxPacket.flash(18, 0xE0E8D8FF).send(lvl);
                BossFxPacket.shock(c.m_82520_(0, 0.2, 0), 50, 30, WHITE).send(lvl);
                BossFxPacket.shock(c.m_82520_(0, 3, 0), 70, 45, DEEP).send(lvl);
                quake(lvl, c, 2f, 120f, 40);
                sound(lvl, SoundEvents.f_11913_, 8, 0.5f);
                sound(lvl, SoundEvents.f_11892_, 8, 0.4f);
                sound(lvl, SoundEvents.f_12089_, 8, 0.5f);
                lvl.m_8767_(ParticleTypes.f_123812_, c.f_82479_, c.f_82480_ + 3, c.f_82481_, 3, 2, 1, 2, 0);
                lvl.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_ + 3, c.f_82481_, 400, 1, 1, 1, 1.2);
                for (ServerPlayer p : boss.fighters()) {
                    double r = horiz(p.m_20182_(), c);
                    // Up to 10 blocks out takes the larger share, up to 20 the smaller one, and
                    // beyond 20 no damage.
                    if (r <= 10) boss.strike(p, SolvaneEntity.share(p, 0.9f));   // inside the core
                    else if (r <= 20) boss.strike(p, SolvaneEntity.share(p, 0.45f));
                    // Knockback reaches 26 blocks, further than the damage, so players just
                    // outside the 20-block ring are still thrown out.
                    if (r <= 26) push(p, c, 1.6, 0.8);
                }
            }
            return t > tele + 20;
        }
    }

    /** EXECUTION — the top damage dealer is branded, then shot from the sceptre. */
    final class Execution extends Move {
        /**
         * The branded fighter, chosen at t == 0. A null value or a dead or departed target ends
         * the move early.
         */
        @Nullable private ServerPlayer target;
        private int tele;

        Execution() {
            super("execution");
        }

        @Override
        boolean locks() {
            return true;
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            if (t == 0) {
                tele = tele(70);
                List<ServerPlayer> fs = boss.fighters();
                // With no fighters the move ends at once, before the pose or any effects change.
                if (fs.isEmpty()) return true;
                RealmEvent ev = RealmEvent.active();
                // Starting below any possible total makes the first fighter the target when no
                // event is active (all totals 0). On a tie the earlier fighter keeps the brand.
                float most = -1;
                for (ServerPlayer p : fs) {
                    float d = ev == null ? 0 : ev.damageBy(p.m_20148_());
                    if (d > most) {
                        most = d;
                        target = p;
                    }
                }
                boss.setPoseId(3);
                SolvaneEntity.title(target, Component.m_237115_("title.elsazo.solvane.execution")
                                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                        Component.m_237115_("subtitle.elsazo.solvane.execution").m_130940_(ChatFormatting.GRAY), 3, 50, 10);
                BossFxPacket.vignette(tele + 10, 0xC0FF1030).sendTo(target);
                BossFxPacket.glow(target, 2.2f, tele, CRIMSON).send(lvl);
                soundAt(lvl, target.m_20182_(), SoundEvents.f_11880_, 1, 0.8f);
                for (ServerPlayer p : fs) if (p != target) tell(p, "execution_others", ChatFormatting.RED, target.m_5446_());
            }
            // These checks run on every tick, so a target who dies or leaves the level during the
            // telegraph stops the move without a shot.
            if (target == null) return true;
            if (!target.m_6084_() || target.m_9236_() != lvl) return true;

            if (t < tele) {
                // tele is at least 8, so tele / 3 is at least 2 and never 0. Example: with tele =
                // 70 the toll sounds at t = 0, 23, 46 and 69.
                if (t % (tele / 3) == 0) sound(lvl, SoundEvents.f_11699_, 8, 0.35f);
                if (t % 2 == 0) {
                    BossFxPacket.beam(sceptre(), target.m_146892_(), 0.08f, 3, CRIMSON).send(lvl);
                    BossFxPacket.marker(floorOf(target.m_20182_()), 1.6f, 3, CRIMSON).send(lvl);
                }
                return false;
            }
            if (t == tele) {
                boss.setPoseId(2);
                // The nearest fighter standing on the line between sceptre and target takes the shot instead.
                Vec3 from = sceptre(), to = target.m_146892_();
                ServerPlayer victim = target;
                double best = from.m_82554_(to);
                for (ServerPlayer p : boss.fighters()) {
                    if (p == target) continue;
                    Vec3 body = p.m_20182_().m_82520_(0, 1, 0);
                    // along is the distance along the shot direction from the sceptre to the point
                    // level with the player.
                    double along = body.m_82546_(from).m_82526_(to.m_82546_(from).m_82541_());
                    // A blocker must be in front of the sceptre, closer than the target or any
                    // earlier blocker, and within 1.3 blocks of the line, so the closest such
                    // player to the sceptre takes the shot.
                    if (along > 0 && along < best && distToSegment(body, from, to) <= 1.3) {
                        best = along;
                        victim = p;
                    }
                }
                Vec3 hit = victim.m_146892_();
                // The beam is drawn 8 blocks past whoever was hit, along the sceptre-to-victim
                // direction.
                Vec3 beyond = hit.m_82549_(hit.m_82546_(from).m_82541_().m_82490_(8));
                boss.strike(victim, SolvaneEntity.share(victim, 0.8f));
                BossFxPacket.beam(from, beyond, 1.6f, 20, CRIMSON).send(lvl);
                BossFxPacket.beam(from, beyond, 0.6f, 20, WHITE).send(lvl);
                BossFxPacket.shock(floorOf(victim.m_20182_()).m_82520_(0, 0.1, 0), 6, 14, CRIMSON).send(lvl);
                BossFxPacket.shake(victim.m_20182_(), 1.6f, 20f, 16).send(lvl);
                BossFxPacket.flash(10, 0xA0FF2040).sendTo(victim);
                sound(lvl, SoundEvents.f_12001_, 6, 0.5f);
                sound(lvl, SoundEvents.f_12090_, 5, 0.8f);
                Component msg = victim == target
                        ? Component.m_237110_("message.elsazo.solvane.execution_hit", target.m_5446_())
                        : Component.m_237110_("message.elsazo.solvane.execution_blocked", victim.m_5446_(), target.m_5446_());
                // The result goes to every player the level returns, not only fighters. The copy
                // lets each send colour the message without changing msg.
                for (ServerPlayer p : lvl.m_6907_()) p.m_213846_(msg.m_6881_().m_130940_(ChatFormatting.RED));
            }
            return t > tele + 20;
        }
    }

    /** ABSOLUTE RAGE — queues three moves with shortened telegraphs. */
    final class AbsoluteRage extends Move {
        AbsoluteRage() {
            super("rage");
        }

        @Override
        boolean step(ServerLevel lvl, int t) {
            // Every effect here runs only on the move's single tick, t = 0.
            title(boss.fighters(), "rage", ChatFormatting.DARK_RED);
            BossFxPacket.vignette(60, 0xC0C01040).send(lvl);
            quake(lvl, boss.m_20182_(), 1.2f, 100f, 24);
            sound(lvl, SoundEvents.f_11894_, 8, 0.6f);
            sound(lvl, SoundEvents.f_12363_, 6, 0.5f);
            // Shortens each queued move's telegraph by 40% until tick resets the scale, once the
            // queue is empty and the last move has finished.
            teleFactor = 0.6f; // shorter telegraphs until the queue drains
            List<String> pool = new ArrayList<>(List.of("decree", "blackstars", "mark", "starlance", "rift", "execution"));
            // The first three entries after the shuffle give three different moves in random
            // order.
            Collections.shuffle(pool);
            for (int i = 0; i < 3; i++) {
                Move m = create(pool.get(i));
                if (m != null) queue.add(m);
            }
            // Finishes on its first tick. tick then finds the queue filled and starts the first
            // follow-up after the 8-tick cooldown rather than the normal gap.
            return true;
        }
    }
}
