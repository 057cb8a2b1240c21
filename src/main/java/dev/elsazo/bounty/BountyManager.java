/*
 * Runs player bounties paid in raw EMC: postBounty deducts EMC from the poster and adds it to a
 * per-target entry, huntPlayer records which target a hunter is chasing, and collectBounty pays
 * the whole entry to that hunter when the target is killed. tickBounties expires old entries and
 * credits each contributor back, and claimReward moves credited EMC into the player's balance.
 * Every step reads and writes the shared BountyData for the server, using the game clock from
 * ZoneManager for expiry and protection times. A kill pays only if a hunt was started first, and
 * claimReward only pays out what collection or expiry has credited.
 */
package dev.elsazo.bounty;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.stats.Leaderboard;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

/**
 * Bounty rules: placing, hunting, collecting and expiring bounties. Bounties are paid in
 * raw EMC. Every mutation marks {@link BountyData} dirty.
 */
public final class BountyManager {
    /** A bounty may not be placed for less than 100,000 EMC. */
    public static final BigInteger MIN_AMOUNT = BigInteger.valueOf(100_000L);
    /** A bounty expires 168 hours (7 real-time days) after it was last topped up. */
    public static final long BOUNTY_DURATION_TICKS = 168L * 72_000L;
    /** Grace after a collection before the same target can be collected again. */
    public static final long PROTECTION_TICKS = 12_000L;
    /**
     * 12,000 ticks is ten minutes at 20 ticks per second; it is measured from the tick stored by
     * collectBounty.
     */
    public static final double MAX_HUNT_DISTANCE = 8.0;

    private BountyManager() {
    }

    /**
     * Uses ZoneManager's clock so expiry and protection times share one time base with the rest of
     * the zone data.
     */
    private static long getGameTime(MinecraftServer server) {
        return ZoneManager.get(server).now();
    }

    /** True if the two players are partners or guildmates. */
    public static boolean isAllied(MinecraftServer server, UUID a, UUID b) {
        return isPartnered(server, a, b) || GuildManager.sameGuild(server, a, b);
    }

    /**
     * Either direction is enough: the pair is partnered if a's zone lists b as an ally or b's zone
     * lists a; a player without a zone just adds false to the test.
     */
    public static boolean isPartnered(MinecraftServer server, UUID a, UUID b) {
        ZoneManager zones = ZoneManager.get(server);
        ZoneState za = zones.getZone(a);
        ZoneState zb = zones.getZone(b);
        return (za != null && za.getAlly(b) != null) || (zb != null && zb.getAlly(a) != null);
    }

