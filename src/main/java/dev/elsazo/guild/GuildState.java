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
 * Server-wide guild registry: who is in which guild, at what rank, and every pending invite or
 * join request. One save file holds all guilds.
 *
 * <p>Also holds the name rules: names that can never be used, substrings that can never appear in
 * any name, and names that are allowed even though the basic name filter refuses them.
 *
 * <p>Most mutation is package-private, for {@link GuildService}.
 *
 * @see Guild
 */
public final class GuildState extends SavedData {

	private static final String NAME = "elsazo_guilds";

	/**
	 * A guild rank, low → high.
	 * <p>Stored as an ordinal in saves, so these must stay in this exact order, or every existing
	 * roster silently changes meaning.
	 *
	 * @see Perm
	 */
	public enum Rank {
		MEMBER, OFFICER, CO_OWNER, OWNER;

		/** The rank for a stored ordinal, falling back to {@link #MEMBER} rather than throwing. */
		public static Rank of(int i) { return i >= 0 && i < values().length ? values()[i] : MEMBER; }

		/** The lang-key / serialization name. */
		public String key() { return name().toLowerCase(Locale.ROOT); }
	}

	/**
	 * Everything a rank can be granted individually; a rank's grant is an {@link java.util.EnumSet}
	 * of these.
	 */
	public enum Perm {
		/**
		 * Saved as a bitmask by ordinal (1 << ordinal in an int), so reordering or inserting
		 * changes every stored grant, and only 32 perms fit.
		 */
		INVITE, ACCEPT, KICK_MEMBERS, KICK_OFFICERS, PROMOTE, REQUESTS, LOCATE, TELEPORT;

		/** The lang-key / serialization name. */
		public String key() { return name().toLowerCase(Locale.ROOT); }
	}

	/**
	 * One guild's full state. The fields are public and mutable; every mutator in GuildState ends
	 * with m_77762_().
	 */
	public static final class Guild {
		public UUID id;
		public String name = "";
		public int color;
		public boolean open = true;
		public long created;
		/** Ranks are keyed by NBT ordinal, so their order is a save-format commitment. */
		public final LinkedHashMap<UUID, Rank> members = new LinkedHashMap<>();
		/** Last seen time per member. */
		public final Map<UUID, Long> lastSeen = new HashMap<>();
		public final Map<Rank, EnumSet<Perm>> perms = new EnumMap<>(Rank.class);
		/** uuid → ms when the offer was made */
		public final LinkedHashMap<UUID, Long> requests = new LinkedHashMap<>();
		public final LinkedHashMap<UUID, Long> invites = new LinkedHashMap<>();
		public final Map<UUID, UUID> invitedBy = new HashMap<>();
		public long seasonKills, allTimeKills;
		/** Perk tier per {@link GuildPerks.Perk#ordinal()} — an ordinal array, so same rule as ranks: don't reorder. */
		public final int[] perks = new int[GuildPerks.Perk.values().length];
		/** Progress toward the next tier, per perk. */
		public final int[] progress = new int[GuildPerks.Perk.values().length];
		/** The secondary tag color; -1 = none, the tag is one color. */
		public int color2 = -1;
		/** The emblem glyph index; -1 = no glyph. */
		public int emblem = -1;
		/** Two beacons, each a world and a position. */
		public final String[] beaconDim = new String[2];
		public final long[] beaconPos = new long[2];
		/** Who put each beacon up; the beacon is dropped when that member leaves. */
		public final UUID[] beaconBy = new UUID[2];
		/** Each member's chosen recall slot. */
		public final Map<UUID, Integer> recallTo = new HashMap<>();

		/**
		 * Default grants for a new guild. OWNER has no entry because may() lets the owner do
		 * everything; officers lack KICK_OFFICERS, PROMOTE and REQUESTS.
		 */
		Guild() {
			perms.put(Rank.CO_OWNER, EnumSet.of(Perm.INVITE, Perm.ACCEPT, Perm.KICK_MEMBERS, Perm.KICK_OFFICERS, Perm.PROMOTE, Perm.REQUESTS, Perm.LOCATE, Perm.TELEPORT));
			perms.put(Rank.OFFICER, EnumSet.of(Perm.INVITE, Perm.ACCEPT, Perm.KICK_MEMBERS, Perm.LOCATE, Perm.TELEPORT));
			perms.put(Rank.MEMBER, EnumSet.of(Perm.LOCATE, Perm.TELEPORT));
		}

