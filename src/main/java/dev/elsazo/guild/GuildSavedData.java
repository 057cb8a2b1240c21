/*
 * Holds all server-side guild data: each guild's members, ranks, permissions, pending invites and
 * requests, perks, beacons and recall slots, plus per-player raid protections and hop cooldowns,
 * the season and the name-filter sets. get fetches the instance through the server under
 * DATA_NAME, with load and the no-argument constructor as its factories. The package-private
 * mutators keep guildByPlayer in step with each guild's members map and clear a player's offers in
 * every guild once they found or join one. The save override writes everything to NBT, and load
 * reads it back, clamping or defaulting out-of-range and missing values.
 */
package dev.elsazo.guild;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server guild state via {@link SavedData}.
 */
public final class GuildSavedData extends SavedData {

    /**
     * Key passed to the lookup in get; data saved under another key is not found.
     */
    private static final String DATA_NAME = "elsazo_guilds";

    /** Member ranks, ordered low → high. The ordinal is stored in saves. */
    public enum Rank {
        /**
         * Declaration order is both the rank order and the saved ordinal, so inserting or
         * reordering constants changes which rank old saves load as.
         */
        MEMBER, OFFICER, CO_OWNER, OWNER;

        public static Rank of(int ordinal) {
            // Any ordinal outside 0..3 falls back to MEMBER; e.g. 7 or −1 from a damaged save
            // loads as MEMBER.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : MEMBER;
        }