    /**
     * Shown in chat rather than the action bar; the key is a translation key filled in with args
     * in order.
     */
    private static void sendMessage(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(color), false);
    }

    // --- Putting a bounty ---

    public static void postBounty(ServerPlayer player, UUID targetId, BigInteger amount) {
        MinecraftServer server = player.f_8924_;
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        // The order of checks matters: the balance is checked and deducted only after the self and
        // minimum checks pass, so a refused post never costs EMC.
        if (targetId.equals(playerId)) {
            sendMessage(player, "message.elsazo.bounty.not_self", ChatFormatting.RED);
            return;
        }
        if (amount.compareTo(MIN_AMOUNT) < 0) {
            sendMessage(player, "message.elsazo.bounty.too_small", ChatFormatting.RED, formatEmc(MIN_AMOUNT));
            return;
        }

        BigInteger balance = EmcKnowledgeManager.getEmc(player);
        if (balance.compareTo(amount) < 0) {
            sendMessage(player, "message.elsazo.bounty.not_enough", ChatFormatting.RED);
            return;
        }
        // For example, a balance of 250,000 and an amount of 100,000 leaves 150,000.
        EmcKnowledgeManager.setEmc(player, balance.subtract(amount));

        BountyData data = BountyData.get(server);
        BountyData.BountyEntry entry = data.bounties.computeIfAbsent(targetId, k -> new BountyData.BountyEntry());
        // A repeat poster's amounts add up under one key, so a poster who gives 100,000 twice
        // holds 200,000 in the entry and is refunded that sum on expiry.
        entry.contributions.merge(playerId, amount, BigInteger::add);
        // Any top-up resets the whole entry's expiry, including older contributions from other
        // players.
        entry.expiresAt = getGameTime(server) + BOUNTY_DURATION_TICKS;
        data.m_77762_();

        String targetName = PlayerIdentity.displayName(server, targetId);
        ZoneManager.get(server).log("bounty: " + player.m_36316_().getName()
                + " put " + amount + " EMC on " + targetName);
        sendMessage(player, "message.elsazo.bounty.posted", ChatFormatting.GOLD,
                formatEmc(amount), targetName, formatEmc(entry.total()));
        ServerPlayer target = PlayerIdentity.findPlayer(server, targetId);
        if (target != null) {
            sendMessage(target, "message.elsazo.bounty.on_you", ChatFormatting.RED, formatEmc(entry.total()));
        }
    }

    // --- Hunting ---

    /** Start hunting a player who has a bounty on them. */
    public static void huntPlayer(ServerPlayer player, UUID targetId) {
        MinecraftServer server = player.f_8924_;
        UUID hunterId = PlayerIdentity.getPlayerUuid(player);
        BountyData data = BountyData.get(server);
        BountyData.BountyEntry entry = data.bounties.get(targetId);
        // The entry is looked up first but is not used until the self check has passed.
        if (targetId.equals(hunterId)) {
            sendMessage(player, "message.elsazo.bounty.not_self", ChatFormatting.RED);
            return;
        }
        if (entry == null || entry.total().signum() <= 0) {
            sendMessage(player, "message.elsazo.bounty.none", ChatFormatting.RED);
            return;
        }
        if (isAllied(server, hunterId, targetId)) {
            sendMessage(player, "message.elsazo.bounty.ally", ChatFormatting.RED);
            return;
        }
        // Keyed by hunter, so starting a new hunt replaces the hunter's previous target; many
        // hunters can share one target.
        data.hunters.put(hunterId, targetId);
        data.m_77762_();
        sendMessage(player, "message.elsazo.bounty.hunting", ChatFormatting.GOLD,
                PlayerIdentity.displayName(server, targetId), formatEmc(entry.total()));
        ServerPlayer target = PlayerIdentity.findPlayer(server, targetId);
        if (target != null) {
            // Only an online target is told, along with how many hunters now have them as their
            // target.
            sendMessage(target, "message.elsazo.bounty.hunted", ChatFormatting.RED, data.countHunters(targetId));
            target.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                    SoundSource.PLAYERS, 0.4f, 1.4f);
        }
    }

    public static void cancelHunt(ServerPlayer player) {
        BountyData data = BountyData.get(player.f_8924_);
        // Only a hunter with an active hunt is told that it stopped, and only then is the data
        // marked dirty.
        if (data.hunters.remove(PlayerIdentity.getPlayerUuid(player)) != null) {
            data.m_77762_();
            sendMessage(player, "message.elsazo.bounty.stopped", ChatFormatting.GRAY);
        }
    }

    // --- Collecting ---

    public static void claimReward(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        BountyData data = BountyData.get(server);
        BigInteger reward = data.rewards.get(playerId);
        if (reward == null || reward.signum() <= 0) {
            sendMessage(player, "message.elsazo.bounty.nothing", ChatFormatting.GRAY);
            return;
        }
        // A player who has no zone keeps the credited reward and can claim it later.
        if (ZoneManager.get(server).getZone(playerId) == null) {
            sendMessage(player, "message.elsazo.bounty.need_core", ChatFormatting.RED);
            return;
        }
        // Remove the reward only after the zone check has passed.
        data.rewards.remove(playerId);
        data.m_77762_();
        // The full credited sum is added in one step; for example, a 300,000 reward on a 50,000
        // balance gives 350,000.
        EmcKnowledgeManager.setEmc(player, EmcKnowledgeManager.getEmc(player).add(reward));
        ZoneManager.get(server).log("bounty: " + player.m_36316_().getName() + " claimed " + reward + " EMC");
        sendMessage(player, "message.elsazo.bounty.claimed", ChatFormatting.GREEN, formatEmc(reward));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** Collects every bounty on {@code target} for {@code hunter}, if the hunter is hunting them. */
    public static void collectBounty(MinecraftServer server, ServerPlayer target, @Nullable ServerPlayer hunter) {
        // No hunter, for example an environmental death, or a self-kill pays nothing.
        if (hunter == null || hunter == target) {
            return;
        }
        UUID targetId = PlayerIdentity.getPlayerUuid(target);
        UUID hunterId = PlayerIdentity.getPlayerUuid(hunter);
        BountyData data = BountyData.get(server);
        // Pays only the hunter whose hunt target is this exact player; other killers get nothing
        // and the bounty stays.
        if (!targetId.equals(data.hunters.get(hunterId))) {
            return; // not hunting this target
        }
        BountyData.BountyEntry entry = data.bounties.get(targetId);
        if (entry == null) {
            return;
        }
        long now = getGameTime(server);
        Long lastCollected = data.protectedUntil.get(targetId);
        // protectedUntil holds the tick of the last collection: collected at 50,000, a kill at
        // 60,000 is 10,000 ticks later and is refused, while one at 62,000 pays.
        if (lastCollected != null && now - lastCollected < PROTECTION_TICKS) {
            hunter.m_5661_(Component.m_237115_("message.elsazo.bounty.protected").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Checked at the kill as well, since players can become allied after the hunt began.
        if (isAllied(server, hunterId, targetId)) {
            return;
        }

        // The hunter takes the whole pot, every contributor's share, rather than a single
        // contribution.
        BigInteger total = entry.total();
        // Clear every bounty on the target and every hunt on them.
        data.bounties.remove(targetId);
        // Every hunter of this target loses their hunt, so they must call huntPlayer again after
        // any new bounty.
        data.hunters.values().removeIf(hunted -> hunted.equals(targetId));
        data.protectedUntil.put(targetId, now);
        data.credit(hunterId, total);
        data.m_77762_();
        Leaderboard.addStat(server, hunterId, Leaderboard.Category.BOUNTIES);

        String hunterName = hunter.m_36316_().getName();
        String targetName = target.m_36316_().getName();
        ZoneManager.get(server).log("bounty: " + hunterName + " collected " + total + " EMC on " + targetName);
        // Sent to all online players, while the hunter also gets a private confirmation.
        server.m_6846_().m_240416_(Component.m_237110_("message.elsazo.bounty.collected_all",
                hunterName, formatEmc(total), targetName).m_130940_(ChatFormatting.GOLD), false);
        sendMessage(hunter, "message.elsazo.bounty.collected", ChatFormatting.GREEN, formatEmc(total));
    }

    /** Once a minute: expire bounties whose time has run out. */
    public static void tickBounties(MinecraftServer server) {
        // Uses the server tick counter, so the scan runs once every 1,200 ticks, one minute at 20
        // ticks per second.
        if (server.m_129921_() % 1200 != 0) {
            return;
        }
        BountyData data = BountyData.get(server);
        long now = getGameTime(server);
        boolean dirty = false;

        // Expired bounties credit their contributors back.
        Iterator<Map.Entry<UUID, BountyData.BountyEntry>> expired = data.bounties.entrySet().iterator();
        while (expired.hasNext()) {
            var bounty = expired.next();
            // An entry expires once now reaches expiresAt, so at exactly the expiry tick it is
            // already removed.
            if (now < bounty.getValue().expiresAt) {
                continue;
            }
            for (var contribution : bounty.getValue().contributions.entrySet()) {
                // Each contributor gets back exactly what they put in, credited the same way as a
                // hunter's payout, so it is collected through claimReward.
                data.credit(contribution.getKey(), contribution.getValue());
            }
            UUID expiredTarget = bounty.getKey();
            data.hunters.values().removeIf(hunted -> hunted.equals(expiredTarget));
            // Removed through the iterator so the map can be changed safely while it is being
            // walked.
            expired.remove();
            dirty = true;
        }
        // Marked dirty only when something expired, so quiet scans save nothing.
        if (dirty) {
            data.m_77762_();
        }
    }

    public static String formatEmc(BigInteger value) {
        // Groups digits with the default locale's separator, for example 100000 becomes 100,000
        // with commas.
        return String.format("%,d", value);
    }
}
