/*
 * Runs the guild perks. Members donate Celestium Ingots from their inventory into per-perk
 * progress bars on the guild, and filling a bar raises that perk's level, which the other methods
 * read through perkLevel to gate or scale features. Those features are the decorated guild tag, a
 * two-slot beacon that members recall to, a war horn whose calls are kept in short-lived static
 * maps and answered by teleport to a spot beside the called base, a coordinate ping, and a DRILL
 * multiplier looked up from the zone covering a block. Most public actions return a translation
 * key or Component explaining a refusal, or null on success, and call GuildManager afterwards to
 * push the changed guild to players. Cooldowns and rate limits live in in-memory maps keyed by
 * player or zone owner, not in the saved guild data.
 */
package dev.elsazo.guild;

import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.registry.ItemRegistry;

import java.util.HashMap;
import java.util.Locale;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** The guild-perk catalog: levels, costs (in Celestium Ingots), and the features each perk
 *  unlocks — roster cap, rally cooldown, flair, beacons, war horn, ping and drill multiplier. */
public final class GuildFeatures {
    /**
     * Only static members are exposed, so the class is never instantiated.
     */
    private GuildFeatures() {}

    /** Every perk runs levels 1-3; cost[i] is the ingot total needed to reach level i+1.
     *  Donated ingots fill each perk's bar until the next level is reached. */
    public enum PerkType {
        /**
         * Each constant lists its three level costs in order. FLAIR needs 2 ingots for level 1,
         * then 4 for level 2, then 8 for level 3, and every bar starts again from zero after a
         * level-up.
         */
        FLAIR(2, 4, 8),
        SIGHT(4, 8, 16),
        RALLY(4, 8, 16),
        BANNER(4, 8, 16),
        BEACON(8, 16, 32),
        HORN(8, 16, 32),
        DRILL(16, 32, 64),
        ROSTER(16, 32, 64);

        /**
         * cost(level) reads cost[level - 1] for levels 1 to MAX_PERK_LEVEL, so every constant must
         * supply at least three values; all eight constants supply exactly three.
         */
        private final int[] cost;

        PerkType(int... cost) { this.cost = cost; }

        /** Total ingots to reach this level (index 0 = level 1). */
        public int cost(int level) { return level >= 1 && level <= MAX_PERK_LEVEL ? cost[level - 1] : 0; }

        public String key() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Any ordinal out of range, including a negative one, decodes to FLAIR instead of
         * throwing.
         */
        public static PerkType fromOrdinal(int ordinal) { return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : FLAIR; }
    }

    /**
     * Stored levels index the four-entry tables MEMBER_LIMITS, RALLY_COOLDOWNS, HORN_COOLDOWNS and
     * DRILL_MULTIPLIERS, so a level must stay within 0 and this value; buyPerk refuses to raise a
     * perk already at it.
     */
    public static final int MAX_PERK_LEVEL = 3;

    // --- derived values --------------------------------------------------------------------

    public static int perkLevel(@Nullable GuildSavedData.Guild guild, PerkType perk) { return guild == null ? 0 : guild.perks[perk.ordinal()]; }

    /** Member cap by ROSTER level. */
    public static final int[] MEMBER_LIMITS = {15, 18, 21, 25};

    /**
     * A null guild counts as ROSTER level 0 and gets a cap of 15, while ROSTER 3 gives 25.
     */
    public static int getMemberLimit(@Nullable GuildSavedData.Guild guild) { return MEMBER_LIMITS[perkLevel(guild, PerkType.ROSTER)]; }

    /**
     * Milliseconds, indexed by RALLY level: 5 minutes with no perk, then 3, 2 and 1 minute at
     * levels 1 to 3.
     */
    public static final long[] RALLY_COOLDOWNS = {5 * 60_000L, 3 * 60_000L, 2 * 60_000L, 60_000L};

    /**
     * A null guild reads level 0 and gets the 300000 ms cooldown.
     */
    public static long getRallyCooldown(@Nullable GuildSavedData.Guild guild) { return RALLY_COOLDOWNS[perkLevel(guild, PerkType.RALLY)]; }

    // --- donations -------------------------------------------------------------------------

