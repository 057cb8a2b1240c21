package dev.elsazo.boss;

import dev.elsazo.CommonConfig;
import dev.elsazo.ElsaZo;
import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.registry.ModItems;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An open scheduled event: the wave state machine, participants, per-player damage, arena block
 * ownership and the recycled arena itself.
 */
public final class RealmEvent {

    /** How long the ending phase lasts after a failed wave, before everyone is sent back. */
    static final int END_TICKS = 200;
    /** The pause between one realm wave and the next (5 s). */
    static final int REOPEN_TICKS = 100;
    /** Enrage warning: the last minute of the fight. */
    static final int ENRAGE_TICKS = 1200;

    /** The one open event, if any. Only one scheduled event may be open at a time. */
    @Nullable
    private static RealmEvent active;

    public static @Nullable RealmEvent active() {
        return active;
    }

    public enum Phase {
        /** Open to everyone; the fight starts early once the fighter cap is reached. */
        WAITING,
        FIGHT,
        /** Boss down; the Heart is on the floor waiting to be taken. A timer, not a wait forever. */
        HEART,
        /** A wave failed: a short pause before everyone is sent back. */
        ENDING,
        REOPENING
    }

    /** How a player is in the event. */
    public enum Role {
        FIGHTER,
        /** In the realm, not allowed to place, not in the reward pool. */
        SPECTATOR
    }

    public final BossKind kind;
    /** The scheduled day this event was opened for; the schedule advances from it. */
    public final long scheduledFor;

    private Phase phase = Phase.WAITING;
    private int wave = 1;
    private int phaseEnds;

    private final LinkedHashMap<UUID, Fighter> fighters = new LinkedHashMap<>();
    private final Map<UUID, Integer /*server tick they arrived*/> spectators = new HashMap<>();
    /** Damage dealt to the boss by each fighter in the current wave. */
    private final Map<UUID, Float> damage = new HashMap<>();
    /** Blocks placed by fighters, packed position to owner; cleared when players are sent back. */
    private final Map<Long, UUID> placed = new HashMap<>();
    /** Reward stacks that didn't fit a player's inventory, handed out by {@link #giveRewards}. */
    private final Map<UUID, List<ItemStack>> pending = new HashMap<>();

    @Nullable private UUID bossId;
    @Nullable private UUID heartId;
    private boolean enraged;

    private final ServerBossEvent bar;

    private RealmEvent(BossKind kind, long scheduledFor) {
        this.kind = kind;
        this.scheduledFor = scheduledFor;
        this.bar = new ServerBossEvent(Component.m_237119_(), BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.NOTCHED_10);
    }

    public Phase phase() {
        return phase;
    }

    public int wave() {
        return wave;
    }

    /** True while an event that opens on this kind of gate is still taking joiners. */
    public static boolean portalsOpenFor(boolean celestialGate) {
        RealmEvent ev = active;
        return ev != null && (ev.phase == Phase.WAITING || ev.phase == Phase.FIGHT) && ev.kind.opensOn(celestialGate);
    }

    /** True while the event still takes new players (waiting or fighting). */
    public boolean acceptsJoiners() {
        return phase == Phase.WAITING || phase == Phase.FIGHT;
    }

    public static int maxFighters(MinecraftServer server) {
        // Any positive override wins; zero or less falls back to the config value.
        int o = BossState.get(server).maxFightersOverride;
        return o > 0 ? o : CommonConfig.maxFighters.get();
    }

    public static int minFighters(MinecraftServer server) {
        int o = BossState.get(server).minFightersOverride;
        return o > 0 ? o : CommonConfig.minFighters.get();
    }

    // ===== Presentation helpers =====

    public static Component bossName(BossKind kind) {
        return Component.m_237115_(kind == BossKind.STELLARITE
                ? "entity.elsazo.seraphiel.short" : "entity.elsazo.solvane.short");
    }

    /** A boss-scoped lang key: the Celestium copies carry ".celestium" so the two encounters
     *  say different things. */
    public static String k(BossKind kind, String base) {
        return kind == BossKind.CELESTIUM ? base + ".celestium" : base;
    }

    private String k(String base) {
        return k(kind, base);
    }

    public static ItemStack heartOf(BossKind kind) {
        return new ItemStack(kind == BossKind.STELLARITE
                ? BossRegistry.STELLARITE_HEART.get() : BossRegistry.CELESTIUM_HEART.get());
    }

