/*
 * Builds, serializes and dispatches the guild screen state that the server sends to one client.
 * forPlayer reads the saved guild data for a player and fills one of two forms: a detail form (a
 * GuildInfo with members, invites, requests, permission masks and GuildStats) or a list form
 * (ranked guild rows plus the invites addressed to the player). The inGuild flag picks the form.
 * encode writes a shared header and then only that form's fields. decode must read exactly the
 * same fields, in the same order and with the same types, and rebuilds the unused form as empty
 * lists or GuildInfo.EMPTY. handle passes the decoded packet to the client-side screen handler.
 */
package dev.elsazo.guild;

import java.util.ArrayList;
import java.util.EnumSet;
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

import dev.elsazo.data.PlayerIdentity;

/**
 * Server-to-client guild screen update. Carries either the player's own guild
 * (details, stats, permission masks, members, requests and invites) or, when the
 * player has no guild, the ranked list of guilds plus the invites aimed at the
 * player. Both forms carry two cooldowns.
 */
public record GuildPacket(int state, String name, boolean inGuild,
                          GuildInfo guild, List<GuildListing> listings,
                          List<InviteListing> invites,
                          long joinCooldown, long leaveCooldown) {

    /**
     * Constants for the state field, which the codec carries through unchanged as a var-int.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_MEMBER = 2;

    // =====================================================================
    //  Types
    // =====================================================================

    /** One member row. {@code offlineMillis} is 0 when online. */
    public record MemberEntry(UUID memberId, UUID profileId, String name, int rank, boolean online, long offlineMillis) {}

    /**
     * Used for both outgoing invites and incoming join requests. inviterName is an empty string
     * for requests and whenever no inviter is recorded.
     */
    public record InviteEntry(UUID playerId, String name, long ageMillis, String inviterName) {}

    /** Bundled detailed guild info -- the summary rows plus perks and the permission set. */
    public record GuildInfo(
            UUID ownerId, String name, int colorIndex, boolean open,
            long createdAt, long balance, long lastActive, int level,
            int[] permissionCounts, List<MemberEntry> members,
            List<InviteEntry> invites, List<InviteEntry> requests,
            boolean recruiting, long treasury, int memberLimit, GuildStats stats) {

        /**
         * Placeholder guild for list-form packets. encode writes guild fields only when inGuild is
         * true, so this instance is never serialized.
         */
        static final GuildInfo EMPTY = new GuildInfo(new UUID(0L, 0L), "", 0, false,
                0L, 0L, 0L, 0, new int[3], List.of(), List.of(), List.of(), false, 0L, 0, GuildStats.DEFAULT);

        public UUID getOwnerId() { return ownerId; }
        public String getName() { return name; }
        public int getColorIndex() { return colorIndex; }
        public boolean isOpen() { return open; }
        public long getCreatedAt() { return createdAt; }
        public long getBalance() { return balance; }
        public long getLastActive() { return lastActive; }
        public int getLevel() { return level; }
        public int[] getPermissionCounts() { return permissionCounts; }
        public List<MemberEntry> getMembers() { return members; }
        public List<InviteEntry> getInvites() { return invites; }
        public List<InviteEntry> getRequests() { return requests; }
        public boolean isRecruiting() { return recruiting; }
        public long getTreasury() { return treasury; }
        public int getMemberLimit() { return memberLimit; }
        public GuildStats getStats() { return stats; }
    }

    /** Perks, slots and flags of the player's guild. */
    public record GuildStats(int level, int[] perkLevels, int[] perkCosts, int homeSlot, int bannerSlot, boolean hasHome, boolean hasBanner, int bonus) {
        /**
         * Perk arrays are sized to the number of PerkType constants. Both slots default to -1,
         * which the offset written in encode turns into a non-negative var-int.
         */
        static final GuildStats DEFAULT = new GuildStats(15,
                new int[GuildFeatures.PerkType.values().length], new int[GuildFeatures.PerkType.values().length], -1, -1, false, false, 0);

        public int getLevel() { return level; }
        public int[] getPerkLevels() { return perkLevels; }
        public int[] getPerkCosts() { return perkCosts; }
        public int getHomeSlot() { return homeSlot; }
        public int getBannerSlot() { return bannerSlot; }
        public boolean hasHome() { return hasHome; }
        public boolean hasBanner() { return hasBanner; }
        public int getBonus() { return bonus; }
    }

    /** One row of the list screen's guild table. */
    public record GuildListing(UUID id, String name, int level, int memberCount, int perks, boolean open, long distance, boolean joined) {}

    /** One of the player's open invites. */
    public record InviteListing(UUID id, String name, int level, int memberCount, String inviterName, long ageMillis) {}

    // =====================================================================
    //  Networking
    // =====================================================================

    public static void encode(GuildPacket p, FriendlyByteBuf buf) {
        // Header shared by both forms: state, name (up to 2048 chars), the form flag and two
        // cooldowns. decode reads these first, in the same order.
        buf.writeVarInt(p.state);
        buf.writeUtf(p.name, 2048);
        buf.writeBoolean(p.inGuild);
        buf.writeLong(p.joinCooldown);
        buf.writeLong(p.leaveCooldown);
        if (p.inGuild) {
            GuildInfo g = p.guild;
            buf.writeUUID(g.ownerId);
            buf.writeUtf(g.name, 16);
            buf.writeInt(g.colorIndex);
            buf.writeBoolean(g.open);
            buf.writeLong(g.createdAt);
            buf.writeLong(g.balance);
            buf.writeLong(g.lastActive);
            buf.writeVarInt(g.level);
            // Exactly three masks are written, matching the three-element array that forPlayer
            // builds for co-owner, officer and member. A shorter array would throw here.
            for (int i = 0; i < 3; i++) buf.writeVarInt(g.permissionCounts[i]);
            // The count prefix tells decode how many member rows follow. decode reads at most 64
            // of them.
            buf.writeVarInt(g.members.size());
            for (MemberEntry m : g.members) {
                buf.writeUUID(m.memberId); buf.writeUUID(m.profileId); buf.writeUtf(m.name, 64);
                buf.writeVarInt(m.rank); buf.writeBoolean(m.online); buf.writeLong(m.offlineMillis);
            }
            writeInvites(buf, g.invites);
            writeInvites(buf, g.requests);
            buf.writeBoolean(g.recruiting);
            buf.writeLong(g.treasury);
            buf.writeVarInt(g.memberLimit);
            GuildStats s = g.stats;
            buf.writeVarInt(s.level);
            buf.writeVarIntArray(s.perkLevels); buf.writeVarIntArray(s.perkCosts);
            // homeSlot is written as a fixed-width int, so negative values such as -1 survive
            // without an offset.
            buf.writeInt(s.homeSlot);
            buf.writeVarInt(s.bannerSlot + 1); // offset so the -1 default is written as 0
            buf.writeBoolean(s.hasHome); buf.writeBoolean(s.hasBanner);
            buf.writeVarInt(s.bonus);
        } else {
            // List form: guild rows first, then the player's invites, each group prefixed by its
            // count.
            buf.writeVarInt(p.listings.size());
            for (GuildListing g : p.listings) {
                buf.writeUUID(g.id); buf.writeUtf(g.name, 16); buf.writeInt(g.level); buf.writeVarInt(g.memberCount);
                buf.writeVarInt(g.perks); buf.writeBoolean(g.open); buf.writeLong(g.distance); buf.writeBoolean(g.joined);
            }
            buf.writeVarInt(p.invites.size());
            for (InviteListing in : p.invites) {
                buf.writeUUID(in.id); buf.writeUtf(in.name, 16); buf.writeInt(in.level);
                buf.writeVarInt(in.memberCount); buf.writeUtf(in.inviterName, 64); buf.writeLong(in.ageMillis);
            }
        }
    }

    /**
     * Writes a count followed by one row per entry. The field order must match the constructor
     * order used in readInvites.
     */
    private static void writeInvites(FriendlyByteBuf buf, List<InviteEntry> list) {
        buf.writeVarInt(list.size());
        for (InviteEntry in : list) {
            buf.writeUUID(in.playerId); buf.writeUtf(in.name, 64); buf.writeLong(in.ageMillis); buf.writeUtf(in.inviterName, 64);
        }
    }

    private static List<InviteEntry> readInvites(FriendlyByteBuf buf) {
        // Reads at most 512 entries, whatever count the sender wrote.
        int n = Math.min(buf.readVarInt(), 512);
        List<InviteEntry> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new InviteEntry(buf.readUUID(), buf.readUtf(64), buf.readLong(), buf.readUtf(64)));
        return out;
    }

    /**
     * Mirror of encode. Each read must match the type and position of the corresponding write, or
     * every later field is misread.
     */
    public static GuildPacket decode(FriendlyByteBuf buf) {
        int state = buf.readVarInt();
        String name = buf.readUtf(2048);
        boolean inGuild = buf.readBoolean();
        long joinCd = buf.readLong();
        long leaveCd = buf.readLong();
        if (inGuild) {
            UUID owner = buf.readUUID();
            String gname = buf.readUtf(16);
            int color = buf.readInt();
            boolean open = buf.readBoolean();
            long created = buf.readLong();
            long balance = buf.readLong();
            long lastActive = buf.readLong();
            int level = buf.readVarInt();
            // Array initializers evaluate left to right, so the three masks come back in the order
            // they were written.
            int[] counts = new int[]{buf.readVarInt(), buf.readVarInt(), buf.readVarInt()};
            int memberCount = Math.min(buf.readVarInt(), 64);
            List<MemberEntry> members = new ArrayList<>();
            for (int i = 0; i < memberCount; i++) {
                members.add(new MemberEntry(buf.readUUID(), buf.readUUID(), buf.readUtf(64),
                        buf.readVarInt(), buf.readBoolean(), buf.readLong()));
            }
            List<InviteEntry> invites = readInvites(buf);
            List<InviteEntry> requests = readInvites(buf);
            boolean recruiting = buf.readBoolean();
            long treasury = buf.readLong();
            int memberLimit = buf.readVarInt();
            // Java evaluates constructor arguments left to right, so the reads follow the write
            // order. Subtracting 1 undoes the banner offset, so a written 0 becomes -1.
            // readVarIntArray(16) limits each perk array to 16 elements.
            GuildStats stats = new GuildStats(buf.readVarInt(), buf.readVarIntArray(16), buf.readVarIntArray(16),
                    buf.readInt(), buf.readVarInt() - 1, buf.readBoolean(), buf.readBoolean(), buf.readVarInt());
            return new GuildPacket(state, name, true,
                    new GuildInfo(owner, gname, color, open, created, balance, lastActive, level, counts, members,
                            invites, requests, recruiting, treasury, memberLimit, stats),
                    List.of(), List.of(), joinCd, leaveCd);
        }
        // Listing rows are capped at 4096 and invite rows at 512.
        int n = Math.min(buf.readVarInt(), 4096);
        List<GuildListing> listings = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            listings.add(new GuildListing(buf.readUUID(), buf.readUtf(16), buf.readInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readLong(), buf.readBoolean()));
        }
        int mine = Math.min(buf.readVarInt(), 512);
        List<InviteListing> invites = new ArrayList<>();
        for (int i = 0; i < mine; i++) {
            invites.add(new InviteListing(buf.readUUID(), buf.readUtf(16), buf.readInt(),
                    buf.readVarInt(), buf.readUtf(64), buf.readLong()));
        }
        // List form carries GuildInfo.EMPTY instead of a null guild.
        return new GuildPacket(state, name, false, GuildInfo.EMPTY, listings, invites, joinCd, leaveCd);
    }

    public static void handle(GuildPacket p, Supplier<NetworkEvent.Context> contextSupplier) {
        // enqueueWork defers the work from the network thread to the main thread. unsafeRunWhenOn
        // runs the client handler only on the client dist, so the client class is not referenced
        // on a dedicated server.
        contextSupplier.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> dev.elsazo.client.guild.GuildClientHandler.handleScreenUpdate(p)));
        // Marks the packet as handled for the network context.
        contextSupplier.get().setPacketHandled(true);
    }

    public int getState() { return state; }
    public String getName() { return name; }
    public boolean isInGuild() { return inGuild; }
    public GuildInfo getGuild() { return guild; }
    public List<GuildListing> getListings() { return listings; }
    public List<InviteListing> getInvites() { return invites; }
    public long getJoinCooldown() { return joinCooldown; }
    public long getLeaveCooldown() { return leaveCooldown; }

    /** Packs a rank's permissions into a bit mask, one bit per permission ordinal. */
    static int rankPermissions(GuildSavedData.Guild guild, GuildSavedData.Rank rank) {
        // Example: a rank holding the permissions with ordinals 0 and 2 yields 1 | 4 = 5.
        int bits = 0;
        // A rank with no stored entry falls back to an empty set, giving a mask of 0.
        for (GuildSavedData.Permission perm : guild.permissions.getOrDefault(rank, EnumSet.noneOf(GuildSavedData.Permission.class))) {
            bits |= 1 << perm.ordinal();
        }
        return bits;
    }

    /** Builds the screen update for one player: either their guild's detail view or
     *  the list of guilds together with the invites they received. */
    public static GuildPacket forPlayer(net.minecraft.server.level.ServerPlayer player, int state, @Nullable Component result) {
        // The optional result message is sent as component JSON in the name field. With no result,
        // an empty string is sent.
        String resultKey = result == null ? "" : Component.Serializer.toJson(result);
        MinecraftServer ms = player.server;
        GuildSavedData data = GuildSavedData.get(ms);
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        long now = System.currentTimeMillis();
        // A null guild sends the player to the list form below.
        GuildSavedData.Guild guild = data.getGuildOf(playerId);

        if (guild != null) {
            List<GuildManager.GuildRanking> ranking = GuildManager.getRanking(ms);
            List<MemberEntry> members = new ArrayList<>();
            for (var e : guild.members.entrySet()) {
                ServerPlayer online = PlayerIdentity.findPlayer(ms, e.getKey());
                long seen = guild.lastSeen.getOrDefault(e.getKey(), 0L);
                // profileId is the online player's UUID, or the stored key when the member is
                // offline. The offline time is now minus the last-seen time, but only when the
                // member is offline and a last-seen time is recorded. For example, last seen 90000
                // ms ago gives 90000, and otherwise the value is 0.
                members.add(new MemberEntry(e.getKey(), online != null ? online.getUUID() : e.getKey(),
                        GuildManager.nameOf(ms, e.getKey()), e.getValue().ordinal(),
                        online != null, online == null && seen != 0 ? now - seen : 0));
            }
            // Sorts by rank ordinal, highest first, then online members before offline ones, then
            // by name ignoring case.
            members.sort((a, b) -> a.rank() != b.rank() ? b.rank() - a.rank()
                    : a.online() != b.online() ? (a.online() ? -1 : 1) : a.name().compareToIgnoreCase(b.name()));
            List<InviteEntry> invites = new ArrayList<>();
            List<InviteEntry> requests = new ArrayList<>();
            // Requests are listed only for viewers with ACCEPT, and invites only for viewers with
            // INVITE. Other viewers receive empty lists.
            if (guild.hasPermission(playerId, GuildSavedData.Permission.ACCEPT)) {
                guild.requests.forEach((id, t) -> requests.add(new InviteEntry(id, GuildManager.nameOf(ms, id), now - t, "")));
            }
            if (guild.hasPermission(playerId, GuildSavedData.Permission.INVITE)) {
                guild.invites.forEach((id, t) -> {
                    UUID inviterId = guild.inviters.get(id);
                    invites.add(new InviteEntry(id, GuildManager.nameOf(ms, id), now - t,
                            inviterId == null ? "" : GuildManager.nameOf(ms, inviterId)));
                });
            }
            // the guild's score and 1-based place in the ranking
            long myRankScore = 0;
            int myRanking = 0;
            // Matches by object identity and does not break, so the last match wins. A guild
            // missing from the ranking keeps score 0 and place 0.
            for (int r = 0; r < ranking.size(); r++) {
                if (ranking.get(r).guild() == guild) {
                    myRankScore = Math.round(ranking.get(r).score());
                    myRanking = r + 1;
                }
            }
            // Filled from guild data as follows: the level slot takes the member limit, and the
            // perk arrays are cloned so the packet holds its own copies. homeSlot takes color2 and
            // bannerSlot takes emblem. The two flags test whether each beaconDims entry is
            // non-null. bonus is this player's recallTo value, or 0 when none is set.
            GuildStats stats = new GuildStats(GuildFeatures.getMemberLimit(guild), guild.perks.clone(), guild.perkProgress.clone(),
                guild.color2, guild.emblem, guild.beaconDims[0] != null, guild.beaconDims[1] != null,
                guild.recallTo.getOrDefault(playerId, 0));
            // Slots are filled as follows: createdAt takes seasonKills, balance takes allKills,
            // lastActive takes the rounded ranking score, and level takes the viewer's own rank
            // ordinal. recruiting takes canClaim, treasury takes the teleport cooldown left, and
            // memberLimit takes the 1-based ranking place.
            GuildInfo info = new GuildInfo(guild.id, guild.name, guild.color, guild.open,
                guild.seasonKills, guild.allKills, myRankScore,
                guild.getRank(playerId).ordinal(),
                new int[]{rankPermissions(guild, GuildSavedData.Rank.CO_OWNER),
                    rankPermissions(guild, GuildSavedData.Rank.OFFICER), rankPermissions(guild, GuildSavedData.Rank.MEMBER)},
                members, invites, requests, GuildManager.canClaim(guild, playerId, now),
                GuildManager.teleportCooldownLeft(ms, playerId), myRanking, stats);
            // In the detail form the first cooldown is always 0, and the second is the remaining
            // raid protection.
            return new GuildPacket(state, resultKey, true, info, List.of(), List.of(), 0L, cooldownRemaining(data, playerId, now));
        }
        List<GuildListing> listings = new ArrayList<>();
        // One row per ranking entry, in ranking order. The level slot takes the guild color, perks
        // takes the member limit, distance takes the rounded score, and joined reports whether
        // this player has a pending request to that guild.
        for (GuildManager.GuildRanking g : GuildManager.getRanking(ms)) {
            GuildSavedData.Guild other = g.guild();
            listings.add(new GuildListing(other.id, other.name, other.color, other.members.size(),
                GuildFeatures.getMemberLimit(other), other.open, Math.round(g.score()), other.requests.containsKey(playerId)));
        }
        // every guild that has invited the player, with the inviter's name and the invite's age
        List<InviteListing> mine = new ArrayList<>();
        // Scans every guild for an invite keyed by this player. The level slot takes the guild
        // color, and the age is now minus the invite time.
        for (GuildSavedData.Guild g : data.getGuilds()) {
            Long t = g.invites.get(playerId);
            if (t == null) continue;
            UUID inviterId = g.inviters.get(playerId);
            mine.add(new InviteListing(g.id, g.name, g.color, g.members.size(),
                inviterId == null ? "" : GuildManager.nameOf(ms, inviterId), now - t));
        }
        // Time left until hopUntil, clamped at zero. For example, hopUntil = now + 3000 gives
        // 3000, and a past time gives 0.
        Long hop = data.hopUntil.get(playerId);
        return new GuildPacket(state, resultKey, false, GuildInfo.EMPTY, listings, mine,
            hop == null ? 0L : Math.max(0L, hop - now), cooldownRemaining(data, playerId, now));
    }

    /**
     * Remaining raid protection for the player, clamped at zero. For example, until = now - 500
     * gives 0, and no record also gives 0.
     */
    private static long cooldownRemaining(GuildSavedData data, UUID player, long now) {
        GuildSavedData.RaidProtection protection = data.raidProtections.get(player);
        return protection == null ? 0L : Math.max(0L, protection.until() - now);
    }
}
