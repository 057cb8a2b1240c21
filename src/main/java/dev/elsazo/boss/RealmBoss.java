package dev.elsazo.boss;

import dev.elsazo.ElsaZo;
import dev.elsazo.CommonConfig;
import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.registry.ItemRegistry;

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
 * One running realm boss event: the current phase and wave, who fights and who
 * watches, how much damage each fighter has dealt, which blocks the fighters
 * placed in the arena and which rewards are still owed.
 *
 * <h3>Phases</h3>
 * {@code WAITING} (joining is open) → {@code FIGHT} (the battle)
 * → (defeat: {@code ENDING} → everyone is sent out → {@code REOPENING} → next wave /
 * victory: {@code HEART} until the Heart is picked up or handed out).
 */
public final class RealmBoss {
    public enum Phase { WAITING, FIGHT, HEART, ENDING, REOPENING }

    /** A player's role in the current wave. */
    public enum Role {
        /** Takes part in the fight. */
        FIGHTER,
        /** Only watches the fight. */
        SPECTATOR
    }

    /** The open event, or {@code null} when none is running. */
    @Nullable
    private static RealmBoss current;

    /** The realm the event takes place in, fixed when it is opened. */
    public final BossType realm;

    /** The seed the event was opened with. */
    public final long seed;

    /** Ticks from a lost fight until everyone is sent out of the realm. */
    static final int ENDING_TICKS = 200;

    /** Ticks between sending everyone out and the start of the next wave. */
    static final int REOPENING_TICKS = 100;

    /** One minute in ticks. */
    static final int MINUTE_TICKS = 20 * 60;

    private Phase phase = Phase.WAITING;
    private int wave = 1;
    private int endTick;

    /**
     * The fighters of the current wave in join order; those who left stay in
     * the list, marked inactive.
     */
    private final LinkedHashMap<UUID, Participant> fighters = new LinkedHashMap<>();

    /** The spectators of the current wave. {@code Value}: the game tick at which they joined. */
    private final Map<UUID, Integer> spectators = new HashMap<>();

    /** The damage dealt to the boss in the current wave. */
    private final Map<UUID, Float> damage = new HashMap<>();

    /** The blocks the fighters placed in the arena, by packed position. */
    private final Map<Long, UUID> claimedBlocks = new HashMap<>();

    /** Items that did not fit into a player's inventory, handed out later. */
    private final Map<UUID, List<ItemStack>> pendingRewards = new HashMap<>();

    /** The boss of the current wave. */
    @Nullable
    private UUID bossId;

    /** The dropped Heart item entity. */
    @Nullable
    private UUID heartId;

    /** Whether the boss has enraged in the last minute of the fight. */
    private boolean enraged;

    /** The bar shown to every player on the server. */
    private final ServerBossEvent bossBar;

    /** A fighter; kept after leaving so that rewards can still be paid. */
    public static final class Participant {
        public final UUID uuid;
        public final String name;
        /** The game tick at which he joined. */
        final int score;
        /** Whether he still takes part. */
        boolean active = true;

        Participant(UUID uuid, String name, int score) {
            this.uuid = uuid;
            this.name = name;
            this.score = score;
        }
    }