    // ===== Open / close =====

    /**
     * Build (first time) or recycle the arena, then open the wave-1 waiting phase.
     * Returns null when another scheduled event is already open or the realm is missing.
     */
    @Nullable
    public static RealmEvent open(MinecraftServer server, BossKind kind, long scheduledFor) {
        // Only one scheduled event may be open; a second open is refused rather than replacing it.
        if (active != null) {
            return null;
        }
        ServerLevel lvl = RealmService.realm(server, kind);
        if (lvl == null) {
            ElsaZo.LOGGER.warn("[bosses] the {} event can't open: its realm is missing", kind.key());
            return null;
        }
        var st = BossState.get(server);
        // The arena is built only the first time per kind; later events restore the existing one.
        if (!st.built.contains(kind.key())) {
            Arena.build(lvl);
            st.built.add(kind.key());
            st.m_77762_();
        } else {
            // Recycle: load the arena chunks and restore what the last event left behind.
            Arena.loadChunks(lvl, true);
            Arena.restore(lvl, 0, 0, 72);
        }
        // Leftover items and bosses from the last event are removed before anyone arrives.
        clearEntities(lvl);
        RealmEvent ev = new RealmEvent(kind, scheduledFor);
        active = ev;
        st.active = kind;
        st.activeScheduled = scheduledFor;
        st.m_77762_();
        // Minutes to ticks: 20 ticks/s × 60 = 1200 per minute.
        ev.setPhase(server, Phase.WAITING, CommonConfig.firstWaitMinutes.get() * 1200);

        Component name = bossName(kind);
        broadcast(server, Component.m_237110_(k(kind, "message.elsazo.boss.open"),
                        maxFighters(server), name, clock(CommonConfig.firstWaitMinutes.get() * 1200))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        titleAll(server,
                Component.m_237115_(k(kind, "title.elsazo.boss.open")).m_130940_(
                        kind == BossKind.CELESTIUM ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD),
                Component.m_237110_(k(kind, "subtitle.elsazo.boss.open"), name).m_130940_(ChatFormatting.YELLOW));
        soundAll(server, SoundEvents.f_11860_, 0.8f, 1.3f);
        EmcRegistry.get(server).audit("realm event " + kind.key() + " opened");
        return ev;
    }

    private void setPhase(MinecraftServer server, Phase p, int ticks) {
        phase = p;
        // phaseEnds is an absolute server tick; every phase check compares it against the current
        // tick.
        phaseEnds = server.m_129921_() + ticks;
    }

    // ===== Joining =====

    /**
     * A player joins the event. While waiting and a fighter slot is free they become a fighter,
     * otherwise a spectator; null when the event isn't taking people (heart, ending or reopening).
     */
    @Nullable
    public Role join(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        UUID id = p.m_20148_();
        // A live fighter rejoining keeps their row and arrival tick.
        if (fighters.containsKey(id) && fighters.get(id).alive) {
            return Role.FIGHTER;
        }
        // Counts live fighters, so slots left by departed fighters open up again. A departed
        // fighter rejoining here gets a fresh row that replaces the old one.
        if (phase == Phase.WAITING && aliveCount() < maxFighters(server)) {
            fighters.put(id, new Fighter(id, p.m_36316_().getName(), server.m_129921_()));
            spectators.remove(id);
            return Role.FIGHTER;
        }
        // Mid-fight, or the slots are full: eligible players still get to watch.
        if (phase == Phase.WAITING || phase == Phase.FIGHT) {
            spectators.put(id, server.m_129921_());
            return Role.SPECTATOR;
        }
        return null;
    }

    /** Joins as a spectator while the event takes joiners. */
    @Nullable
    public Role joinSpectator(ServerPlayer p) {
        if (!acceptsJoiners()) {
            return null;
        }
        spectators.put(p.m_20148_(), p.f_8924_.m_129921_());
        return Role.SPECTATOR;
    }

    /** Marks someone out: a fighter is no longer alive, a spectator is dropped. */
    public void left(UUID id) {
        // The row is kept with alive false, so the Heart fallback can still find them and their
        // damage total stays readable.
        Fighter f = fighters.get(id);
        if (f != null) {
            f.alive = false;
        }
        spectators.remove(id);
    }

    public boolean isFighter(UUID id) {
        Fighter f = fighters.get(id);
        return f != null && f.alive;
    }

    public boolean isSpectator(UUID id) {
        return spectators.containsKey(id);
    }

    public boolean isParticipant(UUID id) {
        return isFighter(id) || isSpectator(id);
    }

    /** The server tick someone arrived, or -1 if they aren't in the event. */
    public int arrived(UUID id) {
        Fighter f = fighters.get(id);
        // A fighter's arrival tick wins over any spectator entry. A fighter who left falls back to
        // the spectator map, so the result is -1 unless they also watch.
        return f != null && f.alive ? f.joined : spectators.getOrDefault(id, -1);
    }

    int aliveCount() {
        int n = 0;
        for (Fighter f : fighters.values()) {
            if (f.alive) {
                n++;
            }
        }
        return n;
    }

    public List<ServerPlayer> aliveFighters(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Fighter f : fighters.values()) {
            ServerPlayer p = f.alive ? server.m_6846_().m_11259_(f.id) : null;
            if (p != null && p.m_6084_() && p.m_9236_().m_46472_().equals(kind.realm)) {
                out.add(p);
            }
        }
        return out;
    }

