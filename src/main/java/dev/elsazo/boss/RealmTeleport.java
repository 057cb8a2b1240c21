package dev.elsazo.boss;

import com.mojang.datafixers.util.Pair;

import dev.elsazo.CommonConfig;
import dev.elsazo.admin.CleaningMode;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.UltimaManager;
import dev.elsazo.ultima.rift.RiftManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Entering, exiting & protecting the fighter realm.
 */
public final class RealmTeleport {

    private RealmTeleport() {
    }

    /** Re-entry cooldown after leaving, and the wait before a fighter may leave by request. */
    public static final int COOLDOWN_TICKS = 100;

    /**
     * Server tick until which stargate use is ignored for a player. Every exit through
     * leaveRealmFrom writes it.
     */
    private static final Map<UUID, Integer> cooldownUntil = TrackedCollections.registerMap(new HashMap<>());
    /** Last-message tick per player — anti-chat-spam. */
    private static final Map<UUID, Integer> lastMsg = TrackedCollections.registerMap(new HashMap<>());

    // ---- level checks ----

    /** Whether the level is a boss realm. */
    public static boolean isRealm(Level level) {
        return BossType.ofRealm(level.m_46472_()) != null;
    }

    public static boolean isRealmKey(ResourceKey<Level> key) {
        return BossType.ofRealm(key) != null;
    }

    public static boolean isInRealm(Entity entity) {
        // A rift counts as a realm too.
        return isRealm(entity.m_9236_()) || RiftManager.isInRift(entity);
    }

    @Nullable
    public static ServerLevel getRealmLevel(MinecraftServer server, BossType boss) {
        return server.m_129880_(boss.realm);
    }

    // ---- entry ----

    /**
     * A player used the stargate at {@code stargatePos}. {@code active} is
     * whether it is the active variant.
     */
    public static void useRealmBlock(ServerPlayer player, BlockPos stargatePos, boolean active) {
        MinecraftServer server = player.f_8924_;
        int now = server.m_129921_();
        // Uses a strict comparison, so the player may enter again at the stored tick itself.
        // Example: leaving at tick 1000 stores 1100, and uses at ticks 1000 to 1099 are ignored.
        if (cooldownUntil.getOrDefault(player.m_20148_(), 0) > now) {
            return; // silently ignore — they just left
        }
        if (isRealm(player.m_9236_())) {
            return;
        }

        // Every refusal below tells the player why.
        RealmBoss boss = RealmBoss.getCurrent();
        if (boss == null || !boss.realm.opensOn(active) || !boss.isJoinable()) {
            bounceAndSend(player, stargatePos, "message.elsazo.realm.closed");
            return;
        }

        // Ultima has to be stored in its chest before crossing. If they
        // can't store it (no chest), stop here.
        boolean stashed = false;
        // Only the player who holds Ultima in inventory must stash it; everyone else passes
        // straight on. The chest check comes first, so storeInSoulChest is never tried for a
        // player without a chest entry.
        SoulLedger ledger = SoulLedger.load(server);
        UUID playerUuid = PlayerIdentity.getPlayerUuid(player);
        if (ledger.active && ledger.where == SoulLedger.SoulLocation.INVENTORY
                && playerUuid.equals(ledger.holder)) {
            if (!ledger.chests.containsKey(playerUuid) || !UltimaManager.storeInSoulChest(player)) {
                bounceAndSend(player, stargatePos, "message.elsazo.realm.ultima_chest");
                return;
            }
            stashed = true;
            player.m_213846_(Component.m_237115_(
                    "message.elsazo.realm.ultima_stashed").m_130940_(ChatFormatting.DARK_PURPLE));
        }

        // The return point is a free column beside the stargate, never the stargate's own column.
        Vec3 safe = findSafeNear(player.m_284548_(), stargatePos, player);
        // The stashed flag is kept with the return point, so whichever exit path later takes it
        // knows to bring Ultima back.
        BossSaveData.RealmReturnPoint returnPoint = new BossSaveData.RealmReturnPoint(
                player.m_9236_().m_46472_(), safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(),
                stashed);
        // teleportIntoRealm stores the return point only on success. On failure nothing records
        // the stash, so it is undone here.
        if (!teleportIntoRealm(player, boss, returnPoint, false) && stashed) {
            // Never leave someone's Ultima stranded in their chest.
            restoreStash(player);
        }
    }

