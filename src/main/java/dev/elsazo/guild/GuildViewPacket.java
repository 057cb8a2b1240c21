/*
 * Builds, serializes and delivers the server's snapshot of the guild menu for one player. build
 * reads GuildState and the cached power ranking and picks one of two shapes: the player's own
 * guild with members, offers, permission masks and perks, or, for a player outside any guild,
 * every ranked guild plus the invites addressed to them. encode writes a fixed header, then only
 * the branch chosen by inGuild, and decode must read the fields in exactly that order, clamping
 * list counts as it goes. handle passes the decoded view to GuildClient on the client's main
 * thread.
 */
package dev.elsazo.guild;

import dev.elsazo.client.guild.GuildClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The guild menu's view of the server state, tagged with the request it answers ({@code mode}:
 * {@link #REFRESH}, {@link #OPEN} or {@link #CREATE}).
 * <p>
 * A player in a guild gets the guild dashboard ({@code mine}); anyone else gets the list of all
 * guilds and the invites extended to them.
 */
public record GuildViewPacket(
        int mode,
        String error,                       // serialized component JSON, "" if none
        boolean inGuild,
        Mine mine,
        List<Listing> listings,
        List<Invite> invites, long hopMs,
        long noRaidMs) {

    /**
     * build, encode and decode carry mode through unchanged, so the reply keeps the tag of the
     * request it answers.
     */
    public static final int REFRESH = 0, OPEN = 1, CREATE = 2;

    /**
     * rank is the Rank ordinal. seenAgo is milliseconds since last seen, and 0 when online or
     * never seen. skin is the online player's own UUID, or otherwise the member id.
     */
    public record Member(UUID id, UUID skin, String name, int rank, boolean online, long seenAgo) {}
    /**
     * age is milliseconds since the request or invite was made; by stays empty for join requests
     * and for invites with no recorded inviter.
     */
    public record Offer(UUID id, String name, long age, String by) {}   // by = who extended it

    /** My own guild, with its perks. */
    public record Mine(UUID id, String name, int color, boolean open, long seasonKills, long allKills,
                       long power, int myRank, int[] perms, List<Member> members,
                       List<Offer> requests, List<Offer> invited, boolean canClaim,
                       long tpMs, int rank1, Perks perks) {
        /**
         * Placeholder used by build and decode for players outside a guild, so views made here
         * never carry a null Mine.
         */
        static final Mine NONE = new Mine(new UUID(0, 0), "", 0, false, 0, 0, 0, 0, new int[3],
                List.of(), List.of(), List.of(), false, 0, 0, Perks.NONE);
    }

    /** The perks board as a menu sees it: levels and points of progress. */
    public record Perks(int max, int[] levels, int[] progress, int color2, int emblem,
                        boolean beacon1, boolean beacon2, int recallTo) {
        /**
         * The level and progress arrays are sized to the number of Perk values, so their indices
         * line up with Perk ordinals.
         */
        static final Perks NONE = new Perks(15,
                new int[GuildPerks.Perk.values().length], new int[GuildPerks.Perk.values().length],
                -1, -1, false, false, 0);
    }

    /** A guild as it appears in the list of all. */
    public record Listing(UUID id, String name, int color, int members, int max,
                          boolean open, long power, boolean requested) {}

    /** An invite extended to me personally. */
    public record Invite(UUID guild, String name, int color, int members, String by, long age) {}

    /**
     * Packs the permissions granted to rank r in guild g into a mask in which bit n stands for the
     * Perm with ordinal n; a rank with no entry yields 0. For example, permissions with ordinals 0
     * and 2 give 0b101 = 5.
     */
    static int bits(dev.elsazo.guild.GuildState.Guild g, dev.elsazo.guild.GuildState.Rank r) {
        int b = 0;
        for (dev.elsazo.guild.GuildState.Perm p :
                g.perms.getOrDefault(r, java.util.EnumSet.noneOf(dev.elsazo.guild.GuildState.Perm.class))) b |= 1 << p.ordinal();
        return b;
    }

    /** Builds a fresh reply for this player. */
    public static GuildViewPacket build(ServerPlayer p, int mode, @Nullable Component why) {
        String error = why == null ? "" : Component.Serializer.m_130703_(why);
        MinecraftServer server = p.f_8924_;
        GuildState st = GuildState.get(server);
        UUID me = dev.elsazo.data.Identity.uuid(p);
        // A single timestamp serves every age and countdown in this reply, so they agree with one
        // another.
        long now = System.currentTimeMillis();
        // st.of gives the player's guild or null, and null selects the outside-guild branch below.
        GuildState.Guild g = st.of(me);

        // The ranking is served from cache.
        List<GuildService.Power> ranking = GuildService.rankingCached(server);
        if (g != null) {
            List<Member> members = new ArrayList<>();
            for (var e : g.members.entrySet()) {
                ServerPlayer on = dev.elsazo.data.Identity.find(server, e.getKey());
                // A missing lastSeen entry defaults to 0, which the next step turns into seenAgo
                // 0, the same as for an online member.
                long seen = g.lastSeen.getOrDefault(e.getKey(), 0L);
                members.add(new Member(e.getKey(), on != null ? on.m_20148_() : e.getKey(),
                        GuildService.nameOf(server, e.getKey()), e.getValue().ordinal(),
                        on != null, on == null && seen != 0 ? now - seen : 0));
            }
            // Orders members by rank ordinal descending, then online before offline, then by name
            // ignoring case; of two equal-rank members where only one is online, the online one
            // comes first.
            members.sort((a, b) -> a.rank() != b.rank() ? b.rank() - a.rank()
                    : a.online() != b.online() ? (a.online() ? -1 : 1)
                    : a.name().compareToIgnoreCase(b.name()));

            List<Offer> requests = new ArrayList<>();
            List<Offer> invited = new ArrayList<>();
            // Join requests are listed only for a viewer holding ACCEPT, and outstanding invites
            // only for one holding INVITE; otherwise those lists stay empty.
            if (g.may(me, GuildState.Perm.ACCEPT))
                g.requests.forEach((id, when) -> requests.add(
                        new Offer(id, GuildService.nameOf(server, id), now - when, "")));
            // Outstanding invites: who was invited and by whom.
            if (g.may(me, GuildState.Perm.INVITE))
                g.invites.forEach((id, when) -> {
                    // invitedBy can lack an entry, and then the inviter name goes out empty.
                    UUID by = g.invitedBy.get(id);
                    invited.add(new Offer(id, GuildService.nameOf(server, id), now - when,
                            by == null ? "" : GuildService.nameOf(server, by)));
                });

            // Power and place stay 0 when the guild is absent from the ranking, and place is
            // 1-based, so the top guild gets 1. Guilds are matched by identity, so the ranking has
            // to hold the same Guild objects that GuildState returns.
            long power = 0;
            int place = 0;
            for (int i = 0; i < ranking.size(); i++)
                if (ranking.get(i).guild() == g) {
                    // Power is rounded to the nearest whole number, so 1234.5 becomes 1235.
                    power = Math.round(ranking.get(i).power());
                    place = i + 1;
                }

            // The perk arrays are cloned so the packet does not share them with the guild's live
            // state. A beacon flag is true when a dimension is recorded for that slot, and
            // recallTo falls back to 0 for a player with no entry.
            Perks perks = new Perks(GuildPerks.maxMembers(g), g.perks.clone(), g.progress.clone(),
                    g.color2, g.emblem, g.beaconDim[0] != null, g.beaconDim[1] != null,
                    g.recallTo.getOrDefault(me, 0));

            // perms carries the masks in the fixed order co-owner, officer, member.
            Mine mine = new Mine(g.id, g.name, g.color, g.open, g.seasonKills, g.allTimeKills, power,
                    g.rank(me).ordinal(),
                    new int[]{ bits(g, GuildState.Rank.CO_OWNER), bits(g, GuildState.Rank.OFFICER), bits(g, GuildState.Rank.MEMBER) },
                    members, requests, invited, GuildService.canClaim(g, me, now),
                    GuildService.tpCooldownLeft(server, me), place, perks);
            // A guild member gets no listings, invites or hop countdown, only the raid-protection
            // time.
            return new GuildViewPacket(mode, error, true, mine, List.of(), List.of(), 0, noRaidLeft(st, me, now));
        }

        List<Listing> listings = new ArrayList<>();
        // Listings follow the ranking's order, so a guild absent from the ranking is not listed;
        // requested marks a guild this player has already asked to join.
        for (GuildService.Power pw : ranking) {
            GuildState.Guild l = pw.guild();
            listings.add(new Listing(l.id, l.name, l.color, l.members.size(),
                    GuildPerks.maxMembers(l),
                    l.open, Math.round(pw.power()), l.requests.containsKey(me)));
        }

        // Invites are read from the guilds themselves.
        List<Invite> invites = new ArrayList<>();
        // Invites are stored on the inviting guild, so every guild is scanned for an entry keyed
        // by this player.
        for (GuildState.Guild l : st.all()) {
            Long at = l.invites.get(me);
            if (at == null) continue;
            UUID by = l.invitedBy.get(me);
            invites.add(new Invite(l.id, l.name, l.color, l.members.size(),
                    by == null ? "" : GuildService.nameOf(server, by), now - at));
        }

        // hopMs is the time left until hopUntil, clamped at 0: an entry 5000 ms ahead sends 5000,
        // and one already past sends 0.
        Long hop = st.hopUntil.get(me);
        return new GuildViewPacket(mode, error, false, Mine.NONE, listings, invites,
                hop == null ? 0 : Math.max(0, hop - now), noRaidLeft(st, me, now));
    }

    /**
     * Uses the same clamping for the raid-protection window, and a player with no NoRaid entry
     * gets 0.
     */
    private static long noRaidLeft(GuildState st, UUID me, long now) {
        GuildState.NoRaid nr = st.noRaid.get(me);
        return nr == null ? 0 : Math.max(0, nr.until() - now);
    }

    /**
     * Every field must keep the position decode expects, or the client reads the rest of the
     * stream misaligned.
     */
    public static void encode(GuildViewPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.mode);
        buf.m_130072_(p.error, 2048);
        buf.writeBoolean(p.inGuild);
        buf.writeLong(p.hopMs);
        buf.writeLong(p.noRaidMs);
        if (p.inGuild) {
            Mine m = p.mine;
            buf.m_130077_(m.id()); buf.m_130072_(m.name(), 16); buf.writeInt(m.color());
            buf.writeBoolean(m.open()); buf.writeLong(m.seasonKills()); buf.writeLong(m.allKills());
            buf.writeLong(m.power()); buf.m_130130_(m.myRank());
            // Exactly three masks are written, which matches the three-entry array that build
            // creates.
            for (int i = 0; i < 3; i++) buf.m_130130_(m.perms()[i]);
            buf.m_130130_(m.members().size());
            for (Member x : m.members()) {
                buf.m_130077_(x.id()); buf.m_130077_(x.skin()); buf.m_130072_(x.name(), 64);
                buf.m_130130_(x.rank()); buf.writeBoolean(x.online()); buf.writeLong(x.seenAgo());
            }
            // requests and invited share the Offer layout, so writeOffers and readOffers serve
            // both lists.
            writeOffers(buf, m.requests());
            writeOffers(buf, m.invited());
            buf.writeBoolean(m.canClaim());
            buf.writeLong(m.tpMs());
            buf.m_130130_(m.rank1());
            Perks k = m.perks();
            buf.m_130130_(k.max());
            buf.m_130089_(k.levels());
            buf.m_130089_(k.progress());
            buf.writeInt(k.color2());
            buf.m_130130_(k.emblem() + 1); // shifted so that -1 (none) goes out as 0
            buf.writeBoolean(k.beacon1()); buf.writeBoolean(k.beacon2());
            buf.m_130130_(k.recallTo());
        } else {
            // Only the branch chosen by inGuild is written, and decode reads the same flag to pick
            // its branch.
            buf.m_130130_(p.listings.size());
            for (Listing l : p.listings) {
                buf.m_130077_(l.id()); buf.m_130072_(l.name(), 16); buf.writeInt(l.color());
                buf.m_130130_(l.members()); buf.m_130130_(l.max());
                buf.writeBoolean(l.open()); buf.writeLong(l.power()); buf.writeBoolean(l.requested());
            }
            buf.m_130130_(p.invites.size());
            for (Invite i : p.invites) {
                buf.m_130077_(i.guild()); buf.m_130072_(i.name(), 16); buf.writeInt(i.color());
                buf.m_130130_(i.members()); buf.m_130072_(i.by(), 64); buf.writeLong(i.age());
            }
        }
    }

    /**
     * Writes the count first, then each offer as id, name, age and inviter name, with names
     * limited to 64 characters.
     */
    private static void writeOffers(FriendlyByteBuf buf, List<Offer> offers) {
        buf.m_130130_(offers.size());
        for (Offer o : offers) {
            buf.m_130077_(o.id()); buf.m_130072_(o.name(), 64); buf.writeLong(o.age());
            buf.m_130072_(o.by(), 64);
        }
    }

    private static List<Offer> readOffers(FriendlyByteBuf buf) {
        // The count is capped at 512 so that a bad length cannot drive an unbounded loop.
        int n = Math.min(buf.m_130242_(), 512);
        List<Offer> out = new ArrayList<>();
        for (int i = 0; i < n; i++)
            out.add(new Offer(buf.m_130259_(), buf.m_130136_(64), buf.readLong(), buf.m_130136_(64)));
        return out;
    }

    /**
     * Mirrors encode field for field. Each list count is clamped (64 members, 512 offers or
     * invites, 4096 listings) and the perk arrays are read with a limit of 16, which bounds what a
     * single packet can allocate.
     */
    public static GuildViewPacket decode(FriendlyByteBuf buf) {
        int mode = buf.m_130242_();
        String error = buf.m_130136_(2048);
        boolean in = buf.readBoolean();
        long hop = buf.readLong();
        long noRaid = buf.readLong();
        if (in) {
            UUID id = buf.m_130259_(); String name = buf.m_130136_(16);
            int color = buf.readInt(); boolean open = buf.readBoolean();
            long sk = buf.readLong(), ak = buf.readLong(), power = buf.readLong();
            int rank = buf.m_130242_();
            int[] perms = { buf.m_130242_(), buf.m_130242_(), buf.m_130242_() };
            int n = Math.min(buf.m_130242_(), 64);
            List<Member> members = new ArrayList<>();
            for (int i = 0; i < n; i++)
                members.add(new Member(buf.m_130259_(), buf.m_130259_(), buf.m_130136_(64),
                        buf.m_130242_(), buf.readBoolean(), buf.readLong()));
            List<Offer> requests = readOffers(buf);
            List<Offer> invited = readOffers(buf);
            boolean claim = buf.readBoolean();
            long tp = buf.readLong();
            int place = buf.m_130242_();
            // Java evaluates arguments left to right, which keeps these reads in wire order;
            // subtracting 1 turns a received 0 back into -1.
            Perks perks = new Perks(buf.m_130242_(), buf.m_130116_(16), buf.m_130116_(16),
                    buf.readInt(), buf.m_130242_() - 1, buf.readBoolean(), buf.readBoolean(), buf.m_130242_());
            return new GuildViewPacket(mode, error, true,
                    new Mine(id, name, color, open, sk, ak, power, rank, perms, members, requests,
                            invited, claim, tp, place, perks),
                    List.of(), List.of(), hop, noRaid);
        } else {
            int n = Math.min(buf.m_130242_(), 4096);
            List<Listing> listings = new ArrayList<>();
            for (int i = 0; i < n; i++)
                listings.add(new Listing(buf.m_130259_(), buf.m_130136_(16), buf.readInt(),
                        buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readLong(), buf.readBoolean()));
            int k = Math.min(buf.m_130242_(), 512);
            List<Invite> invites = new ArrayList<>();
            for (int i = 0; i < k; i++)
                invites.add(new Invite(buf.m_130259_(), buf.m_130136_(16), buf.readInt(),
                        buf.m_130242_(), buf.m_130136_(64), buf.readLong()));
            return new GuildViewPacket(mode, error, false, Mine.NONE, listings, invites, hop, noRaid);
        }
    }

    /**
     * The work is queued onto the main thread rather than run on the network thread, and
     * DistExecutor calls GuildClient.view only on the client, so a server never touches client
     * classes. The packet is marked handled in either case.
     */
    public static void handle(GuildViewPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuildClient.view(p)));
        ctx.get().setPacketHandled(true);
    }
}