    // ===== Damage threshold =====

    /** Only fighters count; spectators never move the threshold. */
    public void recordDamage(UUID player, float amount) {
        // Zero or negative amounts and non-fighters are ignored. Hits add up per player through
        // merge.
        if (isFighter(player) && amount > 0f) {
            damage.merge(player, amount, Float::sum);
        }
    }

    public float damageBy(UUID player) {
        return damage.getOrDefault(player, 0f);
    }

    // ===== Arena block ownership =====

    /** True while this player may place in the arena. */
    public boolean mayPlace(UUID player) {
        return isFighter(player) && (phase == Phase.WAITING || phase == Phase.FIGHT);
    }

    public void recordPlaced(UUID player, BlockPos pos) {
        placed.put(pos.m_121878_(), player);
    }

    public boolean placedHere(BlockPos pos) {
        return placed.containsKey(pos.m_121878_());
    }

    public void forgetPlaced(BlockPos pos) {
        placed.remove(pos.m_121878_());
    }

    /** Clears the blocks one player placed, leaving arena blocks alone. */
    public void clearPlacedBy(ServerLevel lvl, UUID player) {
        // Removes the owner's entries while iterating. A position now holding an arena block is
        // left standing but still forgotten.
        placed.entrySet().removeIf(e -> {
            if (!e.getValue().equals(player)) {
                return false;
            }
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            if (!Arena.isArenaBlock(lvl.m_8055_(pos))) {
                Arena.clearAir(lvl, pos);
            }
            return true;
        });
    }

    private void clearAllPlaced(ServerLevel lvl) {
        // Same rule as clearPlacedBy, for every owner, then the whole record is emptied.
        for (long packed : placed.keySet()) {
            BlockPos pos = BlockPos.m_122022_(packed);
            if (!Arena.isArenaBlock(lvl.m_8055_(pos))) {
                Arena.clearAir(lvl, pos);
            }
        }
        placed.clear();
    }

    // ===== Tick =====