    /** Donates up to {@code amount} Celestium Ingots toward the player's guild perk. Returns
     *  an error lang key, or null on success. */
    @Nullable
    public static String buyPerk(ServerPlayer player, PerkType perk, int amount) {
        MinecraftServer server = player.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        GuildSavedData.Guild guild = data.getGuildOf(PlayerIdentity.getPlayerUuid(player));
        if (guild == null) return "message.elsazo.guild.not_in";

        int index = perk.ordinal();
        int level = guild.perks[index];
        // Checking for a maxed perk first keeps level + 1 within 1 to 3, so cost() never falls
        // back to its 0 result here.
        if (level >= MAX_PERK_LEVEL) return "message.elsazo.guild.perk_maxed";

        int total = perk.cost(level + 1);
        // The donation is capped at what the current bar still lacks. Example: FLAIR at level 0
        // has total 2; with progress 1 and amount 5, need = min(5, 2 - 1) = 1.
        int need = Math.max(0, Math.min(amount, total - guild.perkProgress[index]));
        // A zero or negative amount ends here as a success, with nothing taken, logged or
        // broadcast.
        if (need <= 0) return null;

        // Players passing canBypassCost donate the capped amount without any ingots leaving their
        // inventory.
        if (!GuildManager.canBypassCost(player)) {
            // The donation is further capped to the ingots the player holds. Asking for 5 with 3
            // in the inventory donates 3, and holding none returns need_ingots before anything is
            // removed.
            need = Math.min(need, countIngots(player));
            if (need <= 0) return "message.elsazo.guild.need_ingots";
            takeIngots(player, need);
        }

        // Progress is added before the threshold test, so the donation that fills the bar is the
        // one that triggers the level-up.
        guild.perkProgress[index] += need;
        data.m_77762_();
        ZoneManager.get(server).log(player.m_36316_().getName() + " gave " + need + " Celestium Ingot(s) to the guild " + guild.name + " (" + perk.key() + ")");

        MutableComponent perkName = Component.m_237115_("gui.elsazo.guild.perk." + perk.key());
        // Because need was capped at total minus progress, progress can reach total but never
        // exceed it, so no ingots spill over. The bar is then cleared so the next level is paid in
        // full.
        if (guild.perkProgress[index] >= total) {
            // Level up. Everyone in the guild gets the fanfare.
            guild.perkProgress[index] = 0;
            guild.perks[index] = level + 1;
            // The fanfare names the perk, the new level and the description key for that level
            // ("...perk." + key + ".l" + level), in bold gold after the guild tag.
            MutableComponent heard = guildTag(guild).m_130946_(" ").m_7220_(Component.m_237110_("message.elsazo.guild.perk_up",
                    perkName, (level + 1), Component.m_237115_("gui.elsazo.guild.perk." + perk.key() + ".l" + (level + 1)))
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            GuildManager.broadcast(server, guild, null, heard);
            // The sound is played to each online member on its own, in addition to the broadcast.
            for (UUID member : guild.members.keySet()) {
                ServerPlayer online = PlayerIdentity.findPlayer(server, member);
                if (online != null) {
                    online.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, 1.0f);
                }
            }
            GuildManager.refreshGuild(server, guild);
        } else {
            // A partial donation announces the donor, the amount and the bar's new fill against
            // its total, then refreshes members instead of the whole guild.
            GuildManager.broadcast(server, guild, null, guildTag(guild).m_130946_(" ").m_7220_(Component.m_237110_(
                    "message.elsazo.guild.donated", player.m_36316_().getName(), need, perkName,
                    guild.perkProgress[index], total).m_130940_(ChatFormatting.AQUA)));
            GuildManager.refreshMembers(server, guild);
        }
        return null;
    }

