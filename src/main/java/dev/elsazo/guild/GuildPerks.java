/*
 * Runs the guild perk system: eight perks, each raised from level 0 to 3 by members donating
 * Celestium Ingots, and the features those levels unlock. A guild's levels and donation progress
 * live in the guild's perks and progress arrays, indexed by perk ordinal. Other methods read a
 * level to gate a feature: tag colours and emblem, beacon placement and recall, war-horn calls and
 * answers, banner pings and the drill multiplier. War-horn calls, cooldowns and ping times are
 * kept in static in-memory maps, so a call must be sounded by horn before help can answer its id.
 */
package dev.elsazo.guild;

import dev.elsazo.boss.RealmService;
import dev.elsazo.core.TransientState;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Guild perk system — eight perks, each levelled 0-3 with Celestium Ingots donated by members. */
public final class GuildPerks {

    /**
     * Static utility holder; never instantiated.
     */
    private GuildPerks() {}

    /** The eight perks, by persistence index. */
    public enum Perk {
        /**
         * Each argument list gives the ingots for levels 1, 2 and 3 in that order; FLAIR needs 2 +
         * 4 + 8 = 14 ingots in all to reach level 3.
         */
        FLAIR(2, 4, 8),
        SIGHT(4, 8, 16),
        RALLY(4, 8, 16),
        BANNER(4, 8, 16),
        BEACON(8, 16, 32),
        HORN(8, 16, 32),
        /**
         * DRILL and ROSTER are the dearest, at 16 + 32 + 64 = 112 ingots to max out.
         */
        DRILL(16, 32, 64),
        ROSTER(16, 32, 64);

        /** Ingots needed for level 1..3. */
        private final int[] cost;

        /**
         * The varargs array is stored as passed; cost() indexes it up to MAX_LEVEL - 1, so every
         * constant needs exactly three values.
         */
        Perk(int... cost) { this.cost = cost; }

        /**
         * Levels below 1 or above MAX_LEVEL cost 0, so it is only meaningful for the next level of
         * an unmaxed perk; e.g. SIGHT.cost(2) returns cost[1] = 8.
         */
        public int cost(int level) { return level < 1 || level > MAX_LEVEL ? 0 : cost[level - 1]; }

        /**
         * Lower-cases with Locale.ROOT so translation keys such as gui.elsazo.guild.perk.drill
         * stay the same whatever the server's default locale.
         */
        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        /**
         * An out-of-range index maps to FLAIR instead of throwing. Since guild arrays are indexed
         * by ordinal, reordering or inserting constants changes which stored level belongs to
         * which perk.
         */
        public static Perk of(int i) { return i < 0 || i >= values().length ? FLAIR : values()[i]; }
    }

    /** Highest level of every perk. */
    public static final int MAX_LEVEL = 3;

    // --- Tuning (index 0 = level 0, i.e. perk off) -------------------------------------------
    /** Member cap per Roster level. */
    public static final int[] ROSTER = {15, 18, 21, 25};
    /** Rally cooldown per level, ms. */
    public static final long[] RALLY_MS = {5 * 60_000L, 3 * 60_000L, 2 * 60_000L, 60_000L};
    /** Sight value per level. */
    public static final int[] SIGHT = {0, 32, 64, 128};
    /** Drill multiplier per level. */
    public static final double[] DRILL = {1.0, 1.05, 1.10, 1.15};
    /** War-horn teleport cooldown per level, ms. */
    public static final long[] HORN_TP_MS = {0, 0, 10 * 60_000L, 5 * 60_000L};

    /** Beacon recall channel time in ticks: base, and from level 2. */
    public static final int BEACON_CHANNEL = 200;
    /**
     * Used by recallTicks once the Beacon perk reaches level 2, halving the 200-tick channel to
     * 100.
     */
    public static final int BEACON_CHANNEL_FAST = 100;

    /** Emblem glyphs for the guild tag — {@code -1} means no emblem. */
    public static final String[] EMBLEMS = {"★", "☀", "☾", "⚔", "♛", "♦", "♠", "♣",
            "♥", "☠", "⚡", "✦", "❄", "☯", "♪", "✿"};

    /**
     * Volatile, so a write on one thread is seen by reads on another without locking.
     */
    public static volatile int clientRecallTicks;