    public void tick(MinecraftServer server) {
        ServerLevel lvl = RealmService.realm(server, kind);
        // A missing realm ends the event without advancing the schedule.
        if (lvl == null) {
            close(server, false, null);
            return;
        }
        int now = server.m_129921_();

        // The bar text and players are refreshed once a second (every 20 ticks), not every tick.
        if (now % 20 == 0) {
            updateBar(server, lvl);
        }

        switch (phase) {
            case WAITING -> {
                int alive = aliveCount();
                if (alive >= maxFighters(server)) {
                    startFight(server, lvl);
                } else if (now >= phaseEnds) {
                    if (alive >= minFighters(server)) {
                        startFight(server, lvl);
                    } else {
                        // Too few fighters: announce it and move the schedule on.
                        broadcast(server, Component.m_237110_(
                                        k(wave == 1 ? "message.elsazo.boss.skipped" : "message.elsazo.boss.ended"),
                                        bossName(kind), BossSchedule.days(kind))
                                .m_130940_(ChatFormatting.GRAY));
                        close(server, true, null);
                    }
                }
            }
            case FIGHT -> {
                RealmBoss.Main boss = boss(lvl);
                if (boss == null) {
                    // spawnBoss passes the current enraged flag, so a boss respawned in the last
                    // minute comes back enraged. If spawning fails, boss stays null and the bar
                    // shows 0 HP.
                    spawnBoss(lvl); // the boss went missing mid-fight
                    boss = boss(lvl);
                }
                // The fight began at phaseEnds minus the fight length, so this is "more than 40
                // ticks (2 s) into the fight". With a 10-minute fight, phaseEnds is start + 12000
                // and an empty arena fails the wave only once now passes start + 40, giving
                // fighters time to arrive.
                if (aliveFighters(server).isEmpty()
                        && now > phaseEnds - CommonConfig.fightMinutes.get() * 1200 + 40) {
                    // Nobody left fighting after the first two seconds: the wave fails.
                    fail(server, lvl);
                } else if (now >= phaseEnds) {
                    fail(server, lvl);
                } else if (!enraged && phaseEnds - now <= ENRAGE_TICKS) {
                    enraged = true;
                    if (boss != null) {
                        boss.setEnraged(true);
                    }
                    broadcast(server, Component.m_237110_("message.elsazo.boss.enrage",
                            bossName(kind)).m_130940_(ChatFormatting.RED));
                    // Screen effects: red vignette + hard shake + a roar, realm-wide.
                    BossFxPacket.vignette(100, 0xB0FF2020).send(lvl);
                    BossFxPacket.shake(Arena.centre(), 1.2f, 120f, 30).send(lvl);
                    lvl.m_6263_(null, 0.5, 210, 0.5, SoundEvents.f_11894_, SoundSource.HOSTILE, 8f, 0.7f);
                    String who = kind == BossKind.STELLARITE ? "seraphiel" : "solvane";
                    for (ServerPlayer p : lvl.m_6907_()) {
                        title(p, Component.m_237115_("title.elsazo." + who + ".enraged")
                                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                                Component.m_237115_("subtitle.elsazo." + who + ".enraged")
                                        .m_130940_(ChatFormatting.RED));
                    }
                }
            }
            case HEART -> {
                if (now >= phaseEnds) {
                    giveHeartToTop(server, lvl);
                    close(server, true, null);
                }
            }
            case ENDING -> {
                if (now >= phaseEnds) {
                    // Players are sent back before the pause, so REOPENING runs with an empty
                    // realm.
                    sendEveryoneBack(server, lvl, "message.elsazo.realm.wave_over");
                    setPhase(server, Phase.REOPENING, REOPEN_TICKS);
                }
            }
            case REOPENING -> {
                if (now >= phaseEnds) {
                    // A new wave starts from empty rosters and damage. Placed blocks were already
                    // cleared when everyone was sent back, and pending rewards are kept until
                    // close.
                    wave++;
                    fighters.clear();
                    spectators.clear();
                    damage.clear();
                    enraged = false;
                    setPhase(server, Phase.WAITING, CommonConfig.nextWaitMinutes.get() * 1200);
                    broadcast(server, Component.m_237110_(k("message.elsazo.boss.reopen"),
                                    CommonConfig.nextWaitMinutes.get(), maxFighters(server), bossName(kind))
                            .m_130940_(ChatFormatting.GOLD));
                    titleAll(server,
                            Component.m_237115_(k("title.elsazo.boss.reopen")).m_130940_(ChatFormatting.GOLD),
                            Component.m_237110_("subtitle.elsazo.boss.reopen",
                                    CommonConfig.nextWaitMinutes.get()).m_130940_(ChatFormatting.YELLOW));
                    soundAll(server, SoundEvents.f_11860_, 0.6f, 1.5f);
                }
            }
        }
    }

    private void startFight(MinecraftServer server, ServerLevel lvl) {
        // Damage is per wave: a fresh fight starts every total at zero.
        damage.clear();
        enraged = false;
        setPhase(server, Phase.FIGHT, CommonConfig.fightMinutes.get() * 1200);
        spawnBoss(lvl);
        int n = aliveCount();
        broadcast(server, Component.m_237110_("message.elsazo.boss.fight", wave, n, bossName(kind))
                .m_130940_(ChatFormatting.GOLD));
        for (ServerPlayer p : lvl.m_6907_()) {
            title(p, Component.m_237110_("title.elsazo.boss.fight", bossName(kind)).m_130940_(ChatFormatting.GOLD),
                    Component.m_237110_(k("subtitle.elsazo.boss.fight"),
                            clock(CommonConfig.fightMinutes.get() * 1200)).m_130940_(ChatFormatting.YELLOW));
        }
        lvl.m_6263_(null, 0.5, 208, 0.5, SoundEvents.f_12563_, SoundSource.HOSTILE, 3f,
                kind == BossKind.CELESTIUM ? 0.7f : 1.4f);
    }