    /**
     * Adds up the stack sizes of every inventory slot holding a Celestium Ingot; buyPerk uses this
     * to cap a donation to what the player owns.
     */
    static int countIngots(ServerPlayer player) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(ItemRegistry.celestiumIngot.get())) count += stack.m_41613_();
        }
        return count;
    }

    private static void takeIngots(ServerPlayer player, int amount) {
        // Walks the slots in order and takes from each matching stack until amount is spent.
        // buyPerk never asks for more than countIngots returned, so the full amount is taken.
        for (int i = 0; i < player.m_150109_().m_6643_() && amount > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(ItemRegistry.celestiumIngot.get())) {
                int take = Math.min(amount, stack.m_41613_());
                stack.m_41774_(take);
                amount -= take;
            }
        }
        player.m_150109_().m_6596_();
    }

    // --- flair -----------------------------------------------------------------------------

    /** The guild tag as a component, flair-decorated to the guild's level. */
    public static MutableComponent guildTag(GuildSavedData.Guild guild) {
        // The second color is used only from FLAIR 1 and the emblem only from FLAIR 2; below that
        // -1 is passed, so whatever the guild has stored is not drawn. A pulse of -1 keeps the tag
        // static.
        int flair = perkLevel(guild, PerkType.FLAIR);
        return formatTag(guild.name,
                guild.color,
                flair >= 1 ? guild.color2 : -1,
                flair >= 2 ? guild.emblem : -1,
                -1f);
    }

    /** Banner symbols, selected by index. */
    public static final String[] BANNER_SYMBOLS = {
            "\u2605", "\u2600", "\u263e", "\u2694", "\u265b", "\u2666", "\u2660", "\u2663",
            "\u2665", "\u2620", "\u26a1", "\u2726", "\u2744", "\u262f", "\u266a", "\u273f"};

    public static volatile int revision;

    /** The shared tag formatter. color2 < 0 = flat color; pulse >= 0 sweeps a bright
     *  highlight across the tag, < 0 = static. */
    public static MutableComponent formatTag(String name, int color, int color2, int emblem, float pulse) {
        // An emblem outside 0 to 15, including the -1 meaning none, adds no symbol, so a guild
        // named Ash with no emblem is drawn as [Ash].
        String symbol = emblem >= 0 && emblem < BANNER_SYMBOLS.length ? BANNER_SYMBOLS[emblem] : "";
        String text = "[" + symbol + name + "]";
        // With no second color and no pulse, the whole tag is a single bold component in one
        // color.
        if (color2 < 0 && pulse < 0f) {
            return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(color)).m_131136_(true));
        }
        // Splitting by code point gives each character, even one outside the basic plane, its own
        // colored component.
        int[] code = text.codePoints().toArray();
        MutableComponent out = Component.m_237119_();
        // The highlight centre moves from -2 at pulse 0 to length + 2 at pulse 1, so it enters and
        // leaves beyond the tag's ends instead of sitting on an end character.
        float sweep = code.length + 4;
        for (int i = 0; i < code.length; i++) {
            // t runs from 0 on the first character to 1 on the last, so the gradient starts at
            // color and ends exactly at color2. A one-character tag uses t = 0.
            float t = code.length <= 1 ? 0f : (float) i / (code.length - 1);
            int rgb = color2 < 0 ? color : blendColor(color, color2, t);
            if (pulse >= 0f) {
                // For "[ab]" (4 code points, sweep 8) at pulse 0.5, the centre is 2. Character 2
                // is blended 0.8 toward white, characters 1 and 3 (distance 1) are blended 0.4,
                // and character 0 (distance 2) keeps its color.
                float distance = Math.abs(i - (pulse * sweep - 2f));
                if (distance < 2f) rgb = blendColor(rgb, 0xFFFFFF, (1f - distance / 2f) * 0.8f);
            }
            out.m_7220_(Component.m_237113_(new String(Character.toChars(code[i])))
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)).m_131136_(true)));
        }
        return out;
    }

    /**
     * Blends each 8-bit channel on its own in a straight line from a to b. Black to white at t =
     * 0.4 gives 255 * 0.4 = 102 per channel, which is 0x666666.
     */
    private static int blendColor(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // Only the low 24 bits are rebuilt, so any alpha bits in the inputs are dropped.
        return (r << 16) | (g << 8) | bl;
    }

    @Nullable
    public static String setFlair(ServerPlayer player, int secondIndex) {
        // Only the guild owner may change the flair, and only once FLAIR is at least 1.
        GuildSavedData.Guild guild = GuildSavedData.get(player.f_8924_).getGuildOf(PlayerIdentity.getPlayerUuid(player));
        if (guild == null || guild.getRank(PlayerIdentity.getPlayerUuid(player)) != GuildSavedData.Rank.OWNER
                || perkLevel(guild, PerkType.FLAIR) < 1) return "message.elsazo.guild.no_perm";
        // An index outside GUILD_COLORS stores -1, which turns the tag back to a flat single
        // color.
        guild.color2 = secondIndex >= 0 && secondIndex < GuildManager.GUILD_COLORS.length ? GuildManager.GUILD_COLORS[secondIndex] : -1;
        GuildSavedData.get(player.f_8924_).m_77762_();
        GuildManager.refreshGuild(player.f_8924_, guild);
        return null;
    }

    @Nullable
    public static String setBanner(ServerPlayer player, int symbol) {
        GuildSavedData.Guild guild = GuildSavedData.get(player.f_8924_).getGuildOf(PlayerIdentity.getPlayerUuid(player));
        if (guild == null || guild.getRank(PlayerIdentity.getPlayerUuid(player)) != GuildSavedData.Rank.OWNER
                || perkLevel(guild, PerkType.FLAIR) < 2) return "message.elsazo.guild.no_perm";
        // Needs FLAIR 2; a symbol index outside BANNER_SYMBOLS stores -1, which removes the
        // emblem.
        guild.emblem = symbol >= 0 && symbol < BANNER_SYMBOLS.length ? symbol : -1;
        GuildSavedData.get(player.f_8924_).m_77762_();
        GuildManager.refreshGuild(player.f_8924_, guild);
        return null;
    }

    // --- living beacon ---------------------------------------------------------------------

    /** Slot 0 = the everyday beacon (L1+, owner-set), slot 1 = the far recall (L3+,
     *  co-owner-set). The delay is shorter from BEACON L2. */
    public static final int SLOW_BEACON_DELAY = 200;
    public static final int FAST_BEACON_DELAY = 100;

    /**
     * Returns 0 when the player has no guild or findBeaconTarget finds no usable beacon; otherwise
     * 100 at BEACON 2 or above and 200 below.
     */
    public static int getBeaconDelay(ServerPlayer player) {
        GuildSavedData.Guild guild = GuildSavedData.get(player.f_8924_).getGuildOf(PlayerIdentity.getPlayerUuid(player));
        if (guild == null || findBeaconTarget(player.f_8924_, guild, PlayerIdentity.getPlayerUuid(player)) == null) return 0;
        return perkLevel(guild, PerkType.BEACON) >= 2 ? FAST_BEACON_DELAY : SLOW_BEACON_DELAY;
    }

    @Nullable
    public static String setBeacon(ServerPlayer player, int slot) {
        MinecraftServer server = player.f_8924_;
        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild guild = GuildSavedData.get(server).getGuildOf(uuid);
        // An unknown slot is refused with the same no_perm key as a guild-less player.
        if (guild == null || slot < 0 || slot > 1) return "message.elsazo.guild.no_perm";
        int beaconLevel = perkLevel(guild, PerkType.BEACON);
        // Slot 0 (everyday) is set by the owner at L1+; the far recall by the co-owner at L3+.
        GuildSavedData.Rank rank = guild.getRank(uuid);
        // Only the exact rank is accepted: an owner cannot set slot 1 and a co-owner cannot set
        // slot 0.
        boolean allowed = slot == 0 ? beaconLevel >= 1 && rank == GuildSavedData.Rank.OWNER
                : beaconLevel >= 3 && rank == GuildSavedData.Rank.CO_OWNER;
        if (!allowed) return "message.elsazo.guild.no_perm";
        ZoneState zone = ZoneManager.get(server).getZone(uuid);
        // The setter must be standing inside their own zone, in that zone's dimension;
        // findBeaconTarget checks this again later because the author's zone may change
        // afterwards.
        if (zone == null || !zone.dimension.equals(player.m_9236_().m_46472_()) || !zone.isWithinZone(player.m_20183_())) {
            return "message.elsazo.guild.beacon_own_zone";
        }
        // The dimension id, the position and the author are stored together. The author is used
        // later to require that they are still a member and that the spot is still inside their
        // zone.
        guild.beaconDims[slot] = player.m_9236_().m_46472_().m_135782_().toString();
        guild.beaconPos[slot] = player.m_20183_().m_121878_();
        guild.beaconBy[slot] = uuid;
        GuildSavedData.get(server).m_77762_();
        GuildManager.broadcast(server, guild, null, guildTag(guild).m_130946_(" ").m_7220_(Component.m_237110_(
                "message.elsazo.guild.beacon_set", (slot + 1), player.m_36316_().getName()).m_130940_(ChatFormatting.LIGHT_PURPLE)));
        GuildManager.refreshGuild(server, guild);
        return null;
    }

    /** Chooses which beacon slot (0 or 1) the player recalls to. */
    @Nullable
    public static String setRecall(ServerPlayer player, int slot) {
        GuildSavedData.Guild guild = GuildSavedData.get(player.f_8924_).getGuildOf(PlayerIdentity.getPlayerUuid(player));
        if (guild == null || slot < 0 || slot > 1) return "message.elsazo.guild.no_perm";
        // Any member may choose a slot, with no perk check; findBeaconTarget falls back to slot 0
        // when BEACON is below 3.
        guild.recallTo.put(PlayerIdentity.getPlayerUuid(player), slot);
        GuildSavedData.get(player.f_8924_).m_77762_();
        // Only this player is sent the updated guild data, since the choice affects no one else.
        GuildManager.sendGuildData(player);
        return null;
    }

    public static final int[] DRILL_RADII = {0, 32, 64, 128};

    public static final double[] DRILL_MULTIPLIERS = {1.0, 1.05, 1.10, 1.15};

    /** @return the active recall target, if any: the guild's record whose author is still a
     *  member, placed in their zone's dimension and inside their zone. */
    @Nullable
    public static BeaconTarget findBeaconTarget(MinecraftServer server, GuildSavedData.Guild guild, UUID player) {
        // No beacon is usable below BEACON 1, whatever slots are stored.
        if (perkLevel(guild, PerkType.BEACON) < 1) return null;
        int wanted = guild.recallTo.getOrDefault(player, 0);
        // A player who chose slot 1 recalls to slot 0 until BEACON reaches 3.
        if (wanted == 1 && perkLevel(guild, PerkType.BEACON) < 3) wanted = 0;
        // If the chosen slot was never set, the other slot is tried.
        if (guild.beaconDims[wanted] == null) wanted = 1 - wanted; // fall back to whatever stands
        // The fallback can land on slot 1 below BEACON 3, so the level test is repeated. At BEACON
        // 2 with slot 0 empty, wanted becomes 1 and the result is null.
        if (guild.beaconDims[wanted] == null || guild.beaconBy[wanted] == null
                || !guild.members.containsKey(guild.beaconBy[wanted])
                || (wanted == 1 && perkLevel(guild, PerkType.BEACON) < 3)) return null;
        // Rebuilds the dimension key from the stored id string and the block position from the
        // stored value.
        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(guild.beaconDims[wanted]));
        BlockPos pos = BlockPos.m_122022_(guild.beaconPos[wanted]);
        ZoneState zone = ZoneManager.get(server).getZone(guild.beaconBy[wanted]);
        // The target is dropped if the author no longer has a zone, or if that zone is now in
        // another dimension or no longer contains the spot.
        return zone != null && zone.dimension.equals(dim) && zone.isWithinZone(pos) ? new BeaconTarget(dim, pos) : null;
    }

    public record BeaconTarget(ResourceKey<Level> dimension, BlockPos pos) {}

    /** The recall destination for the player, or a denial message when there is no beacon
     *  or the target zone's ward keeps the player out. */
    public static BeaconLocation locateBeacon(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild guild = GuildSavedData.get(server).getGuildOf(uuid);
        BeaconTarget target = guild == null ? null : findBeaconTarget(server, guild, uuid);
        // If the server returns no level for the target's dimension key, the player gets the same
        // beacon_none message as when there is no target.
        ServerLevel level = target == null ? null : server.m_129880_(target.dimension());
        if (target == null || level == null) return new BeaconLocation(null, null, Component.m_237115_("message.elsazo.guild.beacon_none"));
        BlockPos pos = target.pos();
        ZoneManager manager = ZoneManager.get(server);
        // The ward test uses whichever zone covers the beacon spot. An active ward that does not
        // trust the player blocks the recall and names that zone's owner.
        ZoneState zone = manager.getZoneAt(target.dimension(), pos);
        if (zone != null && WardGuard.isWardActive(zone, manager.now())
                && !WardGuard.isTrustedBy(zone, uuid)) {
            String recallWard = GuildManager.nameOf(server, zone.ownerId);
            return new BeaconLocation(null, null, Component.m_237110_("message.elsazo.guild.beacon_ward", recallWard));
        }
        return new BeaconLocation(level, pos, null);
    }

    /** Found recall destination, or the reason we can't take it. */
    public record BeaconLocation(@Nullable ServerLevel level, @Nullable BlockPos pos, @Nullable Component message) {}

    // --- war horn --------------------------------------------------------------------------

    /** L1 = horn · L2 = members get a clickable "go" to answer the call · L3 = a stranger
     *  inside the zone sounds it too; your own guild never trips it. */
    private record HornCall(UUID owner, ResourceKey<Level> dimension, BlockPos pos, int zoneSize, BlockPos target, long expiresAt) {}

    /**
     * Maps horn call ids to calls. Expired entries are only removed when a new horn is blown, so
     * answerHorn checks expiry itself.
     */
    private static final Map<Integer, HornCall> hornsById = TrackedCollections.registerMap(new HashMap<>());
    /**
     * Last horn time for each zone owner, used for the 60-second limit on both kinds of horn.
     */
    private static final Map<UUID, Long> lastHornByOwner = TrackedCollections.registerMap(new HashMap<>());
    /**
     * Last successful answer for each answering player, checked against HORN_COOLDOWNS.
     */
    private static final Map<UUID, Long> lastHornAnswered = TrackedCollections.registerMap(new HashMap<>());
    private static final long HORN_RATE_LIMIT_MS = 60_000L;
    private static final long HORN_DURATION_MS = 180_000L;
    /** Answer cooldowns by HORN level. */
    public static final long[] HORN_COOLDOWNS = {0L, 0L, 10 * 60_000L, 5 * 60_000L};
    /**
     * Ids start at 1 and grow by one per horn call; they appear in the clickable command that
     * leads to answerHorn.
     */
    private static int hornCounter = 0;

    public static void sendHorn(MinecraftServer server, ZoneState zone, BlockPos at) {
        // fromInside is false, so HORN 1 is enough for this kind of call.
        blowHorn(server, zone, at, false);
    }

    /** L3+ only: horns may also sound when a stranger is inside the zone. */
    public static void blowHornOutside(MinecraftServer server, ZoneState zone, ServerPlayer stranger) {
        // A stranger is anyone not in the zone owner's guild; a guildmate inside the zone never
        // sounds the horn.
        if (!GuildManager.sameGuild(server, zone.ownerId, PlayerIdentity.getPlayerUuid(stranger))) {
            blowHorn(server, zone, stranger.m_20183_(), true);
        }
    }

    private static void blowHorn(MinecraftServer server, ZoneState zone, BlockPos at, boolean fromInside) {
        GuildSavedData.Guild guild = GuildSavedData.get(server).getGuildOf(zone.ownerId);
        int horn = perkLevel(guild, PerkType.HORN);
        // perkLevel already reads a null guild as 0, but the guild itself is needed below for its
        // tag and members.
        if (guild == null || horn < 1 || (fromInside && horn < 3)) return;
        long now = System.currentTimeMillis();
        Long lastCall = lastHornByOwner.get(zone.ownerId);
        // One horn per owner per minute: a call 30 seconds after the last is dropped silently. The
        // time is stored before the message is built, so a dropped call does not extend the wait.
        if (lastCall != null && now - lastCall < HORN_RATE_LIMIT_MS) return;
        lastHornByOwner.put(zone.ownerId, now);
        // Pruning happens only here, before each new call is added.
        hornsById.values().removeIf(h -> h.expiresAt() < now);
        int callId = ++hornCounter;
        // Keeps the base centre and size, plus the position that raised the alarm, which
        // findHornSpot uses to pick the side to land on.
        hornsById.put(callId, new HornCall(zone.ownerId, zone.dimension, zone.pos, zone.zoneSize, at, now + HORN_DURATION_MS));
        MutableComponent dimName = Component.m_237115_("gui.elsazo.guild.dim." + GuildManager.dimensionName(zone.dimension.m_135782_().toString()));
        String host = GuildManager.nameOf(server, zone.ownerId);
        MutableComponent message = guildTag(guild).m_130946_(" ").m_7220_(Component.m_237110_(
                fromInside ? "message.elsazo.guild.horn_inside" : "message.elsazo.guild.horn_hit", host, dimName)
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        // At HORN 2 and above, a bold underlined "go" link is appended that runs /guild help with
        // this call id.
        if (horn >= 2) {
            message.m_130946_(" ").m_7220_(Component.m_237115_("message.elsazo.guild.horn_go").m_130948_(Style.f_131099_
                    .m_131140_(ChatFormatting.GREEN).m_131136_(true).m_131162_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/guild help " + callId))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_("message.elsazo.guild.horn_go_hover")))));
        }
        for (UUID member : guild.members.keySet()) {
            // The zone owner is skipped, since the call is about their own base.
            if (member.equals(zone.ownerId)) continue;
            ServerPlayer online = PlayerIdentity.findPlayer(server, member);
            if (online != null) {
                online.m_213846_(message);
                online.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.7f, 1.0f);
            }
        }
    }

    /** Teleports a member who clicked a horn call to the called base, or says why not.
     *  Null = arrived. */
    @Nullable
    public static Component answerHorn(ServerPlayer player, int callId) {
        MinecraftServer server = player.f_8924_;
        long now = System.currentTimeMillis();
        HornCall call = hornsById.get(callId);
        // An unknown id and an expired one give the same horn_over reply.
        if (call == null || call.expiresAt() < now) return Component.m_237115_("message.elsazo.guild.horn_over");
        UUID me = PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild guild = GuildSavedData.get(server).getGuildOf(me);
        int horn = perkLevel(guild, PerkType.HORN);
        // The answerer's guild must contain the call's owner, which means the same guild, and have
        // HORN 2 or above. The owner cannot answer their own call.
        if (guild == null || horn < 2 || !guild.members.containsKey(call.owner()) || call.owner().equals(me)) {
            return Component.m_237115_("message.elsazo.guild.no_perm");
        }
        Long lastAnswer = lastHornAnswered.get(me);
        // Example: at HORN 2 (10 minutes), an answer 4 minutes ago leaves 6 minutes, which
        // formatMinutes formats for the wait message.
        if (lastAnswer != null && now - lastAnswer < HORN_COOLDOWNS[horn]) {
            return Component.m_237110_("message.elsazo.guild.horn_wait",
                    GuildManager.formatMinutes(HORN_COOLDOWNS[horn] - (now - lastAnswer)));
        }
        // The player's own teleport restrictions are checked before anything about the
        // destination.
        Component selfBlock = GuildManager.teleportBlockReason(player);
        if (selfBlock != null) return selfBlock;
        ServerLevel level = server.m_129880_(call.dimension());
        // A destination level the server does not return, or one that RealmTeleport treats as a
        // realm, is refused.
        if (level == null || RealmTeleport.isRealm(level)) return Component.m_237115_("message.elsazo.guild.tp_place");
        BlockPos spot = findHornSpot(level, call, me);
        if (spot == null) return Component.m_237115_("message.elsazo.guild.horn_no_spot");
        // The cooldown is stamped only once a spot exists, so a failed attempt costs nothing.
        lastHornAnswered.put(me, now);
        player.m_8127_();
        // The player lands at the centre of the block column and keeps their current rotation.
        player.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0;
        level.m_5594_(null, spot, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f);
        level.m_8767_(ParticleTypes.f_123760_,
                spot.m_123341_() + 0.5, spot.m_123342_() + 1, spot.m_123343_() + 0.5, 40, 0.4, 0.8, 0.4, 0.3);
        ZoneManager.get(server).log("war horn: " + player.m_36316_().getName() + " answered the call to "
                + GuildManager.nameOf(server, call.owner()) + "'s base");
        return null; // answered
    }

    /** First safe spot just outside the called base, trying the side facing the caller
     *  first; each spot must also pass the ward check for the answering player. */
    @Nullable
    private static BlockPos findHornSpot(ServerLevel level, HornCall call, UUID player) {
        // Tries up to four sides of the base. Example: centre (0, 0), half 16, alarm at (10, -3).
        // Because |dx| >= |dz|, the order is +x, -z, +z, then -x.
        int half = ZoneGeometry.halfRange(call.zoneSize());
        int cx = call.pos().m_123341_(), cz = call.pos().m_123343_();
        int dx = call.target().m_123341_() - cx, dz = call.target().m_123343_() - cz;
        int[][] vectors = Math.abs(dx) >= Math.abs(dz)
                ? new int[][]{{dx >= 0 ? 1 : -1, 0}, {0, dz >= 0 ? 1 : -1}, {0, dz >= 0 ? -1 : 1}, {dx >= 0 ? -1 : 1, 0}}
                : new int[][]{{0, dz >= 0 ? 1 : -1}, {dx >= 0 ? 1 : -1, 0}, {dx >= 0 ? -1 : 1, 0}, {0, dz >= 0 ? -1 : 1}};
        for (int[] vector : vectors) {
            // On the side's own axis the spot lies 4 blocks past the edge; on the other axis the
            // alarm coordinate is clamped into the base. In the example, +x gives (20, -3) and -z
            // gives (10, -20).
            int sx = vector[0] != 0 ? cx + vector[0] * (half + 4) : Math.max(cx - half, Math.min(cx + half, call.target().m_123341_()));
            int sz = vector[1] != 0 ? cz + vector[1] * (half + 4) : Math.max(cz - half, Math.min(cz + half, call.target().m_123343_()));
            BlockPos spot = findSafeY(level, sx, sz, call.target().m_123342_());
            // A spot is used only if no ward at the column centre keeps the answering player out;
            // otherwise the next side is tried.
            if (spot != null && WardGuard.findWardContaining(level.m_7654_(), level.m_46472_(), sx + 0.5, sz + 0.5, player) == null) return spot;
        }
        return null;
    }

    @Nullable
    private static BlockPos findSafeY(ServerLevel level, int x, int z, int around) {
        // The chunk holding the column, at x >> 4 and z >> 4, is requested first so the checks
        // below read real blocks.
        level.m_6325_(x >> 4, z >> 4);
        // When the dimension type's flag is false, the heightmap gives the spot directly. It is
        // rejected if it sits at or below the value from m_141937_.
        if (!level.m_6042_().f_63856_()) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            return y <= level.m_141937_() ? null : new BlockPos(x, y, z);
        }
        // Otherwise the search scans outward from the alarm's height: around, then +1, -1, +2, -2
        // and so on up to 24 blocks each way. Offset 0 is checked twice.
        for (int dy = 0; dy <= 24; dy++) {
            for (int sign : new int[]{1, -1}) {
                BlockPos pos = new BlockPos(x, around + dy * sign, z);
                // A spot needs two stacked blocks with empty collision and no fluid, standing on a
                // block with a non-empty collision shape.
                if (safeSpot(level, pos) && safeSpot(level, pos.m_7494_())
                        && !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_()) return pos;
            }
        }
        return null;
    }

    private static boolean safeSpot(ServerLevel level, BlockPos pos) {
        // A block counts as passable only if its collision shape is empty and it holds no fluid.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_() && level.m_6425_(pos).m_76178_();
    }

    // --- ping ------------------------------------------------------------------------------

    private static final Map<UUID, Long> lastPingTime = TrackedCollections.registerMap(new HashMap<>());
    /**
     * One ping per player every 10 seconds, tracked in memory only.
     */
    private static final long PING_COOLDOWN_MS = 10_000L;

    @Nullable
    public static String ping(ServerPlayer player) {
        GuildSavedData.Guild guild = GuildSavedData.get(player.f_8924_).getGuildOf(PlayerIdentity.getPlayerUuid(player));
        if (guild == null) return "message.elsazo.guild.not_in";
        // Pings are unlocked by BANNER level 3, not by a perk of their own.
        if (perkLevel(guild, PerkType.BANNER) < 3) return "message.elsazo.guild.ping_locked";
        long now = System.currentTimeMillis();
        Long last = lastPingTime.get(player.m_20148_());
        if (last != null && now - last < PING_COOLDOWN_MS) return "message.elsazo.guild.ping_wait";
        lastPingTime.put(player.m_20148_(), now);

        // Where the player is looking (128 blocks max); on a miss, the player's own position.
        Vec3 eye = player.m_146892_();
        // The ray runs 128 blocks along the look direction, stopping at block outlines and passing
        // through fluids.
        Vec3 reach = eye.m_82549_(player.m_20252_(1f).m_82490_(128));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // If the ray hits nothing, the pinger's own position is announced instead.
        Vec3 target = hit.m_6662_() == HitResult.Type.MISS ? player.m_20182_() : hit.m_82450_();
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        String who = player.m_36316_().getName();
        // Coordinates are floored, not cut toward zero, so -0.5 is shown as -1.
        MutableComponent message = guildTag(guild).m_130946_(" ").m_7220_(Component.m_237110_("message.elsazo.guild.pinged", who,
                (int) Math.floor(target.f_82479_), (int) Math.floor(target.f_82480_), (int) Math.floor(target.f_82481_))
                .m_130940_(ChatFormatting.AQUA));
        for (UUID member : guild.members.keySet()) {
            ServerPlayer online = PlayerIdentity.findPlayer(player.f_8924_, member);
            // Only members in the same level object as the pinger are told, including the pinger.
            if (online == null || online.m_9236_() != player.m_9236_()) continue; // same dimension only
            online.m_213846_(message);
            online.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 0.8f, 1.6f);
            // Each recipient also gets a waypoint packet with the exact hit point, the pinger's
            // name and the guild color.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> online),
                    new GuildWaypointPacket("\u2691 " + who, dimension,
                            target.f_82479_, target.f_82480_, target.f_82481_, guild.color));
        }
        return null;
    }

    /** DRILL multiplier for a landscape block, by guild ownership of the covering zone. */
    public static double getDrillMultiplier(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        // A block in no zone keeps the normal rate of 1.0.
        ZoneState zone = ZoneManager.get(server).getZoneAt(dimension, pos);
        if (zone == null) return 1.0;
        // A zone owner without a guild reads DRILL level 0, which is 1.0; DRILL 2 gives 1.10.
        return DRILL_MULTIPLIERS[perkLevel(GuildSavedData.get(server).getGuildOf(zone.ownerId), PerkType.DRILL)];
    }

}
