package dev.elsazo.bounty;

import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.guild.GuildService;
import dev.elsazo.projecte.KnowledgeSync;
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
 * Bounties: post EMC on a player's head, hunt it, collect it by killing
 * them — but ONLY kills made while you were hunting it. No retroactive
 * payouts. Allies can post bounties on each other but never hunt.
 * Pending rewards are claimed by players who own an EMC core.
 */
public final class BountyService {

    /**
     * Holds only static helpers and constants, so it is never instantiated.
     */
    private BountyService() {}

    /** Smallest amount a single post may put on a bounty. */
    public static final BigInteger MIN_POST = BigInteger.valueOf(100_000L);

    /** A bounty lives 7 real-time days (in ticks) without a fresh post. */
    public static final long LIFETIME = 7L * 24L * 60L * 60L * 20L;

    /** After a payout, the same target can't be collected on again for 10 min. */
    public static final long PROTECTION = 10L * 60L * 20L;

    public static final double REACH = 8.0;

    /**
     * Bounty expiry and collection protection both use this registry clock. Stored tick values
     * must come from it, not from world time.
     */
    private static long now(MinecraftServer server) {
        return EmcRegistry.get(server).now();
    }

    /**
     * Either a core ally link or a shared guild counts. Both hunt() and onDeath() refuse allied
     * pairs.
     */
    public static boolean allied(MinecraftServer server, UUID a, UUID b) {
        return coreAllied(server, a, b) || GuildService.sameGuild(server, a, b);
    }

    /** Core ally list only, not guilds. */
    public static boolean coreAllied(MinecraftServer server, UUID a, UUID b) {
        // Either side listing the other is enough, so the result is the same whichever way round a
        // and b are passed. A player without a core adds no links.
        EmcRegistry reg = EmcRegistry.get(server);
        CoreRecord ca = reg.getCore(a);
        CoreRecord cb = reg.getCore(b);
        return (ca != null && ca.ally(b) != null)
            || (cb != null && cb.ally(a) != null);
    }

    private static void say(ServerPlayer p, String key, ChatFormatting colour, Object... args) {
        p.m_5661_(Component.m_237110_(key, args).m_130940_(colour), false);
    }

    // ------------------------------------------------------------ actions

    /** Post (or raise) a bounty on {@code target}, taking {@code amount}
     *  from the poster's EMC. */
    public static void post(ServerPlayer p, UUID target, BigInteger amount) {
        MinecraftServer server = p.f_8924_;
        UUID me = Identity.uuid(p);
        // Allies may post on each other. Only posting on yourself is refused here.
        if (target.equals(me)) {
            say(p, "message.elsazo.bounty.not_self", ChatFormatting.RED);
            return;
        }
        if (amount.compareTo(MIN_POST) < 0) {
            say(p, "message.elsazo.bounty.too_small", ChatFormatting.RED, fmt(MIN_POST));
            return;
        }
        BigInteger have = KnowledgeSync.getEmc(p);
        if (have.compareTo(amount) < 0) {
            say(p, "message.elsazo.bounty.not_enough", ChatFormatting.RED);
            return;
        }
        // The amount is held by the bounty until it is collected or expires.
        KnowledgeSync.setEmc(p, have.subtract(amount));
        BountyLedger ledger = BountyLedger.get(server);
        BountyLedger.Bounty b = ledger.bounties.computeIfAbsent(target, k -> new BountyLedger.Bounty());
        // Each poster's stake is tracked separately and adds up on repeat posts, e.g. 100,000 then
        // 250,000 gives 350,000. Expiry refunds each poster exactly that sum.
        b.posters.merge(me, amount, BigInteger::add);
        b.expiresAt = now(server) + LIFETIME;   // a fresh post renews the clock
        // Marks the ledger dirty so the change is saved.
        ledger.m_77762_();
        String name = Identity.name(server, target);
        EmcRegistry.get(server).audit("bounty: " + p.m_36316_().getName() + " put " + amount + " EMC on " + name);
        say(p, "message.elsazo.bounty.posted", ChatFormatting.GOLD, fmt(amount), name, fmt(b.total()));
        ServerPlayer victim = Identity.find(server, target);
        if (victim != null) {
            say(victim, "message.elsazo.bounty.on_you", ChatFormatting.RED, fmt(b.total()));
        }
    }

    /** Start hunting {@code target}. Only kills made while hunting pay out. */
    public static void hunt(ServerPlayer p, UUID target) {
        MinecraftServer server = p.f_8924_;
        UUID me = Identity.uuid(p);
        BountyLedger ledger = BountyLedger.get(server);
        BountyLedger.Bounty b = ledger.bounties.get(target);
        if (target.equals(me)) {
            say(p, "message.elsazo.bounty.not_self", ChatFormatting.RED);
            return;
        }
        // A missing bounty and one with a zero total are both treated as "no bounty".
        if (b == null || b.total().signum() <= 0) {
            say(p, "message.elsazo.bounty.none", ChatFormatting.RED);
            return;
        }
        if (allied(server, me, target)) {
            say(p, "message.elsazo.bounty.ally", ChatFormatting.RED);
            return;
        }
        // Keyed by hunter, so each player hunts one target at a time. Hunting someone new replaces
        // the previous hunt.
        ledger.hunts.put(me, target);
        ledger.m_77762_();
        say(p, "message.elsazo.bounty.hunting", ChatFormatting.GOLD,
            Identity.name(server, target), fmt(b.total()));
        ServerPlayer victim = Identity.find(server, target);
        if (victim != null) {
            say(victim, "message.elsazo.bounty.hunted", ChatFormatting.RED, ledger.huntersOf(target));
            victim.m_9236_().m_5594_(null, victim.m_20183_(),
                SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.4f, 1.4f);
        }
    }