    private void spawnBoss(ServerLevel lvl) {
        // One boss per arena, always: clear any straggler before summoning.
        for (Entity e : bosses(lvl)) {
            e.m_146870_();
        }
        if (kind == BossKind.CELESTIUM) {
            SolvaneEntity boss = BossRegistry.SOLVANE.get().m_20615_(lvl);
            if (boss == null) {
                return;
            }
            boss.m_7678_(Arena.THRONE_SEAT.f_82479_, Arena.THRONE_SEAT.f_82480_, Arena.THRONE_SEAT.f_82481_, 0f, 0f);
            boss.prepare(((Double) CommonConfig.solvaneHealth.get()).floatValue(), enraged);
            lvl.m_7967_(boss);
            bossId = boss.m_20148_();
        } else {
            SeraphielEntity boss = BossRegistry.SERAPHIEL.get().m_20615_(lvl);
            if (boss == null) {
                return;
            }
            boss.m_7678_(0.5, 205, 0.5, 0f, 0f);
            boss.prepare(((Double) CommonConfig.seraphielHealth.get()).floatValue(), enraged);
            lvl.m_7967_(boss);
            bossId = boss.m_20148_();
        }
    }

    @Nullable
    public RealmBoss.Main boss(ServerLevel lvl) {
        // Null when no boss was spawned, the entity isn't loaded, isn't a RealmBoss.Main, or is
        // dead.
        return bossId != null && lvl.m_8791_(bossId) instanceof RealmBoss.Main s && s.m_6084_() ? s : null;
    }

    public boolean enraged() {
        return enraged;
    }