		/** The owner, or {@code null} if no member has the owner rank. */
		@Nullable
		public UUID owner() {
			// Scans in join order, so if several members hold OWNER the earliest added is
			// returned.
			for (Map.Entry<UUID, Rank> e : members.entrySet()) if (e.getValue() == Rank.OWNER) return e.getKey();
			return null;
		}

		/** {@code id}'s rank, or {@link Rank#MEMBER} for anyone not in the guild. */
		public Rank rank(UUID id) { return members.getOrDefault(id, Rank.MEMBER); }

		/** Whether a member holds a permission. The owner always may. */
		public boolean may(UUID id, Perm perm) {
			// Non-members get false here even though rank() reports them as MEMBER; a rank with no
			// perms entry grants nothing.
			Rank r = members.get(id);
			return r != null && (r == Rank.OWNER || perms.getOrDefault(r, EnumSet.noneOf(Perm.class)).contains(perm));
		}

		public int count(Rank rank) {
			int n = 0;
			for (Rank r : members.values()) if (r == rank) n++;
			return n;
		}
	}

	/** A no-raid entry: the protected ids and the time it lasts until. */
	public record NoRaid(Set<UUID> protectedIds, long until) {}

	final Map<UUID, Guild> guilds = new LinkedHashMap<>();
	/**
	 * Member id → guild id. Kept in step with each roster by create, addMember, removeMember and
	 * disband, and rebuilt from the rosters on load.
	 */
	final Map<UUID, UUID> guildOf = new HashMap<>();
	/** At most one entry per id. */
	final Map<UUID, NoRaid> noRaid = new HashMap<>();
	/** Cooldown end per player. */
	final Map<UUID, Long> hopUntil = new HashMap<>();
	/**
	 * load never lets this drop below 1.
	 */
	int season = 1;

	/**
	 * The name rules. Banned names can never be used as guild names; a banned word can never
	 * appear in any guild name. Allowed names pass even when the basic name filter refuses them.
	 */
	public final Set<String> bannedNames = new TreeSet<>();
	public final Set<String> bannedWords = new TreeSet<>();
	public final Set<String> allowedNames = new TreeSet<>();

	/**
	 * The complete refusal for a guild name, or null if it is usable: the basic name filter plus
	 * the banned names and words.
	 */
	@Nullable
	public String nameRefusal(String name) {
		// Null counts as empty. The banned and allowed sets are matched against the trimmed
		// lowercase name, so their entries only match if stored the same way.
		String lower = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
		String basic = NameFilter.refusal(name);
		// Any basic refusal other than name_bad is final; allowedNames cannot lift it.
		if (basic != null && !basic.equals("message.elsazo.guild.name_bad")) return basic;
		// Banned names and words win over allowedNames.
		if (bannedNames.contains(lower) || bannedWord(lower) != null) return "message.elsazo.guild.name_banned";
		// An allowed name only lifts a name_bad refusal.
		return basic != null && !allowedNames.contains(lower) ? basic : null;
	}

	/** The banned word the name contains, checked plain, un-leeted and squashed; or null. */
	@Nullable
	public String bannedWord(String lower) {
		// Expects an already lowercased name; banned words must be lowercase to match any of the
		// three forms.
		String undone = NameFilter.squash(NameFilter.unleet(lower));
		for (String w : bannedWords)
			if (lower.contains(w) || NameFilter.unleet(lower).contains(w) || undone.contains(w)) return w;
		return null;
	}