        public String key() {
            // Used as the key in the saved perms compound, e.g. CO_OWNER becomes "co_owner".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Per-rank guild permissions; the owner implicitly has all of them.
     */
    public enum Permission {
        /**
         * Each ordinal is a bit position in the saved per-rank mask, from INVITE at bit 0 to
         * TELEPORT at bit 7, so the order must stay stable across saves.
         */
        INVITE, ACCEPT, KICK_MEMBERS, KICK_OFFICERS, PROMOTE, REQUESTS, LOCATE, TELEPORT;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final class Guild {

        public UUID id;
        public String name = "";
        public int color;
        public boolean open = true;
        public long created;
        /** Every member (owner included), in join order. */
        public final LinkedHashMap<UUID, Rank> members = new LinkedHashMap<>();
        /** Last-seen time per member. */
        public final Map<UUID, Long> lastSeen = new HashMap<>();
        /** Granted permissions per non-owner rank; owner implicitly has everything. */
        public final Map<Rank, EnumSet<Permission>> permissions = new EnumMap<>(Rank.class);
        /** Join requests with their time. */
        public final LinkedHashMap<UUID, Long> requests = new LinkedHashMap<>();
        /** Pending invitations. */
        public final LinkedHashMap<UUID, Long> invites = new LinkedHashMap<>();
        /** Who sent each live invitation, sparsely kept in lockstep with {@link #invites}. */
        public final Map<UUID, UUID> inviters = new HashMap<>();
        /** Kills this season. */
        public long seasonKills;
        /** Lifetime kills. */
        public long allKills;

        // --- guild perks ---

        /** Perk tier per {@link dev.elsazo.guild.GuildFeatures.PerkType} ordinal. */
        public final int[] perks = new int[GuildFeatures.PerkType.values().length];
        /** Progress per perk. */
        public final int[] perkProgress = new int[GuildFeatures.PerkType.values().length];
        /** Secondary colour (−1 none). */
        public int color2 = -1;
        /** Emblem index (−1 none). */
        public int emblem = -1;
        /** Beacon dimensions and packed positions per slot (null = none). */
        public final String[] beaconDims = new String[2];
        /**
         * Only meaningful for a slot whose beaconDims and beaconBy entries are both non-null; save
         * and load skip the slot otherwise.
         */
        public final long[] beaconPos = new long[2];
        /** Who placed each beacon; the slot is cleared when that member leaves. */
        public final UUID[] beaconBy = new UUID[2];

        /** Recall slot per member. */
        public final Map<UUID, Integer> recallTo = new HashMap<>();

        Guild() {
            // Default grants for a new guild: CO_OWNER gets all eight permissions, OFFICER five,
            // MEMBER only LOCATE and TELEPORT. OWNER has no entry because hasPermission grants it
            // everything.
            this.permissions.put(Rank.CO_OWNER, EnumSet.of(Permission.INVITE, Permission.ACCEPT,
                    Permission.KICK_MEMBERS, Permission.KICK_OFFICERS, Permission.PROMOTE,
                    Permission.REQUESTS, Permission.LOCATE, Permission.TELEPORT));
            this.permissions.put(Rank.OFFICER, EnumSet.of(Permission.INVITE, Permission.ACCEPT,
                    Permission.KICK_MEMBERS, Permission.LOCATE, Permission.TELEPORT));
            this.permissions.put(Rank.MEMBER, EnumSet.of(Permission.LOCATE, Permission.TELEPORT));
        }

        @Nullable
        public UUID getOwner() {
            // Linear scan in join order; returns the first OWNER found, or null when no member
            // holds that rank.
            for (Map.Entry<UUID, Rank> entry : this.members.entrySet()) {
                if (entry.getValue() == Rank.OWNER) return entry.getKey();
            }
            return null;
        }

        public Rank getRank(UUID player) {
            // Non-members also get MEMBER, so this cannot tell membership apart; check members or
            // getGuildOf first.
            return this.members.getOrDefault(player, Rank.MEMBER);
        }

        /** True when the player is the owner, or their rank is granted the permission. */
        public boolean hasPermission(UUID player, Permission permission) {
            // A non-member is refused outright; a rank missing from permissions counts as holding
            // nothing.
            Rank rank = this.members.get(player);
            return rank != null && (rank == Rank.OWNER
                    || this.permissions.getOrDefault(rank, EnumSet.noneOf(Permission.class)).contains(permission));
        }

        public int countRank(Rank rank) {
            int count = 0;
            for (Rank r : this.members.values()) {
                if (r == rank) count++;
            }
            return count;
        }
    }

    /** Protected player ids and the expiry time. */
    public record RaidProtection(Set<UUID> protectedIds, long until) {
    }

    /**
     * Insertion order is creation order, or save order after load; it fixes the save order and
     * which guild getGuildByName finds first.
     */
    final Map<UUID, Guild> guilds = new LinkedHashMap<>();
    /**
     * Reverse index from player to guild id. It must match each guild's members, which the
     * mutators below and load keep in step.
     */
    final Map<UUID, UUID> guildByPlayer = new HashMap<>();
    /**
     * Keyed by player id; entries past their until time are dropped in expireOffers.
     */
    final Map<UUID, RaidProtection> raidProtections = new HashMap<>();
    /** Hop cooldown expiry per player. */
    final Map<UUID, Long> hopUntil = new HashMap<>();
    int season = 1;

    // --- name filter ---

    /** Blocked guild names (full-name matches, lowercase). */
    public final Set<String> bannedNames = new TreeSet<>();
    /** Banned words, matched as substrings. */
    public final Set<String> bannedWords = new TreeSet<>();
    /** Names exempt from the name_bad check, lowercase. */
    public final Set<String> allowedNames = new TreeSet<>();

    /** Full name check for guild creation: null = allowed, otherwise a lang key. */
    @Nullable
    public String checkName(String raw) {
        // Trimmed, lower-cased copy used for the list lookups; a null input becomes the empty
        // string here but is passed to NameFilter.validateName as is.
        String name = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        String structural = NameFilter.validateName(raw);
        // Structural failures other than name_bad are returned first, then banned names and words,
        // and last the allow-list can waive a name_bad result. A name failing only name_bad but
        // listed in allowedNames returns null, while a name in both allowedNames and bannedNames
        // still returns name_banned.
        if (structural != null && !structural.equals("message.elsazo.guild.name_bad")) return structural;
        if (this.bannedNames.contains(name) || findBannedWord(name) != null) return "message.elsazo.guild.name_banned";
        return structural == null || this.allowedNames.contains(name) ? null : structural;
    }

    /**
     * A banned word hiding in the name, if any — checked as substrings, also after decoding leetspeak
     * and collapsing stretched letters.
     */
    @Nullable
    public String findBannedWord(String raw) {
        // No case folding happens here; checkName passes the lowered name. Each banned word, in
        // sorted TreeSet order, is tried against the raw text, its unleeted form, and that form
        // with repeats collapsed; the first hit is returned.
        String dense = NameFilter.collapseRepeats(NameFilter.unleet(raw));
        for (String word : this.bannedWords) {
            if (raw.contains(word) || NameFilter.unleet(raw).contains(word) || dense.contains(word)) return word;
        }
        return null;
    }

    public static GuildSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(GuildSavedData::load, GuildSavedData::new, DATA_NAME);
    }

    @Nullable
    public Guild getGuildOf(UUID player) {
        // Null when the player has no guild, or when the index points at a guild no longer in
        // guilds.
        UUID id = this.guildByPlayer.get(player);
        return id == null ? null : this.guilds.get(id);
    }

    @Nullable
    public Guild getGuild(UUID id) {
        return this.guilds.get(id);
    }

    @Nullable
    public Guild getGuildByName(String name) {
        for (Guild guild : this.guilds.values()) {
            // Case-insensitive exact match, first in guild order; names are not indexed, so every
            // guild is scanned.
            if (guild.name.equalsIgnoreCase(name)) return guild;
        }
        return null;
    }

    public Collection<Guild> getGuilds() {
        // A live view of the map's values, not a copy; removing through it leaves guildByPlayer
        // untouched.
        return this.guilds.values();
    }

    public long getHopUntil(UUID player) {
        return this.hopUntil.getOrDefault(player, 0L);
    }

    @Nullable
    public RaidProtection getRaidProtection(UUID player) {
        return this.raidProtections.get(player);
    }

    /** Drops the player's raid protection and hop cooldown. */
    public void clearProtection(UUID player) {
        this.raidProtections.remove(player);
        this.hopUntil.remove(player);
        m_77762_();
    }

    // --- guild CRUD ---

    Guild createGuild(String name, int color, UUID owner, long now) {
        // The caller must make sure the owner has no guild: guildByPlayer is overwritten while any
        // old guild would still list them. The new id is random, the owner becomes the first
        // member, and offers addressed to the owner are dropped from every guild.
        Guild guild = new Guild();
        guild.id = UUID.randomUUID();
        guild.name = name;
        guild.color = color;
        guild.created = now;
        guild.members.put(owner, Rank.OWNER);
        guild.lastSeen.put(owner, now);
        this.guilds.put(guild.id, guild);
        this.guildByPlayer.put(owner, guild.id);
        removeOffers(owner);
        m_77762_();
        return guild;
    }

    void addMember(Guild guild, UUID player, long now) {
        // put replaces an existing rank, so calling this for a current member demotes them to
        // MEMBER; their offers here and in every other guild are cleared.
        guild.members.put(player, Rank.MEMBER);
        guild.lastSeen.put(player, now);
        guild.requests.remove(player);
        guild.invites.remove(player);
        guild.inviters.remove(player);
        this.guildByPlayer.put(player, guild.id);
        removeOffers(player);
        m_77762_();
    }

    void removeMember(Guild guild, UUID player) {
        // Nothing here reassigns ownership, so removing the OWNER leaves getOwner returning null.
        // A beacon slot this player placed loses its dimension and placer, which is enough for
        // save to drop it; beaconPos keeps its old value.
        guild.members.remove(player);
        guild.lastSeen.remove(player);
        guild.recallTo.remove(player);
        for (int i = 0; i < 2; i++) {
            if (player.equals(guild.beaconBy[i])) {
                guild.beaconBy[i] = null;
                guild.beaconDims[i] = null;
            }
        }
        this.guildByPlayer.remove(player);
        m_77762_();
    }

    void disband(Guild guild) {
        // Clears the reverse index for every member before the guild, with its offers, perks and
        // beacons, is dropped from guilds.
        for (UUID member : guild.members.keySet()) {
            this.guildByPlayer.remove(member);
        }
        this.guilds.remove(guild.id);
        m_77762_();
    }

    private void removeOffers(UUID player) {
        for (Guild guild : this.guilds.values()) {
            guild.invites.remove(player);
            guild.inviters.remove(player);
            guild.requests.remove(player);
        }
    }

    void expireOffers(long now) {
        // offers expire after seven days
        long cutoff = now - 604800000L;
        for (Guild guild : this.guilds.values()) {
            // The non-short-circuit | runs both removeIf calls; with || the requests would stay
            // unpruned whenever an invite expired.
            if (guild.invites.values().removeIf(at -> at < cutoff)
                    | guild.requests.values().removeIf(at -> at < cutoff)) {
                // Drops inviters whose invite just expired, so inviters stays a subset of invites.
                guild.inviters.keySet().retainAll(guild.invites.keySet());
                m_77762_();
            }
        }
        // Raid protections and hop cooldowns expire once their time is strictly before now.
        this.raidProtections.values().removeIf(rp -> rp.until() < now);
        this.hopUntil.values().removeIf(until -> until < now);
    }

    // --- persistence ---

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag nbt) {
        // Each guild becomes one compound in the "guilds" list, written in guilds order; load
        // reads the same keys back.
        ListTag list = new ListTag();
        for (Guild guild : this.guilds.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", guild.id);
            tag.m_128359_("name", guild.name);
            tag.m_128405_("color", guild.color);
            tag.m_128379_("open", guild.open);
            tag.m_128356_("created", guild.created);
            tag.m_128356_("seasonKills", guild.seasonKills);
            tag.m_128356_("allKills", guild.allKills);

            ListTag members = new ListTag();
            guild.members.forEach((id, rank) -> {
                CompoundTag m = new CompoundTag();
                m.m_128362_("id", id);
                m.m_128405_("rank", rank.ordinal());
                // A member with no lastSeen entry is saved with 0.
                m.m_128356_("seen", guild.lastSeen.getOrDefault(id, 0L));
                members.add(m);
            });
            tag.m_128365_("members", members);

            CompoundTag perms = new CompoundTag();
            guild.permissions.forEach((rank, set) -> {
                int bits = 0;
                // Permissions are packed as bits by ordinal; e.g. the default OFFICER set is
                // 1+2+4+64+128 = 199 and the default MEMBER set is 64+128 = 192.
                for (Permission p : set) bits |= 1 << p.ordinal();
                perms.m_128405_(rank.key(), bits);
            });
            tag.m_128365_("perms", perms);

            ListTag offers = new ListTag();
            // Requests and invites share one list, told apart by the invite flag; an invite
            // carries its inviter only when inviters holds one for that id.
            guild.requests.forEach((id, at) -> offers.add(makeOfferTag(id, at, false, null)));
            guild.invites.forEach((id, at) -> offers.add(makeOfferTag(id, at, true, guild.inviters.get(id))));
            tag.m_128365_("offers", offers);

            // perks
            tag.m_128385_("perks", guild.perks);
            tag.m_128385_("perkProgress", guild.perkProgress);
            tag.m_128405_("color2", guild.color2);
            tag.m_128405_("emblem", guild.emblem);
            for (int i = 0; i < 2; i++) {
                // A slot is written only when both its dimension and its placer are set, so a slot
                // half-cleared by removeMember is left out of the save.
                if (guild.beaconDims[i] != null && guild.beaconBy[i] != null) {
                    tag.m_128359_("beaconDim" + i, guild.beaconDims[i]);
                    tag.m_128356_("beaconPos" + i, guild.beaconPos[i]);
                    tag.m_128362_("beaconBy" + i, guild.beaconBy[i]);
                }
            }
            CompoundTag recall = new CompoundTag();
            // Recall slots are keyed by the member's UUID string, because compound keys are
            // strings.
            guild.recallTo.forEach((id, slot) -> recall.m_128405_(id.toString(), slot));
            tag.m_128365_("recallTo", recall);

            list.add(tag);
        }
        nbt.m_128365_("guilds", list);

        ListTag shields = new ListTag();
        this.raidProtections.forEach((id, rp) -> {
            CompoundTag shield = new CompoundTag();
            shield.m_128362_("id", id);
            shield.m_128356_("until", rp.until());
            ListTag protectedIds = new ListTag();
            for (UUID pid : rp.protectedIds()) {
                CompoundTag p = new CompoundTag();
                p.m_128362_("p", pid);
                protectedIds.add(p);
            }
            shield.m_128365_("protected", protectedIds);
            shields.add(shield);
        });
        nbt.m_128365_("noRaid", shields);
        ListTag hops = new ListTag();
        this.hopUntil.forEach((id, until) -> {
            CompoundTag hop = new CompoundTag();
            hop.m_128362_("id", id);
            hop.m_128356_("until", until);
            hops.add(hop);
        });
        nbt.m_128365_("hop", hops);
        nbt.m_128405_("season", this.season);
        nbt.m_128365_("bannedNames", toTagList(this.bannedNames));
        nbt.m_128365_("bannedWords", toTagList(this.bannedWords));
        nbt.m_128365_("allowedNames", toTagList(this.allowedNames));
        return nbt;
    }