    /** Level of a perk for a guild — 0 when there is no guild. */
    public static int level(@Nullable GuildState.Guild g, Perk p) { return g == null ? 0 : g.perks[p.ordinal()]; }

    /**
     * Indexes ROSTER by the Roster level: no guild or level 0 gives 15 members, level 2 gives 21,
     * level 3 gives 25.
     */
    public static int maxMembers(@Nullable GuildState.Guild g) {
        return ROSTER[level(g, Perk.ROSTER)];
    }

    /**
     * Level 0, or no guild, gives a five-minute cooldown; level 3 gives one minute.
     */
    public static long rallyMs(@Nullable GuildState.Guild g) { return RALLY_MS[level(g, Perk.RALLY)]; }

    // --- Donations ---------------------------------------------------------------------------

    /** Donate up to {@code want} ingots towards the next level of one perk; returns an error key or null. */
    @Nullable
    public static String donate(ServerPlayer p, Perk perk, int want) {
        // The player's server, used for guild state, the registry and member lookups throughout.
        var server = p.f_8924_;
        GuildState st = GuildState.get(server);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        if (g == null) return "message.elsazo.guild.not_in";
        int i = perk.ordinal();
        int lvl = g.perks[i];
        // A maxed perk accepts no more ingots, so progress never exceeds the last level's cost.
        if (lvl >= MAX_LEVEL) return "message.elsazo.guild.perk_maxed";
        int cost = perk.cost(lvl + 1);
        // Caps the gift at what the next level still needs, and clamps negative requests to 0.
        // Example: Beacon at level 1 needs 16 for level 2; with progress 10 and want 20, give =
        // min(20, 6) = 6.
        int give = Math.max(0, Math.min(want, cost - g.progress[i]));
        // Nothing needed or nothing offered returns success silently, with no message and no
        // ingots taken.
        if (give <= 0) return null;
        // Players for whom GuildService.free is true donate without owning or losing ingots;
        // others give at most what they carry, e.g. 4 held trims a give of 6 to 4.
        if (!GuildService.free(p)) {
            give = Math.min(give, ingots(p));
            if (give <= 0) return "message.elsazo.guild.need_ingots";
            // Ingots are removed before progress is credited; give never exceeds ingots(p), so
            // take always finds enough.
            take(p, give);
        }
        g.progress[i] += give;
        st.m_77762_();
        // Each donation is written to the registry audit with the giver, amount, guild and perk
        // key.
        EmcRegistry.get(server).audit(p.m_36316_().getName() + " gave " + give
                + " Celestium Ingot(s) to the guild " + g.name + " (" + perk.key() + ")");
        Component name = Component.m_237115_("gui.elsazo.guild.perk." + perk.key());
        // Because give is capped at cost minus progress, progress lands exactly on cost here, so
        // resetting to 0 discards no surplus.
        if (g.progress[i] >= cost) {
            g.progress[i] = 0;
            g.perks[i] = lvl + 1;
            // The level-up message takes its description from the key suffixed ".l" plus the new
            // level, e.g. ".l2".
            GuildService.tellGuild(server, g, null, tag(g).m_130946_(" ").m_7220_(Component.m_237110_(
                    "message.elsazo.guild.perk_up", name, lvl + 1, Component.m_237115_(
                    "gui.elsazo.guild.perk." + perk.key() + ".l" + (lvl + 1)))
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)));
            // The level-up sound plays only to members Identity.find returns; members it cannot
            // find are skipped.
            for (UUID m : g.members.keySet()) {
                ServerPlayer mp = Identity.find(server, m);
                if (mp != null) {
                    mp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8F, 1.0F);
                }
            }
            // A level change goes through GuildService.changed, while a partial donation below
            // only calls refreshMembers.
            GuildService.changed(server, g);
        } else {
            GuildService.tellGuild(server, g, null, tag(g).m_130946_(" ").m_7220_(Component.m_237110_(
                    "message.elsazo.guild.donated", p.m_36316_().getName(), give, name,
                    g.progress[i], cost).m_130940_(ChatFormatting.AQUA)));
            GuildService.refreshMembers(server, g);
        }
        return null;
    }

    /**
     * Totals Celestium Ingots across every inventory slot, with no cap; donate uses it to limit a
     * gift to what the player holds.
     */
    static int ingots(ServerPlayer p) {
        int n = 0;
        for (int s = 0; s < p.m_150109_().m_6643_(); s++) {
            ItemStack st = p.m_150109_().m_8020_(s);
            if (st.m_150930_(ModItems.CELESTIUM_INGOT.get())) n += st.m_41613_();
        }
        return n;
    }

    /**
     * Shrinks matching stacks slot by slot, from the first slot upward, and stops once n ingots
     * are taken, so later stacks stay untouched.
     */
    private static void take(ServerPlayer p, int n) {
        for (int s = 0; s < p.m_150109_().m_6643_() && n > 0; s++) {
            ItemStack st = p.m_150109_().m_8020_(s);
            if (st.m_150930_(ModItems.CELESTIUM_INGOT.get())) {
                int k = Math.min(n, st.m_41613_());
                st.m_41774_(k);
                n -= k;
            }
        }
        p.m_150109_().m_6596_();
    }

    // --- Guild tag (Flair) -------------------------------------------------------------------

    /** The guild name as it should render anywhere — flair applied at the current level. */
    public static MutableComponent tag(GuildState.Guild g) {
        // Flair level 1 unlocks the second colour (gradient) and level 2 the emblem; below those
        // thresholds -1 turns each off. Shimmer is always off here.
        int lvl = level(g, Perk.FLAIR);
        return tagText(g.name, g.color, lvl >= 1 ? g.color2 : -1, lvl >= 2 ? g.emblem : -1, -1);
    }

    /** Render a guild tag from raw values: solid, two-colour gradient, or shimmer.
     *  {@code shimmer >= 0} sweeps a brightness band across the text. */
    public static MutableComponent tagText(String name, int color, int color2, int emblem, float shimmer) {
        // An emblem index outside EMBLEMS adds no glyph, leaving just "[name]".
        String text = "[" + (emblem >= 0 && emblem < EMBLEMS.length ? EMBLEMS[emblem] : "") + name + "]";
        // With no second colour and no shimmer the whole tag is a single bold component in one
        // colour.
        if (color2 < 0 && shimmer < 0) {
            return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(color)).m_131136_(true));
        }
        // Splits by code point, not char, so a glyph outside the Basic Multilingual Plane keeps
        // both halves in one coloured piece.
        int[] cps = text.codePoints().toArray();
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < cps.length; i++) {
            // f runs from 0 at the first code point to 1 at the last; five code points give 0,
            // 0.25, 0.5, 0.75, 1. A single code point gets 0, which avoids dividing by zero.
            float f = cps.length <= 1 ? 0F : i / (float) (cps.length - 1);
            int c = color2 < 0 ? color : lerp(color, color2, f);
            if (shimmer >= 0) {
                // The band centre moves from -2 at shimmer 0 to length + 2 at shimmer 1, so it
                // enters and leaves fully off the text. Code points within 2 of the centre blend
                // toward white, by up to 80%. Example: 6 code points, shimmer 0.5: pos = 0.5 * 10
                // - 2 = 3, so index 3 gets 80% white and index 2 gets 40%.
                float pos = shimmer * (cps.length + 4) - 2F;
                float d = Math.abs(i - pos);
                if (d < 2) c = lerp(c, 0xFFFFFF, (1 - d / 2) * 0.8F);
            }
            out.m_7220_(Component.m_237113_(new String(Character.toChars(cps[i])))
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(c)).m_131136_(true)));
        }
        return out;
    }

    /**
     * Interpolates each 8-bit channel of an 0xRRGGBB colour separately and drops any bits above
     * 24. Example: lerp(0xFF0000, 0x0000FF, 0.5): red round(127.5) = 128, blue 128, so 0x800080.
     */
    private static int lerp(int a, int b, float f) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        int bl = Math.round((a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * f));
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Only the owner of a guild with Flair level 1 or more may change the gradient colour. An
     * index outside GuildService.PALETTE clears it to -1, which makes tag() render a solid colour.
     */
    @Nullable
    public static String setColor2(ServerPlayer p, int index) {
        GuildState.Guild g = GuildState.get(p.f_8924_).of(Identity.uuid(p));
        if (g == null || g.rank(Identity.uuid(p)) != GuildState.Rank.OWNER || level(g, Perk.FLAIR) < 1) {
            return "message.elsazo.guild.no_perm";
        }
        g.color2 = index >= 0 && index < GuildService.PALETTE.length ? GuildService.PALETTE[index] : -1;
        GuildState.get(p.f_8924_).m_77762_();
        GuildService.changed(p.f_8924_, g);
        return null;
    }

    /**
     * Needs the owner and Flair level 2. An out-of-range index stores -1, which tagText treats as
     * no emblem.
     */
    @Nullable
    public static String setEmblem(ServerPlayer p, int index) {
        GuildState.Guild g = GuildState.get(p.f_8924_).of(Identity.uuid(p));
        if (g == null || g.rank(Identity.uuid(p)) != GuildState.Rank.OWNER || level(g, Perk.FLAIR) < 2) {
            return "message.elsazo.guild.no_perm";
        }
        g.emblem = index >= 0 && index < EMBLEMS.length ? index : -1;
        GuildState.get(p.f_8924_).m_77762_();
        GuildService.changed(p.f_8924_, g);
        return null;
    }

    // --- Beacons -----------------------------------------------------------------------------

    /** Sets beacon slot 0 (owner, level 1) or slot 1 (co-owner, level 3) at the player's position,
     *  which must lie inside their own zone. Returns an error key or null. */
    @Nullable
    public static String setBeacon(ServerPlayer p, int slot) {
        var server = p.f_8924_;
        UUID me = Identity.uuid(p);
        GuildState.Guild g = GuildState.get(server).of(me);
        if (g == null || slot < 0 || slot > 1) return "message.elsazo.guild.no_perm";
        int lvl = level(g, Perk.BEACON);
        boolean owner = g.rank(me) == GuildState.Rank.OWNER;
        // Slot 0 needs Beacon level 1 and the owner rank; slot 1 needs level 3 and exactly the
        // co-owner rank, so the owner cannot set slot 1.
        if (slot == 0 ? lvl < 1 || !owner : lvl < 3 || g.rank(me) != GuildState.Rank.CO_OWNER) {
            return "message.elsazo.guild.no_perm";
        }
        CoreRecord c = EmcRegistry.get(server).getCore(me);
        // The player must stand inside their own core's zone in the same dimension; with no core
        // record the request fails.
        if (c == null || !c.dimension.equals(p.m_9236_().m_46472_()) || !c.contains(p.m_20183_())) {
            return "message.elsazo.guild.beacon_own_zone";
        }
        // Stores the dimension id as a string and the position packed into a long. beaconBy
        // records the setter, so beacon() can drop the spot once that member leaves.
        g.beaconDim[slot] = p.m_9236_().m_46472_().m_135782_().toString();
        g.beaconPos[slot] = p.m_20183_().m_121878_();
        g.beaconBy[slot] = me;
        GuildState.get(server).m_77762_();
        GuildService.tellGuild(server, g, null, tag(g).m_130946_(" ").m_7220_(Component.m_237110_(
                "message.elsazo.guild.beacon_set", slot + 1, p.m_36316_().getName())
                .m_130940_(ChatFormatting.LIGHT_PURPLE)));
        GuildService.changed(server, g);
        return null;
    }

    /** Per-member destination pick: 0 = owner's beacon, 1 = co-owner's beacon. Returns an
     *  error key or null. */
    @Nullable
    public static String setRecallTo(ServerPlayer p, int slot) {
        // Records the choice without checking that the slot is set or unlocked; beacon() resolves
        // the real destination each time it is used.
        GuildState.Guild g = GuildState.get(p.f_8924_).of(Identity.uuid(p));
        if (g == null || slot < 0 || slot > 1) return "message.elsazo.guild.no_perm";
        g.recallTo.put(Identity.uuid(p), slot);
        GuildState.get(p.f_8924_).m_77762_();
        GuildService.sendSelf(p);
        return null;
    }

    /** A beacon location. */
    public record Spot(ResourceKey<net.minecraft.world.level.Level> dim, BlockPos pos) {}

    /** The member's chosen beacon when it may be used now, or null. An empty chosen slot falls
     *  back to the other one; slot 1 needs level 3; a spot whose setter left the guild or whose
     *  zone no longer holds it is not returned. */
    @Nullable
    public static Spot beacon(MinecraftServer server, GuildState.Guild g, UUID member) {
        // Resolution order: force slot 1 back to 0 below level 3, then fall back once to the other
        // slot if the choice is empty. Example: choice 1 at level 2 becomes 0; if slot 0 is empty
        // it flips to 1, and the check below then rejects slot 1 at level 2, returning null.
        if (level(g, Perk.BEACON) < 1) return null;
        int slot = g.recallTo.getOrDefault(member, 0);
        if (slot == 1 && level(g, Perk.BEACON) < 3) slot = 0;
        if (g.beaconDim[slot] == null) slot = 1 - slot; // chosen spot empty — fall back
        // The fallback happens only once, so both slots empty, a setter no longer in the guild, or
        // slot 1 below level 3 all yield null.
        if (g.beaconDim[slot] == null || g.beaconBy[slot] == null
                || !g.members.containsKey(g.beaconBy[slot])
                || (slot == 1 && level(g, Perk.BEACON) < 3)) return null;
        // Rebuilds the dimension key from the stored string and unpacks the stored long back into
        // a position.
        ResourceKey<net.minecraft.world.level.Level> dim = ResourceKey.m_135785_(
                Registries.f_256858_, ResourceLocation.parse(g.beaconDim[slot]));
        BlockPos pos = BlockPos.m_122022_(g.beaconPos[slot]);
        CoreRecord c = EmcRegistry.get(server).getCore(g.beaconBy[slot]);
        // Checks again against the setter's current core, so a beacon whose zone has moved or no
        // longer covers it is not returned.
        if (c == null || !c.dimension.equals(dim) || !c.contains(pos)) return null;
        return new Spot(dim, pos);
    }

    /** Channel time in ticks, or 0 when the player has no usable beacon. */
    public static int recallTicks(ServerPlayer p) {
        // Returns 0 when there is no guild or beacon() finds no usable spot. Otherwise 200 ticks,
        // or 100 from Beacon level 2.
        GuildState.Guild g = GuildState.get(p.f_8924_).of(Identity.uuid(p));
        if (g == null || beacon(p.f_8924_, g, Identity.uuid(p)) == null) return 0;
        return level(g, Perk.BEACON) >= 2 ? BEACON_CHANNEL_FAST : BEACON_CHANNEL;
    }

    /** What the recall resolves to: a level and position, or a refusal when the beacon is
     *  missing or its zone is shielded against the player. */
    public record BeaconTrip(@Nullable net.minecraft.server.level.ServerLevel level,
                             @Nullable BlockPos pos, @Nullable Component refusal) {}

    /**
     * Resolves the destination when the recall is made, not when it starts: a missing spot or an
     * unloaded level gives the beacon_none refusal.
     */
    public static BeaconTrip beaconTrip(ServerPlayer p) {
        var server = p.f_8924_;
        UUID me = Identity.uuid(p);
        GuildState.Guild g = GuildState.get(server).of(me);
        Spot spot = g == null ? null : beacon(server, g, me);
        var level = spot == null ? null : server.m_129880_(spot.dim());
        if (spot == null || level == null) {
            return new BeaconTrip(null, null, Component.m_237115_("message.elsazo.guild.beacon_none"));
        }
        BlockPos pos = spot.pos();
        EmcRegistry registry = EmcRegistry.get(server);
        // The zone holding the spot may belong to anyone. If its ward is shielded at the
        // registry's current time and the player does not pass it, the refusal names the zone
        // owner.
        CoreRecord zone = registry.zoneContaining(spot.dim(), pos);
        if (zone != null && dev.elsazo.core.WardService.isShielded(zone, registry.now())
                && !dev.elsazo.core.WardService.passes(zone, me)) {
            return new BeaconTrip(null, null, Component.m_237110_("message.elsazo.guild.beacon_ward",
                    GuildService.nameOf(server, zone.owner)));
        }
        return new BeaconTrip(level, pos, null);
    }

    // --- Emergency calls (Horn) --------------------------------------------------------------

    /** A live war-horn call. */
    private record Call(UUID victim, ResourceKey<net.minecraft.world.level.Level> dim,
                        BlockPos centre, int size, BlockPos at, long until) {}

    /**
     * Live calls keyed by an increasing int id; the id is embedded in the clickable "/guild help
     * <id>" command.
     */
    private static final Map<Integer, Call> CALLS = TransientState.track(new HashMap<>());
    /**
     * Time of the last horn per zone owner, shared by ward hits and intruder calls.
     */
    private static final Map<UUID, Long> LAST_HORN = TransientState.track(new HashMap<>());
    /**
     * Time of each helper's last successful answer, for the HORN_TP_MS cooldown.
     */
    private static final Map<UUID, Long> HELPED = TransientState.track(new HashMap<>());
    /**
     * A call stays answerable for three minutes after it sounds.
     */
    private static final long CALL_MS = 180_000;
    private static final long HORN_REPEAT_MS = 60_000;
    /**
     * Incremented before use, so ids start at 1; it is never reset while the class stays loaded.
     */
    private static int nextCall;

    /** Level 1: a hit on the ward sounds the horn, at most once a minute per owner. */
    public static void wardHit(MinecraftServer server, CoreRecord c, BlockPos at) {
        // Ward hits need only Horn level 1; the hit position becomes the call point.
        horn(server, c, at, false);
    }

    /** Level 3: a player from outside the guild inside the zone sounds the horn. */
    public static void intruder(MinecraftServer server, CoreRecord c, ServerPlayer who) {
        // Players in the zone owner's guild are ignored. The intruder's position becomes the call
        // point, which steers outside() to the nearest face.
        if (!GuildService.sameGuild(server, c.owner, Identity.uuid(who))) horn(server, c, who.m_20183_(), true);
    }

    private static void horn(MinecraftServer server, CoreRecord c, BlockPos at, boolean intruder) {
        GuildState.Guild g = GuildState.get(server).of(c.owner);
        int lvl = level(g, Perk.HORN);
        // Gating: no guild or level 0 sounds nothing, and intruder calls need level 3.
        if (g == null || lvl < 1 || (intruder && lvl < 3)) return;
        long now = System.currentTimeMillis();
        Long last = LAST_HORN.get(c.owner);
        // Rate-limits per zone owner across both triggers; an intruder call 30 seconds after a
        // ward-hit call is dropped.
        if (last != null && now - last < HORN_REPEAT_MS) return;
        LAST_HORN.put(c.owner, now);
        // Expired calls are cleared only when a new horn sounds, so stale entries can linger; help
        // checks until() itself.
        CALLS.values().removeIf(k -> k.until() < now); // sweep expired calls
        int id = ++nextCall;
        // The call keeps the zone centre and size, which outside() uses to place the helper beyond
        // the zone's edge.
        CALLS.put(id, new Call(c.owner, c.dimension, c.pos, c.zoneSize, at, now + CALL_MS));
        Component where = Component.m_237115_("gui.elsazo.guild.dim."
                + GuildService.dimKey(c.dimension.m_135782_().toString()));
        MutableComponent line = tag(g).m_130946_(" ").m_7220_(Component.m_237110_(
                intruder ? "message.elsazo.guild.horn_inside" : "message.elsazo.guild.horn_hit",
                GuildService.nameOf(server, c.owner), where).m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        // From level 2 the message gets a clickable green button that runs the help command for
        // this call id.
        if (lvl >= 2) {
            line.m_130946_(" ").m_7220_(Component.m_237115_("message.elsazo.guild.horn_go")
                    .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GREEN).m_131162_(true).m_131136_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/guild help " + id))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237115_("message.elsazo.guild.horn_go_hover")))));
        }
        for (UUID m : g.members.keySet()) {
            // The zone owner is not notified of their own call, and members Identity.find cannot
            // find are skipped.
            ServerPlayer mp = m.equals(c.owner) ? null : Identity.find(server, m);
            if (mp != null) {
                mp.m_213846_(line);
                mp.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.7F, 1.0F);
            }
        }
    }

    /** Level 2: answer a call. Returns a refusal, or null after teleporting the caller to a
     *  spot just outside the zone. */
    @Nullable
    public static Component help(ServerPlayer p, int id) {
        var server = p.f_8924_;
        long now = System.currentTimeMillis();
        Call call = CALLS.get(id);
        // An unknown id, or a call past its three-minute life, gives the horn_over refusal.
        if (call == null || call.until() < now) return Component.m_237115_("message.elsazo.guild.horn_over");
        UUID me = Identity.uuid(p);
        GuildState.Guild g = GuildState.get(server).of(me);
        int lvl = level(g, Perk.HORN);
        // The helper's guild needs Horn level 2 and must include the victim, and a victim cannot
        // answer their own call.
        if (g == null || lvl < 2 || !g.members.containsKey(call.victim()) || call.victim().equals(me)) {
            return Component.m_237115_("message.elsazo.guild.no_perm");
        }
        Long last = HELPED.get(me);
        // Cooldown per helper from their guild's level: 10 minutes at level 2, 5 at level 3. The
        // refusal reports the time left in minutes.
        if (last != null && now - last < HORN_TP_MS[lvl]) {
            return Component.m_237110_("message.elsazo.guild.horn_wait",
                    GuildService.minutes(HORN_TP_MS[lvl] - (now - last)));
        }
        Component no = GuildService.travelRefusal(p);
        if (no != null) return no;
        var level = server.m_129880_(call.dim());
        // Realm levels and unloaded dimensions are refused as destinations.
        if (level == null || RealmService.isRealm(level)) return Component.m_237115_("message.elsazo.guild.tp_place");
        BlockPos spot = outside(level, call, me);
        if (spot == null) return Component.m_237115_("message.elsazo.guild.horn_no_spot");
        // The cooldown starts only once a spot is found, so failed attempts leave the helper free
        // to retry.
        HELPED.put(me, now);
        p.m_8127_();
        // Centres the player on the block (x + 0.5, z + 0.5) and keeps their current yaw and
        // pitch.
        p.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
        p.f_19789_ = 0.0F;
        // Sound and 40 particles at the arrival spot mark the helper's arrival to nearby players.
        level.m_5594_(null, spot, SoundEvents.f_11852_, SoundSource.PLAYERS, 1, 1);
        level.m_8767_(ParticleTypes.f_123760_, spot.m_123341_() + 0.5, spot.m_123342_() + 1, spot.m_123343_() + 0.5,
                40, 0.4, 0.8, 0.4, 0.3);
        // The answer is audited with the helper's name and the victim's name.
        EmcRegistry.get(server).audit("war horn: " + p.m_36316_().getName()
                + " answered the call to " + GuildService.nameOf(server, call.victim()) + "'s base");
        return null;
    }

    /** A standable spot just outside the zone, trying the side nearest the call point first,
     *  then the others; spots shielded against the caller are skipped. */
    @Nullable
    private static BlockPos outside(net.minecraft.server.level.ServerLevel level, Call call, UUID me) {
        // h is the zone's half extent from its size; candidates sit h + 4 blocks from the centre,
        // i.e. four blocks past the edge.
        int h = ZoneMath.halfExtent(call.size());
        int cx = call.centre().m_123341_(), cz = call.centre().m_123343_();
        int dx = call.at().m_123341_() - cx, dz = call.at().m_123343_() - cz;
        // Order the sides by the call point's bearing, nearest face first, far face last.
        int[][] sides = Math.abs(dx) >= Math.abs(dz)
                ? new int[][]{{dx >= 0 ? 1 : -1, 0}, {0, dz >= 0 ? 1 : -1}, {0, dz >= 0 ? -1 : 1}, {dx >= 0 ? -1 : 1, 0}}
                : new int[][]{{0, dz >= 0 ? 1 : -1}, {dx >= 0 ? 1 : -1, 0}, {dx >= 0 ? -1 : 1, 0}, {0, dz >= 0 ? -1 : 1}};
        for (int[] s : sides) {
            // On the side's own axis the coordinate is pushed outside; the other axis takes the
            // call point clamped to [c - h, c + h], so the helper lands level with it. Example: cx
            // = 100, h = 16 on the +x side gives x = 120.
            int x = s[0] != 0 ? cx + s[0] * (h + 4) : Math.max(cx - h, Math.min(cx + h, call.at().m_123341_()));
            int z = s[1] != 0 ? cz + s[1] * (h + 4) : Math.max(cz - h, Math.min(cz + h, call.at().m_123343_()));
            BlockPos stand = standable(level, x, z, call.at().m_123342_());
            // The first face with a standable block not shielded against the helper wins; null if
            // all four fail.
            if (stand != null && dev.elsazo.core.WardService.shieldedAgainst(
                    level.m_7654_(), level.m_46472_(), x + 0.5, z + 0.5, me) == null) return stand;
        }
        return null;
    }

    /**
     * Finds where a player can stand at column (x, z), loading the chunk first so the reads below
     * see real blocks.
     */
    @Nullable
    private static BlockPos standable(net.minecraft.server.level.ServerLevel level, int x, int z, int nearY) {
        level.m_6325_(x >> 4, z >> 4); // load the chunk before reading it
        // The branch depends on the dimension type. Here the top of the no-leaves motion-blocking
        // heightmap is used, and a column with nothing above the minimum build height gives null.
        if (!level.m_6042_().f_63856_()) {
            int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            return y <= level.m_141937_() ? null : new BlockPos(x, y, z);
        }
        // Scans outward from nearY, up then down, up to 24 blocks each way. A spot needs feet and
        // head free and the block below failing the same empty-shape test.
        for (int d = 0; d <= 24; d++) { // ceiling dimensions: the free pocket nearest nearY
            for (int y : new int[]{nearY + d, nearY - d}) {
                BlockPos p = new BlockPos(x, y, z);
                if (free(level, p) && free(level, p.m_7494_())
                        && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_()) return p;
            }
        }
        return null;
    }

    /**
     * Free means the block-state shape check and the fluid-state check both pass.
     */
    private static boolean free(net.minecraft.server.level.ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_6425_(p).m_76178_();
    }

    // --- War banner ping ---------------------------------------------------------------------

    private static final Map<UUID, Long> LAST_PING = TransientState.track(new HashMap<>());
    private static final long PING_MS = 10_000L;

    /** Level 3 banner: pings the point the player looks at (up to 128 blocks, else their own
     *  position) to guild members in the same level. Null on success, else an error key. */
    @Nullable
    public static String ping(ServerPlayer p) {
        GuildState.Guild g = GuildState.get(p.f_8924_).of(Identity.uuid(p));
        if (g == null) return "message.elsazo.guild.not_in";
        // Pinging needs Banner level 3; below it, the locked key explains why.
        if (level(g, Perk.BANNER) < 3) return "message.elsazo.guild.ping_locked";
        long now = System.currentTimeMillis();
        Long last = LAST_PING.get(p.m_20148_());
        // Ten-second cooldown per player, recorded before the ray cast so every accepted ping
        // starts it.
        if (last != null && now - last < PING_MS) return "message.elsazo.guild.ping_wait";
        LAST_PING.put(p.m_20148_(), now);
        net.minecraft.world.phys.Vec3 eye = p.m_146892_();
        // Casts 128 blocks along the look direction against block outlines, ignoring fluids. A
        // miss falls back to the player's own position.
        net.minecraft.world.phys.HitResult hit = p.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                eye, eye.m_82549_(p.m_20252_(1.0F).m_82490_(128.0)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        net.minecraft.world.phys.Vec3 at = hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS
                ? p.m_20182_() : hit.m_82450_();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // The chat coordinates are floored, so x = -0.5 shows as -1, while the packet below
        // carries the exact values.
        MutableComponent line = tag(g).m_130946_(" ").m_7220_(Component.m_237110_("message.elsazo.guild.pinged",
                p.m_36316_().getName(), (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82480_),
                (int) Math.floor(at.f_82481_)).m_130940_(ChatFormatting.AQUA));
        for (UUID m : g.members.keySet()) {
            ServerPlayer mp = Identity.find(p.f_8924_, m);
            // Only members in the same level object get the ping, the pinger included.
            if (mp != null && mp.m_9236_() == p.m_9236_()) {
                mp.m_213846_(line);
                mp.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 0.8F, 1.6F);
                // Each recipient also receives a locate packet with a flag label, the dimension
                // id, the point and the guild colour.
                dev.elsazo.network.EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> mp),
                        new GuildLocatePacket("⚑ " + p.m_36316_().getName(), dim,
                                at.f_82479_, at.f_82480_, at.f_82481_, g.color));
            }
        }
        return null;
    }

    // --- Drill -------------------------------------------------------------------------------

    /** Drill multiplier of the guild owning the zone at a position; 1.0 outside any zone. */
    public static double drillBoost(net.minecraft.server.MinecraftServer server,
                                    ResourceKey<net.minecraft.world.level.Level> dim, BlockPos pos) {
        // Positions outside every zone get 1.0; inside, the zone owner's guild Drill level picks
        // the factor, up to 1.15 at level 3.
        CoreRecord zone = EmcRegistry.get(server).zoneContaining(dim, pos);
        // A zone owner with no guild has level 0, which maps to 1.0.
        return zone == null ? 1.0 : DRILL[level(GuildState.get(server).of(zone.owner), Perk.DRILL)];
    }
}