	public static GuildState get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(GuildState::load, GuildState::new, NAME);
	}

	@Nullable
	public Guild of(UUID member) {
		UUID g = guildOf.get(member);
		return g == null ? null : guilds.get(g);
	}

	@Nullable
	public Guild byId(UUID id) { return guilds.get(id); }

	@Nullable
	public Guild byName(String name) {
		// Case-insensitive linear scan; the first match in creation order wins.
		for (Guild g : guilds.values()) if (g.name.equalsIgnoreCase(name)) return g;
		return null;
	}

	/**
	 * A live view of the map's values, not a copy.
	 */
	public Collection<Guild> all() { return guilds.values(); }

	/** When a player's wait ends, or 0. */
	public long hopUntil(UUID id) { return hopUntil.getOrDefault(id, 0L); }

	@Nullable
	public NoRaid noRaidOf(UUID id) { return noRaid.get(id); }

	public void endWaits(UUID id) { noRaid.remove(id); hopUntil.remove(id); m_77762_(); }

	// ---- package-private mutation ------------------------------------------------------------

	Guild create(String name, int color, UUID owner, long now) {
		// Checks neither that the owner is guildless nor that the name is free; callers must.
		Guild g = new Guild();
		g.id = UUID.randomUUID();
		g.name = name;
		g.color = color;
		g.created = now;
		g.members.put(owner, Rank.OWNER);
		g.lastSeen.put(owner, now);
		guilds.put(g.id, g);
		guildOf.put(owner, g.id);
		// Founding a guild cancels the owner's pending offers to every other guild.
		clearInvitesOf(owner);
		m_77762_();
		return g;
	}

	/**
	 * Joins at MEMBER; adding someone already in g resets their rank. Only guildOf is repointed,
	 * so the caller must remove id from any previous guild first.
	 */
	void addMember(Guild g, UUID id, long now) {
		g.members.put(id, Rank.MEMBER);
		g.lastSeen.put(id, now);
		g.requests.remove(id);
		g.invites.remove(id);
		g.invitedBy.remove(id);
		guildOf.put(id, g.id);
		clearInvitesOf(id);
		m_77762_();
	}

	void removeMember(Guild g, UUID id) {
		// Removing the owner leaves the guild with none, and owner() then returns null.
		g.members.remove(id);
		g.lastSeen.remove(id);
		g.recallTo.remove(id);
		// a leaving member's beacons come down with them
		for (int i = 0; i < 2; i++) if (id.equals(g.beaconBy[i])) {
			// beaconPos is left behind; a null world or setter marks the slot empty, and save
			// skips it.
			g.beaconBy[i] = null; g.beaconDim[i] = null;
		}
		guildOf.remove(id);
		m_77762_();
	}

	/** Disband outright, freeing every member. */
	void disband(Guild g) {
		// Offers, beacons and recall choices go with the guild object; only guildOf needs clearing
		// per member.
		for (UUID m : g.members.keySet()) guildOf.remove(m);
		guilds.remove(g.id);
		m_77762_();
	}

	/** Drop every pending invite and request for the player, in all guilds. */
	private void clearInvitesOf(UUID id) {
		for (Guild g : guilds.values()) {
			g.invites.remove(id);
			g.invitedBy.remove(id);
			g.requests.remove(id);
		}
	}

	/** Drop offers older than a week, and no-raid entries and waits that have ended. */
	void expire(long nowMs) {
		// One week in ms: 7 × 86,400,000 = 604,800,000.
		long cut = nowMs - 7L * 86_400_000L;
		for (Guild g : guilds.values()) {
			// Non-short-circuit | so requests are pruned even when invites already changed.
			if (g.invites.values().removeIf(t -> t < cut) | g.requests.values().removeIf(t -> t < cut)) {
				// Keeps an inviter only for ids that are still invited.
				g.invitedBy.keySet().retainAll(g.invites.keySet());
				m_77762_();
			}
		}
		// An entry whose end equals nowMs survives this pass.
		noRaid.values().removeIf(n -> n.until() < nowMs);
		hopUntil.values().removeIf(t -> t < nowMs);
	}

	// ---- persistence -------------------------------------------------------------------------

	@Override
	@NotNull
	public CompoundTag m_7176_(@NotNull CompoundTag tag) {
		ListTag list = new ListTag();
		for (Guild g : guilds.values()) {
			CompoundTag t = new CompoundTag();
			t.m_128362_("id", g.id);
			t.m_128359_("name", g.name);
			t.m_128405_("color", g.color);
			t.m_128379_("open", g.open);
			t.m_128356_("created", g.created);
			t.m_128356_("seasonKills", g.seasonKills);
			t.m_128356_("allKills", g.allTimeKills);
			ListTag ms = new ListTag();
			g.members.forEach((id, r) -> {
				CompoundTag m = new CompoundTag();
				m.m_128362_("id", id);
				m.m_128405_("rank", r.ordinal());
				m.m_128356_("seen", g.lastSeen.getOrDefault(id, 0L));
				ms.add(m);
			});
			t.m_128365_("members", ms);
			CompoundTag perms = new CompoundTag();
			g.perms.forEach((r, set) -> {
				int bits = 0;
				// E.g. the MEMBER default {LOCATE, TELEPORT} is 64 | 128 = 192.
				for (Perm p : set) bits |= 1 << p.ordinal();
				perms.m_128405_(r.key(), bits);
			});
			t.m_128365_("perms", perms);
			ListTag offers = new ListTag();
			// Requests and invites share one list, told apart by the invite flag; the inviter is
			// written only when known.
			g.requests.forEach((id, at) -> offers.add(offer(id, at, false, null)));
			g.invites.forEach((id, at) -> offers.add(offer(id, at, true, g.invitedBy.get(id))));
			t.m_128365_("offers", offers);
			t.m_128385_("perks", g.perks);
			t.m_128385_("perkProgress", g.progress);
			t.m_128405_("color2", g.color2);
			t.m_128405_("emblem", g.emblem);
			// A beacon is written only when both its world and setter are set; otherwise the slot
			// loads empty.
			for (int i = 0; i < 2; i++) if (g.beaconDim[i] != null && g.beaconBy[i] != null) {
				t.m_128359_("beaconDim" + i, g.beaconDim[i]);
				t.m_128356_("beaconPos" + i, g.beaconPos[i]);
				t.m_128362_("beaconBy" + i, g.beaconBy[i]);
			}
			CompoundTag recall = new CompoundTag();
			// Keyed by the member id as text; load skips keys that do not parse as UUIDs.
			g.recallTo.forEach((id, slot) -> recall.m_128405_(id.toString(), slot));
			t.m_128365_("recallTo", recall);
			list.add(t);
		}
		tag.m_128365_("guilds", list);
		ListTag nr = new ListTag();
		noRaid.forEach((id, n) -> {
			CompoundTag t = new CompoundTag();
			t.m_128362_("id", id);
			t.m_128356_("until", n.until());
			ListTag ps = new ListTag();
			for (UUID p : n.protectedIds()) {
				CompoundTag pt = new CompoundTag();
				pt.m_128362_("p", p);
				ps.add(pt);
			}
			t.m_128365_("protected", ps);
			nr.add(t);
		});
		tag.m_128365_("noRaid", nr);
		ListTag hop = new ListTag();
		hopUntil.forEach((id, until) -> {
			CompoundTag t = new CompoundTag();
			t.m_128362_("id", id);
			t.m_128356_("until", until);
			hop.add(t);
		});
		tag.m_128365_("hop", hop);
		tag.m_128405_("season", season);
		tag.m_128365_("bannedNames", strings(bannedNames));
		tag.m_128365_("bannedWords", strings(bannedWords));
		tag.m_128365_("allowedNames", strings(allowedNames));
		return tag;
	}

	private static ListTag strings(Set<String> set) {
		ListTag list = new ListTag();
		set.forEach(v -> list.add(StringTag.m_129297_(v)));
		return list;
	}

	private static CompoundTag offer(UUID id, long at, boolean invite, @Nullable UUID by) {
		CompoundTag t = new CompoundTag();
		t.m_128362_("id", id);
		t.m_128356_("at", at);
		t.m_128379_("invite", invite);
		if (by != null) t.m_128362_("by", by);
		return t;
	}

	public static GuildState load(CompoundTag tag) {
		GuildState s = new GuildState();
		// NBT type 10 picks compound entries.
		for (Tag raw : tag.m_128437_("guilds", 10)) {
			CompoundTag t = (CompoundTag) raw;
			Guild g = new Guild();
			g.id = t.m_128342_("id");
			g.name = t.m_128461_("name");
			g.color = t.m_128451_("color");
			g.open = t.m_128471_("open");
			g.created = t.m_128454_("created");
			g.seasonKills = t.m_128454_("seasonKills");
			g.allTimeKills = t.m_128454_("allKills");
			for (Tag mr : t.m_128437_("members", 10)) {
				CompoundTag m = (CompoundTag) mr;
				UUID id = m.m_128342_("id");
				// Unknown rank ordinals load as MEMBER.
				g.members.put(id, Rank.of(m.m_128451_("rank")));
				g.lastSeen.put(id, m.m_128454_("seen"));
				// guildOf is rebuilt here from the rosters; it is never saved on its own.
				s.guildOf.put(id, g.id);
			}
			CompoundTag perms = t.m_128469_("perms");
			// OWNER is never read, since may() grants it everything. A rank missing from the save
			// keeps the constructor default.
			for (Rank r : new Rank[] {Rank.CO_OWNER, Rank.OFFICER, Rank.MEMBER}) {
				if (perms.m_128441_(r.key())) {
					int bits = perms.m_128451_(r.key());
					EnumSet<Perm> set = EnumSet.noneOf(Perm.class);
					for (Perm p : Perm.values()) if ((bits & (1 << p.ordinal())) != 0) set.add(p);
					g.perms.put(r, set);
				}
			}
			for (Tag or : t.m_128437_("offers", 10)) {
				CompoundTag o = (CompoundTag) or;
				if (o.m_128471_("invite")) {
					g.invites.put(o.m_128342_("id"), o.m_128454_("at"));
					// The inviter is optional; an invite saved without one gets no invitedBy
					// entry.
					if (o.m_128403_("by")) g.invitedBy.put(o.m_128342_("id"), o.m_128342_("by"));
				} else
					g.requests.put(o.m_128342_("id"), o.m_128454_("at"));
			}
			// Saved arrays shorter than the current perk count pad with 0; longer ones are cut.
			int[] perks = t.m_128465_("perks"), progress = t.m_128465_("perkProgress");
			for (int i = 0; i < g.perks.length; i++) {
				// tiers are clamped to 0..3
				g.perks[i] = i < perks.length ? Math.max(0, Math.min(3, perks[i])) : 0;
				// Progress is only floored at 0, never capped.
				g.progress[i] = i < progress.length ? Math.max(0, progress[i]) : 0;
			}
			// An absent key loads as -1, meaning none, rather than 0.
			g.color2 = t.m_128441_("color2") ? t.m_128451_("color2") : -1;
			g.emblem = t.m_128441_("emblem") ? t.m_128451_("emblem") : -1;
			for (int i = 0; i < 2; i++) if (t.m_128441_("beaconDim" + i) && t.m_128403_("beaconBy" + i)) {
				g.beaconDim[i] = t.m_128461_("beaconDim" + i);
				g.beaconPos[i] = t.m_128454_("beaconPos" + i);
				g.beaconBy[i] = t.m_128342_("beaconBy" + i);
			}
			CompoundTag recall = t.m_128469_("recallTo");
			for (String k : recall.m_128431_()) try {
				g.recallTo.put(UUID.fromString(k), recall.m_128451_(k));
			} catch (IllegalArgumentException ignored) {}
			s.guilds.put(g.id, g);
		}
		for (Tag raw : tag.m_128437_("noRaid", 10)) {
			CompoundTag t = (CompoundTag) raw;
			Set<UUID> ps = new HashSet<>();
			for (Tag pr : t.m_128437_("protected", 10)) ps.add(((CompoundTag) pr).m_128342_("p"));
			s.noRaid.put(t.m_128342_("id"), new NoRaid(ps, t.m_128454_("until")));
		}
		for (Tag raw : tag.m_128437_("hop", 10)) {
			CompoundTag t = (CompoundTag) raw;
			s.hopUntil.put(t.m_128342_("id"), t.m_128454_("until"));
		}
		// A stored season of 0 or less loads as 1.
		s.season = Math.max(1, tag.m_128451_("season"));
		// NBT type 8 picks string entries.
		for (Tag t : tag.m_128437_("bannedNames", 8)) s.bannedNames.add(t.m_7916_());
		for (Tag t : tag.m_128437_("bannedWords", 8)) s.bannedWords.add(t.m_7916_());
		for (Tag t : tag.m_128437_("allowedNames", 8)) s.allowedNames.add(t.m_7916_());
		return s;
	}
}