    /**
     * Sends a player into the boss's realm; returns false if they could not
     * enter. When entered, {@code returnPoint} is stored for the way back out.
     */
    public static boolean teleportIntoRealm(ServerPlayer player, RealmBoss boss,
                                            BossSaveData.RealmReturnPoint returnPoint,
                                            boolean spectateIfClosed) {
        MinecraftServer server = player.f_8924_;
        ServerLevel realm = getRealmLevel(server, boss.realm);
        if (realm == null) {
            return false;
        }
        // A null role means the boss refused the player. Nothing has been stored at this point.
        RealmBoss.Role role = spectateIfClosed ? boss.spectate(player) : boss.join(player);
        if (role == null) {
            sendRateLimited(player, "message.elsazo.realm.busy");
            return false;
        }

        // store the way back out — only here, once entry is certain
        BossSaveData save = BossSaveData.get(server);
        save.returnPoints.put(player.m_20148_(), returnPoint);
        save.m_77762_();

        // Fighters land on randomRing between 20 and 34; spectators land on a spawn point.
        Vec3 dest = role == RealmBoss.Role.FIGHTER
                ? ArenaGeometry.randomRing(player.m_217043_(), 20, 34)
                : ArenaGeometry.randomSpawn(player.m_217043_());
        double x = dest.f_82479_;
        double z = dest.f_82481_;
        player.m_8999_(realm, x, dest.f_82480_ + 0.1, z, ArenaGeometry.facingCenter(x, z), 0);
        player.f_19789_ = 0;
        realm.m_6263_(null, x, dest.f_82480_, z, SoundEvents.f_12287_,
                SoundSource.PLAYERS, 0.3f, 1.6f);

        if (role == RealmBoss.Role.FIGHTER) {
            player.m_213846_(Component.m_237110_(
                    "message.elsazo.realm.fighter",
                    boss.countFighters(), RealmBoss.getMaxFighters(player.f_8924_))
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            player.m_213846_(Component.m_237115_(
                    "message.elsazo.realm.spectator").m_130940_(ChatFormatting.GRAY));
        }
        return true;
    }

    // ---- exit ----

    /**
     * The way out by request. Outside cleaning mode, a player must wait
     * {@code COOLDOWN_TICKS} after the boss's recorded tick for them.
     */
    public static void tryLeaveRealm(ServerPlayer player) {
        if (!isRealm(player.m_9236_())) {
            return;
        }
        RealmBoss current = RealmBoss.getCurrent();
        if (current != null && !CleaningMode.isCleaningActive(player)) {
            RealmBoss boss = current;
            // getScore is read as the tick recorded for this player. A negative value skips the
            // wait. Example: recorded 500, now 540 gives a dwell of 40, and (100 - 40 + 19) / 20 =
            // 3 seconds, rounded up.
            int dwell = player.f_8924_.m_129921_() - boss.getScore(player.m_20148_());
            if (boss.getScore(player.m_20148_()) >= 0 && dwell < COOLDOWN_TICKS) {
                int seconds = (COOLDOWN_TICKS - dwell + 19) / 20;
                sendRateLimited(player, "message.elsazo.realm.exit_wait", seconds);
                return;
            }
        }
        leaveRealm(player, "message.elsazo.realm.left");
    }

    /**
     * Pulls a player out of the realm to their stored return point; re-entry
     * cooldown and reward refund on the way. {@code reason}, if given, is sent.
     */
    public static void leaveRealm(ServerPlayer player, @Nullable String reason) {
        leaveRealmFrom(player, RealmBoss.getCurrent(), reason);
    }

    /**
     * Same, but for a given boss's arena.
     */
    public static void leaveRealmFrom(ServerPlayer player, @Nullable RealmBoss bossHint,
                                      @Nullable String reason) {
        MinecraftServer server = player.f_8924_;

        RealmBoss boss = bossHint;
        if (boss != null) {
            ServerLevel realmLevel = getRealmLevel(server, boss.realm);
            if (realmLevel != null) {
                boss.clearBlocksOf(realmLevel, player.m_20148_());
            }
            // Arena cleanup and leaving the fight happen even for a dead player. Everything below
            // needs a living one, so a dead player keeps the return point, gets no cooldown and no
            // refund.
            boss.leave(player.m_20148_());
        }

        if (!player.m_6084_()) {
            return;
        }
        BossSaveData save = BossSaveData.get(server);
        // The return point is removed, not just read, so it is used at most once.
        BossSaveData.RealmReturnPoint returnPoint = save.returnPoints.remove(player.m_20148_());
        save.m_77762_();

        ServerLevel dest = returnPoint == null ? null : server.m_129880_(returnPoint.dimension());
        double targetX, targetY, targetZ;
        float yaw;
        // A return point that lies in a realm is treated as missing, so an exit never leads into
        // another realm.
        if (dest == null || isRealm(dest)) {
            // stale or missing — fall back to the overworld top surface
            dest = server.m_129783_();
            BlockPos spawn = dest.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    dest.m_220360_());
            Vec3 top = Vec3.m_82539_(spawn);
            targetX = top.f_82479_;
            targetY = top.f_82480_;
            targetZ = top.f_82481_;
            // No known pre-portal facing exists for a spawn-top fallback.
            yaw = 0;
        } else {
            targetX = returnPoint.x();
            targetY = returnPoint.y();
            targetZ = returnPoint.z();
            yaw = returnPoint.yaw();
        }
        // Pitch is kept: the stored return point only has a yaw.
        if (isRealm(player.m_9236_())) {
            player.m_8999_(dest, targetX, targetY, targetZ, yaw, player.m_146909_());
            player.f_19789_ = 0;
            player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                    player.f_36080_, player.f_36079_, player.f_36078_));
        }
        if (returnPoint != null && returnPoint.stashed()) {
            // Stashed Ultima comes back out of its chest.
            restoreStash(player);
        }
        // Re-entry cooldown.
        cooldownUntil.put(player.m_20148_(), server.m_129921_() + COOLDOWN_TICKS);
        // The refund runs after the player has been moved out.
        if (boss != null) {
            boss.refundRewards(player);
        }
        if (reason != null) {
            player.m_213846_(Component.m_237115_(reason).m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Brings a stashed Ultima back out of its chest. */
    public static void restoreStash(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        if (ledger.active && ledger.where == SoulLedger.SoulLocation.CHEST
                && PlayerIdentity.getPlayerUuid(player).equals(ledger.chestOwner)) {
            UltimaManager.retrieveFromChest(player);
        }
    }

    /** Where a player in a realm would return to; {@code null} outside a realm. */
    @Nullable
    public static Pair<ResourceKey<Level>, Vec3> getReturnPosition(ServerPlayer player) {
        if (!isRealm(player.m_9236_())) {
            return null;
        }
        BossSaveData save = BossSaveData.get(player.f_8924_);
        BossSaveData.RealmReturnPoint rp = save.returnPoints.get(player.m_20148_());
        // These are the same checks leaveRealmFrom applies, so the position reported here matches
        // where the player will actually go.
        if (rp != null && player.f_8924_.m_129880_(rp.dimension()) != null && !isRealmKey(rp.dimension())) {
            return Pair.of(rp.dimension(), new Vec3(rp.x(), rp.y(), rp.z()));
        }
        ServerLevel overworld = player.f_8924_.m_129783_();
        BlockPos spawn = overworld.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, overworld.m_220360_());
        return Pair.of(Level.f_46428_, Vec3.m_82539_(spawn));
    }

    /** "Respawn at spawn" — goes to the player's own zone, not the world spawn. */
    public static void respawnAtSpawn(ServerPlayer player) {
        BossSaveData save = BossSaveData.get(player.f_8924_);
        // Removing the return point here too means a later leaveRealm cannot reuse a stale one.
        BossSaveData.RealmReturnPoint rp = save.returnPoints.remove(player.m_20148_());
        save.m_77762_();
        if (rp != null && rp.stashed()) {
            // A fighter returning via the respawn screen brings Ultima back.
            restoreStash(player);
        }
        // Players with their own respawn position keep it.
        if (player.m_8961_() != null) {
            return;
        }
        ZoneState zone = ZoneManager.get(player.f_8924_).getZone(PlayerIdentity.getPlayerUuid(player));
        ServerLevel dest = zone == null ? null : player.f_8924_.m_129880_(zone.dimension);
        if (dest != null) {
            // The player goes one block above the zone position, centred on the block with +0.5.
            BlockPos spawn = zone.pos.m_7494_();
            player.m_8999_(dest, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
        }
    }

    // ---- protection ----

    /**
     * Keeps fighters inside the arena and spectators off the spectator ring.
     * Anyone in the realm without a part in the current fight is sent out.
     */
    public static void checkBoundary(ServerPlayer player) {
        if (player.m_5833_() || CleaningMode.isCleaningActive(player) || !player.m_6084_()) {
            return;
        }
        RealmBoss boss = RealmBoss.getCurrent();
        UUID id = player.m_20148_();
        // A player standing in a different realm from the current boss's realm is also sent out.
        if (boss == null || !boss.realm.realm.equals(player.m_9236_().m_46472_())
                || !boss.isInvolved(id)) {
            // has no business here
            leaveRealm(player, "message.elsazo.realm.no_event");
            return;
        }

        Vec3 pos = player.m_20182_();
        if (boss.isFighter(id)) {
            if (ArenaGeometry.isOutsideArena(pos)) {
                Vec3 inside = findRandomSafePos(player.m_284548_(), player);
                player.m_6021_(inside.f_82479_, inside.f_82480_ + 0.1, inside.f_82481_);
                player.m_20256_(Vec3.f_82478_);
                player.f_19864_ = true;
                player.f_19789_ = 0;
                // each escape costs a share of the current health
                int pct = CommonConfig.outOfBoundsPercent.get();
                // Example: 25 percent at 20 health leaves 15. At 1.2 health the result of 0.9 is
                // raised to 1, so an escape never drops health below 1.
                player.m_21153_(Math.max(1.0f, player.m_21223_() * (1.0f - pct / 100.0f)));
                player.m_9236_().m_6263_(null, inside.f_82479_, inside.f_82480_, inside.f_82481_,
                        SoundEvents.f_12418_, SoundSource.PLAYERS, 1.0f, 0.6f);
                sendRateLimited(player, "message.elsazo.realm.out_of_bounds", pct);
            }
        } else {
            if (ArenaGeometry.isInSpectatorRing(pos)) {
                // Spectators are moved to a spawn point, not through findRandomSafePos.
                Vec3 inside = ArenaGeometry.randomSpawn(player.m_217043_());
                player.m_6021_(inside.f_82479_, inside.f_82480_ + 0.1, inside.f_82481_);
                player.m_20256_(Vec3.f_82478_);
                player.f_19864_ = true;
                player.f_19789_ = 0;
                sendRateLimited(player, "message.elsazo.realm.spectator_ring");
            }
        }
    }

    /** A random arena spot whose block at y=199 is safe; after 12 tries, the last one drawn. */
    static Vec3 findRandomSafePos(ServerLevel level, ServerPlayer player) {
        // The first draw uses bounds 6 to 28 and retries widen to 0 to 30. After 12 failed checks
        // the 13th draw is returned unchecked.
        Vec3 raw = ArenaGeometry.randomRing(player.m_217043_(), 6, 28);
        for (int i = 0; i < 12; i++) {
            // Only the block at y=199 is tested, whatever y the draw carries.
            BlockState below = level.m_8055_(BlockPos.m_274561_(raw.f_82479_, 199, raw.f_82481_));
            if (ArenaGeometry.isArenaBlock(below)) {
                return raw;
            }
            raw = ArenaGeometry.randomRing(player.m_217043_(), 0, 30);
        }
        return raw;
    }

    /** Around the pedestal: a two-block-free column next to the player. */
    static Vec3 findSafeNear(ServerLevel level, BlockPos pedestal, ServerPlayer player) {
        Vec3 pPos = new Vec3(player.f_19854_, player.f_19855_, player.f_19856_);
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // In each column heights are tried in the order 0, 1, -1, 2. The first fit ends
                // that column, so the others are never compared. Across columns, the candidate
                // nearest pPos wins.
                for (int dy : new int[] {0, 1, -1, 2}) {
                    BlockPos pos = pedestal.m_7918_(dx, dy, dz);
                    if (isSafeBlock(level, pos) && isSafeBlock(level, pos.m_7494_())
                            && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                        Vec3 candidate = Vec3.m_82539_(pos);
                        double d = candidate.m_82557_(pPos);
                        if (d < bestDist) {
                            bestDist = d;
                            best = candidate;
                        }
                        break;
                    }
                }
            }
        }
        if (best != null) {
            return best;
        }
        // no free spot — 1.6 blocks from the pedestal toward the player
        Vec3 pedVec = Vec3.m_82539_(pedestal);
        Vec3 away = new Vec3(pPos.f_82479_ - pedVec.f_82479_, 0, pPos.f_82481_ - pedVec.f_82481_);
        // Example: a player 3 blocks east of the pedestal gives (1.6, 0, 0). A player directly
        // over it gives the fixed (1.5, 0, 0). The y used is the higher of the player's y and the
        // pedestal's y.
        Vec3 spawnRing = away.m_82556_() < 1.0E-4 ? new Vec3(1.5, 0, 0) : away.m_82541_().m_82490_(1.6);
        return new Vec3(pedVec.f_82479_ + spawnRing.f_82479_, Math.max(pPos.f_82480_, pedestal.m_123342_()),
                pedVec.f_82481_ + spawnRing.f_82481_);
    }

    private static boolean isSafeBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Portal blocks count as unsafe even when passable, so no one is placed inside the portal
        // column.
        return !state.m_60713_(BossRegistry.realmPortal.get()) && state.m_60812_(level, pos).m_83281_()
                && state.m_60819_().m_76178_();
    }

    /** Refuses entry: a small push away from the stargate and a message. */
    static void bounceAndSend(ServerPlayer player, BlockPos pos, String translationKey) {
        Vec3 center = Vec3.m_82539_(pos);
        Vec3 away = new Vec3(player.m_20185_() - center.f_82479_, 0, player.m_20189_() - center.f_82481_);
        // The push is 0.6 horizontally away from the stargate and 0.3 upward. A player on its
        // vertical axis is pushed toward +x.
        Vec3 push = away.m_82556_() < 1.0E-4 ? new Vec3(0.6, 0, 0) : away.m_82541_().m_82490_(0.6);
        player.m_20334_(push.f_82479_, 0.3, push.f_82481_);
        player.f_19864_ = true;
        sendRateLimited(player, translationKey);
    }

    /** Action-bar message, at most one per 30 ticks per player. */
    static void sendRateLimited(ServerPlayer player, String translationKey, Object... args) {
        int now = player.f_8924_.m_129921_();
        // The default of -100 lets the first message through. Example: a message at tick 100
        // blocks further messages until tick 130.
        if (lastMsg.getOrDefault(player.m_20148_(), -100) + 30 > now) {
            return;
        }
        lastMsg.put(player.m_20148_(), now);
        player.m_5661_(Component.m_237110_(translationKey, args).m_130940_(ChatFormatting.GOLD), true);
    }
}
