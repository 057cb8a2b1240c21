/*
 * Keeps the bounty ledger in one saved object, which get fetches under elsazo_bounties: bounties
 * by target, live hunts by hunter, pending EMC rewards, a timestamp per player and each player's
 * board spot. m_7176_ writes each map as a list of compound tags and load reads them back under
 * the same keys. EMC amounts go through decimal strings because NBT has no arbitrary-precision
 * number. credit is the only method here that calls m_77762_; the maps are public, and writes made
 * to them directly skip that call.
 */
package dev.elsazo.bounty;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-wide ledger of every standing bounty, live hunt, and EMC waiting to
 * be collected, plus each player's board.
 *
 * <p>One bounty per target, one hunted target per hunter.</p>
 */
public class BountyData extends SavedData {

    private static final String NAME = "elsazo_bounties";

    /** A standing bounty on one target. */
    public static final class BountyEntry {
        /** Poster → stake. */
        public final LinkedHashMap<UUID, BigInteger> contributions = new LinkedHashMap<>();
        /** When it lapses. */
        public long expiresAt;

        /**
         * A bounty with no contributions totals zero.
         */
        public BigInteger total() {
            // Adds the stakes in posting order; stakes of 100 and 250 total 350.
            BigInteger t = BigInteger.ZERO;
            for (BigInteger v : contributions.values()) t = t.add(v);
            return t;
        }
    }

    /** Where the one allowed board of a player lives (dim + pos). */
    public record BountySpot(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Keyed by target, so a target has at most one BountyEntry.
     */
    public final Map<UUID, BountyEntry> bounties = new HashMap<>();
    /** Hunter → target of their live hunt. */
    public final Map<UUID, UUID> hunters = new HashMap<>();
    /** Collected EMC waiting for its holder to return. */
    public final Map<UUID, BigInteger> rewards = new HashMap<>();
    /** Last bounty collection per recipient; persisted. */
    public final Map<UUID, Long> protectedUntil = new HashMap<>();
    /** The one board each player may have, by owner. */
    public final Map<UUID, BountySpot> spots = new HashMap<>();

    public static BountyData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                        .m_164861_(BountyData::load, BountyData::new, NAME);
    }

    /**
     * Zero and negative amounts are ignored and nothing is marked. A positive amount adds to any
     * pending sum, so crediting 100 and then 50 leaves 150.
     */
    public void credit(UUID who, BigInteger amount) {
        if (amount.signum() > 0) {
            rewards.merge(who, amount, BigInteger::add);
            m_77762_();
        }
    }

    /** Number of active hunters of one target. */
    public int countHunters(UUID target) {
        // The map is keyed by hunter, so counting one target's hunters means scanning every hunt;
        // several hunters may share a target.
        int n = 0;
        for (UUID t : hunters.values()) if (t.equals(target)) n++;
        return n;
    }

    @Nullable
    public BountySpot spotOf(UUID owner) {
        return spots.get(owner);
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, BountyEntry> e : bounties.entrySet()) {
            CompoundTag b = new CompoundTag();
            b.m_128362_("Target", e.getKey());
            b.m_128356_("Expires", e.getValue().expiresAt);
            ListTag ps = new ListTag();
            for (Map.Entry<UUID, BigInteger> p : e.getValue().contributions.entrySet()) {
                CompoundTag pt = new CompoundTag();
                pt.m_128362_("Poster", p.getKey());
                // Stakes are saved as decimal strings so the full BigInteger value survives.
                pt.m_128359_("Emc", p.getValue().toString());
                ps.add(pt);
            }
            b.m_128365_("Posters", ps);
            list.add(b);
        }
        tag.m_128365_("Bounties", list);
        // pairs writes each hunt with A as the hunter and B as the target.
        tag.m_128365_("Hunts", pairs(hunters));
        ListTag pend = new ListTag();
        for (Map.Entry<UUID, BigInteger> e : rewards.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("Who", e.getKey());
            p.m_128359_("Emc", e.getValue().toString());
            pend.add(p);
        }
        tag.m_128365_("Pending", pend);
        ListTag last = new ListTag();
        // protectedUntil is saved under LastCollected, with the long value under At.
        for (Map.Entry<UUID, Long> e : protectedUntil.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("Who", e.getKey());
            p.m_128356_("At", e.getValue());
            last.add(p);
        }
        tag.m_128365_("LastCollected", last);
        ListTag bl = new ListTag();
        for (Map.Entry<UUID, BountySpot> e : spots.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("Owner", e.getKey());
            p.m_128359_("Dim", e.getValue().dimension().m_135782_().toString());
            // The board position is saved as a long from m_121878_ and read back with m_122022_.
            p.m_128356_("Pos", e.getValue().pos().m_121878_());
            bl.add(p);
        }
        tag.m_128365_("Boards", bl);
        return tag;
    }

    private static ListTag pairs(Map<UUID, UUID> map) {
        ListTag l = new ListTag();
        for (Map.Entry<UUID, UUID> e : map.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("A", e.getKey());
            p.m_128362_("B", e.getValue());
            l.add(p);
        }
        return l;
    }

    private static BountyData load(CompoundTag tag) {
        BountyData l = new BountyData();
        for (Tag t : tag.m_128437_("Bounties", 10)) {
            CompoundTag b = (CompoundTag) t;
            BountyEntry bounty = new BountyEntry();
            bounty.expiresAt = b.m_128454_("Expires");
            for (Tag pt : b.m_128437_("Posters", 10)) {
                CompoundTag p = (CompoundTag) pt;
                // Posters are put back in saved order, so the LinkedHashMap keeps its posting
                // order; an Emc string that is not a valid integer makes new BigInteger throw
                // NumberFormatException and fails the whole load.
                bounty.contributions.put(p.m_128342_("Poster"), new BigInteger(p.m_128461_("Emc")));
            }
            l.bounties.put(b.m_128342_("Target"), bounty);
        }
        for (Tag t : tag.m_128437_("Hunts", 10)) {
            CompoundTag p = (CompoundTag) t;
            // A goes back in as the hunter key and B as the target, matching pairs.
            l.hunters.put(p.m_128342_("A"), p.m_128342_("B"));
        }
        for (Tag t : tag.m_128437_("Pending", 10)) {
            CompoundTag p = (CompoundTag) t;
            l.rewards.put(p.m_128342_("Who"), new BigInteger(p.m_128461_("Emc")));
        }
        for (Tag t : tag.m_128437_("LastCollected", 10)) {
            CompoundTag p = (CompoundTag) t;
            l.protectedUntil.put(p.m_128342_("Who"), p.m_128454_("At"));
        }
        for (Tag t : tag.m_128437_("Boards", 10)) {
            CompoundTag p = (CompoundTag) t;
            // The dimension key is rebuilt from its saved location string against
            // Registries.f_256858_.
            ResourceKey<Level> dim = ResourceKey.m_135785_(
                            Registries.f_256858_,
                            new ResourceLocation(p.m_128461_("Dim")));
            l.spots.put(p.m_128342_("Owner"), new BountySpot(dim, BlockPos.m_122022_(p.m_128454_("Pos"))));
        }
        return l;
    }
}