    private RealmBoss(BossType realm, long seed) {
        this.realm = realm;
        this.seed = seed;
        this.bossBar = new ServerBossEvent(Component.m_237119_(),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
    }

    // - Status-

    @Nullable
    public static RealmBoss getCurrent() {
        return current;
    }

    public Phase getPhase() {
        return phase;
    }

    public int getWave() {
        return wave;
    }

    /**
     * Whether an event is open, its wave is waiting or running, and
     * {@link BossType#opensOn} holds for the argument.
     */
    public static boolean acceptsPlayers(boolean start) {
        RealmBoss re = current;
        if (re == null) return false;
        return (re.phase == Phase.WAITING || re.phase == Phase.FIGHT) && re.realm.opensOn(start);
    }

    /** Can someone still be received in this wave? */
    public boolean isJoinable() {
        return phase == Phase.WAITING || phase == Phase.FIGHT;
    }

    /** The most fighters per wave; the fight starts once they are all in. {@code 0} or less: the config value. */
    public static int getMaxFighters(MinecraftServer server) {
        int max = BossSaveData.get(server).maxFighters;
        // A saved value above zero overrides the config. A value of 0 or less falls back to the
        // config.
        return max > 0 ? max : CommonConfig.maxFighters.get();
    }

    /**
     * The fewest fighters with which the fight still starts when the waiting
     * time is over. {@code 0} or less: the config value.
     */
    public static int getMaxSpectators(MinecraftServer server) {
        int max = BossSaveData.get(server).minFighters;
        return max > 0 ? max : CommonConfig.minFighters.get();
    }

    /** The short name of a boss for the chat and bar. */
    public static Component getShortName(BossType type) {
        // STELLARITE uses the Seraphiel name. Every other realm uses the Solvane name.
        return Component.m_237115_(type == BossType.STELLARITE
            ? "entity.elsazo.seraphiel.short" : "entity.elsazo.solvane.short");
    }

    /** The translation key to use: Celestium has its own variant. */
    public static String keyFor(BossType type, String base) {
        // For example, "message.elsazo.boss.open" becomes "message.elsazo.boss.open.celestium" in
        // Celestium. Other realms use the base key.
        return type == BossType.CELESTIUM ? base + ".celestium" : base;
    }

    private String t(String base) {
        return keyFor(realm, base);
    }

    /** The Heart item for this event. */
    public static ItemStack createHeart(BossType type) {
        return new ItemStack(type == BossType.STELLARITE
            ? BossRegistry.stellariteHeart.get() : BossRegistry.celestiumHeart.get());
    }

    // - Management-

    /**
     * Opens an event in the given realm, unless one is already running.
     *
     * @return the new event, or {@code null} if none was opened.
     */
    @Nullable
    public static RealmBoss open(MinecraftServer server, BossType realm, long seed) {
        if (current != null) return null;

        ServerLevel world = RealmTeleport.getRealmLevel(server, realm);
        if (world == null) {
            ElsaZo.LOGGER.warn("[bosses] the {} event can't open: its realm is missing", realm.key());
            return null;
        }

        BossSaveData data = BossSaveData.get(server);
        boolean first = !data.builtArenas.contains(realm.key());
        if (first) {
            // First event in this realm: build the arena.
            ArenaGeometry.build(world);
            // Recorded in the saved data, so later events only switch the arena on instead of
            // building it again.
            data.builtArenas.add(realm.key());
            data.m_77762_();
        } else {
            // The arena already exists: switch it on and clear the area around it.
            ArenaGeometry.setActive(world, true);
            ArenaGeometry.clearAround(world, 0, 0, 72);
        }
        // Runs in both cases, so any boss or item left from an earlier event is removed.
        clearEntities(world);

        RealmBoss event = new RealmBoss(realm, seed);
        current = event;
        // The realm and seed are saved with the event. close resets activeRealm; shutdown leaves
        // it set.
        data.activeRealm = realm;
        data.activeSeed = seed;
        data.m_77762_();

        // For example, 5 minutes gives 6000 ticks.
        int joinTicks = CommonConfig.firstWaitMinutes.get() * MINUTE_TICKS;
        event.setPhase(server, Phase.WAITING, joinTicks);

        Component name = getShortName(realm);
        broadcast(server, Component.m_237110_(keyFor(realm, "message.elsazo.boss.open"),
            getMaxFighters(server), name, formatTime(joinTicks))
            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        broadcastTitle(server,
            Component.m_237115_(keyFor(realm, "title.elsazo.boss.open"))
                .m_130940_(realm == BossType.CELESTIUM ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD),
            Component.m_237110_(keyFor(realm, "subtitle.elsazo.boss.open"), name)
                .m_130940_(ChatFormatting.YELLOW));
        playSound(server, SoundEvents.f_11860_, 0.8f, 1.3f);

        ZoneManager.get(server).log("realm event " + realm.key() + " opened");
        return event;
    }

    private void setPhase(MinecraftServer server, Phase newPhase, int duration) {
        this.phase = newPhase;
        // endTick is an absolute game tick. Every phase timeout in tick compares against it.
        this.endTick = server.m_129921_() + duration;
    }

    // - Players-

    /**
     * Add a player to the current wave.
     *
     * @return The role in which he entered, or {@code null} if no wave takes
     *         players right now.
     */
    @Nullable
    public Role join(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        UUID id = player.m_20148_();
        // An active fighter is left as he is and keeps his original join tick.
        if (fighters.containsKey(id) && fighters.get(id).active) {
            return Role.FIGHTER;
        }

        // Room left while waiting: join as a fighter.
        if (phase == Phase.WAITING && countFighters() < getMaxFighters(server)) {
            // Re-joining after leaving replaces the inactive Participant with a new join tick.
            // LinkedHashMap keeps an existing key in its first position, so the join order still
            // follows the first join. Only active fighters count toward the limit, so a slot freed
            // by leaving can be filled again.
            fighters.put(id, new Participant(id, player.m_36316_().getName(), server.m_129921_()));
            // A player holds one role: becoming a fighter drops any spectator entry.
            spectators.remove(id);
            return Role.FIGHTER;
        }

        // Otherwise only watch.
        if (phase == Phase.WAITING || phase == Phase.FIGHT) {
            // A fighter who left cannot fight again once the fight runs; he only watches. His
            // inactive entry and his damage stay.
            spectators.put(id, server.m_129921_());
            return Role.SPECTATOR;
        }
        return null;
    }

    /** Watches the current wave without fighting. */
    @Nullable
    public Role spectate(ServerPlayer player) {
        if (!isJoinable()) return null;
        spectators.put(player.m_20148_(), player.f_8924_.m_129921_());
        return Role.SPECTATOR;
    }

    /** Leaves the wave. Fighters are kept on the {@link Participant} so that the prize is delivered. */
    public void leave(UUID id) {
        Participant participant = fighters.get(id);
        if (participant != null) participant.active = false;
        spectators.remove(id);
    }

    public boolean isFighter(UUID id) {
        Participant fighter = fighters.get(id);
        return fighter != null && fighter.active;
    }

    public boolean isSpectator(UUID id) {
        return spectators.containsKey(id);
    }

    /** Fighting or spectating. */
    public boolean isInvolved(UUID id) {
        return isFighter(id) || isSpectator(id);
    }

    /** The game tick at which the player joined. {@code -1}: neither fighting nor spectating. */
    public int getScore(UUID id) {
        Participant fighter = fighters.get(id);
        // An active fighter's join tick wins over any spectator entry.
        if (fighter != null && fighter.active) return fighter.score;
        return spectators.getOrDefault(id, -1);
    }

    int countFighters() {
        int count = 0;
        for (Participant participant : fighters.values()) {
            if (participant.active) count++;
        }
        return count;
    }

    /** The active fighters that are alive and in the realm. */
    public List<ServerPlayer> findFighters(MinecraftServer server) {
        List<ServerPlayer> list = new ArrayList<>();
        for (Participant participant : fighters.values()) {
            ServerPlayer player = participant.active
                ? server.m_6846_().m_11259_(participant.uuid) : null;
            if (player == null || !player.m_6084_()) continue;
            if (!player.m_9236_().m_46472_().equals(realm.realm)) continue;
            list.add(player);
        }
        return list;
    }

    // - Damage-

    /** Counts the damage a fighter dealt to the boss. */
    public void addDamage(UUID id, float amount) {
        // Counts only active fighters and positive amounts. A fighter who left keeps the damage he
        // dealt but adds no more.
        if (isFighter(id) && amount > 0.0f) {
            damage.merge(id, amount, Float::sum);
        }
    }

    /** How much a fighter has dealt to the boss in the current wave. */
    public float getDamage(UUID id) {
        return damage.getOrDefault(id, 0.0f);
    }

    /** Whether the player fights in a wave that is waiting or running. */
    public boolean isActiveFighter(UUID id) {
        return isFighter(id) && (phase == Phase.WAITING || phase == Phase.FIGHT);
    }

    // - Blocks of the arena-

    /** Remembers a block a fighter placed in the arena; it is removed when the wave ends. */
    public void claimBlock(UUID fighter, BlockPos pos) {
        // The packed position is the key, so each block has one owner, and a later claim takes it
        // over.
        claimedBlocks.put(pos.m_121878_(), fighter);
    }

    /** Whether this position holds a block placed by a fighter. */
    public boolean isClaimed(BlockPos pos) {
        return claimedBlocks.containsKey(pos.m_121878_());
    }

    /** Forgets a placed block. */
    public void releaseBlock(BlockPos pos) {
        claimedBlocks.remove(pos.m_121878_());
    }

    /** Removes every block this fighter placed. */
    public void clearBlocksOf(ServerLevel level, UUID fighter) {
        claimedBlocks.entrySet().removeIf(position -> {
            if (!position.getValue().equals(fighter)) return false;
            BlockPos pos = BlockPos.m_122022_(position.getKey());
            // Arena blocks stay in place even at a claimed position. The claim is dropped either
            // way.
            if (!ArenaGeometry.isArenaBlock(level.m_8055_(pos))) ArenaGeometry.removeBlock(level, pos);
            return true;
        });
    }

    /** Removes every block the fighters placed. */
    private void clearAllBlocks(ServerLevel level) {
        // The map is cleared after the loop, not during it.
        for (long set : claimedBlocks.keySet()) {
            BlockPos pos = BlockPos.m_122022_(set);
            if (!ArenaGeometry.isArenaBlock(level.m_8055_(pos))) ArenaGeometry.removeBlock(level, pos);
        }
        claimedBlocks.clear();
    }

    // - World-

    /** Advances the event by one tick; closes it if the realm is missing. */
    public void tick(MinecraftServer server) {
        ServerLevel level = RealmTeleport.getRealmLevel(server, realm);
        if (level == null) {
            // A missing realm closes the event without scheduling the next one.
            close(server, false, null);
            return;
        }

        int now = server.m_129921_();
        // The bar is refreshed every 20 ticks, once a second, not every tick.
        if (now % 20 == 0) updateBar(server, level);

        switch (phase) {
            case WAITING -> {
                int count = countFighters();
                // A full wave starts at once, before the waiting time runs out.
                if (count >= getMaxFighters(server)) {
                    startFight(server, level);
                } else if (now >= endTick) {
                    // Waiting time is over: start with enough fighters, otherwise end the event.
                    if (count >= getMaxSpectators(server)) {
                        startFight(server, level);
                    } else {
                        // Wave 1 gets the skipped text and later waves the ended text. Either way
                        // close(true) schedules the next event.
                        broadcast(server, Component.m_237110_(t(
                                wave == 1 ? "message.elsazo.boss.skipped" : "message.elsazo.boss.ended"),
                                getShortName(realm), BossTimes.getResetHour(realm))
                            .m_130940_(ChatFormatting.GRAY));
                        close(server, true, null);
                    }
                }
            }
            case FIGHT -> {
                BossEntity.BossState boss = getBoss(level);
                if (boss == null) {
                    // No living boss in the arena: summon a new one.
                    spawnBoss(level);
                    // Read again because spawnBoss may fail to create the entity. In that case
                    // boss stays null and the next tick tries again.
                    boss = getBoss(level);
                }

                // No fighter left after a short grace period: the wave is lost.
                if (findFighters(server).isEmpty()
                    && now > endTick - CommonConfig.fightMinutes.get() * MINUTE_TICKS + 40) {
                    // Reached when no fighter is alive in the realm and the grace period has
                    // passed. The fight start is recovered as endTick minus the configured fight
                    // length, plus 40 ticks (two seconds), so an empty realm does not lose the
                    // wave on its first tick. The length is read from the config again here, so
                    // the window matches the real start only while that value is unchanged.
                    fail(server, level);
                    break;
                }
                if (now >= endTick) {
                    // The timeout is checked before the enrage step, so on the final tick the wave
                    // ends instead of enraging.
                    fail(server, level);
                    break;
                }

                // In the last minute of the fight the boss enrages.
                if (!enraged && endTick - now <= MINUTE_TICKS) {
                    // Runs at most once per fight. The flag is reset only in startFight and when
                    // the next wave opens. The last minute means endTick - now is 1200 ticks or
                    // less. spawnBoss passes the flag on, so a boss summoned after this point
                    // starts enraged.
                    enraged = true;
                    if (boss != null) boss.setFlag(true);
                    broadcast(server, Component.m_237110_("message.elsazo.boss.enrage",
                        getShortName(realm)).m_130940_(ChatFormatting.RED));

                    BossEffectPacket.flash(100, 0xB0FF2020).sendTo(level);
                    BossEffectPacket.pulse(ArenaGeometry.center(), 1.2f, 120.0f, 30).sendTo(level);
                    level.m_6263_(null, 0.5, 210.0, 0.5,
                        SoundEvents.f_11894_, SoundSource.HOSTILE, 8.0f, 0.7f);

                    String base = realm == BossType.STELLARITE ? "seraphiel" : "solvane";
                    // Only players in the realm level get the title, whether they fight or watch.
                    for (ServerPlayer fighter : level.m_6907_()) {
                        sendTitle(fighter,
                            Component.m_237115_("title.elsazo." + base + ".enraged")
                                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                            Component.m_237115_("subtitle.elsazo." + base + ".enraged")
                                .m_130940_(ChatFormatting.RED));
                    }
                }
            }
            case HEART -> {
                if (now >= endTick) {
                    // Nobody picked up the Heart in time: hand it out.
                    giveHeart(server, level);
                    close(server, true, null);
                }
            }
            case ENDING -> {
                if (now >= endTick) {
                    // Send everyone out of the realm.
                    kickAll(server, level, "message.elsazo.realm.wave_over");
                    // ENDING and REOPENING together take 200 + 100 ticks, 15 seconds from a loss
                    // to the next wave opening.
                    setPhase(server, Phase.REOPENING, REOPENING_TICKS);
                }
            }
            case REOPENING -> {
                if (now >= endTick) {
                    // Per-wave state is reset. Placed blocks were already cleared by kickAll at
                    // the end of ENDING. pendingRewards are kept across waves.
                    wave++;
                    fighters.clear();
                    spectators.clear();
                    damage.clear();
                    enraged = false;
                    setPhase(server, Phase.WAITING, CommonConfig.nextWaitMinutes.get() * MINUTE_TICKS);

                    broadcast(server, Component.m_237110_(t("message.elsazo.boss.reopen"),
                            CommonConfig.nextWaitMinutes.get(), getMaxFighters(server), getShortName(realm))
                        .m_130940_(ChatFormatting.GOLD));
                    broadcastTitle(server,
                        Component.m_237115_(t("title.elsazo.boss.reopen")).m_130940_(ChatFormatting.GOLD),
                        Component.m_237110_("subtitle.elsazo.boss.reopen",
                            CommonConfig.nextWaitMinutes.get()).m_130940_(ChatFormatting.YELLOW));
                    playSound(server, SoundEvents.f_11860_, 0.6f, 1.5f);
                }
            }
        }
    }

    private void startFight(MinecraftServer server, ServerLevel level) {
        damage.clear(); // only damage from this fight counts.
        enraged = false;
        setPhase(server, Phase.FIGHT, CommonConfig.fightMinutes.get() * MINUTE_TICKS);
        spawnBoss(level);

        int count = countFighters();
        broadcast(server, Component.m_237110_("message.elsazo.boss.fight",
            wave, count, getShortName(realm)).m_130940_(ChatFormatting.GOLD));
        for (ServerPlayer player : level.m_6907_()) {
            sendTitle(player,
                Component.m_237110_("title.elsazo.boss.fight", getShortName(realm))
                    .m_130940_(ChatFormatting.GOLD),
                Component.m_237110_(t("subtitle.elsazo.boss.fight"),
                        formatTime(CommonConfig.fightMinutes.get() * MINUTE_TICKS))
                    .m_130940_(ChatFormatting.YELLOW));
        }

        level.m_6263_(null, 0.5, 208.0, 0.5,
            SoundEvents.f_12563_, SoundSource.HOSTILE, 3.0f,
            realm == BossType.CELESTIUM ? 0.7f : 1.4f);
    }

    private void spawnBoss(ServerLevel level) {
        // Remove any boss left over from before.
        for (Entity old : findBosses(level)) old.m_146870_();

        // Every boss in the level is removed first, so at most one exists. bossId moves to the new
        // one only when the entity was created.
        if (realm == BossType.CELESTIUM) {
            SolvaneEntity entity = BossRegistry.solvaneEntity.get().m_20615_(level);
            if (entity == null) return;
            Vec3 spawn = ArenaGeometry.SOLVANE_SPAWN;
            entity.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0f, 0.0f);
            entity.setHealthFlagged(CommonConfig.solvaneHealth.get().floatValue(), enraged);
            level.m_7967_(entity);
            bossId = entity.m_20148_();
        } else {
            SeraphielEntity entity = BossRegistry.seraphielEntity.get().m_20615_(level);
            if (entity == null) return;
            entity.m_7678_(0.5, 205.0, 0.5, 0.0f, 0.0f);
            entity.setHealthFlagged(CommonConfig.seraphielHealth.get().floatValue(), enraged);
            level.m_7967_(entity);
            bossId = entity.m_20148_();
        }
    }

    /** The boss of the current wave, or {@code null} if it is not alive. */
    @Nullable
    public BossEntity.BossState getBoss(ServerLevel level) {
        if (bossId == null) return null;
        // Returns null for an unknown id, for an entity that is not a BossState, and for a dead
        // boss.
        return level.m_8791_(bossId) instanceof BossEntity.BossState state && state.isAlive()
            ? state : null;
    }

    public boolean isEnraged() {
        return enraged;
    }

    private static List<Entity> findBosses(ServerLevel level) {
        List<Entity> bosses = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof BossEntity) bosses.add(entity);
        }
        return bosses;
    }

    /** Removes all non-player entities. */
    static void clearEntities(ServerLevel level) {
        List<Entity> doomed = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            // Entities are collected first and discarded afterwards, so the level's entity
            // collection is not changed while it is being iterated. Players are kept.
            if (!(entity instanceof ServerPlayer)) doomed.add(entity);
        }
        doomed.forEach(Entity::m_146870_);
    }

    /** The boss was not beaten: the wave is lost. */
    public void fail(MinecraftServer server, ServerLevel level) {
        // This guard makes fail run once per fight, although both the empty-realm check and the
        // timeout call it.
        if (phase != Phase.FIGHT) return;

        for (Entity boss : findBosses(level)) boss.m_146870_();
        bossId = null;
        // Clears a radius of 48 around the centre, smaller than the 72 used at open and close.
        ArenaGeometry.clearAround(level, 0, 0, 48);

        setPhase(server, Phase.ENDING, ENDING_TICKS);
        broadcast(server, Component.m_237110_(t("message.elsazo.boss.failed"),
            wave, getShortName(realm)).m_130940_(ChatFormatting.RED));
        for (ServerPlayer player : level.m_6907_()) {
            sendTitle(player,
                Component.m_237115_("title.elsazo.boss.failed").m_130940_(ChatFormatting.RED),
                Component.m_237110_("subtitle.elsazo.boss.failed", getShortName(realm))
                    .m_130940_(ChatFormatting.GRAY));
        }
        level.m_6263_(null, 0.5, 208.0, 0.5,
            SoundEvents.f_11738_, SoundSource.HOSTILE, 3.0f, 0.5f);
        ZoneManager.get(server).log("realm event " + realm.key() + " wave " + wave + " failed");
    }

    /**
     * The fighters beat the boss: every one that has dealt the minimum damage
     * gets the rewards, and the Heart is dropped into the arena.
     */
    public void win(MinecraftServer server, ServerLevel level, float maxHealth) {
        // Same guard as fail: a second win, or a win after a loss, does nothing.
        if (phase != Phase.FIGHT) return;
        bossId = null;
        for (Entity boss : findBosses(level)) boss.m_146870_();

        ArenaGeometry.clearAround(level, 0, 0, 48);

        int rewarded = 0;
        boolean celestium = realm == BossType.CELESTIUM;
        int count = celestium ? CommonConfig.solvaneRewardIngots.get()
                              : CommonConfig.seraphielRewardBlocks.get();
        int levels = celestium ? CommonConfig.solvaneRewardLevels.get()
                               : CommonConfig.seraphielRewardLevels.get();
        Item item = celestium ? ItemRegistry.celestiumIngot.get()
                              : ItemRegistry.stellariteBlockItem.get();

        for (ServerPlayer fighter : findFighters(server)) {
            // Only players returned by findFighters are considered: active, online, alive and in
            // the realm. Anyone else gets neither a reward nor a message.
            if (meetsThreshold(getDamage(fighter.m_20148_()), maxHealth)) {
                // The experience equals going from zero to the configured level; for example, 30
                // levels is 1395 points. A player who already has levels gains fewer levels than
                // that.
                rewarded++;
                // Experience worth the configured number of levels.
                fighter.m_6756_(thresholdFor(levels));
                // The items come in stacks of 64; what does not fit is kept for later.
                List<ItemStack> stacks = new ArrayList<>();
                // Items come in stacks of at most 64, so 150 items become 64, 64 and 22. A count
                // of 0 or less makes no stack, but the reward message is still sent.
                for (int left = count; left > 0; left -= 64) {
                    stacks.add(new ItemStack(item, Math.min(64, left)));
                }
                for (ItemStack stack : stacks) {
                    // Adding to the inventory shrinks the stack to whatever did not fit, so only a
                    // non-empty remainder is stored.
                    if (!fighter.m_150109_().m_36054_(stack) && !stack.m_41619_()) {
                        pendingRewards.computeIfAbsent(fighter.m_20148_(),
                            key -> new ArrayList<>()).add(stack);
                    }
                }
                fighter.m_213846_(Component.m_237110_(t("message.elsazo.boss.reward"),
                    count, levels).m_130940_(ChatFormatting.GOLD));
            } else {
                fighter.m_213846_(Component.m_237110_(t("message.elsazo.boss.no_reward"),
                    String.format(Locale.US, "%.1f",
                        CommonConfig.rewardPercent.get())).m_130940_(ChatFormatting.GRAY));
            }
        }

        ItemEntity heart = new ItemEntity(level, 0, 0, 0, createHeart(realm));
        Vec3 spawn = ArenaGeometry.randomRing(level.f_46441_, 4.0, 34.0);
        heart.m_6027_(spawn.f_82479_, spawn.f_82480_ + 0.5, spawn.f_82481_);
        // Toss it slightly upward.
        heart.m_20334_(0.0, 0.3, 0.0);
        heart.m_149678_();
        heart.m_146915_(true);
        // Nobody can pick the Heart up for 40 ticks, two seconds.
        heart.m_32010_(40);
        level.m_7967_(heart);
        // Kept so isHeart can recognise the item and giveHeart can find and remove it.
        heartId = heart.m_20148_();

        // For example, 120 seconds gives 2400 ticks.
        setPhase(server, Phase.HEART, CommonConfig.heartSeconds.get() * 20);

        broadcast(server, Component.m_237110_(t("message.elsazo.boss.won"),
            getShortName(realm), rewarded).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        broadcastTitle(server,
            Component.m_237110_("title.elsazo.boss.won", getShortName(realm))
                .m_130940_(ChatFormatting.GOLD),
            Component.m_237115_(t("subtitle.elsazo.boss.won")).m_130940_(ChatFormatting.YELLOW));
        playSound(server, SoundEvents.f_12496_, 1.0f, 1.0f);
        ZoneManager.get(server).log("realm event " + realm.key() + " won on wave " + wave
            + " (" + rewarded + " rewarded)");
    }

    /** Someone picked up the Heart: the event is over. */
    public void onHeartStruck(ServerPlayer player) {
        if (phase != Phase.HEART) return;
        broadcast(player.f_8924_, Component.m_237110_(t("message.elsazo.boss.heart"),
            player.m_5446_()).m_130940_(ChatFormatting.LIGHT_PURPLE));
        close(player.f_8924_, true, null);
    }

    /** Whether the entity is the dropped Heart. */
    public boolean isHeart(Entity entity) {
        return heartId != null && heartId.equals(entity.m_20148_());
    }

    /** Timeout: the Heart goes to the fighter who dealt the most damage. */
    private void giveHeart(MinecraftServer server, ServerLevel level) {
        // The dropped item is discarded first, so the Heart does not exist twice once it is given
        // directly.
        if (heartId != null && level.m_8791_(heartId) instanceof ItemEntity heart) {
            heart.m_146870_();
        }
        // First pass: active fighters still in the realm.
        // Second pass: any fighter who is online.
        ServerPlayer winner = null;
        // best starts below zero, so a fighter with no recorded damage can still win. Ties go to
        // the earlier joiner, because only strictly larger damage replaces him. The second pass
        // runs only if the first found nobody, and it also accepts fighters who left or who are in
        // another dimension.
        float best = -1.0f;
        for (int pass = 0; pass < 2 && winner == null; pass++) {
            for (Participant fighter : fighters.values()) {
                ServerPlayer player = server.m_6846_().m_11259_(fighter.uuid);
                if (player == null) continue;
                if (pass == 0 && (!fighter.active || player.m_9236_() != level)) continue;
                float damageDealt = getDamage(fighter.uuid);
                if (damageDealt > best) {
                    best = damageDealt;
                    winner = player;
                }
            }
        }
        if (winner == null) {
            ElsaZo.LOGGER.warn("[bosses] nobody to give the {} Heart to - it is lost", realm.key());
            return;
        }

        ItemStack heart = createHeart(realm);
        // A full inventory keeps the Heart in pendingRewards. The HEART timeout calls close right
        // afterwards, and close hands pending rewards to online players.
        if (!winner.m_150109_().m_36054_(heart)) {
            pendingRewards.computeIfAbsent(winner.m_20148_(),
                key -> new ArrayList<>()).add(heart);
        }
        broadcast(server, Component.m_237110_("message.elsazo.boss.heart_given",
            winner.m_5446_()).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /** Hands out the rewards kept for this player. */
    public void refundRewards(ServerPlayer player) {
        // The list is removed before the items are handed out, so each stack is given only once.
        List<ItemStack> stacks = pendingRewards.remove(player.m_20148_());
        if (stacks == null) return;
        for (ItemStack stack : stacks) player.m_150109_().m_150079_(stack);
    }

    // - Exit-

    private void kickAll(MinecraftServer server, ServerLevel level, @Nullable String key) {
        // The list is copied because leaving the realm changes the level's player list.
        for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
            RealmTeleport.leaveRealm(player, key);
        }
        clearAllBlocks(level);
    }

    /**
     * Stop the event: everyone in the realm leaves, the arena is cleared and
     * switched off, online players get their pending rewards, and the next
     * event is scheduled if asked for.
     */
    public void close(MinecraftServer server, boolean instance, @Nullable String message) {
        ServerLevel level = RealmTeleport.getRealmLevel(server, realm);
        // current is cleared first, so getCurrent and acceptsPlayers already report no event while
        // players are moved out. leaveRealmFrom is therefore passed this event directly.
        current = null;

        if (level != null) {
            // The list is copied because moving a player out of the level changes its player list.
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                RealmTeleport.leaveRealmFrom(player, this, message);
            }
            clearAllBlocks(level);
            clearEntities(level);
            ArenaGeometry.clearAround(level, 0, 0, 72);
            ArenaGeometry.setActive(level, false);
        }

        // The keys are copied because refundRewards removes entries from the map. Entries of
        // offline players stay in this object.
        for (UUID leftover : new ArrayList<>(pendingRewards.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(leftover);
            if (player != null) refundRewards(player);
        }

        bossBar.m_7706_();

        BossSaveData data = BossSaveData.get(server);
        data.activeRealm = null;
        data.m_77762_();

        // Only a close with instance set schedules the next event. A missing realm does not.
        if (instance) BossTimes.scheduleNext(data, realm, seed);
    }

    /** Stops the event early; it stays closed until the next scheduled date. */
    public void stop(MinecraftServer server) {
        broadcast(server, Component.m_237115_("message.elsazo.boss.stopped")
            .m_130940_(ChatFormatting.GRAY));
        close(server, true, "message.elsazo.realm.no_event");
    }

    /** Server shutdown: switches the arena off and hides the bar without moving anyone. */
    static void shutdown(MinecraftServer server) {
        // Unlike close, this moves nobody, clears no placed blocks, pays no rewards, and leaves
        // the saved active realm and seed as they are.
        RealmBoss event = current;
        if (event == null) return;
        ServerLevel level = RealmTeleport.getRealmLevel(server, event.realm);
        if (level != null) ArenaGeometry.setActive(level, false);
        event.bossBar.m_7706_();
        current = null;
    }

    // : Boss bar :

    /** Updates the boss bar; called once a second. */
    private void updateBar(MinecraftServer server, ServerLevel level) {
        int now = server.m_129921_();
        int remaining = Math.max(0, endTick - now);
        Component name = getShortName(realm);

        switch (phase) {
            case WAITING -> {
                bossBar.m_6451_(realm == BossType.CELESTIUM
                    ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW);
                bossBar.m_6456_(Component.m_237110_(t("bar.elsazo.boss.waiting"),
                    name, countFighters(), getMaxFighters(server), formatTime(remaining)));
                // For example, 3 of 8 fighters fills 0.375 of the bar. The min keeps the bar full
                // when more fighters are counted than the limit.
                bossBar.m_142711_(Math.min(1.0f, (float) countFighters() / getMaxFighters(server)));
            }
            case FIGHT -> {
                BossEntity.BossState boss = getBoss(level);
                float health = boss == null ? 0.0f : boss.getHealth();
                // With no living boss, max is 1, so the division below stays finite and the bar
                // shows empty.
                float max = boss == null ? 1.0f : boss.getMaxHealth();
                bossBar.m_6451_(enraged ? BossEvent.BossBarColor.RED
                    : realm == BossType.CELESTIUM ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW);
                bossBar.m_6456_(Component.m_237110_("bar.elsazo.boss.fight",
                    name, formatCount(health), formatCount(max), countFighters(), formatTime(remaining)));
                bossBar.m_142711_(Math.max(0.0f, Math.min(1.0f, health / max)));
            }
            case HEART -> {
                bossBar.m_6451_(BossEvent.BossBarColor.PURPLE);
                bossBar.m_6456_(Component.m_237110_(t("bar.elsazo.boss.heart"), formatTime(remaining)));
                bossBar.m_142711_((float) remaining / (CommonConfig.heartSeconds.get() * 20));
            }
            case ENDING, REOPENING -> {
                bossBar.m_6451_(BossEvent.BossBarColor.WHITE);
                bossBar.m_6456_(Component.m_237110_("bar.elsazo.boss.ending", name,
                    formatTime(phase == Phase.ENDING ? remaining + REOPENING_TICKS : remaining)));
                bossBar.m_142711_(1.0f);
            }
        }

        // Every player on the server sees the bar.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players are added every second, so those who came online since the last update see
            // the bar too.
            bossBar.m_6543_(player);
        }
    }

    // - Rewards-

    /**
     * Whether this much damage earns a reward: at least the configured
     * percentage of the boss's <i>maximum</i> health.
     */
    public static boolean meetsThreshold(float damage, float maxHealth) {
        // The damage is measured against the boss's maximum health, not the health left. With 500
        // maximum health and 5 percent, 25 damage is needed. At 0 percent every fighter passes,
        // even one with no damage.
        return damage >= maxHealth * CommonConfig.rewardPercent.get() / 100.0;
    }

    /** The total experience points needed to reach the given level. */
    public static int thresholdFor(int level) {
        // Total experience points needed to reach a level, in three ranges. Level 10 gives 100 +
        // 60 = 160 points, level 30 gives 2250 - 1215 + 360 = 1395, and level 40 gives 7200 - 6500
        // + 2220 = 2920. The sum is computed as a long and capped at Integer.MAX_VALUE, so a very
        // high level cannot wrap to a negative int.
        long n = level;
        long points = n <= 16 ? n * n + 6 * n
                    : n <= 31 ? (long) (2.5 * n * n - 40.5 * n + 360)
                              : (long) (4.5 * n * n - 162.5 * n + 2220);
        return (int) Math.min(Integer.MAX_VALUE, points);
    }

    // : Formatting :

    /** Ticks as {@code m:ss}. */
    static String formatTime(int ticks) {
        int total = Math.max(0, ticks / 20);
        // For example, 2430 ticks is 121 seconds, shown as "2:01". Negative ticks show "0:00".
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    /** Rounded up, with digit grouping. */
    static String formatCount(float value) {
        // For example, 1234.2 becomes "1,235". Rounding up means a boss with 0.3 health left shows
        // 1, not 0.
        return NumberFormat.getIntegerInstance(Locale.US).format((long) Math.ceil(value));
    }

    // - Messages-

    static void broadcast(MinecraftServer server, Component message) {
        server.m_6846_().m_240416_(message, false);
    }

    static void sendTitle(ServerPlayer player, Component title, Component subtitle) {
        // Fade in over 10 ticks, stay for 60 and fade out over 20: half a second, three seconds
        // and one second. The timings and subtitle are sent before the title text.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    static void broadcastTitle(MinecraftServer server, Component title, Component subtitle) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendTitle(player, title, subtitle);
        }
    }

    /** Plays a sound for every player on the server. */
    static void playSound(MinecraftServer server, SoundEvent sound, float volume, float pitch) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_6330_(sound, SoundSource.MASTER, volume, pitch);
        }
    }

    /** The box around the arena. */
    public static AABB getArenaBounds() {
        // A box 150 blocks wide on x and z, centred on 0, reaching from y 180 to y 270.
        return new AABB(-75.0, 180.0, -75.0, 75.0, 270.0, 75.0);
    }
}
