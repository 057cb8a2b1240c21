package dev.elsazo.bounty;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.ultima.SoulLedger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ULTIMA bounty: an auction on the current ULTIMA holder. Players bid
 * EMC; hunters accept a contract, and a hunter with a live contract who
 * kills the holder is paid the top bid, while the top bidder is reported as
 * the winner. Outbid and voided bids are refunded to pending rewards.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public class UltimaBounty extends SavedData {

    /**
     * Key of the saved-data file. Changing it starts from an empty auction and leaves the old data
     * unread.
     */
    private static final String NAME = "elsazo_ultima_bounty";

    /**
     * Shares the bounty minimum, so the first bid must be at least 100,000.
     */
    public static final BigInteger MIN_BID = BountyManager.MIN_AMOUNT;
    /** How long an accepted contract stays live: 7 days. */
    public static final long CONTRACT = BountyManager.BOUNTY_DURATION_TICKS;

    /** Current top bid (0 = no bounty). */
    public BigInteger topBid = BigInteger.ZERO;
    /** Who placed the top bid; null when there is none. */
    @Nullable
    public UUID bidder;
    /**
     * Kept with the bid so audit lines and broadcasts can name the bidder while they are offline.
     * It is "" when there is no bid.
     */
    public String bidderName = "";
    /** Hunter → tick their contract was accepted (clock resets on re-accept). */
    public final Map<UUID, Long> hunters = new HashMap<>();

    /**
     * One instance per server, stored in the overworld's data storage and created empty on first
     * use.
     */
    public static UltimaBounty get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(UltimaBounty::load, UltimaBounty::new, NAME);
    }

    /**
     * Contract times in hunters use overworld game time, not the registry clock that BountyManager
     * uses.
     */
    private static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    @Nullable
    public static UUID holderOf(MinecraftServer server) {
        SoulLedger u = SoulLedger.load(server);
        return u.getOwner();
    }

    /**
     * Integer division rounds down. 100,000 needs 110,000 next, while 5 would give 5 + 0, so the
     * +1 floor makes it 6.
     */
    public BigInteger minNext() {
        if (topBid.signum() <= 0) {
            return MIN_BID;
        }
        // +10%, at least +1 — small bids must still be able to climb.
        return topBid.add(topBid.divide(BigInteger.TEN)).max(topBid.add(BigInteger.ONE));
    }

    /** Server ticks before a hunter's contract expires; negative = none. */
    public long leftFor(MinecraftServer server, UUID hunter) {
        // -1 means no contract and 0 means it has run out but has not been purged yet. Callers
        // that need a live contract test for > 0.
        Long at = hunters.get(hunter);
        return at == null ? -1L : Math.max(0L, at + CONTRACT - now(server));
    }

    private static void say(ServerPlayer p, String key, ChatFormatting c, Object... args) {
        p.m_5661_(Component.m_237110_(key, args).m_130940_(c), false);
    }

    /** Returns the top bid to its bidder's pending rewards and clears it. */
    private void refundTop(MinecraftServer server, String why) {
        // The refund goes to the ledger's pending rewards, so it is collected through
        // BountyManager.claimReward(), which needs a core.
        if (bidder != null && topBid.signum() > 0) {
            BountyData ledger = BountyData.get(server);
            ledger.rewards.merge(bidder, topBid, BigInteger::add);
            ledger.m_77762_();
            ZoneManager.get(server).log("ultima bounty: " + topBid + " EMC refunded to " + bidderName + " (" + why + ")");
            ServerPlayer p = PlayerIdentity.findPlayer(server, bidder);
            if (p != null) {
                say(p, "message.elsazo.ubounty.refunded", ChatFormatting.GRAY, BountyManager.formatEmc(topBid));
            }
        }
        // The bid is always cleared, even when nothing was refunded.
        topBid = BigInteger.ZERO;
        bidder = null;
        bidderName = "";
        m_77762_();
    }

    // ------------------------------------------------------------ actions

    /** Outbid by at least +10%. The previous top bid is refunded to its bidder. */
    public static void placeBid(ServerPlayer p, BigInteger amount) {
        MinecraftServer server = p.f_8924_;
        UltimaBounty ub = get(server);
        UUID me = PlayerIdentity.getPlayerUuid(p);
        UUID holder = holderOf(server);
        if (holder == null) {
            say(p, "message.elsazo.ubounty.no_ultima", ChatFormatting.RED);
            return;
        }
        if (me.equals(holder)) {
            say(p, "message.elsazo.ubounty.holder", ChatFormatting.RED);
            return;
        }
        if (amount.compareTo(ub.minNext()) < 0) {
            say(p, "message.elsazo.ubounty.too_low", ChatFormatting.RED, BountyManager.formatEmc(ub.minNext()));
            return;
        }
        BigInteger have = EmcKnowledgeManager.getEmc(p);
        if (have.compareTo(amount) < 0) {
            say(p, "message.elsazo.bounty.not_enough", ChatFormatting.RED);
            return;
        }
        // Taken before the old top bid is refunded. A bidder who raises their own bid pays the
        // full new amount, and their old bid goes back to pending.
        EmcKnowledgeManager.setEmc(p, have.subtract(amount));
        ub.refundTop(server, "outbid");
        ub.topBid = amount;
        ub.bidder = me;
        ub.bidderName = PlayerIdentity.displayName(server, me);
        ub.hunters.remove(me); // the top bidder can't hunt their own bid
        ub.m_77762_();
        ZoneManager.get(server).log("ultima bounty: " + ub.bidderName + " bid " + amount + " EMC");
        server.m_6846_().m_240416_(
            Component.m_237110_("message.elsazo.ubounty.new_bid",
                ub.bidderName, BountyManager.formatEmc(amount), PlayerIdentity.displayName(server, holder))
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /** Commit to a kill (re-accepting restarts your contract clock). */
    public static void acceptBounty(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        UltimaBounty ub = get(server);
        UUID me = PlayerIdentity.getPlayerUuid(p);
        UUID holder = holderOf(server);
        if (holder == null || ub.topBid.signum() <= 0) {
            say(p, "message.elsazo.ubounty.nothing", ChatFormatting.RED);
            return;
        }
        if (me.equals(holder)) {
            say(p, "message.elsazo.ubounty.holder", ChatFormatting.RED);
            return;
        }
        // The top bidder cannot take a contract. placeBid() also strips any contract from whoever
        // becomes top bidder.
        if (me.equals(ub.bidder)) {
            say(p, "message.elsazo.ubounty.own_bid", ChatFormatting.RED);
            return;
        }
        // put overwrites the start tick, so accepting again restarts the 7-day clock.
        ub.hunters.put(me, now(server));
        ub.m_77762_();
        say(p, "message.elsazo.ubounty.accepted", ChatFormatting.GOLD,
            PlayerIdentity.displayName(server, holder), BountyManager.formatEmc(ub.topBid));
        ServerPlayer h = PlayerIdentity.findPlayer(server, holder);
        if (h != null) {
            say(h, "message.elsazo.ubounty.hunted", ChatFormatting.DARK_RED, ub.hunters.size());
            h.m_9236_().m_5594_(null, h.m_20183_(), SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.5f, 0.8f);
        }
    }

    /** Drop your contract on the ULTIMA holder. */
    public static void dropBounty(ServerPlayer p) {
        UltimaBounty ub = get(p.f_8924_);
        if (ub.hunters.remove(PlayerIdentity.getPlayerUuid(p)) != null) {
            ub.m_77762_();
            say(p, "message.elsazo.ubounty.dropped", ChatFormatting.GRAY);
        }
    }

    // ------------------------------------------------------------ the kill

    /**
     * Holder died by {@code killer}'s hand. Returns the winning bidder's uuid
     * when the contract paid out, null otherwise.
     */
    @Nullable
    public static UUID pickBidder(MinecraftServer server, ServerPlayer killer, UUID victim) {
        UltimaBounty ub = get(server);
        UUID k = PlayerIdentity.getPlayerUuid(killer);
        // Refused when there is no bid, no live contract, the killer is the bidder, or the victim
        // is the bidder. The bid then stays in place.
        if (ub.bidder == null || ub.topBid.signum() <= 0
            || ub.leftFor(server, k) <= 0   // no LIVE contract = no payout
            || ub.bidder.equals(k) || ub.bidder.equals(victim)) {
            return null;
        }
        // Captured before the fields are cleared below.
        UUID winner = ub.bidder;
        BigInteger pay = ub.topBid;
        BountyData ledger = BountyData.get(server);
        // Paid into the killer's pending rewards, not straight into their EMC.
        ledger.rewards.merge(k, pay, BigInteger::add);
        ledger.m_77762_();
        String winnerName = ub.bidderName;
        // Cleared directly rather than through refundTop(), because the bid was spent on the
        // payout.
        ub.topBid = BigInteger.ZERO;
        ub.bidder = null;
        ub.bidderName = "";
        // One payout ends every contract, including those of hunters who did not make the kill.
        ub.hunters.clear();
        ub.m_77762_();

        ZoneManager.get(server).log("ultima bounty: " + killer.m_36316_().getName()
            + " fulfilled it (" + pay + " EMC); ULTIMA to " + winnerName);
        server.m_6846_().m_240416_(
            Component.m_237110_("message.elsazo.ubounty.fulfilled",
                killer.m_36316_().getName(), winnerName, BountyManager.formatEmc(pay))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        // Looked up again by uuid, so the message is sent only if the killer is still in the
        // player list.
        ServerPlayer online = server.m_6846_().m_11259_(killer.m_20148_());
        if (online != null) {
            say(online, "message.elsazo.ubounty.paid", ChatFormatting.GREEN, BountyManager.formatEmc(pay));
        }
        return winner;
    }

    /** Per-second upkeep: contract expiry, and refunds when the bid can no longer pay out. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of every 20th tick, about once a second.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) {
            return;
        }
        MinecraftServer server = event.getServer();
        UltimaBounty ub = get(server);
        long now = now(server);
        // Strictly greater than CONTRACT, so a contract at exactly CONTRACT ticks stays listed.
        // leftFor() already reports 0 for it.
        if (ub.hunters.values().removeIf(at -> now - at > CONTRACT)) {
            ub.m_77762_();
        }
        if (ub.bidder == null) {
            return;
        }
        UUID holder = holderOf(server);
        // With no holder, no kill can fulfil the bid, so the bid is refunded and every contract
        // ends.
        if (holder == null) {
            // Nobody holds ULTIMA any more: the bet is off, the money goes back.
            ub.refundTop(server, "ULTIMA is gone");
            ub.hunters.clear();
        } else if (holder.equals(ub.bidder)) {
            // The bidder holds ULTIMA now: can't win your own auction.
            ub.refundTop(server, "the bidder holds ULTIMA now");
            ub.hunters.clear();
        }
    }

    // ------------------------------------------------------------ persist

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // Stored as a string because a BigInteger can exceed a long.
        tag.m_128359_("Top", topBid.toString());
        // Left out when there is no bidder. load() then reads it back as null.
        if (bidder != null) {
            tag.m_128362_("Bidder", bidder);
        }
        tag.m_128359_("BidderName", bidderName);
        ListTag hl = new ListTag();
        hunters.forEach((id, at) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128356_("At", at);
            hl.add(t);
        });
        tag.m_128365_("Hunters", hl);
        return tag;
    }

    private static UltimaBounty load(CompoundTag tag) {
        UltimaBounty ub = new UltimaBounty();
        try {
            // A missing or empty "Top" reads as 0, meaning no bounty.
            ub.topBid = new BigInteger(tag.m_128461_("Top").isEmpty() ? "0" : tag.m_128461_("Top"));
        } catch (NumberFormatException e) {
            // An unparsable amount also falls back to no bounty.
            ub.topBid = BigInteger.ZERO;
        }
        ub.bidder = tag.m_128403_("Bidder") ? tag.m_128342_("Bidder") : null;
        ub.bidderName = tag.m_128461_("BidderName");
        // 10 = compound tag type
        for (Tag t : tag.m_128437_("Hunters", 10)) {
            CompoundTag c = (CompoundTag) t;
            // Restores each hunter's accept tick, so contract clocks carry on across restarts.
            ub.hunters.put(c.m_128342_("Id"), c.m_128454_("At"));
        }
        return ub;
    }
}