    public static void stop(ServerPlayer p) {
        BountyLedger ledger = BountyLedger.get(p.f_8924_);
        // Not hunting anyone means nothing is removed, no message is sent and nothing is saved.
        if (ledger.hunts.remove(Identity.uuid(p)) != null) {
            ledger.m_77762_();
            say(p, "message.elsazo.bounty.stopped", ChatFormatting.GRAY);
        }
    }

    /** Pays pending bounty EMC into your store; you must own a core. */
    public static void claim(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        UUID me = Identity.uuid(p);
        BountyLedger ledger = BountyLedger.get(server);
        BigInteger due = ledger.pending.get(me);
        if (due == null || due.signum() <= 0) {
            say(p, "message.elsazo.bounty.nothing", ChatFormatting.GRAY);
            return;
        }
        // Checked before the pending entry is removed, so a player without a core keeps what is
        // owed.
        if (EmcRegistry.get(server).getCore(me) == null) {
            say(p, "message.elsazo.bounty.need_core", ChatFormatting.RED);
            return;
        }
        // The pending entry is cleared before the EMC is credited.
        ledger.pending.remove(me);
        ledger.m_77762_();
        KnowledgeSync.setEmc(p, KnowledgeSync.getEmc(p).add(due));
        EmcRegistry.get(server).audit("bounty: " + p.m_36316_().getName() + " claimed " + due + " EMC");
        say(p, "message.elsazo.bounty.claimed", ChatFormatting.GREEN, fmt(due));
        p.m_9236_().m_5594_(null, p.m_20183_(),
            SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    // ------------------------------------------------------------ the kill

    /** Called from the death hook. Pays out only if {@code victim} was
     *  hunted by {@code killer} when they died. */
    public static void onDeath(MinecraftServer server, ServerPlayer victim, @Nullable ServerPlayer killer) {
        // Deaths with no killing player, and self-kills, never pay out.
        if (killer == null || killer == victim) {
            return;
        }
        UUID target = Identity.uuid(victim);
        UUID hunter = Identity.uuid(killer);
        BountyLedger ledger = BountyLedger.get(server);
        // THE hunting rule: no hunt on this target = no payout, ever.
        if (!target.equals(ledger.hunts.get(hunter))) {
            return;
        }
        BountyLedger.Bounty b = ledger.bounties.get(target);
        if (b == null) {
            return;
        }
        long now = now(server);
        Long last = ledger.lastCollected.get(target);
        // PROTECTION is 12,000 ticks. A bounty posted again on the same target cannot be collected
        // until that long after the last payout.
        if (last != null && now - last < PROTECTION) {
            // The true flag shows this above the hotbar instead of in chat.
            killer.m_5661_(Component.m_237115_("message.elsazo.bounty.protected")
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Checked again because an alliance or guild can form after the hunt began.
        if (allied(server, hunter, target)) {
            return; // belt-and-braces
        }

        BigInteger total = b.total();
        // The bounty is removed before the payout is recorded, so it can't be collected twice.
        ledger.bounties.remove(target);
        // Every hunt on this target ends, so hunters must start a new hunt for any later bounty on
        // them.
        ledger.hunts.values().removeIf(t -> t.equals(target));
        // Starts the PROTECTION window for this target.
        ledger.lastCollected.put(target, now);
        ledger.addPending(hunter, total);   // paid out later via claim()
        ledger.m_77762_();
        Leaderboard.count(server, hunter, Leaderboard.Stat.BOUNTIES);

        String hn = killer.m_36316_().getName();
        String tn = victim.m_36316_().getName();
        EmcRegistry.get(server).audit("bounty: " + hn + " collected " + total + " EMC on " + tn);
        server.m_6846_().m_240416_(
            Component.m_237110_("message.elsazo.bounty.collected_all", hn, fmt(total), tn)
                .m_130940_(ChatFormatting.GOLD), false);
        say(killer, "message.elsazo.bounty.collected", ChatFormatting.GREEN, fmt(total));
    }

    /** Drops expired bounties. Their EMC is returned to each poster's
     *  pending rewards, not lost. */
    public static void tick(MinecraftServer server) {
        // Runs every 1200 ticks, once a minute at 20 TPS. A bounty can outlive expiresAt by up to
        // that much.
        if (server.m_129921_() % 1200 != 0) {
            return;
        }
        BountyLedger ledger = BountyLedger.get(server);
        long now = now(server);
        boolean changed = false;
        Iterator<Map.Entry<UUID, BountyLedger.Bounty>> it = ledger.bounties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, BountyLedger.Bounty> e = it.next();
            // An expired bounty is only refunded here. A kill after expiresAt still pays if this
            // pass has not run yet.
            if (now < e.getValue().expiresAt) {
                continue;
            }
            // Expired: back to every poster, as pending rewards.
            for (Map.Entry<UUID, BigInteger> p : e.getValue().posters.entrySet()) {
                ledger.addPending(p.getKey(), p.getValue());
            }
            UUID target = e.getKey();
            ledger.hunts.values().removeIf(t -> t.equals(target));
            // Removed through the iterator so the loop over the same map stays valid.
            it.remove();
            changed = true;
        }
        // Saved only when at least one bounty expired.
        if (changed) {
            ledger.m_77762_();
        }
    }

    /**
     * Uses default-locale grouping, e.g. 1234567 becomes "1,234,567" with a comma separator.
     */
    public static String fmt(BigInteger v) {
        return String.format("%,d", v);
    }
}