    private static ListTag toTagList(Set<String> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.m_129297_(value)));
        return list;
    }

    private static CompoundTag makeOfferTag(UUID id, long at, boolean invite, @Nullable UUID by) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128356_("at", at);
        tag.m_128379_("invite", invite);
        // The by key is left out for an unknown inviter, and load checks for it before reading.
        if (by != null) tag.m_128362_("by", by);
        return tag;
    }

    public static GuildSavedData load(CompoundTag nbt) {
        GuildSavedData data = new GuildSavedData();
        for (Tag entry : nbt.m_128437_("guilds", 10)) {
            CompoundTag tag = (CompoundTag) entry;
            Guild guild = new Guild();
            guild.id = tag.m_128342_("id");
            guild.name = tag.m_128461_("name");
            guild.color = tag.m_128451_("color");
            guild.open = tag.m_128471_("open");
            guild.created = tag.m_128454_("created");
            guild.seasonKills = tag.m_128454_("seasonKills");
            guild.allKills = tag.m_128454_("allKills");

            for (Tag m : tag.m_128437_("members", 10)) {
                CompoundTag member = (CompoundTag) m;
                UUID id = member.m_128342_("id");
                // Unknown rank ordinals load as MEMBER through Rank.of.
                guild.members.put(id, Rank.of(member.m_128451_("rank")));
                guild.lastSeen.put(id, member.m_128454_("seen"));
                // Rebuilds the reverse index from members; a player listed in two guilds ends up
                // indexed to the later one.
                data.guildByPlayer.put(id, guild.id);
            }

            CompoundTag perms = tag.m_128469_("perms");
            // OWNER is never read, since it needs no mask. A rank whose key is absent keeps the
            // constructor default, while a stored 0 clears every permission; e.g. 192 restores
            // LOCATE and TELEPORT.
            for (Rank rank : new Rank[]{Rank.CO_OWNER, Rank.OFFICER, Rank.MEMBER}) {
                if (perms.m_128441_(rank.key())) {
                    int bits = perms.m_128451_(rank.key());
                    EnumSet<Permission> set = EnumSet.noneOf(Permission.class);
                    for (Permission p : Permission.values()) {
                        if ((bits & (1 << p.ordinal())) != 0) set.add(p);
                    }
                    guild.permissions.put(rank, set);
                }
            }

            for (Tag o : tag.m_128437_("offers", 10)) {
                CompoundTag offer = (CompoundTag) o;
                if (offer.m_128471_("invite")) {
                    guild.invites.put(offer.m_128342_("id"), offer.m_128454_("at"));
                    // The inviter is restored only when by is present, so inviters stays sparse.
                    if (offer.m_128403_("by")) guild.inviters.put(offer.m_128342_("id"), offer.m_128342_("by"));
                } else {
                    guild.requests.put(offer.m_128342_("id"), offer.m_128454_("at"));
                }
            }
            int[] perkArr = tag.m_128465_("perks");
            int[] progressArr = tag.m_128465_("perkProgress");
            for (int i = 0; i < guild.perks.length; i++) {
                // Tiers are clamped to 0..3 and progress to at least 0, e.g. a stored 5 becomes 3
                // and −2 becomes 0. A shorter saved array leaves the remaining perks at 0, and
                // extra saved entries are ignored.
                guild.perks[i] = i < perkArr.length ? Math.max(0, Math.min(3, perkArr[i])) : 0;
                guild.perkProgress[i] = i < progressArr.length ? Math.max(0, progressArr[i]) : 0;
            }
            // An absent key means none, −1, as in the field defaults.
            guild.color2 = tag.m_128441_("color2") ? tag.m_128451_("color2") : -1;
            guild.emblem = tag.m_128441_("emblem") ? tag.m_128451_("emblem") : -1;
            for (int i = 0; i < 2; i++) {
                // A slot is restored only with both its dimension and its placer, mirroring save;
                // otherwise it stays empty.
                if (tag.m_128441_("beaconDim" + i) && tag.m_128403_("beaconBy" + i)) {
                    guild.beaconDims[i] = tag.m_128461_("beaconDim" + i);
                    guild.beaconPos[i] = tag.m_128454_("beaconPos" + i);
                    guild.beaconBy[i] = tag.m_128342_("beaconBy" + i);
                }
            }
            CompoundTag recall = tag.m_128469_("recallTo");
            for (String key : recall.m_128431_()) {
                try {
                    guild.recallTo.put(UUID.fromString(key), recall.m_128451_(key));
                } catch (IllegalArgumentException ignored) {
                    // skip keys that are not UUIDs
                }
            }

            data.guilds.put(guild.id, guild);
        }

        // Protections are restored even if already expired; only expireOffers removes them.
        for (Tag entry : nbt.m_128437_("noRaid", 10)) {
            CompoundTag shield = (CompoundTag) entry;
            Set<UUID> protectedIds = new HashSet<>();
            for (Tag p : shield.m_128437_("protected", 10)) {
                protectedIds.add(((CompoundTag) p).m_128342_("p"));
            }
            data.raidProtections.put(shield.m_128342_("id"),
                    new RaidProtection(protectedIds, shield.m_128454_("until")));
        }
        for (Tag entry : nbt.m_128437_("hop", 10)) {
            CompoundTag hop = (CompoundTag) entry;
            data.hopUntil.put(hop.m_128342_("id"), hop.m_128454_("until"));
        }
        // A missing or non-positive season becomes 1.
        data.season = Math.max(1, nbt.m_128451_("season"));

        for (Tag tag : nbt.m_128437_("bannedNames", 8)) data.bannedNames.add(tag.m_7916_());
        for (Tag tag : nbt.m_128437_("bannedWords", 8)) data.bannedWords.add(tag.m_7916_());
        for (Tag tag : nbt.m_128437_("allowedNames", 8)) data.allowedNames.add(tag.m_7916_());
        return data;
    }
}
