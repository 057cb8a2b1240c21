/*
 * Runs the server side of player guilds: founding, joining by request or invite, leaving, kicking,
 * ranks, permissions, claiming an abandoned guild and disbanding, plus guild chat, member
 * teleports, name tags and a power ranking. Client actions reach act as an Op and players also use
 * the /guild and /g commands; each action returns null or a translation key (optionally
 * "key|argument"), which sendView turns into the error line of a rebuilt view packet. Saved data
 * lives in GuildState, fetched per call with GuildState.get(server); mutations are followed by
 * m_77762_ and usually by changed or refreshMembers, which push name refreshes, tag packets and
 * views to online members. Maps wrapped in TransientState.track hold rate limits, teleport asks,
 * cooldowns, chat toggles and kill marks that do not outlive a restart. Forge handlers cancel
 * friendly fire and protected raids, prefix names with tags, count kills, and run a once-a-minute
 * tick that expires entries and resets season kills.
 */
package dev.elsazo.guild;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.elsazo.admin.BuildInfo;
import dev.elsazo.boss.RealmService;
import dev.elsazo.command.EmcCommands;
import dev.elsazo.core.TransientState;
import dev.elsazo.core.WardDefense;
import dev.elsazo.core.WardService;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.gadget.RecallCrystalItem;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.registry.ModItems;
import dev.elsazo.stats.Leaderboard;
import dev.elsazo.stats.SeasonManager;
import dev.elsazo.stellar.guard.GuardEntity;
import dev.elsazo.stellar.guard.JailService;
import dev.elsazo.stellar.guard.mega.MegaEntity;
import dev.elsazo.stellar.guard.mega.MegaService;
import dev.elsazo.ultima.UltimaState;
import dev.elsazo.ultima.rift.RiftService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side guild logic: create/join/kick/rank/promote, invites & requests, the
 * rules engine (capacity, cross-guild damage), and the HUD broadcasts.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class GuildService {
    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private GuildService() {}

    /**
     * Capacity checks in this class go through GuildPerks.maxMembers(g), not this constant.
     */
    public static final int MAX_MEMBERS = 15;
    /**
     * Caps the CO_OWNER seats; setRank refuses a third one and transfer demotes the old owner to
     * OFFICER when both seats are taken.
     */
    public static final int MAX_CO_OWNERS = 2;
    /**
     * Limit on pending invites per guild, counted as the size of g.invites when a new invite is
     * made.
     */
    public static final int MAX_INVITES = 30;

    /** Kills of the same player by the same guild inside this window count once. */
    public static final long KILL_REPEAT_MS = 30L * 60_000;

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60,000 = 604,800,000.
     */
    public static final long OFFER_MS = 7L * 24 * 60 * 60_000;
    /**
     * Length of the no-raid window started by leaving, being kicked or a disband: 45 × 60,000 =
     * 2,700,000 ms.
     */
    public static final long NO_RAID_MS = 45L * 60_000;
    /**
     * One hour after leaving or being kicked, and for an owner after a disband, during which
     * hopRefusal blocks founding or joining a guild.
     */
    public static final long HOP_MS = 60L * 60_000;
    /**
     * Five minutes; tpCooldownLeft takes the actual cooldown length from GuildPerks.rallyMs
     * instead.
     */
    public static final long TP_COOLDOWN_MS = 5L * 60_000;
    /**
     * An unanswered teleport ask lapses after one minute; answer rejects it and the minute tick
     * prunes it.
     */
    public static final long TP_ASK_MS = 60_000L;
    /** How long an owner must be unseen before the guild can be claimed. */
    public static final long CLAIM_AFTER_MS = 14L * 24 * 60 * 60_000;

    /** Identity lookup: guild of an identity, if any. */
    @Nullable
    public static GuildState.Guild guildOf(MinecraftServer server, UUID identity) {
        // Fetches the saved state on every call, so callers never hold a stale guild reference
        // across ticks.
        return GuildState.get(server).of(identity);
    }

    public static boolean sameGuild(MinecraftServer server, UUID a, UUID b) {
        // One identity is never its own guild mate, so self-damage and self-targeted checks never
        // take the same-guild path.
        if (a.equals(b)) return false;
        GuildState.Guild g = guildOf(server, a);
        return g != null && g.members.containsKey(b);
    }

    // === no-raid ===

    /**
     * True when {@code attacker} may not hurt {@code victim}: same guild (always),
     * or {@code attacker} left a guild and {@code victim} was in it inside the
     * no-raid window.
     */
    public static boolean raidBlocked(MinecraftServer server, UUID attacker, UUID victim) {
        // Guild mates are always protected; the no-raid record only adds protection for people who
        // recently shared a guild with the attacker.
        if (sameGuild(server, attacker, victim)) return true;
        GuildState.NoRaid nr = GuildState.get(server).noRaid.get(attacker);
        // An expired record is simply ignored here rather than removed; the window is still open
        // only while until lies in the future.
        return nr != null && nr.until() > System.currentTimeMillis()
                && nr.protectedIds().contains(victim);
    }

    /** Tells the player about a refused raid. Returns true when blocked. */
    public static boolean refuseRaid(ServerPlayer p, UUID victim) {
        // Reports the refusal on the player's action bar; callers use the boolean to cancel the
        // attempt.
        MinecraftServer server = p.f_8924_;
        UUID me = Identity.uuid(p);
        if (!raidBlocked(server, me, victim)) return false;
        // The same-guild case is tested first because it needs no record; otherwise raidBlocked
        // returned true only through a live no-raid entry, so the get below cannot be null.
        if (sameGuild(server, me, victim)) {
            p.m_5661_(Component.m_237115_("message.elsazo.guild.no_raid_mate")
                    .m_130940_(ChatFormatting.RED), true);
        } else {
            long left = GuildState.get(server).noRaid.get(me).until() - System.currentTimeMillis();
            p.m_5661_(Component.m_237110_("message.elsazo.guild.no_raid_left",
                    minutes(left)).m_130940_(ChatFormatting.RED), true);
        }
        return true;
    }

    // === tags ===

    /** The "[HEAVEN]" tag component for an identity, or null if guildless. */
    @Nullable
    public static MutableComponent tag(MinecraftServer server, UUID identity) {
        // Null for guildless identities lets callers such as the name-format handlers skip the
        // prefix entirely.
        GuildState.Guild g = guildOf(server, identity);
        return g == null ? null : GuildPerks.tag(g);
    }

    /** A "[HEAVEN]"-style coloured tag component for a guild. */
    public static MutableComponent tagOf(String name, int color) {
        // Builds a bold, coloured "[NAME]" component from a raw 0xRRGGBB value.
        return Component.m_237113_("[" + name + "]")
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(color)).m_131136_(true));
    }

    /** "23m" / "2h 5m" - minutes, rounded up, never below one. */
    static String minutes(long ms) {
        // Rounds up to whole minutes with a floor of one. Example: 7,500,000 ms gives (7,500,000 +
        // 59,999) / 60,000 = 125 minutes, printed as "2h 5m"; 1 ms or any negative value prints
        // "1m".
        long m = Math.max(1, (ms + 59_999) / 60_000);
        return m >= 60 ? (m / 60) + "h " + (m % 60) + "m" : m + "m";
    }

    // === create ===

    /** 32 tag colours. */
    public static final int[] PALETTE = {
        0xFF5555, 0xFF3B3B, 0xC62828, 0xFF7043, 0xFF9800, 0xFFB74D, 0xFFD54F, 0xFFEB3B,
        0xFFF59D, 0xCDDC39, 0x8BC34A, 0x55FF55, 0x2E7D32, 0x26A69A, 0x00BFA5, 0x55FFFF,
        0x4FC3F7, 0x29B6F6, 0x1E88E5, 0x3949AB, 0x5C6BC0, 0x7E57C2, 0xAB47BC, 0xD500F9,
        0xFF55FF, 0xF06292, 0xEC407A, 0xBCAAA4, 0x8D6E63, 0xFFFFFF, 0xB0BEC5, 0x78909C
    };

    /** Error message key to show the player, or null on success. */
    @Nullable
    public static String create(ServerPlayer p, String name, int colorIndex) {
        // Checks run cheapest-first and the ingot is taken only after every rule passes, so a
        // refused name or colour never costs the player anything.
        MinecraftServer server = p.f_8924_;
        GuildState st = GuildState.get(server);
        UUID me = Identity.uuid(p);
        // A player already in a guild is refused before the hop wait is even looked up.
        if (st.of(me) != null) return "message.elsazo.guild.already_in";
        String hop = hopRefusal(st, me);
        if (hop != null) return hop;
        // A null name becomes empty and is then judged by nameRefusal like any other text;
        // surrounding spaces are trimmed first.
        name = name == null ? "" : name.trim();
        String bad = st.nameRefusal(name);
        if (bad != null) return bad;
        if (st.byName(name) != null) return "message.elsazo.guild.name_taken";
        // colorIndex comes from the client, so it is range-checked against the 32 PALETTE entries
        // before indexing.
        if (colorIndex < 0 || colorIndex >= PALETTE.length) return "message.elsazo.guild.bad_color";

        // free is tested first, so a qualifying creative player in a dev build never reaches pay
        // and keeps their ingot.
        if (!free(p) && !pay(p)) return "message.elsazo.guild.need_ingot";
        // The stored name is upper-cased, which is why guild names and tags always appear in
        // capitals.
        GuildState.Guild g = st.create(name.toUpperCase(Locale.ROOT), PALETTE[colorIndex],
                me, System.currentTimeMillis());
        EmcRegistry.get(server).audit(p.m_36316_().getName()
                + " founded the guild " + g.name);
        // Announces the founding through the server's player list to everyone, not only to the
        // founder.
        server.m_6846_().m_240416_(
                Component.m_237110_("message.elsazo.guild.founded", p.m_5446_().m_6881_(),
                        GuildPerks.tag(g)).m_130940_(ChatFormatting.GRAY), false);
        // changed refreshes the founder's name and tag and sends the new view to every member,
        // here just the founder.
        changed(server, g);
        return null;
    }

    /** Creative players skip the ingot, but only in dev builds. */
    static boolean free(ServerPlayer p) {
        // Both conditions are required: creative mode alone does not waive the ingot in a non-dev
        // build.
        return p.m_150110_().f_35937_ && BuildInfo.DEV;
    }

    /**
     * Scans inventory slots in order and takes one CELESTIUM_INGOT from the first matching stack;
     * false means no slot held one and nothing was removed.
     */
    private static boolean pay(ServerPlayer p) {
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(ModItems.CELESTIUM_INGOT.get())) {
                s.m_41774_(1);
                // Called after shrinking the stack so the inventory registers the change.
                inv.m_6596_();
                return true;
            }
        }
        return false;
    }

    /** The hop wait's refusal, or null when free to found or join. */
    @Nullable
    private static String hopRefusal(GuildState st, UUID me) {
        // The wait lives in saved state so it survives restarts; an entry whose time has passed is
        // treated as no wait.
        Long until = st.hopUntil.get(me);
        long now = System.currentTimeMillis();
        // Returns "key|argument", split later by errorOf. Example: 23 minutes left gives
        // "message.elsazo.guild.hop_wait|23m".
        return until != null && until > now
                ? "message.elsazo.guild.hop_wait|" + minutes(until - now) : null;
    }

    // === join (request / invite) ===

    /** Request to join an open guild. */
    @Nullable
    public static String requestJoin(ServerPlayer p, UUID guildId) {
        // Refusal order matters for the message the player sees: a vanished guild first, then own
        // membership, hop wait, closed requests and a full roster.
        GuildState st = GuildState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.byId(guildId);
        if (g == null) return "message.elsazo.guild.gone";
        if (st.of(me) != null) return "message.elsazo.guild.already_in";
        String hop = hopRefusal(st, me);
        if (hop != null) return hop;
        if (!g.open) return "message.elsazo.guild.closed";
        if (g.members.size() >= GuildPerks.maxMembers(g)) return "message.elsazo.guild.full";
        // A repeat request is treated as success without touching its original timestamp or
        // pinging the guild again.
        if (g.requests.containsKey(me)) return null;
        g.requests.put(me, System.currentTimeMillis());
        // Marks the saved state after adding the request; every later mutation in this class does
        // the same.
        st.m_77762_();
        // The key pairs requester and guild, so spamming one guild pings its members at most once
        // a minute while requests to other guilds still notify.
        if (mayPing("ask:" + me + ">" + g.id)) {
            // Only members whose rank holds the ACCEPT perm hear about the request, since
            // tellGuild filters by perm.
            tellGuild(p.f_8924_, g, GuildState.Perm.ACCEPT,
                    Component.m_237110_("message.elsazo.guild.request_in", p.m_5446_().m_6881_())
                            .m_130940_(ChatFormatting.AQUA));
        }
        refreshMembers(p.f_8924_, g);
        return null;
    }

    /** Cancel your own pending request. */
    public static void cancelRequest(ServerPlayer p, UUID guildId) {
        // Silent when there was no request, so double clicks or stale buttons do nothing.
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.byId(guildId);
        if (g != null && g.requests.remove(Identity.uuid(p)) != null) {
            st.m_77762_();
            refreshMembers(p.f_8924_, g);
        }
    }

    /** A member with the accept perm accepts a pending request. */
    @Nullable
    public static String acceptRequest(ServerPlayer p, UUID who) {
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.of(Identity.uuid(p));
        // Acting on a request needs both guild membership and the ACCEPT perm; anything else is
        // reported as no_perm.
        if (g == null || !g.may(Identity.uuid(p), GuildState.Perm.ACCEPT)) {
            return "message.elsazo.guild.no_perm";
        }
        // A request withdrawn or expired since the screen was drawn is reported as gone.
        if (!g.requests.containsKey(who)) return "message.elsazo.guild.gone";
        // admit re-checks that the player is still guildless and that the roster has room.
        return admit(p.f_8924_, st, g, who);
    }

    /**
     * Removal is unconditional, so declining an already vanished request still succeeds and
     * refreshes the views.
     */
    public static @Nullable String declineRequest(ServerPlayer p, UUID who) {
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.of(Identity.uuid(p));
        if (g == null || !g.may(Identity.uuid(p), GuildState.Perm.ACCEPT)) {
            return "message.elsazo.guild.no_perm";
        }
        g.requests.remove(who);
        st.m_77762_();
        refreshMembers(p.f_8924_, g);
        return null;
    }

    /** Invite by name. */
    @Nullable
    public static String invite(ServerPlayer p, String name) {
        // Checks the INVITE perm before resolving the name, so players without it never learn
        // whether a name exists.
        MinecraftServer server = p.f_8924_;
        GuildState st = GuildState.get(server);
        GuildState.Guild g = st.of(Identity.uuid(p));
        if (g == null || !g.may(Identity.uuid(p), GuildState.Perm.INVITE)) {
            return "message.elsazo.guild.no_perm";
        }
        UUID who = resolve(server, name);
        if (who == null) return "message.elsazo.guild.unknown_player";
        // Delegates to the UUID overload, which repeats the perm check because it is also called
        // directly.
        return invite(p, who);
    }

    /** Invite by identity. */
    @Nullable
    public static String invite(ServerPlayer p, UUID who) {
        // Invites by identity; used both after name resolution and from callers that already know
        // the UUID.
        MinecraftServer server = p.f_8924_;
        GuildState st = GuildState.get(server);
        GuildState.Guild g = st.of(Identity.uuid(p));
        if (g == null || !g.may(Identity.uuid(p), GuildState.Perm.INVITE)) {
            return "message.elsazo.guild.no_perm";
        }
        // Distinguishes inviting an existing mate from inviting someone in another guild, for a
        // clearer message.
        if (st.of(who) != null) {
            return g.members.containsKey(who)
                    ? "message.elsazo.guild.already_member" : "message.elsazo.guild.in_other";
        }
        // Capacity is checked when inviting as well as again in admit, since the roster can fill
        // while invites are pending.
        if (g.members.size() >= GuildPerks.maxMembers(g)) return "message.elsazo.guild.full";
        if (g.invites.containsKey(who)) return "message.elsazo.guild.already_invited";
        // Duplicate invites are refused before the cap, so re-inviting the same player never
        // reports too_many_invites.
        if (g.invites.size() >= MAX_INVITES) return "message.elsazo.guild.too_many_invites";
        // invites and invitedBy are kept in step: cancelInvite and declineInvite remove the same
        // key from both.
        g.invites.put(who, System.currentTimeMillis());
        g.invitedBy.put(who, Identity.uuid(p));
        st.m_77762_();
        ServerPlayer target = Identity.find(server, who);
        // Only online targets get a chat line, rate-limited per guild and target, with a clickable
        // hint that runs /guild to open the window.
        if (target != null && mayPing("invite:" + g.id + ">" + who)) {
            target.m_213846_(Component.m_237110_("message.elsazo.guild.invited",
                    GuildPerks.tag(g), p.m_5446_().m_6881_()).m_130940_(ChatFormatting.AQUA)
                    .m_130946_(" ")
                    .m_7220_(Component.m_237115_("message.elsazo.guild.open_hint")
                            .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.YELLOW).m_131162_(true)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/guild")))));
        }
        refreshMembers(server, g);
        return null;
    }

    @Nullable
    public static String acceptInvite(ServerPlayer p, UUID guildId) {
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.byId(guildId);
        UUID me = Identity.uuid(p);
        // The invite must still exist; a cancelled invite is reported as gone even if the guild
        // remains.
        if (g == null || !g.invites.containsKey(me)) return "message.elsazo.guild.gone";
        if (st.of(me) != null) return "message.elsazo.guild.already_in";
        String hop = hopRefusal(st, me);
        if (hop != null) return hop;
        // An invited player still serves the hop wait before admit runs.
        return admit(p.f_8924_, st, g, me);
    }

    public static void declineInvite(ServerPlayer p, UUID guildId) {
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.byId(guildId);
        // Removing from invites only when an entry existed keeps the refresh and m_77762_ off the
        // no-op path.
        if (g != null && g.invites.remove(Identity.uuid(p)) != null) {
            g.invitedBy.remove(Identity.uuid(p));
            st.m_77762_();
            refreshMembers(p.f_8924_, g);
        }
    }

    /** Common admit path (accept-request and accept-invite). */
    @Nullable
    private static String admit(MinecraftServer server, GuildState st, GuildState.Guild g, UUID who) {
        // The player may have joined another guild since asking; the stale request is dropped so
        // it stops showing in this guild's list.
        if (st.of(who) != null) {
            g.requests.remove(who);
            st.m_77762_();
            return "message.elsazo.guild.in_other";
        }
        // Capacity is re-checked at the moment of joining because invites and requests can
        // outnumber free seats.
        if (g.members.size() >= GuildPerks.maxMembers(g)) return "message.elsazo.guild.full";
        st.addMember(g, who, System.currentTimeMillis());
        // The join message goes out after addMember, so the newcomer is among the recipients.
        tellGuild(server, g, null, Component.m_237110_("message.elsazo.guild.joined",
                nameOf(server, who)).m_130940_(ChatFormatting.GREEN));
        EmcRegistry.get(server).audit(nameOf(server, who)
                + " joined the guild " + g.name);
        changed(server, g);
        return null;
    }

    // === leave / disband / kick ===

    @Nullable
    public static String kick(ServerPlayer p, UUID who) {
        // Only the kicker's own guild is searched, so naming someone outside it, or oneself,
        // reports gone.
        MinecraftServer server = p.f_8924_;
        GuildState st = GuildState.get(server);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        if (g == null || !g.members.containsKey(who) || who.equals(me)) {
            return "message.elsazo.guild.gone";
        }
        // Rank comparisons below treat a higher ordinal as a higher rank.
        GuildState.Rank them = g.rank(who);
        GuildState.Rank mine = g.rank(me);
        // The owner kicks anyone; others only lower ranks, and only with the
        // matching kick perm.
        boolean allowed = mine == GuildState.Rank.OWNER
                || (them.ordinal() < mine.ordinal() && (
                        (them == GuildState.Rank.MEMBER && g.may(me, GuildState.Perm.KICK_MEMBERS))
                        || (them == GuildState.Rank.OFFICER
                                && g.may(me, GuildState.Perm.KICK_OFFICERS))));
        // Even an owner is refused when the target holds OWNER.
        if (!allowed || them == GuildState.Rank.OWNER) return "message.elsazo.guild.no_perm";
        // depart runs before the messages, so the guild broadcast below no longer reaches the
        // kicked player, who gets their own line instead.
        depart(server, st, g, who);
        ServerPlayer target = Identity.find(server, who);
        if (target != null) {
            target.m_213846_(Component.m_237110_("message.elsazo.guild.kicked",
                    GuildPerks.tag(g)).m_130940_(ChatFormatting.RED));
        }
        tellGuild(server, g, null, Component.m_237110_("message.elsazo.guild.was_kicked",
                nameOf(server, who), p.m_5446_().m_6881_()).m_130940_(ChatFormatting.YELLOW));
        return null;
    }

    /** Leave the guild. Owners hand-off first (or use disband). */
    @Nullable
    public static String leave(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        GuildState st = GuildState.get(server);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        if (g == null) return "message.elsazo.guild.not_in";
        // An owner with mates must transfer first; a lone owner's leave becomes a disband, which
        // also starts the owner's hop wait.
        if (g.rank(me) == GuildState.Rank.OWNER) {
            if (g.members.size() > 1) return "message.elsazo.guild.owner_leave";
            return disband(p); // alone: leaving means disbanding
        }
        // The member is removed before the guild is told, so the leaver receives only the personal
        // line below.
        depart(server, st, g, me);
        tellGuild(server, g, null, Component.m_237110_("message.elsazo.guild.left",
                p.m_5446_().m_6881_()).m_130940_(ChatFormatting.YELLOW));
        p.m_213846_(Component.m_237110_("message.elsazo.guild.you_left",
                GuildPerks.tag(g)).m_130940_(ChatFormatting.GRAY));
        return null;
    }

    /** Removes a member: starts their no-raid window against the guild and
     * their hop wait, then refreshes everyone. */
    private static void depart(MinecraftServer server, GuildState st, GuildState.Guild g, UUID who) {
        // The no-raid set is built from g.members before removeMember, so it holds every mate at
        // the moment of departure; noRaid itself drops the leaver's own id.
        long now = System.currentTimeMillis();
        noRaid(st, who, g.members.keySet(), now);
        // Starts the hop wait that blocks founding or joining for HOP_MS.
        st.hopUntil.put(who, now + HOP_MS);
        st.removeMember(g, who);
        // Runs after removal so the player's name and tag are rebuilt without the guild prefix.
        refreshName(server, who);
        changed(server, g);
    }

    /** Stacking no-raid window: the union of old and new protections, and the
     * longer of the two ends. */
    static void noRaid(GuildState st, UUID who, Collection<UUID> ids, long now) {
        // Copies ids so later roster changes do not alter the protection. Example: an old window
        // protecting {A, B} until 12:30 and a new departure at 12:00 protecting {C} gives {A, B,
        // C} until 12:45.
        Set<UUID> protectedIds = new HashSet<>(ids);
        long until = now + NO_RAID_MS;
        GuildState.NoRaid old = st.noRaid.get(who);
        // An expired old window contributes nothing, so its stale ids are not carried forward.
        if (old != null && old.until() > now) {
            protectedIds.addAll(old.protectedIds());
            until = Math.max(until, old.until());
        }
        // Removes the player's own id so their record never lists them as protected from
        // themselves.
        protectedIds.remove(who);
        st.noRaid.put(who, new GuildState.NoRaid(protectedIds, until));
        st.m_77762_();
    }

    // === ranks / transfer / disband ===

    /** Change a member's rank: the owner sets anything below owner; others
     * with the promote perm only ranks below their own, never co-owner. */
    @Nullable
    public static String setRank(ServerPlayer p, UUID who, GuildState.Rank rank) {
        GuildState st = GuildState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        // Self-targeting and OWNER as a target rank are refused outright; ownership changes only
        // through transfer or claim.
        if (g == null || !g.members.containsKey(who) || who.equals(me)
                || rank == GuildState.Rank.OWNER) {
            return "message.elsazo.guild.gone";
        }
        GuildState.Rank mine = g.rank(me);
        GuildState.Rank theirs = g.rank(who);
        boolean owner = mine == GuildState.Rank.OWNER;
        // A non-owner needs PROMOTE, a target ranked below them, a new rank below their own, and a
        // new rank other than CO_OWNER.
        if (!owner && !(g.may(me, GuildState.Perm.PROMOTE) && theirs.ordinal() < mine.ordinal()
                && rank.ordinal() < mine.ordinal() && rank != GuildState.Rank.CO_OWNER)) {
            return "message.elsazo.guild.no_perm";
        }
        // A member already holding CO_OWNER is exempt from the seat count, so re-setting their
        // rank never reports co_full.
        if (rank == GuildState.Rank.CO_OWNER && theirs != GuildState.Rank.CO_OWNER
                && g.count(GuildState.Rank.CO_OWNER) >= MAX_CO_OWNERS) {
            return "message.elsazo.guild.co_full";
        }
        // Overwrites the rank in the members map; the members' perm checks then read the new rank.
        g.members.put(who, rank);
        st.m_77762_();
        tellGuild(p.f_8924_, g, null, Component.m_237110_("message.elsazo.guild.rank_set",
                nameOf(p.f_8924_, who), Component.m_237115_("gui.elsazo.guild.rank." + rank.key()))
                .m_130940_(ChatFormatting.AQUA));
        refreshMembers(p.f_8924_, g);
        return null;
    }

    /** Owner transfer: the target becomes OWNER. */
    @Nullable
    public static String transfer(ServerPlayer p, UUID who) {
        GuildState st = GuildState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        // Only the current OWNER may hand the guild on.
        if (g == null || g.rank(me) != GuildState.Rank.OWNER) return "message.elsazo.guild.no_perm";
        if (!g.members.containsKey(who) || who.equals(me)) return "message.elsazo.guild.gone";
        // The old owner steps down to CO_OWNER when the target frees a co-owner
        // seat or one is still free, else to OFFICER.
        boolean wasCo = g.rank(who) == GuildState.Rank.CO_OWNER;
        g.members.put(who, GuildState.Rank.OWNER);
        // The count is taken after the target became OWNER, so a co-owner target no longer counts
        // towards the limit.
        g.members.put(me, (wasCo || g.count(GuildState.Rank.CO_OWNER) < MAX_CO_OWNERS)
                ? GuildState.Rank.CO_OWNER : GuildState.Rank.OFFICER);
        st.m_77762_();
        tellGuild(p.f_8924_, g, null, Component.m_237110_("message.elsazo.guild.new_owner",
                nameOf(p.f_8924_, who)).m_130940_(ChatFormatting.GOLD));
        EmcRegistry.get(p.f_8924_).audit(p.m_36316_().getName()
                + " handed the guild " + g.name + " to " + nameOf(p.f_8924_, who));
        refreshMembers(p.f_8924_, g);
        return null;
    }

    /** A member may claim the guild when it has no owner, or when the owner
     * has not been seen for {@link #CLAIM_AFTER_MS} and the member holds the
     * highest non-owner rank present. */
    public static boolean canClaim(GuildState.Guild g, UUID me, long nowMs) {
        // With no owner at all, any member may claim.
        UUID owner = g.owner();
        if (owner == null) return g.members.containsKey(me);
        if (owner.equals(me) || !g.members.containsKey(me)) return false;
        // An owner with no lastSeen entry counts as seen right now, so the time rule cannot be met
        // until a timestamp is recorded.
        if (nowMs - g.lastSeen.getOrDefault(owner, nowMs) < CLAIM_AFTER_MS) return false;
        // Finds the highest rank held by any non-owner, starting from MEMBER. Example: members
        // OFFICER and MEMBER only gives OFFICER, so any officer qualifies and plain members do
        // not.
        GuildState.Rank best = GuildState.Rank.MEMBER;
        for (Map.Entry<UUID, GuildState.Rank> e : g.members.entrySet()) {
            if (e.getValue() != GuildState.Rank.OWNER
                    && e.getValue().ordinal() > best.ordinal()) {
                best = e.getValue();
            }
        }
        // Ties share the right: every member at the highest non-owner rank may claim.
        return g.rank(me) == best;
    }

    /** Claim a guild whose owner is gone; the old owner becomes a co-owner. */
    @Nullable
    public static String claim(ServerPlayer p) {
        GuildState st = GuildState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        if (g == null || !canClaim(g, me, System.currentTimeMillis())) {
            return "message.elsazo.guild.no_perm";
        }
        // The former owner, if any, stays in the guild as CO_OWNER rather than being removed.
        UUID old = g.owner();
        if (old != null) g.members.put(old, GuildState.Rank.CO_OWNER);
        g.members.put(me, GuildState.Rank.OWNER);
        st.m_77762_();
        tellGuild(p.f_8924_, g, null, Component.m_237110_("message.elsazo.guild.claimed",
                p.m_5446_().m_6881_()).m_130940_(ChatFormatting.GOLD));
        EmcRegistry.get(p.f_8924_).audit(p.m_36316_().getName()
                + " claimed the guild " + g.name + " (owner gone 14 days)");
        refreshMembers(p.f_8924_, g);
        return null;
    }

    @Nullable
    public static String disband(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        GuildState st = GuildState.get(server);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        // Only the OWNER may disband; the shared work is in doDisband, which the admin command
        // also uses.
        if (g == null || g.rank(me) != GuildState.Rank.OWNER) return "message.elsazo.guild.no_perm";
        doDisband(server, st, g, p.m_36316_().getName());
        return null;
    }

    /** Disbands a guild by name without a player context; false when there is
     * no such guild. */
    public static boolean disbandByName(MinecraftServer server, String name, String by) {
        // Looks the guild up by name and reports whether it existed; by is recorded in the audit
        // line.
        GuildState st = GuildState.get(server);
        GuildState.Guild g = st.byName(name);
        if (g == null) return false;
        doDisband(server, st, g, by);
        return true;
    }

    static void doDisband(MinecraftServer server, GuildState st, GuildState.Guild g, String by) {
        // Copies the member ids first, because st.disband removes the guild and the loops below
        // still need them.
        List<UUID> were = new ArrayList<>(g.members.keySet());
        UUID owner = g.owner();
        // The message is sent while the guild still exists, so every online member receives it.
        tellGuild(server, g, null, Component.m_237110_("message.elsazo.guild.disbanded",
                GuildPerks.tag(g)).m_130940_(ChatFormatting.RED));
        // Every former member gets a no-raid window against the others; the
        // owner also gets the hop wait.
        long now = System.currentTimeMillis();
        // Each former member gets a window protecting all the others, so ex-mates cannot attack
        // each other for NO_RAID_MS.
        for (UUID m : were) noRaid(st, m, were, now);
        // Only the former owner gets the hop wait here; other members may join another guild at
        // once.
        if (owner != null) st.hopUntil.put(owner, now + HOP_MS);
        st.disband(g);
        EmcRegistry.get(server).audit(by + " disbanded the guild " + g.name);
        // After st.disband each online former member gets a rebuilt name and an empty view, and
        // syncTags then drops their tags for all clients.
        for (UUID m : were) {
            refreshName(server, m);
            ServerPlayer mp = Identity.find(server, m);
            if (mp != null) sendView(mp, false, "");
        }
        syncTags(server);
    }

    // === settings ===

    @Nullable
    public static String toggleRequests(ServerPlayer p) {
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.of(Identity.uuid(p));
        // Needs the REQUESTS perm; the toggle flips g.open, which requestJoin checks.
        if (g == null || !g.may(Identity.uuid(p), GuildState.Perm.REQUESTS)) {
            return "message.elsazo.guild.no_perm";
        }
        g.open = !g.open;
        st.m_77762_();
        refreshMembers(p.f_8924_, g);
        return null;
    }

    /** Owner-only colour change (pays an ingot unless free). */
    @Nullable
    public static String setColor(ServerPlayer p, int colorIndex) {
        // Owner-only.
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.of(Identity.uuid(p));
        if (g == null || g.rank(Identity.uuid(p)) != GuildState.Rank.OWNER) {
            return "message.elsazo.guild.no_perm";
        }
        if (colorIndex < 0 || colorIndex >= PALETTE.length) return "message.elsazo.guild.bad_color";
        // Choosing the current colour is a successful no-op and costs no ingot.
        if (PALETTE[colorIndex] == g.color) return null;
        // Same payment rule as founding: free players skip the ingot, others lose one or are
        // refused.
        if (!free(p) && !pay(p)) return "message.elsazo.guild.need_ingot";
        g.color = PALETTE[colorIndex];
        st.m_77762_();
        changed(p.f_8924_, g);
        return null;
    }

    @Nullable
    public static String setPerm(ServerPlayer p, GuildState.Rank rank, GuildState.Perm perm, boolean on) {
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.of(Identity.uuid(p));
        // The owner's own perms are not editable; only lower ranks' perm sets can change.
        if (g == null || g.rank(Identity.uuid(p)) != GuildState.Rank.OWNER
                || rank == GuildState.Rank.OWNER) {
            return "message.elsazo.guild.no_perm";
        }
        // A rank with no stored set gets an empty EnumSet on first edit, so on and off always act
        // on a real set.
        EnumSet<GuildState.Perm> set = g.perms.computeIfAbsent(rank,
                k -> EnumSet.noneOf(GuildState.Perm.class));
        if (on) set.add(perm); else set.remove(perm);
        st.m_77762_();
        refreshMembers(p.f_8924_, g);
        return null;
    }

    /** @param who target identity */
    @Nullable
    public static String locate(ServerPlayer p, UUID who) {
        GuildState.Guild g = guildOf(p.f_8924_, Identity.uuid(p));
        // Needs the LOCATE perm and a target in the same guild; an offline mate is reported
        // separately.
        if (g == null || !g.members.containsKey(who) || !g.may(Identity.uuid(p), GuildState.Perm.LOCATE)) {
            return "message.elsazo.guild.no_perm";
        }
        ServerPlayer t = Identity.find(p.f_8924_, who);
        if (t == null) return "message.elsazo.guild.offline";
        // The target's dimension id as text, mapped by dimKey to a translation suffix and also
        // sent raw in the packet.
        String dim = t.m_9236_().m_46472_().m_135782_().toString();
        MutableComponent line = Component.m_237110_("message.elsazo.guild.locate",
                t.m_36316_().getName(),
                Component.m_237115_("gui.elsazo.guild.dim." + dimKey(dim)),
                (int) Math.floor(t.m_20185_()), (int) Math.floor(t.m_20186_()), (int) Math.floor(t.m_20189_()))
                .m_130940_(ChatFormatting.AQUA);
        // Distance and compass direction are added only when both players share a level. Example:
        // dx = 30, dz = -40 gives round(√(900 + 1600)) = 50 blocks, direction "ne".
        if (t.m_9236_() == p.m_9236_()) {
            double dx = t.m_20185_() - p.m_20185_();
            double dz = t.m_20189_() - p.m_20189_();
            line.m_130946_(" ").m_7220_(Component.m_237110_("message.elsazo.guild.locate_far",
                    (int) Math.round(Math.sqrt(dx * dx + dz * dz)),
                    Component.m_237115_("gui.elsazo.guild.dir." + direction(dx, dz)))
                    .m_130940_(ChatFormatting.GRAY));
        }
        p.m_213846_(line);
        // Sends the exact coordinates and the guild colour to the asking player's client only.
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new GuildLocatePacket(t.m_36316_().getName(), dim,
                        t.m_20185_(), t.m_20186_(), t.m_20189_(), g.color));
        return null;
    }

    /** Dimension id -> translation key suffix. */
    static String dimKey(String dim) {
        // Anything but the three standard dimensions maps to "other".
        return switch (dim) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "other";
        };
    }

    /** Eight-way compass word for a delta ("n", "sw", ...). */
    public static String direction(double dx, double dz) {
        // atan2(dx, -dz) puts 0° at negative z and 90° at positive x, so -z reads as north and +x
        // as east.
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        // Rounds to the nearest 45° sector and wraps negatives. Example: dx = -10, dz = 10 gives
        // -135°, rounded -3, floorMod 8 = 5, which is "sw".
        int i = (int) Math.floorMod(Math.round(deg / 45.0), 8L);
        return new String[] {"n", "ne", "e", "se", "s", "sw", "w", "nw"}[i];
    }

    // === hop-to (ask / yes-no / teleport) ===

    /** A pending teleport ask. Transient: asks evaporate on restart. */
    private record Ask(UUID requester, long until) {}

    /** Last ping time per free-form key, for rate-limiting notifications. */
    private static final Map<String, Long> PINGS =
            TransientState.track(new HashMap<>());

    /**
     * Defaults to one ping per key per minute.
     */
    static boolean mayPing(String key) { return mayPing(key, 60_000L); }
    /**
     * Returns true and stamps the key when the key has no stamp or its last stamp is at least
     * everyMs old. Example: with everyMs = 10,000, a second call after 4 s returns false and
     * leaves the old stamp.
     */
    static boolean mayPing(String key, long everyMs) {
        long now = System.currentTimeMillis();
        Long last = PINGS.get(key);
        if (last != null && now - last < everyMs) return false;
        // Once the map passes 4096 keys, stamps older than a minute are swept before the new one
        // is added, bounding its growth.
        if (PINGS.size() > 4096) PINGS.values().removeIf(t -> now - t > 60_000L);
        PINGS.put(key, now);
        return true;
    }

    /**
     * Keyed by the target's entity UUID, so each player has at most one pending ask and a newer
     * ask replaces the older.
     */
    private static final Map<UUID, Ask> ASKS =
            TransientState.track(new HashMap<>());
    /**
     * Time of each identity's last completed guild teleport, read by tpCooldownLeft.
     */
    private static final Map<UUID, Long> LAST_TP =
            TransientState.track(new HashMap<>());

    /**
     * Asks {@code who} to agree to a teleport.
     * Returns the feedback component - null means the request was sent.
     */
    @Nullable
    public static Component requestTeleport(ServerPlayer p, UUID who) {
        GuildState.Guild g = guildOf(p.f_8924_, Identity.uuid(p));
        // The requester needs the TELEPORT perm and a target in the same guild.
        if (g == null || !g.members.containsKey(who)
                || !g.may(Identity.uuid(p), GuildState.Perm.TELEPORT)) {
            return Component.m_237115_("message.elsazo.guild.no_perm");
        }
        ServerPlayer t = Identity.find(p.f_8924_, who);
        if (t == null) return Component.m_237115_("message.elsazo.guild.offline");
        // All refusals are checked before the rate limit, so a refused attempt does not use up the
        // ten-second slot.
        Component no = tpRefusal(p, t);
        if (no != null) return no;
        // At most one ask per requester every 10 seconds.
        if (!mayPing("tp:" + p.m_20148_(), 10_000L)) {
            return Component.m_237115_("message.elsazo.guild.tp_asked");
        }
        // The ask stores the requester's entity UUID and lapses TP_ASK_MS from now.
        ASKS.put(t.m_20148_(), new Ask(p.m_20148_(), System.currentTimeMillis() + TP_ASK_MS));
        String name = p.m_36316_().getName();
        // The clickable buttons carry the requester's name; answer compares that name with the
        // stored ask so a stale button cannot accept a newer ask from someone else.
        MutableComponent yes = Component.m_237110_("message.elsazo.guild.tp_yes", name)
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/guild tpaccept " + name))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237110_("message.elsazo.guild.tp_yes_hover", name))));
        MutableComponent noButton = Component.m_237115_("message.elsazo.guild.tp_no")
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/guild tpdeny " + name)));
        t.m_213846_(GuildPerks.tag(g).m_130946_(" ")
                .m_7220_(Component.m_237110_("message.elsazo.guild.tp_ask", name)
                        .m_130940_(ChatFormatting.AQUA))
                .m_130946_(" ").m_7220_(yes).m_130946_(" ").m_7220_(noButton));
        // Plays a sound for the target so the ask is noticed.
        t.m_6330_(SoundEvents.f_12216_.m_203334_(), SoundSource.PLAYERS, 0.8f, 1.4f);
        p.m_5661_(Component.m_237110_("message.elsazo.guild.tp_sent",
                t.m_36316_().getName()).m_130940_(ChatFormatting.AQUA), true);
        return null;
    }

    /** Why {@code p} cannot teleport to {@code t} right now, or null. Checked
     * on the ask and again on accept. */
    @Nullable
    public static Component tpRefusal(ServerPlayer p, ServerPlayer t) {
        // Re-checks guild ties, because on accept the membership may have changed since the ask.
        if (!sameGuild(p.f_8924_, Identity.uuid(p), Identity.uuid(t))) {
            return Component.m_237115_("message.elsazo.guild.no_perm");
        }
        // The requester's own cooldown is checked first; the remaining time is shown rounded up to
        // minutes.
        long left = tpCooldownLeft(p.f_8924_, Identity.uuid(p));
        if (left > 0) {
            return Component.m_237110_("message.elsazo.guild.tp_cooldown", minutes(left));
        }
        // Travel rules apply to the requester; the target is then checked for combat and place
        // separately.
        Component self = travelRefusal(p);
        if (self != null) return self;
        if (RecallCrystalItem.combatSecondsLeft(t) > 0) {
            return Component.m_237110_("message.elsazo.guild.tp_their_combat",
                    t.m_36316_().getName());
        }
        if (placeRefusal(t)) return Component.m_237115_("message.elsazo.guild.tp_place");
        EmcRegistry registry = EmcRegistry.get(p.f_8924_);
        // Refuses when the target stands in a shielded zone the requester cannot pass.
        CoreRecord zone = registry.zoneContaining(
                t.m_9236_().m_46472_(), t.m_20183_());
        if (zone != null && WardService.isShielded(zone, registry.now())
                && !WardService.passes(zone, Identity.uuid(p))) {
            return Component.m_237115_("message.elsazo.guild.tp_ward");
        }
        return null;
    }

    /** Why the player cannot travel anywhere, or null: combat, carrying the
     * Ultima, the Mega anchor, or the place they are in. */
    @Nullable
    public static Component travelRefusal(ServerPlayer p) {
        // Combat is reported with its remaining seconds.
        int fight = RecallCrystalItem.combatSecondsLeft(p);
        if (fight > 0) return Component.m_237110_("message.elsazo.guild.tp_combat", fight);
        UltimaState u = UltimaState.get(p.f_8924_);
        // Only the player holding the Ultima Stone in their inventory is blocked; the stone in a
        // chest does not count here.
        if (u.exists && u.where == UltimaState.Where.INVENTORY
                && Identity.uuid(p).equals(u.holder)) {
            return Component.m_237115_("message.elsazo.recall.ultima");
        }
        if (MegaService.anchored(p)) {
            return Component.m_237115_("message.elsazo.mega.anchored");
        }
        return placeRefusal(p) ? Component.m_237115_("message.elsazo.guild.tp_place") : null;
    }

    /** Boss realm, mining world, the rift, or jailed. */
    private static boolean placeRefusal(ServerPlayer s) {
        // Checks jail under both the entity UUID and the identity, so a jail entry under either
        // key refuses travel.
        ResourceKey<Level> dim = s.m_9236_().m_46472_();
        return RealmService.isRealm(s.m_9236_())
                || dim.equals(MiningWorld.DIM)
                || dim.equals(RiftService.RIFT)
                || JailService.isJailed(s.m_20148_())
                || JailService.isJailed(Identity.uuid(s));
    }

    /** Answers an ask (the chat click) and, on yes, performs the teleport. */
    public static void answer(ServerPlayer target, String requesterName, boolean yes) {
        // Looks up the ask by the clicking player's entity UUID and the requester among online
        // players by the stored UUID.
        Ask ask = ASKS.get(target.m_20148_());
        ServerPlayer requester = ask == null ? null
                : target.f_8924_.m_6846_().m_11259_(ask.requester());
        // Expired asks, an offline requester or a name that does not match the stored requester
        // all give the same expired message.
        if (ask == null || ask.until() < System.currentTimeMillis() || requester == null
                || !requester.m_36316_().getName().equalsIgnoreCase(requesterName)) {
            target.m_5661_(Component.m_237115_("message.elsazo.guild.tp_expired")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // The ask is removed before either outcome, so one ask can be answered only once.
        ASKS.remove(target.m_20148_());
        if (!yes) {
            requester.m_5661_(Component.m_237110_("message.elsazo.guild.tp_denied",
                    target.m_36316_().getName()).m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Rules are checked again at accept time; on refusal both players see why and no cooldown
        // is started.
        Component no = tpRefusal(requester, target);
        if (no != null) {
            // Things may have changed since the ask.
            requester.m_5661_(no.m_6881_().m_130940_(ChatFormatting.RED), true);
            target.m_5661_(no.m_6881_().m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The cooldown starts before the move and belongs to the requester, not the target.
        recordTeleport(Identity.uuid(requester));
        ServerLevel lvl = target.m_284548_();
        // Moves the requester into the target's level at the target's position and facing.
        requester.m_8999_(lvl, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                target.m_146908_(), target.m_146909_());
        lvl.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.2f);
        lvl.m_8767_(ParticleTypes.f_123760_, target.m_20185_(), target.m_20186_() + 1,
                target.m_20189_(), 40, 0.4, 0.8, 0.4, 0.3);
        requester.m_5661_(Component.m_237110_("message.elsazo.guild.tp_done",
                target.m_36316_().getName()).m_130940_(ChatFormatting.AQUA), true);
    }

    // === guild chat ===

    private static final Set<UUID> GUILD_CHAT =
            TransientState.track(new HashSet<>()); // toggled players

    /** Sends one line to the whole guild. */
    public static void guildChat(ServerPlayer p, Component message) {
        GuildState.Guild g = guildOf(p.f_8924_, Identity.uuid(p));
        // Guildless players get an action-bar notice and nothing is sent.
        if (g == null) {
            p.m_5661_(Component.m_237115_("message.elsazo.guild.not_in")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Line layout: guild tag, the account name in white, a grey colon, then the message in
        // aqua.
        MutableComponent line = GuildPerks.tag(g).m_130946_(" ")
                .m_7220_(Component.m_237113_(p.m_36316_().getName()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(": ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(message.m_6881_().m_130940_(ChatFormatting.AQUA));
        tellGuild(p.f_8924_, g, null, line);
    }

    /** Toggled guild chat diverts the player's chat lines into the guild. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChat(ServerChatEvent event) {
        ServerPlayer p = event.getPlayer();
        // Runs at HIGH priority; a toggled player who has since left their guild falls through to
        // normal public chat.
        if (!GUILD_CHAT.contains(p.m_20148_()) || guildOf(p.f_8924_, Identity.uuid(p)) == null) return;
        // Cancelling stops the public broadcast; the line then goes only to guild members.
        event.setCanceled(true);
        guildChat(p, event.getMessage());
    }

    // === name formatting ===

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        // The server-side check keeps the tag lookup off clients, where no server is present.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.f_8924_ == null) return;
        MutableComponent tag = tag(p.f_8924_, Identity.uuid(p));
        if (tag != null) event.setDisplayname(tag.m_130946_(" ").m_7220_(event.getDisplayname()));
    }

    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.f_8924_ == null) return;
        MutableComponent tag = tag(p.f_8924_, Identity.uuid(p));
        // The tab list uses the plain account name after the tag rather than the existing display
        // name.
        if (tag != null) event.setDisplayName(tag.m_130946_(" ").m_7220_(Component.m_237113_(p.m_36316_().getName())));
    }

    /** Re-applies a player's name components after guild membership changes. */
    static void refreshName(MinecraftServer server, UUID identity) {
        // Only online players are refreshed; an offline player's name is rebuilt at their next
        // login.
        ServerPlayer p = Identity.find(server, identity);
        if (p != null) {
            p.refreshDisplayName();
            p.refreshTabListName();
            // Also sends the player's own guild packet so their client matches the new membership.
            sendSelf(p);
        }
    }

    /** Sends the player their own guild info in one small packet. */
    public static void sendSelf(ServerPlayer p) {
        GuildState.Guild g = guildOf(p.f_8924_, Identity.uuid(p));
        // A guildless player gets an empty name, colour 0, a zero-filled perk array sized to the
        // Perk count and zero recall ticks.
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), g == null
                ? new GuildSelfPacket("", 0, new int[GuildPerks.Perk.values().length], 0)
                : new GuildSelfPacket(g.name, g.color, g.perks.clone(), GuildPerks.recallTicks(p)));
    }

    public static void syncTags(MinecraftServer server) {
        // Sends the tags of all online players to every client, not only the guild concerned.
        EmcNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), tagsPacket(server));
    }

    static GuildTagsPacket tagsPacket(MinecraftServer server) {
        List<GuildTagsPacket.Tag> tags = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            GuildState.Guild g = guildOf(server, Identity.uuid(p));
            if (g != null) {
                // Flair level decides which extras are sent; -1 marks an absent extra. Example:
                // flair 2 sends color2 and emblem with the last flag false; flair 0 sends neither.
                int flair = GuildPerks.level(g, GuildPerks.Perk.FLAIR);
                tags.add(new GuildTagsPacket.Tag(p.m_20148_(), g.name, g.color,
                        flair >= 1 ? g.color2 : -1, flair >= 2 ? g.emblem : -1, flair >= 3));
            }
        }
        return new GuildTagsPacket(tags);
    }

    /** No friendly fire between guild mates; attacks on guards and megas are
     * checked against the raid rules for their owner. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // Only player-caused damage is considered.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (event.getEntity() instanceof ServerPlayer victim) {
            // Player targets: attacks between guild mates are cancelled; a player hitting
            // themselves is left alone.
            if (attacker != victim && sameGuild(victim.f_8924_, Identity.uuid(attacker),
                    Identity.uuid(victim))) {
                event.setCanceled(true);
            }
            // Returns after any player victim, so the guard and mega rules below apply only to
            // non-player entities.
            return;
        }
        // Guards and megas are protected by their owner's ties, so hurting a mate's guard counts
        // as raiding that mate.
        UUID owner = event.getEntity() instanceof GuardEntity ge
                ? ge.ownerId()
                : event.getEntity() instanceof MegaEntity me
                ? me.ownerId() : null;
        if (owner != null && refuseRaid(attacker, owner)) {
            event.setCanceled(true);
        }
    }

    // === stat ticks ===

    private static final Map<String, Long> LAST_KILL =
            TransientState.track(new HashMap<>());

    /** Counts guild PK kills with a no-repeat window per (guild, victim). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at LOWEST priority and skips cancelled events, so deaths prevented by other
        // handlers are not counted.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer victim)
                || !(event.getSource().m_7639_() instanceof ServerPlayer killer) || killer == victim) return;
        MinecraftServer server = killer.f_8924_;
        GuildState.Guild g = guildOf(server, Identity.uuid(killer));
        // Kills by guildless players and kills of a killer's own mates are not counted.
        if (g == null || g.members.containsKey(Identity.uuid(victim))) return;
        long now = System.currentTimeMillis();
        // The key pairs guild and victim. Example: a second kill of the same victim by any member
        // within 30 minutes is ignored; after that it counts again.
        String key = g.id + ">" + Identity.uuid(victim);
        Long last = LAST_KILL.get(key);
        if (last != null && now - last < KILL_REPEAT_MS) return;
        LAST_KILL.put(key, now);
        // Both season and all-time kills rise together; the minute tick resets only seasonKills.
        g.seasonKills++;
        g.allTimeKills++;
        GuildState.get(server).m_77762_();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Recorded on login as well as logout so a returning owner's timestamp is fresh before
            // any claim check.
            seen(p); // an owner must not look long-gone the day they return
            p.refreshDisplayName();
            p.refreshTabListName();
            sendSelf(p);
            syncTags(p.f_8924_);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            seen(p);
            // The chat toggle is per session: logging out switches guild chat off.
            GUILD_CHAT.remove(p.m_20148_());
        }
    }

    private static void seen(ServerPlayer p) {
        GuildState st = GuildState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        GuildState.Guild g = st.of(me);
        if (g != null) {
            // Only members of a guild get a lastSeen stamp.
            g.lastSeen.put(me, System.currentTimeMillis());
            st.m_77762_();
        }
    }

    /** Minute tick: expire stale entries, keep lastSeen fresh, roll the season. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per 1200 server ticks at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % 1200 != 0) return;
        MinecraftServer server = event.getServer();
        GuildState st = GuildState.get(server);
        long now = System.currentTimeMillis();
        // Expiring entries is left to GuildState.expire before the per-player work.
        st.expire(now);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            GuildState.Guild g = st.of(Identity.uuid(p));
            // Online members are stamped every minute, so an owner who stays online never passes
            // the claim window.
            if (g != null) g.lastSeen.put(Identity.uuid(p), now);
        }
        int season = SeasonManager.get(server).seasonNumber();
        // A season number differing from the stored one resets every guild's season kills once and
        // stores the new number.
        if (season != st.season) {
            st.season = season;
            for (GuildState.Guild g : st.all()) g.seasonKills = 0;
        }
        // Drops teleport asks past their end time and kill marks older than the repeat window,
        // keeping both maps bounded.
        ASKS.values().removeIf(a -> a.until() < now);
        LAST_KILL.values().removeIf(t -> now - t > KILL_REPEAT_MS);
        st.m_77762_();
    }

    // === wire ops ===

    public enum Op { REFRESH, CREATE, REQUEST_JOIN, CANCEL_REQUEST, ACCEPT_INVITE, DECLINE_INVITE,
        /**
         * Each constant selects one branch of act.
         */
        INVITE, CANCEL_INVITE, ACCEPT_REQUEST, DECLINE_REQUEST, KICK, SET_RANK, TOGGLE_OPEN,
        SET_COLOR, SET_PERM, TRANSFER, DISBAND, LEAVE, LOCATE, TP_REQUEST, CLAIM,
        DONATE, SET_COLOR2, SET_EMBLEM, SET_BEACON, RECALL_TO }

    /** Serverbound op dispatch (arg meanings depend on the op). */
    public static void act(ServerPlayer p, Op op, UUID target, int value, String text) {
        // Every branch yields null or an error key, so the follow-up below can send the matching
        // view.
        String error = switch (op) {
            case REFRESH -> null;
            case CREATE -> create(p, text, value);
            case REQUEST_JOIN -> requestJoin(p, target);
            // Cancel and decline have no failure case and yield null explicitly.
            case CANCEL_REQUEST -> { cancelRequest(p, target); yield null; }
            case ACCEPT_INVITE -> acceptInvite(p, target);
            case DECLINE_INVITE -> { declineInvite(p, target); yield null; }
            case INVITE -> invite(p, text);
            case CANCEL_INVITE -> cancelInvite(p, target);
            case ACCEPT_REQUEST -> acceptRequest(p, target);
            case DECLINE_REQUEST -> declineRequest(p, target);
            case KICK -> kick(p, target);
            case SET_RANK -> setRank(p, target, GuildState.Rank.of(value));
            case TOGGLE_OPEN -> toggleRequests(p);
            case SET_COLOR -> setColor(p, value);
            // value packs rank << 8 | perm << 1 | on.
            case SET_PERM -> {
                GuildState.Rank r = GuildState.Rank.of(value >> 8 & 0xFF);
                int perm = value >> 1 & 0x7F;
                // A perm index past the enum's end is ignored and yields null, so only the view is
                // refreshed.
                yield perm < GuildState.Perm.values().length
                        ? setPerm(p, r, GuildState.Perm.values()[perm], (value & 1) != 0) : null;
            }
            case TRANSFER -> transfer(p, target);
            case DISBAND -> disband(p);
            case LEAVE -> leave(p);
            case LOCATE -> locate(p, target);
            case TP_REQUEST -> {
                // The screen shows the result itself; no further view below.
                Component no = requestTeleport(p, target);
                sendView(p, false, no != null ? no
                        : Component.m_237115_("gui.elsazo.guild.tp_sent_ok")
                                .m_130940_(ChatFormatting.DARK_GREEN));
                // Yields a non-null value, and the follow-up skips TP_REQUEST, so the teleport
                // result sent above is the only view.
                yield "";
            }
            case CLAIM -> claim(p);
            // Example: value (3 << 16) | 250 means perk 3 and an amount of 250, the amount capped
            // to 16 bits.
            case DONATE -> GuildPerks.donate(p, GuildPerks.Perk.of(value >> 16), value & 0xFFFF);
            case SET_COLOR2 -> GuildPerks.setColor2(p, value);
            case SET_EMBLEM -> GuildPerks.setEmblem(p, value);
            case SET_BEACON -> GuildPerks.setBeacon(p, value);
            case RECALL_TO -> GuildPerks.setRecallTo(p, value);
        };
        // A successful create opens the new guild's screen.
        if (op == Op.CREATE && error == null) {
            sendView(p, true, "");
        } else if (op == Op.INVITE && error == null) {
            sendView(p, false, Component.m_237110_("gui.elsazo.guild.invite_sent", text.trim())
                    .m_130940_(ChatFormatting.DARK_GREEN));
        } else if (op != Op.TP_REQUEST) {
            sendView(p, false, error == null ? "" : error);
        }
    }

    /** Withdraws an outstanding invite. */
    @Nullable
    public static String cancelInvite(ServerPlayer p, UUID who) {
        GuildState st = GuildState.get(p.f_8924_);
        GuildState.Guild g = st.of(Identity.uuid(p));
        // Uses the same INVITE perm as inviting; removing an absent invite still succeeds.
        if (g == null || !g.may(Identity.uuid(p), GuildState.Perm.INVITE)) {
            return "message.elsazo.guild.no_perm";
        }
        g.invites.remove(who);
        g.invitedBy.remove(who);
        st.m_77762_();
        refreshMembers(p.f_8924_, g);
        return null;
    }

    // === cooldowns ===

    /** A completed hop-to starts the requester's teleport cooldown. */
    public static void recordTeleport(UUID identity) {
        // Time is stamped per identity, so every persona has its own cooldown.
        LAST_TP.put(identity, System.currentTimeMillis());
    }

    /** Remaining guild-teleport cooldown in ms (0 = ready). */
    public static long tpCooldownLeft(MinecraftServer server, UUID identity) {
        Long last = LAST_TP.get(identity);
        // The cooldown length comes from the guild's rally perk. Example: rallyMs 300,000 with the
        // last hop 120,000 ms ago leaves 180,000 ms, shown as "3m".
        return last == null ? 0
                : Math.max(0, GuildPerks.rallyMs(guildOf(server, identity))
                        - (System.currentTimeMillis() - last));
    }

    // === served view plumbing ===

    /** Sends the rebuilt view; {@code error} is blank (none), or a key with an
     * optional {@code key|arg} suffix. */
    public static void sendView(ServerPlayer p, boolean open, String error) {
        // Turns the string form into a component through errorOf; an empty string means no error
        // line.
        sendView(p, open, errorOf(error));
    }

    public static void sendView(ServerPlayer p, boolean open, @Nullable Component error) {
        // open 1 asks the client to open the window; 0 only updates an open view.
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                GuildViewPacket.build(p, open ? 1 : 0, error));
    }

    @Nullable
    public static Component errorOf(@Nullable String error) {
        // Null or empty means no error line.
        if (error == null || error.isEmpty()) return null;
        int bar = error.indexOf('|');
        // The split is at the first '|', and at most one argument is passed. Example:
        // "message.elsazo.guild.hop_wait|23m" becomes that key with the argument "23m".
        return bar < 0 ? Component.m_237115_(error)
                : Component.m_237110_(error.substring(0, bar), error.substring(bar + 1));
    }

    /** Membership or looks changed: refresh names, tags and every member's view. */
    static void changed(MinecraftServer server, GuildState.Guild g) {
        // Refreshes each member's name first, then every client's tags, then every online member's
        // view.
        for (UUID m : g.members.keySet()) refreshName(server, m);
        syncTags(server);
        refreshMembers(server, g);
    }

    static void refreshMembers(MinecraftServer server, GuildState.Guild g) {
        // Offline members are skipped; they get the current view when they next open it.
        for (UUID m : g.members.keySet()) {
            ServerPlayer mp = Identity.find(server, m);
            if (mp != null) sendView(mp, false, "");
        }
    }

    static void tellGuild(MinecraftServer server, GuildState.Guild g,
                          @Nullable GuildState.Perm perm, Component msg) {
        for (UUID m : g.members.keySet()) {
            ServerPlayer mp = Identity.find(server, m);
            // With perm null every online member hears the message; otherwise only members whose
            // rank holds that perm.
            if (mp != null && (perm == null || g.may(m, perm))) mp.m_213846_(msg);
        }
    }

    public static String nameOf(MinecraftServer server, UUID identity) {
        // Online identities use Identity.name; offline ones fall back through the leaderboard and
        // then the profile cache.
        if (Identity.find(server, identity) != null) return Identity.name(server, identity);
        // Offline: the leaderboard's known names, then the profile cache.
        String known = Leaderboard.knownName(server, identity);
        if (known != null) return known;
        if (server.m_129927_() != null) {
            Optional<GameProfile> prof = server.m_129927_().m_11002_(identity);
            if (prof.isPresent()) return prof.get().getName();
        }
        // As a last resort the first eight characters of the UUID text, its first hex group, stand
        // in as a name.
        return identity.toString().substring(0, 8);
    }

    /**
     * Name to identity: {@code Name} is the online player's current persona,
     * {@code Name#n} is their persona n. Offline names go through the
     * leaderboard.
     */
    @Nullable
    static UUID resolve(MinecraftServer server, String input) {
        // Blank input resolves to nothing.
        if (input == null || input.isBlank()) return null;
        String name = input.trim();
        int persona = 0;
        int hash = name.indexOf('#');
        // hash > 0 means a lone "#2" is not split. Example: "Alex#2" with Alex online resolves to
        // Alex's persona 2, while "Alex#x" returns null.
        if (hash > 0) {
            try { persona = Integer.parseInt(name.substring(hash + 1)); }
            catch (NumberFormatException e) { return null; }
            name = name.substring(0, hash);
        }
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) {
            // Without a suffix, the online player's current persona is used.
            return persona > 0 ? Identity.persona(online.m_20148_(), persona)
                    : EmcRegistry.get(server).personaOf(online.m_20148_());
        }
        // Offline lookups pass the whole trimmed input, suffix included, to the leaderboard.
        return Leaderboard.findByName(server, input.trim());
    }

    // === leaderboard ranking ===

    /** One guild's standing. {@code ultima} flags possession of the Ultima
     * Stone (its inventory holder OR chest owner in this guild). */
    public record Power(GuildState.Guild guild, double power, long zoneBlocks,
                        BigInteger emc, boolean ultima) {}

    /**
     * Shared by every caller and replaced as a whole on refresh, never edited in place.
     */
    private static List<Power> cachedRanking;
    private static long cachedAt = Long.MIN_VALUE;

    /** Guild power ranking, recomputed at most every 40 ticks. */
    public static List<Power> rankingCached(MinecraftServer server) {
        long now = server.m_129921_();
        // Recomputes on the first call, after 40 ticks or when the tick counter is lower than the
        // stored one.
        if (cachedRanking == null || now - cachedAt >= 40 || now < cachedAt) {
            cachedRanking = ranking(server);
            cachedAt = now;
        }
        return cachedRanking;
    }

    /**
     * Guild power ranking, strongest first: zone area / 100, plus EMC / 1e9,
     * plus 5 per season kill; 1.5x when the guild holds the Ultima Stone or
     * owns the chest keeping it.
     */
    public static List<Power> ranking(MinecraftServer server) {
        EmcRegistry registry = EmcRegistry.get(server);
        UltimaState u = UltimaState.get(server);
        Map<UUID, ServerPlayer> online = new HashMap<>();
        // Online players are indexed by identity so live EMC is used for them and stored EMC for
        // offline members.
        for (ServerPlayer p : server.m_6846_().m_11314_()) online.put(Identity.uuid(p), p);
        List<Power> out = new ArrayList<>();
        for (GuildState.Guild g : GuildState.get(server).all()) {
            long zone = 0;
            BigInteger emc = BigInteger.ZERO;
            for (UUID m : g.members.keySet()) {
                CoreRecord c = registry.getCore(m);
                // Each member's core adds the square of its zone size. Example: sizes 20 and 30
                // give 400 + 900 = 1300 blocks.
                if (c != null) zone += (long) c.zoneSize * c.zoneSize;
                ServerPlayer on = online.get(m);
                emc = emc.add(on != null ? KnowledgeSync.getEmc(on)
                        : Leaderboard.storedEmc(server, m));
            }
            // The Ultima counts when either its inventory holder or its chest owner is a member.
            boolean ultima = u.exists && ((u.holder != null && g.members.containsKey(u.holder))
                    || (u.chestOwner != null && g.members.containsKey(u.chestOwner)));
            // Example: 1300 blocks, 5,000,000,000 EMC and 4 season kills give 13 + 5 + 20 = 38
            // power, or 57 with the Ultima.
            double power = zone / 100.0 + emc.doubleValue() / 1_000_000_000.0
                    + g.seasonKills * 5.0;
            if (ultima) power *= 1.5;
            out.add(new Power(g, power, zone, emc, ultima));
        }
        // Sorts by power, highest first.
        out.sort((a, b) -> Double.compare(b.power(), a.power()));
        return out;
    }

    /** Shows the top ten guilds. */
    public static int top(CommandSourceStack src) {
        List<Power> ranked = rankingCached(src.m_81377_());
        MutableComponent out = Component.m_237115_("message.elsazo.guild.top_title")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        if (ranked.isEmpty()) {
            out.m_130946_("\n").m_7220_(Component.m_237115_("message.elsazo.top.nobody")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Shows at most ten rows, numbered from 1.
        for (int i = 0; i < Math.min(10, ranked.size()); i++) {
            Power pw = ranked.get(i);
            GuildState.Guild g = pw.guild();
            out.m_130946_("\n")
                    .m_7220_(Component.m_237113_((i + 1) + ". ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(GuildPerks.tag(g))
                    .m_7220_(Component.m_237113_(" " + String.format(Locale.US, "%,.0f", pw.power()))
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237110_("message.elsazo.guild.top_row",
                            g.members.size(), String.format(Locale.US, "%,d", pw.zoneBlocks()),
                            WardDefense.shortEmc(
                                    pw.emc().min(BigInteger.valueOf(Long.MAX_VALUE)).longValue()),
                            g.seasonKills, g.allTimeKills)
                            .m_130940_(ChatFormatting.GRAY));
            if (pw.ultima()) {
                out.m_7220_(Component.m_237115_("message.elsazo.guild.top_ultima")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            }
        }
        out.m_130946_("\n").m_7220_(Component.m_237115_("message.elsazo.guild.top_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The listing goes only to the command source.
        src.m_288197_(() -> out, false);
        return 1;
    }

    // === commands ===

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // /guild opens the guild window.
        event.getDispatcher().register(Commands.m_82127_("guild")
                .executes(ctx -> {
                    // A bare /guild opens the window with no error line.
                    sendView(ctx.getSource().m_81375_(), true, "");
                    return 1;
                })
                // The create screen, or the guild window with the reason when
                // the player is already in a guild.
                .then(Commands.m_82127_("create")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            if (guildOf(p.f_8924_, Identity.uuid(p)) != null) {
                                sendView(p, true, "message.elsazo.guild.already_in");
                            } else {
                                // View mode 2 opens the create screen for guildless players.
                                EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                                        GuildViewPacket.build(p, 2, null));
                            }
                            return 1;
                        }))
                .then(Commands.m_82127_("help")
                        .then(Commands.m_82129_("call", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    // The call number must be at least 1; a refusal is shown in
                                    // red and the command returns 0.
                                    Component no = GuildPerks.help(p,
                                            IntegerArgumentType.getInteger(ctx, "call"));
                                    if (no != null) {
                                        p.m_5661_(no.m_6881_()
                                                .m_130940_(ChatFormatting.RED), true);
                                    }
                                    return no == null ? 1 : 0;
                                })))
                .then(Commands.m_82127_("ping")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            String no = GuildPerks.ping(p);
                            if (no != null) {
                                p.m_5661_(Component.m_237115_(no)
                                        .m_130940_(ChatFormatting.RED), true);
                            }
                            return no == null ? 1 : 0;
                        }))
                // Chat-clicked yes/no for a teleport ask.
                .then(Commands.m_82127_("tpaccept")
                        .then(Commands
                                .m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> {
                                    // tpaccept and tpdeny are the targets of the ask's chat
                                    // buttons; answer checks the name against the stored ask.
                                    answer(ctx.getSource().m_81375_(),
                                            StringArgumentType.getString(ctx, "player"), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("tpdeny")
                        .then(Commands
                                .m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> {
                                    answer(ctx.getSource().m_81375_(),
                                            StringArgumentType.getString(ctx, "player"), false);
                                    return 1;
                                }))));
        // Bare /g toggles guild chat; /g <message> sends one line.
        event.getDispatcher().register(Commands.m_82127_("g")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    // A guildless player's toggle is cleared so their chat is never diverted.
                    if (guildOf(p.f_8924_, Identity.uuid(p)) == null) {
                        GUILD_CHAT.remove(p.m_20148_());
                        p.m_5661_(Component.m_237115_("message.elsazo.guild.not_in")
                                .m_130940_(ChatFormatting.RED), true);
                        return 0;
                    }
                    // add returns false when the player was already toggled on, so the second /g
                    // removes them and switches guild chat off.
                    boolean on = GUILD_CHAT.add(p.m_20148_());
                    if (!on) GUILD_CHAT.remove(p.m_20148_());
                    p.m_5661_(Component.m_237115_(on
                            ? "message.elsazo.guild.chat_on" : "message.elsazo.guild.chat_off")
                            .m_130940_(ChatFormatting.AQUA), true);
                    return 1;
                })
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // The greedy argument takes everything after /g as one plain-text
                            // line.
                            guildChat(ctx.getSource().m_81375_(),
                                    Component.m_237113_(StringArgumentType.getString(ctx, "message")));
                            return 1;
                        })));
    }

    /** One name-rule change as an /elsazo guild node. */
    private static LiteralArgumentBuilder<CommandSourceStack> nameRule(String literal,
            Predicate<CommandSourceStack> level,
            BiFunction<GuildState, String, Boolean> change, String what) {
        // Builds one admin subcommand: the word is lower-cased, must be 2 to 16 letters or digits,
        // and is passed with the state to change.
        return Commands.m_82127_(literal).requires(level)
                .then(Commands.m_82129_("text", StringArgumentType.word())
                        .executes(ctx -> {
                            MinecraftServer server = ctx.getSource().m_81377_();
                            GuildState st = GuildState.get(server);
                            String v = StringArgumentType.getString(ctx, "text").toLowerCase(Locale.ROOT);
                            if (v.length() < 2 || v.length() > 16
                                    || !v.chars().allMatch(Character::isLetterOrDigit)) {
                                ctx.getSource().m_81352_(Component.m_237113_("2-16 letters or digits."));
                                return 0;
                            }
                            // change reports whether the set changed; the state is still marked
                            // and audited either way, and the reply says Done or No change.
                            boolean changed = change.apply(st, v);
                            st.m_77762_();
                            EmcRegistry.get(server).audit(ctx.getSource().m_81368_()
                                    + " " + what + " '" + v + "'");
                            // Existing guilds are not renamed, so list the ones
                            // whose names now break the rules.
                            StringBuilder hits = new StringBuilder();
                            // Existing guilds are checked against the new rules and only listed,
                            // never renamed or disbanded.
                            for (GuildState.Guild g : st.all()) {
                                if (st.nameRefusal(g.name) != null) {
                                    hits.append(hits.length() == 0 ? "" : ", ").append(g.name);
                                }
                            }
                            String msg = (changed ? "Done: " : "No change: ") + what + " '" + v + "'."
                                    + (hits.length() > 0
                                    ? " Guilds whose names now break the rules: " + hits
                                    + " (use /elsazo guild rename or disband)." : "");
                            ctx.getSource().m_288197_(() -> Component.m_237113_(msg), true);
                            return 1;
                        }));
    }

    // === admin surface ===

    /** The /elsazo guild admin subtree. */
    public static LiteralArgumentBuilder<CommandSourceStack> adminTree() {
        // Level 3 covers renames, waits and name rules; level 4 is needed for a forced disband.
        Predicate<CommandSourceStack> manage = EmcCommands.level(3);
        Predicate<CommandSourceStack> owner = EmcCommands.level(4);
        return Commands.m_82127_("guild")
                .then(Commands.m_82127_("list").executes(ctx -> {
                    MutableComponent out = Component.m_237113_("Guilds:");
                    for (GuildState.Guild g : GuildState.get(ctx.getSource().m_81377_()).all()) {
                        out.m_130946_("\n  ").m_7220_(GuildPerks.tag(g))
                                .m_130946_(" " + g.members.size() + " members, owner "
                                        + (g.owner() == null ? "?"
                                        : nameOf(ctx.getSource().m_81377_(), g.owner())));
                    }
                    ctx.getSource().m_288197_(() -> out, false);
                    return 1;
                }))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    GuildState.Guild g = GuildState.get(server).byName(
                                            StringArgumentType.getString(ctx, "name"));
                                    if (g == null) { ctx.getSource()
                                            .m_81352_(Component.m_237113_("No such guild.")); return 0; }
                                    MutableComponent out = GuildPerks.tag(g)
                                            .m_130946_(" - kills " + g.seasonKills
                                                    + " this season, " + g.allTimeKills + " all-time, requests "
                                                    + (g.open ? "open" : "closed"));
                                    g.members.forEach((id, r) -> out.m_130946_(
                                            "\n  " + nameOf(server, id) + " (" + r.key() + ")"));
                                    ctx.getSource().m_288197_(() -> out, false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("rename").requires(manage)
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .then(Commands.m_82129_("new", StringArgumentType.word())
                                        .executes(ctx -> {
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            GuildState st = GuildState.get(server);
                                            GuildState.Guild g = st.byName(StringArgumentType.getString(ctx, "name"));
                                            String to = StringArgumentType.getString(ctx, "new");
                                            // The new name must be 2 to 6 characters and not
                                            // taken; it is stored upper-cased.
                                            if (g == null || to.length() < 2 || to.length() > 6
                                                    || st.byName(to) != null) {
                                                ctx.getSource().m_81352_(Component.m_237113_(
                                                        "No such guild, or the new name is taken / not 2-6 characters."));
                                                return 0;
                                            }
                                            String old = g.name;
                                            g.name = to.toUpperCase(Locale.ROOT);
                                            st.m_77762_();
                                            EmcRegistry.get(server).audit(ctx.getSource().m_81368_()
                                                    + " renamed the guild " + old + " to " + g.name);
                                            // changed pushes the new tag to every client and
                                            // refreshes the members' names and views.
                                            changed(server, g);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Renamed " + old + " to " + g.name + "."), true);
                                            return 1;
                                        }))))
                // Clears the no-raid, joining and teleport waits of players.
                .then(Commands.m_82127_("clearwait").requires(manage)
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    int n = 0;
                                    for (GameProfile gp : GameProfileArgument.m_94590_(ctx, "player")) {
                                        // Each selected profile maps to its current persona, whose
                                        // saved waits and teleport stamp are cleared.
                                        UUID id = EmcRegistry.get(server).personaOf(gp.getId());
                                        GuildState.get(server).endWaits(id);
                                        LAST_TP.remove(id);
                                        n++;
                                    }
                                    int done = n;
                                    EmcRegistry.get(server).audit(ctx.getSource().m_81368_()
                                            + " cleared the guild waits of " + done + " player(s)");
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "Cleared the guild waits (no-raid, joining, teleport) of "
                                            + done + " player(s)."), true);
                                    // Returns how many profiles were processed.
                                    return done;
                                })))
                // --- the name rules ---
                .then(Commands.m_82127_("bans").executes(ctx -> {
                    GuildState st = GuildState.get(ctx.getSource().m_81377_());
                    // Prints the three name lists, with "none" for an empty one.
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Banned names: "
                            + (st.bannedNames.isEmpty() ? "none" : String.join(", ", st.bannedNames))
                            + "\nBanned words: "
                            + (st.bannedWords.isEmpty() ? "none" : String.join(", ", st.bannedWords))
                            + "\nAllowed past the filter: "
                            + (st.allowedNames.isEmpty() ? "none" : String.join(", ", st.allowedNames))), false);
                    return 1;
                }))
                .then(nameRule("banname", manage, (st, v) -> st.bannedNames.add(v), "banned the guild name"))
                .then(nameRule("unbanname", manage, (st, v) -> st.bannedNames.remove(v), "unbanned the guild name"))
                .then(nameRule("banword", manage, (st, v) -> st.bannedWords.add(v), "banned the word"))
                .then(nameRule("unbanword", manage, (st, v) -> st.bannedWords.remove(v), "unbanned the word"))
                // Names let past the word filter.
                .then(nameRule("allowname", manage, (st, v) -> st.allowedNames.add(v), "let past the name filter"))
                .then(nameRule("disallowname", manage, (st, v) -> st.allowedNames.remove(v), "took off the allowed list"))
                // Forced disband, owner level only.
                .then(Commands.m_82127_("disband").requires(owner)
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    GuildState st = GuildState.get(server);
                                    GuildState.Guild g = st.byName(StringArgumentType.getString(ctx, "name"));
                                    if (g == null) { ctx.getSource()
                                            .m_81352_(Component.m_237113_("No such guild.")); return 0; }
                                    // Uses the shared disband path, so members still get no-raid
                                    // windows and the owner the hop wait; the audit line marks it
                                    // as an admin action.
                                    doDisband(server, st, g, ctx.getSource().m_81368_() + " (admin)");
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Disbanded."), true);
                                    return 1;
                                })));
    }
}