    private static List<Entity> bosses(ServerLevel lvl) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : lvl.m_8583_()) {
            if (e instanceof RealmBoss) {
                out.add(e);
            }
        }
        return out;
    }

    /** Void the arena of everything that is not a player - called on open and close. */
    static void clearEntities(ServerLevel lvl) {
        List<Entity> gone = new ArrayList<>();
        for (Entity e : lvl.m_8583_()) {
            if (!(e instanceof ServerPlayer)) {
                gone.add(e);
            }
        }
        gone.forEach(Entity::m_146870_);
    }

    // ===== Outcomes =====

    public void fail(MinecraftServer server, ServerLevel lvl) {
        // Only acts during FIGHT, so the empty-arena and time-out paths can't run it twice in one
        // wave.
        if (phase != Phase.FIGHT) {
            return;
        }
        for (Entity e : bosses(lvl)) {
            e.m_146870_();
        }
        bossId = null;
        // Restore the arena around the centre.
        Arena.restore(lvl, 0, 0, 48);
        setPhase(server, Phase.ENDING, END_TICKS);
        broadcast(server, Component.m_237110_(k("message.elsazo.boss.failed"), wave, bossName(kind))
                .m_130940_(ChatFormatting.RED));
        for (ServerPlayer p : lvl.m_6907_()) {
            title(p, Component.m_237115_("title.elsazo.boss.failed").m_130940_(ChatFormatting.RED),
                    Component.m_237110_("subtitle.elsazo.boss.failed", bossName(kind)).m_130940_(ChatFormatting.GRAY));
        }
        lvl.m_6263_(null, 0.5, 208, 0.5, SoundEvents.f_11738_, SoundSource.HOSTILE, 3f, 0.5f);
        EmcRegistry.get(server).audit("realm event " + kind.key() + " wave " + wave + " failed");
    }

    /** The boss died: reward the fighters and drop the Heart. */
    public void bossKilled(MinecraftServer server, ServerLevel lvl, float maxHealth) {
        // Only acts during FIGHT, so a repeated death call can't reward twice or drop a second
        // Heart.
        if (phase != Phase.FIGHT) {
            return;
        }
        bossId = null;
        for (Entity e : bosses(lvl)) {
            e.m_146870_();
        }
        Arena.restore(lvl, 0, 0, 48);

        // Reward pool: whoever dealt the configured share of max health. Spectators are out of it.
        int rewarded = 0;
        boolean celestium = kind == BossKind.CELESTIUM;
        int count = celestium ? CommonConfig.solvaneRewardIngots.get() : CommonConfig.seraphielRewardBlocks.get();
        int levels = celestium ? CommonConfig.solvaneRewardLevels.get() : CommonConfig.seraphielRewardLevels.get();
        Item what = celestium ? ModItems.CELESTIUM_INGOT.get() : ModItems.STELLARITE_BLOCK.get();
        // Only alive fighters still in the realm are checked; one who left gets nothing, whatever
        // damage they dealt.
        for (ServerPlayer p : aliveFighters(server)) {
            if (earned(damageBy(p.m_20148_()), maxHealth)) {
                rewarded++;
                p.m_6756_(xpForLevels(levels));
                List<ItemStack> give = new ArrayList<>();
                // Splits the reward into stacks of at most 64. A count of 150 gives 64, 64 and 22.
                for (int left = count; left > 0; left -= 64) {
                    give.add(new ItemStack(what, Math.min(64, left)));
                }
                // Full inventory -> queue the rest rather than dropping it on the floor.
                for (ItemStack s : give) {
                    // Inventory add shrinks the stack by what it placed, so a non-empty stack
                    // after a failed add is exactly the remainder. With room for 40 of a 64 stack,
                    // 24 are queued.
                    if (!p.m_150109_().m_36054_(s) && !s.m_41619_()) {
                        pending.computeIfAbsent(p.m_20148_(), id -> new ArrayList<>()).add(s);
                    }
                }
                p.m_213846_(Component.m_237110_(k("message.elsazo.boss.reward"), count, levels).m_130940_(ChatFormatting.GOLD));
            } else {
                p.m_213846_(Component.m_237110_(k("message.elsazo.boss.no_reward"),
                        String.format(Locale.US, "%.1f",
                                ((Double) CommonConfig.rewardPercent.get()).doubleValue())).m_130940_(ChatFormatting.GRAY));
            }
        }

        // The Heart falls. Taking it ends the whole stage for the realm.
        ItemEntity heart = new ItemEntity(lvl, 0, 0, 0, heartOf(kind));
        Vec3 at = Arena.floorSpot(lvl.f_46441_, 4, 34);
        heart.m_6027_(at.f_82479_, at.f_82480_ + 0.5, at.f_82481_);
        heart.m_20334_(0, 0.3, 0);
        heart.m_149678_();
        heart.m_146915_(true);
        heart.m_32010_(40);
        lvl.m_7967_(heart);
        heartId = heart.m_20148_();

        // Seconds to ticks for the grab window.
        setPhase(server, Phase.HEART, CommonConfig.heartSeconds.get() * 20);
        broadcast(server, Component.m_237110_(k("message.elsazo.boss.won"), bossName(kind), rewarded)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        titleAll(server,
                Component.m_237110_("title.elsazo.boss.won", bossName(kind)).m_130940_(ChatFormatting.GOLD),
                Component.m_237115_(k("subtitle.elsazo.boss.won")).m_130940_(ChatFormatting.YELLOW));
        soundAll(server, SoundEvents.f_12496_, 1f, 1f);
        EmcRegistry.get(server).audit("realm event " + kind.key() + " won on wave " + wave
                + " (" + rewarded + " rewarded)");
    }

    /** Someone took the Heart: announce it and end the stage for everybody. */
    public void heartTaken(ServerPlayer p) {
        // Only acts in HEART; after close the event is no longer active.
        if (phase != Phase.HEART) {
            return;
        }
        broadcast(p.f_8924_, Component.m_237110_(k("message.elsazo.boss.heart"), p.m_5446_())
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        close(p.f_8924_, true, null);
    }

    public boolean isHeart(Entity e) {
        return heartId != null && heartId.equals(e.m_20148_());
    }

    /** The Heart timed out: it goes to whoever dealt the most damage. */
    private void giveHeartToTop(MinecraftServer server, ServerLevel lvl) {
        // The floor Heart is removed first so it can't also be picked up once the top damager
        // receives one.
        if (heartId != null && lvl.m_8791_(heartId) instanceof ItemEntity item) {
            item.m_146870_();
        }
        ServerPlayer best = null;
        // Starts below zero so a fighter with no recorded damage can still be picked.
        float most = -1f;
        // Prefer somebody still fighting in the realm right now.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Fighter f : fighters.values()) {
                ServerPlayer p = server.m_6846_().m_11259_(f.id);
                if (p == null || (pass == 0 && (!f.alive || p.m_9236_() != lvl))) {
                    continue;
                }
                float d = damageBy(f.id);
                if (d > most) {
                    most = d;
                    best = p;
                }
            }
        }
        if (best == null) {
            ElsaZo.LOGGER.warn("[bosses] nobody to give the {} Heart to - it is lost", kind.key());
            return;
        }
        ItemStack heart = heartOf(kind);
        if (!best.m_150109_().m_36054_(heart)) {
            pending.computeIfAbsent(best.m_20148_(), k -> new ArrayList<>()).add(heart);
        }
        broadcast(server, Component.m_237110_("message.elsazo.boss.heart_given", best.m_5446_())
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    public void giveRewards(ServerPlayer p) {
        List<ItemStack> list = pending.remove(p.m_20148_());
        if (list != null) {
            for (ItemStack s : list) {
                p.m_150109_().m_150079_(s);
            }
        }
    }

    /** Sends everyone in the realm back and clears the placed blocks. */
    private void sendEveryoneBack(MinecraftServer server, ServerLevel lvl, @Nullable String reasonKey) {
        // Copied because sending a player back removes them from the level's player list mid-loop.
        for (ServerPlayer p : new ArrayList<>(lvl.m_6907_())) {
            RealmService.sendBack(p, reasonKey);
        }
        clearAllPlaced(lvl);
    }

    /** Tear the event down. {@code scheduleNext} advances the schedule via {@link BossSchedule}. */
    public void close(MinecraftServer server, boolean scheduleNext, @Nullable String reasonKey) {
        ServerLevel lvl = RealmService.realm(server, kind);
        // Cleared before teardown, so active() and portalsOpenFor report no open event while
        // players are being sent back.
        active = null;
        if (lvl != null) {
            // Copied for the same reason: sendBackAfter moves players out of the level.
            for (ServerPlayer p : new ArrayList<>(lvl.m_6907_())) {
                RealmService.sendBackAfter(p, this, reasonKey);
            }
            clearAllPlaced(lvl);
            clearEntities(lvl);
            Arena.restore(lvl, 0, 0, 72);
            Arena.loadChunks(lvl, false);
        }
        // Hand queued rewards to everyone still online.
        for (UUID id : new ArrayList<>(pending.keySet())) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                giveRewards(p);
            }
        }
        bar.m_7706_();
        var st = BossState.get(server);
        st.active = null;
        st.m_77762_();
        // Only an outcome advances the schedule; stop and a missing realm leave it as it was.
        if (scheduleNext) {
            BossSchedule.advance(st, kind, scheduledFor);
        }
    }

    /** Stops the event without scheduling the next one. */
    public void stop(MinecraftServer server) {
        broadcast(server, Component.m_237115_("message.elsazo.boss.stopped").m_130940_(ChatFormatting.GRAY));
        close(server, false, "message.elsazo.realm.no_event");
    }

    /** Server stopping: release the arena chunks and the bar without closing the event or
     *  touching the saved state. */
    static void onServerStopping(MinecraftServer server) {
        RealmEvent ev = active;
        if (ev == null) {
            return;
        }
        ServerLevel lvl = RealmService.realm(server, ev.kind);
        if (lvl != null) {
            Arena.loadChunks(lvl, false);
        }
        ev.bar.m_7706_();
        active = null;
    }

    // ===== Bossbar =====

    private void updateBar(MinecraftServer server, ServerLevel lvl) {
        int now = server.m_129921_();
        int left = Math.max(0, phaseEnds - now);
        Component name = bossName(kind);
        switch (phase) {
            case WAITING -> {
                bar.m_6451_(kind == BossKind.CELESTIUM ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW);
                bar.m_6456_(Component.m_237110_(k("bar.elsazo.boss.waiting"), name,
                        aliveCount(), maxFighters(server), clock(left)));
                // Capped at 1 so a count above the cap can't overfill the bar.
                bar.m_142711_(Math.min(1f, (float) aliveCount() / maxFighters(server)));
            }
            case FIGHT -> {
                RealmBoss.Main boss = boss(lvl);
                float hp = boss == null ? 0 : boss.m_21223_();
                // With no boss, max defaults to 1 so hp/max stays 0 instead of dividing by zero.
                float max = boss == null ? 1 : boss.m_21233_();
                bar.m_6451_(enraged ? BossEvent.BossBarColor.RED
                        : kind == BossKind.CELESTIUM ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW);
                bar.m_6456_(Component.m_237110_("bar.elsazo.boss.fight", name, fmt(hp), fmt(max),
                        aliveCount(), clock(left)));
                bar.m_142711_(Math.max(0f, Math.min(1f, hp / max)));
            }
            case HEART -> {
                bar.m_6451_(BossEvent.BossBarColor.PURPLE);
                bar.m_6456_(Component.m_237110_(k("bar.elsazo.boss.heart"), clock(left)));
                // The fraction of the grab window left. With 60 s (1200 ticks) and 600 ticks left,
                // the bar is half full.
                bar.m_142711_((float) left / (CommonConfig.heartSeconds.get() * 20));
            }
            case ENDING, REOPENING -> {
                bar.m_6451_(BossEvent.BossBarColor.WHITE);
                bar.m_6456_(Component.m_237110_("bar.elsazo.boss.ending", name,
                        clock(phase == Phase.ENDING ? left + REOPEN_TICKS : left)));
                bar.m_142711_(1f);
            }
        }
        // Adding every online player on each refresh covers people who logged in since. A player
        // already on the bar is not added twice.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            bar.m_6543_(p);
        }
    }

    // ===== Pure helpers =====

    /** The reward rule in one place: the configured percentage of the boss's max HP via player damage. */
    public static boolean earned(float dealt, float maxHealth) {
        // Percent is of max health, not current. With 1000 max HP and 5.0 %, a fighter needs at
        // least 50 damage.
        return dealt >= maxHealth * ((Double) CommonConfig.rewardPercent.get()).doubleValue() / 100.0;
    }

    /** XP point count for a level count - the vanilla level formula. */
    public static int xpForLevels(int levels) {
        long total;
        long l = levels;
        if (l <= 16) {
            total = l * l + 6 * l;
        } else if (l <= 31) {
            total = (long) (2.5 * l * l - 40.5 * l + 360);
        } else {
            total = (long) (4.5 * l * l - 162.5 * l + 2220);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    static String clock(int ticks) {
        // Ticks to m:ss, floored to whole seconds. 1250 ticks is 62 s, "1:02"; negative input
        // shows "0:00".
        int s = Math.max(0, ticks / 20);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    static String fmt(float v) {
        // Rounded up so a sliver of health shows as 1, not 0. 12345.2 gives "12,346".
        return NumberFormat.getIntegerInstance(Locale.US).format((long) Math.ceil(v));
    }

    static void broadcast(MinecraftServer server, Component msg) {
        server.m_6846_().m_240416_(msg, false);
    }

    static void title(ServerPlayer p, Component title, Component sub) {
        // Fade in 10, stay 60, fade out 20 ticks. The subtitle is sent before the title so it is
        // in place when the title packet shows both.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    static void titleAll(MinecraftServer server, Component title, Component sub) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            title(p, title, sub);
        }
    }

    static void soundAll(MinecraftServer server, SoundEvent sound, float vol, float pitch) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Played on each player at MASTER, so everyone hears it wherever they stand.
            p.m_6330_(sound, SoundSource.MASTER, vol, pitch);
        }
    }

    /** The box treated as inside the arena. */
    public static AABB arenaBox() {
        // 150 × 90 × 150 blocks centred on x 0, z 0, spanning y 180 to 270.
        return new AABB(-75, 180, -75, 75, 270, 75);
    }

    /** A fighter's row in the event. */
    public static final class Fighter {
        public final UUID id;
        public final String name;
        final int joined;
        /**
         * Set false when the player leaves; the row is kept rather than removed.
         */
        boolean alive = true;

        Fighter(UUID id, String name, int joined) {
            this.id = id;
            this.name = name;
            this.joined = joined;
        }
    }
}
