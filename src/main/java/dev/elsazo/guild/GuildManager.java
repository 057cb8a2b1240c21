/*
 * Runs the server side of player guilds: founding, joining by request or invite, ranks and
 * per-rank permissions, leaving, kicking, ownership hand-over and claims, and disbanding, along
 * with locating mates, teleport asks, guild chat, name tags, PvP and no-raid shielding, kill
 * counting and a leaderboard. Persistent guild state lives in GuildSavedData. Short-lived state
 * (notice times, pending teleports, teleport times, kill times and chat mode) sits in static
 * collections registered with TrackedCollections. Screen actions enter through handleAction, which
 * calls an action method that returns null or a translation key and then answers the screen
 * through sendResult. Mutations call m_77762_ on the data and then resync clients through
 * refreshGuild or refreshMembers.
 */
package dev.elsazo.guild;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.command.ModCommands;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.core.WardDefense;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.gadget.RecallCrystal;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.guard.GuardJail;
import dev.elsazo.ultima.SoulLedger;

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

/** Guild actions, events and commands. */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class GuildManager {

    public static final int BASE_MEMBER_LIMIT = 15;
    /**
     * Co-owner seat cap. setRank refuses a new co-owner once this many exist, and transferOwner
     * makes the outgoing owner an officer instead of a co-owner when the seats are full.
     */
    public static final int MAX_CO_OWNERS = 2;
    /**
     * Cap on pending invites per guild. sendInvite checks it after the duplicate check and before
     * storing a new invite.
     */
    public static final int MAX_INVITES = 30;
    /**
     * Thirty minutes. A guild scores a kill on the same victim at most once in this window, and
     * onServerTick prunes KILL_TIMES entries older than it.
     */
    public static final long KILL_REWARD_COOLDOWN_MS = 30 * 60_000L;
    public static final long OFFER_EXPIRY_MS = 604800000L;
    /**
     * Forty-five minutes of no-raid that updateNoRaid grants from the moment a player leaves or a
     * guild is disbanded.
     */
    public static final long NO_RAID_MS = 2700000L;
    /**
     * One hour after leaving during which create, requestJoin and acceptInvite refuse the player
     * through hopWaitError. removeMember sets it, and so does disbandGuild for the owner.
     */
    public static final long HOP_WAIT_MS = 3600000L;
    public static final long TELEPORT_COOLDOWN_MS = 300000L;
    public static final long TELEPORT_REQUEST_MS = 60000L;
    /**
     * Fourteen days of owner absence, measured against the owner's lastSeen entry, before canClaim
     * lets another member take over.
     */
    public static final long OWNER_GONE_MS = 1209600000L;
    /**
     * Palette picked by index in create and setColor. An index outside 0 to length - 1 is refused
     * with bad_color, and the chosen entry is stored as the guild colour.
     */
    public static final int[] GUILD_COLORS = {16733525, 16726843, 12986408, 16740419, 16750592, 16758605, 16766287,
            16771899, 16774557, 13491257, 9159498, 5635925, 3046706, 2533018, 49061, 5636095, 5227511, 2733814,
            2001125, 3754411, 6056896, 8280002, 11225020, 13959417, 16733695, 15753874, 15483002, 12364452, 9268835,
            16777215, 11583173, 7901340};

    private GuildManager() {}

    /** The guild the player belongs to, or null. */
    @Nullable
    public static GuildSavedData.Guild findGuild(MinecraftServer server, UUID player) {
        // Reads from the persistent guild data on every call, so the result always reflects the
        // current membership.
        return GuildSavedData.get(server).getGuildOf(player);
    }

    /** True for two different players in the same guild. */
    public static boolean sameGuild(MinecraftServer server, UUID a, UUID b) {
        // Identical ids return false before any lookup, so a player never counts as their own
        // guild mate.
        if (a.equals(b)) return false;
        GuildSavedData.Guild g = findGuild(server, a);
        // Membership of b is tested only against a's guild, so a player without a guild gives
        // false.
        return g != null && g.members.containsKey(b);
    }

    /** No-raid is guild membership plus the protection window kept after leaving. */
    public static boolean isNoRaid(MinecraftServer server, UUID actor, UUID victim) {
        if (sameGuild(server, actor, victim)) return true;
        // Only the actor's own record is read. It lists the ids the actor may not raid and when
        // that ends. A record whose end time is at or before now no longer protects, even while
        // still stored.
        GuildSavedData.RaidProtection rp = GuildSavedData.get(server).raidProtections.get(actor);
        return rp != null && rp.until() > System.currentTimeMillis() && rp.protectedIds().contains(victim);
    }

    /** Shows the no-raid message instead of silently blocking. Returns true when protected. */
    public static boolean checkNoRaid(ServerPlayer actor, UUID victim) {
        MinecraftServer server = actor.f_8924_;
        UUID actorId = dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor);
        // Returns false with no message when there is no protection, so callers cancel the action
        // only on true.
        if (!isNoRaid(server, actorId, victim)) return false;
        if (sameGuild(server, actorId, victim)) {
            actor.m_5661_(Component.m_237115_("message.elsazo.guild.no_raid_mate")
                    .m_130940_(ChatFormatting.RED), true);
        } else {
            // This lookup cannot be null here: isNoRaid was true while the two are not mates,
            // which needs the actor's record to exist, still be running and name the victim.
            // Example: 20 minutes left is 1,200,000 ms, shown as 20m.
            long left = GuildSavedData.get(server).raidProtections.get(actorId).until() - System.currentTimeMillis();
            actor.m_5661_(Component.m_237110_("message.elsazo.guild.no_raid_left",
                    formatMinutes(left)).m_130940_(ChatFormatting.RED), true);
        }
        return true;
    }

    @Nullable
    public static MutableComponent guildTag(MinecraftServer server, UUID player) {
        // Null for players outside any guild, which onNameFormat and onTabName use to leave the
        // name as it is.
        GuildSavedData.Guild g = findGuild(server, player);
        return g == null ? null : GuildFeatures.guildTag(g);
    }

    public static MutableComponent coloredTag(String name, int rgb) {
        // Produces the text "[name]" styled with the given rgb value.
        return Component.m_237113_("[" + name + "]").m_130948_(
                Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)).m_131136_(true));
    }

    static String formatMinutes(long millis) {
        // Rounds up to whole minutes with a floor of one. 3,900,000 ms gives (3,900,000 + 59,999)
        // / 60,000 = 65, printed as 1h 5m. Values of 1 ms, zero or negative all print 1m.
        long minutes = Math.max(1, (millis + 59_999L) / 60_000L);
        if (minutes >= 60) return minutes / 60 + "h " + minutes % 60 + "m";
        return minutes + "m";
    }

    /** Null on success, otherwise a translation key for the founder. */
    @Nullable
    public static String create(ServerPlayer player, String rawName, int colorIndex) {
        MinecraftServer server = player.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        if (data.getGuildOf(uuid) != null) return "message.elsazo.guild.already_in";
        String hopWait = hopWaitError(data, uuid);
        if (hopWait != null) return hopWait;
        // A null raw name becomes empty and is then judged by checkName like any other name.
        String name = rawName == null ? "" : rawName.trim();
        String nameError = data.checkName(name);
        if (nameError != null) return nameError;
        // The clash check uses the trimmed name as typed. The stored name is upper-cased with
        // Locale.ROOT when the guild is created.
        if (data.getGuildByName(name) != null) return "message.elsazo.guild.name_taken";
        if (colorIndex < 0 || colorIndex >= GUILD_COLORS.length) return "message.elsazo.guild.bad_color";
        // The ingot is taken only after every other check has passed, so a refused name, colour or
        // hop wait costs nothing. canBypassCost is tested first, so a bypassing player is never
        // charged.
        if (!canBypassCost(player) && !takeIngot(player)) return "message.elsazo.guild.need_ingot";
        GuildSavedData.Guild g = data.createGuild(name.toUpperCase(Locale.ROOT),
                GUILD_COLORS[colorIndex], uuid, System.currentTimeMillis());
        // Once created, the founding is logged and announced, and refreshGuild pushes the new tag,
        // list entry and screen to clients.
        ZoneManager.get(server).log(player.m_36316_().getName() + " founded the guild " + g.name);
        server.m_6846_().m_240416_(Component.m_237110_("message.elsazo.guild.founded",
                player.m_5446_().m_6881_(), GuildFeatures.guildTag(g)).m_130940_(ChatFormatting.GRAY), false);
        refreshGuild(server, g);
        return null;
    }

    /** Creative players skip the cost only on the dev build. */
    static boolean canBypassCost(ServerPlayer player) {
        // Outside the dev build this is always false, so every founding and recolour costs an
        // ingot there.
        return player.m_150110_().f_35937_ && dev.elsazo.admin.DevBuild.IS_DEV;
    }

    private static boolean takeIngot(ServerPlayer player) {
        // Scans slots from index 0 and removes one item from the first celestium ingot stack it
        // meets, then calls m_6596_ on the inventory. False means no slot held one and nothing
        // changed.
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_150930_(ItemRegistry.celestiumIngot.get())) {
                stack.m_41774_(1);
                inventory.m_6596_();
                return true;
            }
        }
        return false;
    }

    /** Error key while the player still has to wait after leaving a guild. */
    @Nullable
    private static String hopWaitError(GuildSavedData data, UUID player) {
        Long until = data.hopUntil.get(player);
        // No stored time means no wait. A stored time already past gives left <= 0, which also
        // means no wait.
        long left = until == null ? 0 : until - System.currentTimeMillis();
        // parseMessage splits this into a key and one argument, e.g.
        // "message.elsazo.guild.hop_wait|1h 5m".
        return left > 0 ? "message.elsazo.guild.hop_wait|" + formatMinutes(left) : null;
    }

    /** Asks to join an open guild; members who may accept are told. */
    @Nullable
    public static String requestJoin(ServerPlayer player, UUID guildId) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild g = data.getGuild(guildId);
        // Checks run in this order: guild exists, player has no guild, hop wait is over, guild is
        // open, guild is not full. Only the first failure is reported.
        if (g == null) return "message.elsazo.guild.gone";
        if (data.getGuildOf(uuid) != null) return "message.elsazo.guild.already_in";
        String hopWait = hopWaitError(data, uuid);
        if (hopWait != null) return hopWait;
        if (!g.open) return "message.elsazo.guild.closed";
        if (g.members.size() >= GuildFeatures.getMemberLimit(g)) return "message.elsazo.guild.full";
        // A repeated request succeeds silently. It keeps the first timestamp and sends no new
        // notice.
        if (g.requests.containsKey(uuid)) return null;
        g.requests.put(uuid, System.currentTimeMillis());
        data.m_77762_();
        // Members holding ACCEPT are told at most once a minute per applicant and guild pair, so
        // cancelling and re-asking cannot flood them. The request itself is stored either way.
        if (tryAcquireDefault("ask:" + uuid + ">" + g.id)) {
            broadcast(player.f_8924_, g, GuildSavedData.Permission.ACCEPT,
                    Component.m_237110_("message.elsazo.guild.request_in", player.m_5446_().m_6881_())
                            .m_130940_(ChatFormatting.AQUA));
        }
        refreshMembers(player.f_8924_, g);
        return null;
    }

    public static void cancelRequest(ServerPlayer player, UUID guildId) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        GuildSavedData.Guild g = data.getGuild(guildId);
        if (g == null) return;
        // A missing guild or a request that was never there is a silent no-op. The data is marked
        // and screens repainted only when something was actually removed.
        if (g.requests.remove(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player)) != null) {
            data.m_77762_();
            refreshMembers(player.f_8924_, g);
        }
    }

    @Nullable
    public static String acceptRequest(ServerPlayer actor, UUID applicant) {
        GuildSavedData data = GuildSavedData.get(actor.f_8924_);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor));
        // The actor's own guild is used, never one named by the client, so a member can accept
        // only into the guild they belong to.
        if (g == null || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor), GuildSavedData.Permission.ACCEPT)) {
            return "message.elsazo.guild.no_perm";
        }
        // Only applicants with a pending request can be accepted. Capacity and other-guild checks
        // follow in joinGuild.
        if (!g.requests.containsKey(applicant)) return "message.elsazo.guild.gone";
        return joinGuild(actor.f_8924_, data, g, applicant);
    }

    @Nullable
    public static String declineRequest(ServerPlayer actor, UUID applicant) {
        GuildSavedData data = GuildSavedData.get(actor.f_8924_);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor));
        if (g == null || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor), GuildSavedData.Permission.ACCEPT)) {
            return "message.elsazo.guild.no_perm";
        }
        // Removes without checking that a request existed, so the data is marked and screens
        // repainted even when nothing changed.
        g.requests.remove(applicant);
        data.m_77762_();
        refreshMembers(actor.f_8924_, g);
        return null;
    }

    @Nullable
    public static String invite(ServerPlayer actor, String targetName) {
        MinecraftServer server = actor.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor));
        if (g == null || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor), GuildSavedData.Permission.INVITE)) {
            return "message.elsazo.guild.no_perm";
        }
        // Input like "name#2" may resolve to a persona id (see resolvePlayer). An unknown name
        // fails before any guild state changes.
        UUID target = resolvePlayer(server, targetName);
        if (target == null) return "message.elsazo.guild.unknown_player";
        return sendInvite(actor, target);
    }

    /** Invites a player by uuid. */
    @Nullable
    public static String sendInvite(ServerPlayer actor, UUID target) {
        MinecraftServer server = actor.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor));
        // The permission is checked again here because sendInvite is public and can be reached
        // without going through invite.
        if (g == null || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor), GuildSavedData.Permission.INVITE)) {
            return "message.elsazo.guild.no_perm";
        }

        // A target already in a guild is refused, with a separate key when that guild is the
        // actor's own.
        if (data.getGuildOf(target) != null) {
            return g.members.containsKey(target) ? "message.elsazo.guild.already_member" : "message.elsazo.guild.in_other";
        }
        // The order decides which reply the actor sees: a full guild is reported before a
        // duplicate invite, and the invite cap only after both.
        if (g.members.size() >= GuildFeatures.getMemberLimit(g)) return "message.elsazo.guild.full";
        if (g.invites.containsKey(target)) return "message.elsazo.guild.already_invited";
        if (g.invites.size() >= MAX_INVITES) return "message.elsazo.guild.too_many_invites";
        // The invite time and the inviter are stored under the same target key. declineInvite and
        // cancelInvite remove both.
        g.invites.put(target, System.currentTimeMillis());
        g.inviters.put(target, dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor));
        data.m_77762_();
        ServerPlayer targetPlayer = dev.elsazo.data.PlayerIdentity.findPlayer(server, target);
        // An online target gets a clickable hint that runs /guild. This notice is limited to once
        // a minute per guild and target, but the invite is stored even when the notice is held
        // back.
        if (targetPlayer != null && tryAcquireDefault("invite:" + g.id + ">" + target)) {
            targetPlayer.m_213846_(Component.m_237110_("message.elsazo.guild.invited",
                    GuildFeatures.guildTag(g), actor.m_5446_().m_6881_()).m_130940_(ChatFormatting.AQUA)
                    .m_130946_(" ").m_7220_(Component.m_237115_("message.elsazo.guild.open_hint")
                            .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.YELLOW).m_131162_(true)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/guild")))));
        }
        refreshMembers(server, g);
        return null;
    }

    @Nullable
    public static String acceptInvite(ServerPlayer player, UUID guildId) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        GuildSavedData.Guild g = data.getGuild(guildId);
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        // The invite must still exist for this player. The remaining checks match requestJoin,
        // except that the guild's open flag is not looked at.
        if (g == null || !g.invites.containsKey(uuid)) return "message.elsazo.guild.gone";
        if (data.getGuildOf(uuid) != null) return "message.elsazo.guild.already_in";
        String hopWait = hopWaitError(data, uuid);
        if (hopWait != null) return hopWait;
        return joinGuild(player.f_8924_, data, g, uuid);
    }

    public static void declineInvite(ServerPlayer player, UUID guildId) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        GuildSavedData.Guild g = data.getGuild(guildId);
        if (g == null) return;
        // inviters is cleared only when an invite was actually removed, keeping the two maps in
        // step.
        if (g.invites.remove(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player)) != null) {
            g.inviters.remove(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
            data.m_77762_();
            refreshMembers(player.f_8924_, g);
        }
    }

    @Nullable
    private static String joinGuild(MinecraftServer server, GuildSavedData data, GuildSavedData.Guild g, UUID uuid) {
        // Needed because acceptRequest reaches this point without checking the applicant's current
        // guild. The stale request is removed and the data marked.
        if (data.getGuildOf(uuid) != null) {
            // Already in another guild: drop the stale request.
            g.requests.remove(uuid);
            data.m_77762_();
            return "message.elsazo.guild.in_other";
        }
        // The limit comes from GuildFeatures, so it can differ per guild. A full guild leaves the
        // request or invite in place for later.
        if (g.members.size() >= GuildFeatures.getMemberLimit(g)) return "message.elsazo.guild.full";
        // After addMember, every online member is told, the join is logged, and refreshGuild
        // updates tags, the guild list and screens.
        data.addMember(g, uuid, System.currentTimeMillis());
        broadcast(server, g, null,
                Component.m_237110_("message.elsazo.guild.joined", nameOf(server, uuid))
                        .m_130940_(ChatFormatting.GREEN));
        ZoneManager.get(server).log(nameOf(server, uuid) + " joined the guild " + g.name);
        refreshGuild(server, g);
        return null;
    }

    @Nullable
    public static String kick(ServerPlayer actor, UUID target) {
        MinecraftServer server = actor.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        UUID actorUuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor);
        GuildSavedData.Guild g = data.getGuildOf(actorUuid);
        // Self-kicks and unknown targets share the gone key. A member removes themselves through
        // leave instead.
        if (g == null || !g.members.containsKey(target) || target.equals(actorUuid)) return "message.elsazo.guild.gone";
        GuildSavedData.Rank targetRank = g.getRank(target);
        GuildSavedData.Rank actorRank = g.getRank(actorUuid);
        // Higher ordinals mean higher rank here, as in canClaim. The owner may kick anyone. Others
        // need a target strictly below them plus KICK_MEMBERS for a MEMBER target or KICK_OFFICERS
        // for an OFFICER target. No branch covers a CO_OWNER target, so only the owner can kick
        // one. Example: an officer with KICK_MEMBERS can kick a member but not another officer.
        boolean allowed = actorRank == GuildSavedData.Rank.OWNER
                || (targetRank.ordinal() < actorRank.ordinal()
                    && (targetRank == GuildSavedData.Rank.MEMBER && g.hasPermission(actorUuid, GuildSavedData.Permission.KICK_MEMBERS)
                        || targetRank == GuildSavedData.Rank.OFFICER && g.hasPermission(actorUuid, GuildSavedData.Permission.KICK_OFFICERS)));
        // Even an owner actor cannot remove a member who holds OWNER.
        if (!allowed || targetRank == GuildSavedData.Rank.OWNER) return "message.elsazo.guild.no_perm";
        // removeMember runs first, so the kicked player's no-raid window, hop wait, tag and guild
        // data are set before any message goes out. The broadcast that follows no longer reaches
        // them.
        removeMember(server, data, g, target);
        ServerPlayer targetPlayer = dev.elsazo.data.PlayerIdentity.findPlayer(server, target);
        if (targetPlayer != null) {
            targetPlayer.m_213846_(Component.m_237110_("message.elsazo.guild.kicked",
                    GuildFeatures.guildTag(g)).m_130940_(ChatFormatting.RED));
        }
        broadcast(server, g, null,
                Component.m_237110_("message.elsazo.guild.was_kicked", nameOf(server, target), actor.m_5446_().m_6881_())
                        .m_130940_(ChatFormatting.YELLOW));
        return null;
    }

    @Nullable
    public static String leave(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild g = data.getGuildOf(uuid);
        if (g == null) return "message.elsazo.guild.not_in";
        // An owner with other members must hand the guild over first. A lone owner disbands it,
        // and disband's result is returned.
        if (g.getRank(uuid) == GuildSavedData.Rank.OWNER) {
            return g.members.size() > 1 ? "message.elsazo.guild.owner_leave" : disband(player);
        }
        // Ordinary members leave through removeMember, which starts both the no-raid window and
        // the hop wait.
        removeMember(server, data, g, uuid);
        broadcast(server, g, null, Component.m_237110_("message.elsazo.guild.left", player.m_5446_().m_6881_())
                .m_130940_(ChatFormatting.YELLOW));
        player.m_213846_(Component.m_237110_("message.elsazo.guild.you_left", GuildFeatures.guildTag(g))
                .m_130940_(ChatFormatting.GRAY));
        return null;
    }

    private static void removeMember(MinecraftServer server, GuildSavedData data, GuildSavedData.Guild g, UUID uuid) {
        long now = System.currentTimeMillis();
        // updateNoRaid runs before data.removeMember, so the member set still includes the leaver.
        // updateNoRaid strips the leaver's own id again.
        updateNoRaid(data, uuid, g.members.keySet(), now);
        // Every departure starts the hop wait, whatever the reason.
        data.hopUntil.put(uuid, now + HOP_WAIT_MS);
        data.removeMember(g, uuid);
        // refreshPlayer after removal sends the leaver empty guild data. refreshGuild then updates
        // the remaining members and the list.
        refreshPlayer(server, uuid);
        refreshGuild(server, g);
    }

    /** Unions remaining ties so leaving can never drop protection earned against anyone. */
    static void updateNoRaid(GuildSavedData data, UUID uuid, Collection<UUID> members, long now) {
        // The members are copied, so later changes to the guild do not alter the stored set.
        // Example: leaving guild A at minute 0 protects against {B, C} until minute 45. Leaving
        // guild B at minute 10 with mate D gives {B, C, D} until max(55, 45) = 55. A record that
        // already ran out is replaced, not merged.
        Set<UUID> protectedIds = new HashSet<>(members);
        long until = now + NO_RAID_MS;
        GuildSavedData.RaidProtection existing = data.raidProtections.get(uuid);
        if (existing != null && existing.until() > now) {
            protectedIds.addAll(existing.protectedIds());
            until = Math.max(until, existing.until());
        }
        // Both callers pass a collection that contains the player, so their own id is removed
        // here.
        protectedIds.remove(uuid);
        data.raidProtections.put(uuid, new GuildSavedData.RaidProtection(protectedIds, until));
        data.m_77762_();
    }

    @Nullable
    public static String setRank(ServerPlayer actor, UUID target, GuildSavedData.Rank rank) {
        MinecraftServer server = actor.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        UUID actorUuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor);
        GuildSavedData.Guild g = data.getGuildOf(actorUuid);
        // OWNER can never be assigned through setRank. Ownership moves only through transferOwner
        // and claim.
        if (g == null || !g.members.containsKey(target) || target.equals(actorUuid) || rank == GuildSavedData.Rank.OWNER) {
            return "message.elsazo.guild.gone";
        }
        GuildSavedData.Rank actorRank = g.getRank(actorUuid);
        GuildSavedData.Rank targetRank = g.getRank(target);
        // A non-owner needs PROMOTE, may only touch members strictly below them, may only assign a
        // rank strictly below their own, and can never create a co-owner. Example: a co-owner with
        // PROMOTE can make a member an officer but cannot change another co-owner.
        if (actorRank != GuildSavedData.Rank.OWNER) {
            if (!g.hasPermission(actorUuid, GuildSavedData.Permission.PROMOTE)) return "message.elsazo.guild.no_perm";
            if (targetRank.ordinal() >= actorRank.ordinal() || rank.ordinal() >= actorRank.ordinal()
                    || rank == GuildSavedData.Rank.CO_OWNER) return "message.elsazo.guild.no_perm";
        }
        // The seat cap applies only when the target is not already a co-owner, so re-setting an
        // existing co-owner passes even with every seat taken.
        if (rank == GuildSavedData.Rank.CO_OWNER && targetRank != GuildSavedData.Rank.CO_OWNER
                && g.countRank(GuildSavedData.Rank.CO_OWNER) >= MAX_CO_OWNERS) return "message.elsazo.guild.co_full";
        // The new rank is written straight into the members map. The announcement builds its
        // translation from rank.key().
        g.members.put(target, rank);
        data.m_77762_();
        broadcast(server, g, null,
                Component.m_237110_("message.elsazo.guild.rank_set", nameOf(server, target),
                        Component.m_237115_("gui.elsazo.guild.rank." + rank.key())).m_130940_(ChatFormatting.AQUA));
        refreshMembers(server, g);
        return null;
    }

    @Nullable
    public static String transferOwner(ServerPlayer actor, UUID target) {
        MinecraftServer server = actor.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        UUID actorUuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor);
        GuildSavedData.Guild g = data.getGuildOf(actorUuid);
        if (g == null || g.getRank(actorUuid) != GuildSavedData.Rank.OWNER) return "message.elsazo.guild.no_perm";
        if (!g.members.containsKey(target) || target.equals(actorUuid)) return "message.elsazo.guild.gone";
        // The outgoing owner becomes co-owner, or steps down to officer when the co-owner seats are full.
        boolean targetWasCoOwner = g.getRank(target) == GuildSavedData.Rank.CO_OWNER;
        g.members.put(target, GuildSavedData.Rank.OWNER);
        // countRank runs after the target became owner, so a co-owner target frees a seat.
        // Example: with co-owners X and Y, handing to X makes the old owner a co-owner beside Y.
        // Handing to a plain member Z finds two seats taken, so the old owner becomes an officer.
        g.members.put(actorUuid, targetWasCoOwner || g.countRank(GuildSavedData.Rank.CO_OWNER) < MAX_CO_OWNERS
                ? GuildSavedData.Rank.CO_OWNER : GuildSavedData.Rank.OFFICER);
        data.m_77762_();
        broadcast(server, g, null,
                Component.m_237110_("message.elsazo.guild.new_owner", nameOf(server, target))
                        .m_130940_(ChatFormatting.GOLD));
        ZoneManager.get(server).log(actor.m_36316_().getName() + " handed the guild " + g.name
                + " to " + nameOf(server, target));
        refreshMembers(server, g);
        return null;
    }

    /**
     * Claim rule: once the owner has been gone 14 days, a member of the highest rank below owner may
     * take over; an ownerless guild can be claimed by any member.
     */
    public static boolean canClaim(GuildSavedData.Guild g, UUID claimer, long now) {
        UUID owner = g.getOwner();
        // With no owner, any member may claim. The owner and non-members never can.
        if (owner == null || owner.equals(claimer) || !g.members.containsKey(claimer)) {
            return owner == null && g.members.containsKey(claimer);
        }
        // An owner with no lastSeen entry defaults to now and so counts as just seen, which blocks
        // the claim.
        long seen = g.lastSeen.getOrDefault(owner, now);
        if (now - seen < OWNER_GONE_MS) return false;
        // Highest rank held by anyone other than the owner.
        GuildSavedData.Rank best = GuildSavedData.Rank.MEMBER;
        for (var entry : g.members.entrySet()) {
            if (entry.getValue() != GuildSavedData.Rank.OWNER && entry.getValue().ordinal() > best.ordinal()) {
                best = entry.getValue();
            }
        }
        return g.getRank(claimer) == best;
    }

    @Nullable
    public static String claim(ServerPlayer player) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild g = data.getGuildOf(uuid);
        if (g == null || !canClaim(g, uuid, System.currentTimeMillis())) return "message.elsazo.guild.no_perm";
        UUID oldOwner = g.getOwner();
        // The old owner becomes co-owner.
        if (oldOwner != null) g.members.put(oldOwner, GuildSavedData.Rank.CO_OWNER);
        // The claimer becomes owner after the old owner's rank has been overwritten, so only one
        // OWNER entry remains.
        g.members.put(uuid, GuildSavedData.Rank.OWNER);
        data.m_77762_();
        broadcast(player.f_8924_, g, null,
                Component.m_237110_("message.elsazo.guild.claimed", player.m_5446_().m_6881_())
                        .m_130940_(ChatFormatting.GOLD));
        ZoneManager.get(player.f_8924_).log(player.m_36316_().getName()
                + " claimed the guild " + g.name + " (owner gone 14 days)");
        refreshMembers(player.f_8924_, g);
        return null;
    }

    @Nullable
    public static String disband(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        GuildSavedData data = GuildSavedData.get(server);
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild g = data.getGuildOf(uuid);
        // Owner only. leave() also sends a lone owner here.
        if (g == null || g.getRank(uuid) != GuildSavedData.Rank.OWNER) return "message.elsazo.guild.no_perm";
        disbandGuild(server, data, g, player.m_36316_().getName());
        return null;
    }

    /** Disbands a guild by name; false when there is no such guild. */
    public static boolean disbandByName(MinecraftServer server, String name, String actorName) {
        GuildSavedData data = GuildSavedData.get(server);
        // No rank check is made here. The caller decides who may reach this.
        GuildSavedData.Guild g = data.getGuildByName(name);
        if (g == null) return false;
        disbandGuild(server, data, g, actorName);
        return true;
    }

    static void disbandGuild(MinecraftServer server, GuildSavedData data,
                             GuildSavedData.Guild g, String actorName) {
        // The member ids and owner are copied first, so the loops below still have them after
        // data.disband.
        List<UUID> members = new ArrayList<>(g.members.keySet());
        UUID owner = g.getOwner();
        // Announce before the tag disappears along with the guild.
        broadcast(server, g, null, Component.m_237110_("message.elsazo.guild.disbanded",
                GuildFeatures.guildTag(g)).m_130940_(ChatFormatting.RED));
        // Every ex-member keeps no-raid with the entire membership at the moment of disbanding.
        long now = System.currentTimeMillis();
        for (UUID member : members) updateNoRaid(data, member, members, now);
        // Only the owner gets a hop wait on disbanding. The other ex-members can join another
        // guild at once.
        if (owner != null) data.hopUntil.put(owner, now + HOP_WAIT_MS);
        data.disband(g);
        ZoneManager.get(server).log(actorName + " disbanded the guild " + g.name);
        // Each ex-member gets empty guild data and, if online, a repaint of their screen with no
        // message. broadcastGuilds then removes them from every client's list.
        for (UUID member : members) {
            refreshPlayer(server, member);
            ServerPlayer p = dev.elsazo.data.PlayerIdentity.findPlayer(server, member);
            if (p != null) sendResult(p, false, "");
        }
        broadcastGuilds(server);
    }

    @Nullable
    public static String toggleOpen(ServerPlayer player) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        // Gated by the REQUESTS permission rather than by rank. Requests already stored stay when
        // the guild closes.
        if (g == null || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player), GuildSavedData.Permission.REQUESTS)) {
            return "message.elsazo.guild.no_perm";
        }
        g.open = !g.open;
        data.m_77762_();
        refreshMembers(player.f_8924_, g);
        return null;
    }

    @Nullable
    public static String setColor(ServerPlayer player, int colorIndex) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        if (g == null || g.getRank(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player)) != GuildSavedData.Rank.OWNER) {
            return "message.elsazo.guild.no_perm";
        }
        if (colorIndex < 0 || colorIndex >= GUILD_COLORS.length) return "message.elsazo.guild.bad_color";
        // Picking the current colour counts as success and charges nothing.
        if (GUILD_COLORS[colorIndex] == g.color) return null;
        // The cost is charged only after the rank and index checks pass.
        if (!canBypassCost(player) && !takeIngot(player)) return "message.elsazo.guild.need_ingot";
        g.color = GUILD_COLORS[colorIndex];
        data.m_77762_();
        // refreshGuild rather than refreshMembers, because the colour appears in every member's
        // tag and in the guild list.
        refreshGuild(player.f_8924_, g);
        return null;
    }

    @Nullable
    public static String setPermission(ServerPlayer player, GuildSavedData.Rank rank,
                                       GuildSavedData.Permission perm, boolean value) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        // Only the owner can edit permissions, and the OWNER rank's own entry cannot be changed
        // here.
        if (g == null || g.getRank(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player)) != GuildSavedData.Rank.OWNER
                || rank == GuildSavedData.Rank.OWNER) return "message.elsazo.guild.no_perm";
        // A rank with no stored set gets an empty one first, so a grant works for a rank that was
        // never configured.
        EnumSet<GuildSavedData.Permission> set = g.permissions.computeIfAbsent(rank,
                r -> EnumSet.noneOf(GuildSavedData.Permission.class));
        if (value) set.add(perm); else set.remove(perm);
        data.m_77762_();
        refreshMembers(player.f_8924_, g);
        return null;
    }

    @Nullable
    public static String locate(ServerPlayer player, UUID target) {
        GuildSavedData.Guild g = findGuild(player.f_8924_, dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        // The target must be a member of the caller's guild and the caller must hold LOCATE. An
        // offline target gets its own key.
        if (g == null || !g.members.containsKey(target)
                || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player), GuildSavedData.Permission.LOCATE)) {
            return "message.elsazo.guild.no_perm";
        }
        ServerPlayer targetPlayer = dev.elsazo.data.PlayerIdentity.findPlayer(player.f_8924_, target);
        if (targetPlayer == null) return "message.elsazo.guild.offline";
        // The dimension id string goes into the translation key through dimensionName and,
        // unchanged, into the waypoint packet.
        String dim = targetPlayer.m_9236_().m_46472_().m_135782_().toString();
        // Coordinates are floored to whole blocks, so x = -0.5 reports -1.
        MutableComponent msg = Component.m_237110_("message.elsazo.guild.locate",
                targetPlayer.m_36316_().getName(),
                Component.m_237115_("gui.elsazo.guild.dim." + dimensionName(dim)),
                (int) Math.floor(targetPlayer.m_20185_()), (int) Math.floor(targetPlayer.m_20186_()),
                (int) Math.floor(targetPlayer.m_20189_())).m_130940_(ChatFormatting.AQUA);
        // Same dimension also gets the distance and compass direction.
        if (targetPlayer.m_9236_() == player.m_9236_()) {
            // The distance is horizontal only. Example: dx 30, dz -40 gives round(sqrt(900 +
            // 1600)) = 50 blocks, and compassDirection gives ne.
            double dx = targetPlayer.m_20185_() - player.m_20185_();
            double dz = targetPlayer.m_20189_() - player.m_20189_();
            msg.m_130946_(" ").m_7220_(Component.m_237110_("message.elsazo.guild.locate_far",
                    (int) Math.round(Math.sqrt(dx * dx + dz * dz)),
                    Component.m_237115_("gui.elsazo.guild.dir." + compassDirection(dx, dz)))
                    .m_130940_(ChatFormatting.GRAY));
        }
        player.m_213846_(msg);
        // Waypoint for the client.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuildWaypointPacket(targetPlayer.m_36316_().getName(), dim,
                        targetPlayer.m_20185_(), targetPlayer.m_20186_(), targetPlayer.m_20189_(), g.color));
        return null;
    }

    /** Maps a dimension id to the suffix of its translation key. */
    static String dimensionName(String dimension) {
        // Any dimension other than these three shares the other key.
        return switch (dimension) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "other";
        };
    }

    /** Eight-point compass word for a (dx, dz) offset. */
    public static String compassDirection(double dx, double dz) {
        String[] compass = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        // atan2(x, -z): 0° = north (-z), positive = towards east (+x).
        int index = (int) java.lang.Math.floorMod(
                java.lang.Math.round(java.lang.Math.toDegrees(java.lang.Math.atan2(dx, -dz)) / 45.0), 8L);
        return compass[index];
    }

    /**
     * One pending ask: the requester's m_20148_ id and the wall-clock time after which it no
     * longer counts.
     */
    private record TeleportRequest(UUID requester, long expiresAt) {}

    // Last time each notice key fired.
    private static final Map<String, Long> NOTICE_TIMES = TrackedCollections.registerMap(new HashMap<>());

    /**
     * One-minute window used for the join-request and invite notices.
     */
    static boolean tryAcquireDefault(String key) {
        return tryAcquire(key, 60_000L);
    }

    /** False while the key fired less than windowMs ago; otherwise records it and returns true. */
    static boolean tryAcquire(String key, long windowMs) {
        // Example with a 10,000 ms window: a key fired at t = 0 is refused at t = 9,999 and
        // granted at t = 10,000.
        long now = System.currentTimeMillis();
        Long last = NOTICE_TIMES.get(key);
        if (last != null && now - last < windowMs) {
            return false;
        }
        // Cleanup runs only on a granted call once the map holds more than 4096 keys. It drops
        // keys older than one minute, whatever window they were fired with.
        if (NOTICE_TIMES.size() > 4096) {
            NOTICE_TIMES.values().removeIf(t -> now - t > 60_000L);
        }
        // The time is recorded only on success, so refused calls do not extend the window.
        NOTICE_TIMES.put(key, now);
        return true;
    }

    // Pending teleport asks, keyed by the asked player.
    private static final Map<UUID, TeleportRequest> TELEPORT_REQUESTS = TrackedCollections.registerMap(new HashMap<>());
    // When each player last teleported to a guild mate: drives the teleport cooldown.
    private static final Map<UUID, Long> LEAVE_TIMES = TrackedCollections.registerMap(new HashMap<>());

    @Nullable
    public static Component teleportRequest(ServerPlayer requester, UUID target) {
        GuildSavedData.Guild g = findGuild(requester.f_8924_,
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(requester));
        // TELEPORT permission and the target's membership are checked before looking for the
        // target online or for blockers.
        if (g == null || !g.members.containsKey(target)
                || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(requester),
                GuildSavedData.Permission.TELEPORT)) {
            return Component.m_237115_("message.elsazo.guild.no_perm");
        }

        ServerPlayer targetPlayer = dev.elsazo.data.PlayerIdentity.findPlayer(requester.f_8924_, target);
        if (targetPlayer == null) return Component.m_237115_("message.elsazo.guild.offline");
        // Blockers are checked when asking and again in answerTeleport, since either player may
        // move, fight or leave in between.
        Component reason = teleportBlocker(requester, targetPlayer);
        if (reason != null) return reason;
        // At most one ask every 10 seconds per requester.
        if (!tryAcquire("tp:" + requester.m_20148_(), 10_000L)) {
            return Component.m_237115_("message.elsazo.guild.tp_asked");
        }

        // Keyed by the target's m_20148_ id, so a newer ask to the same target replaces any older
        // one. Each ask lasts 60 seconds from now.
        TELEPORT_REQUESTS.put(targetPlayer.m_20148_(),
                new TeleportRequest(requester.m_20148_(), System.currentTimeMillis() + 60_000));
        String requesterName = requester.m_36316_().getName();
        // The buttons run /guild tpaccept or /guild tpdeny with the requester's name, which
        // answerTeleport compares case-insensitively against the stored requester.
        MutableComponent yes = Component.m_237110_("message.elsazo.guild.tp_yes", requesterName)
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/guild tpaccept " + requesterName))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237110_("message.elsazo.guild.tp_yes_hover", requesterName))));
        MutableComponent no = Component.m_237115_("message.elsazo.guild.tp_no")
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/guild tpdeny " + requesterName)));
        targetPlayer.m_213846_(GuildFeatures.guildTag(g).m_130946_(" ").m_7220_(
                Component.m_237110_("message.elsazo.guild.tp_ask", requesterName)
                        .m_130940_(ChatFormatting.AQUA)).m_130946_(" ").m_7220_(yes).m_130946_(" ").m_7220_(no));
        targetPlayer.m_6330_(SoundEvents.f_12216_.m_203334_(),
                SoundSource.PLAYERS, 0.8f, 1.4f);
        requester.m_5661_(Component.m_237110_("message.elsazo.guild.tp_sent",
                targetPlayer.m_36316_().getName()).m_130940_(ChatFormatting.AQUA), true);
        return null;
    }

    @Nullable
    public static Component teleportBlocker(ServerPlayer requester, ServerPlayer targetPlayer) {
        // Membership is checked again here, so an answer given after either player left the guild
        // is refused.
        if (!sameGuild(requester.f_8924_,
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(requester),
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(targetPlayer))) {
            return Component.m_237115_("message.elsazo.guild.no_perm");
        }
        // The requester's cooldown, then the requester's own restrictions.
        long cooldown = teleportCooldownLeft(requester.f_8924_,
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(requester));
        if (cooldown > 0) {
            return Component.m_237110_("message.elsazo.guild.tp_cooldown", formatMinutes(cooldown));
        }
        Component own = teleportBlockReason(requester);
        if (own != null) return own;
        // The target must not be in combat or in a restricted place.
        if (RecallCrystal.getCombatSecondsLeft(targetPlayer) > 0) {
            return Component.m_237110_("message.elsazo.guild.tp_their_combat",
                    targetPlayer.m_36316_().getName());
        }
        if (inRestrictedPlace(targetPlayer)) {
            return Component.m_237115_("message.elsazo.guild.tp_place");
        }
        // A zone whose ward is up and that does not trust the requester blocks the teleport.
        ZoneManager zones = ZoneManager.get(requester.f_8924_);
        // The zone is looked up at the target's dimension and block position, because that is
        // where the requester would land.
        ZoneState zone = zones.getZoneAt(targetPlayer.m_9236_().m_46472_(), targetPlayer.m_20183_());
        if (zone != null && WardGuard.isWardActive(zone, zones.now())
                && !WardGuard.isTrustedBy(zone, dev.elsazo.data.PlayerIdentity.getPlayerUuid(requester))) {
            return Component.m_237115_("message.elsazo.guild.tp_ward");
        }
        return null;
    }

    /** Why this player may not teleport right now, or null. */
    @Nullable
    public static Component teleportBlockReason(ServerPlayer player) {
        // Order of reasons: combat time, then being the holder of an active SoulLedger while it
        // sits in an INVENTORY location, then isNearMoon, then a restricted place.
        int combat = RecallCrystal.getCombatSecondsLeft(player);
        if (combat > 0) {
            return Component.m_237110_("message.elsazo.guild.tp_combat", combat);
        }
        dev.elsazo.ultima.SoulLedger ledger = dev.elsazo.ultima.SoulLedger.load(player.f_8924_);
        if (ledger.active && ledger.where == dev.elsazo.ultima.SoulLedger.SoulLocation.INVENTORY
                && dev.elsazo.data.PlayerIdentity.getPlayerUuid(player).equals(ledger.holder)) {
            return Component.m_237115_("message.elsazo.recall.ultima");
        }
        if (dev.elsazo.stellar.guard.mega.MegaGuardManager.isNearMoon(player)) {
            return Component.m_237115_("message.elsazo.mega.anchored");
        }
        return inRestrictedPlace(player) ? Component.m_237115_("message.elsazo.guild.tp_place") : null;
    }

    private static boolean inRestrictedPlace(ServerPlayer player) {
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        // Jail is checked under both the m_20148_ id and the PlayerIdentity id, since the two may
        // differ (resolvePlayer and clearwait map between them).
        return RealmTeleport.isRealm(player.m_9236_())
                || dimension.equals(dev.elsazo.mining.MiningWorld.DIM)
                || dimension.equals(dev.elsazo.ultima.rift.RiftManager.RIFT_LEVEL_KEY)
                || GuardJail.isJailed(player.m_20148_())
                || GuardJail.isJailed(
                        dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
    }

    public static void answerTeleport(ServerPlayer target, String requesterName, boolean accept) {
        // The request is looked up by the target's m_20148_ id, and the requester is fetched from
        // the online player list by the stored id.
        TeleportRequest request = TELEPORT_REQUESTS.get(target.m_20148_());
        ServerPlayer requester = request == null ? null
                : target.f_8924_.m_6846_().m_11259_(request.requester());
        // Every mismatch (no request, expired, requester offline or a different name) shows the
        // same expired notice and leaves any stored request as it is.
        if (request == null || request.expiresAt() < System.currentTimeMillis() || requester == null
                || !requester.m_36316_().getName().equalsIgnoreCase(requesterName)) {
            target.m_5661_(Component.m_237115_("message.elsazo.guild.tp_expired")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Removed before either branch, so one ask is answered at most once, even if the blocker
        // check below fails.
        TELEPORT_REQUESTS.remove(target.m_20148_());
        if (!accept) {
            requester.m_5661_(Component.m_237110_("message.elsazo.guild.tp_denied",
                    target.m_36316_().getName()).m_130940_(ChatFormatting.RED), true);
            return;
        }

        // Things may have changed since the ask: check everything again.
        Component blocker = teleportBlocker(requester, target);
        if (blocker != null) {
            requester.m_5661_(blocker.m_6881_().m_130940_(ChatFormatting.RED), true);
            target.m_5661_(blocker.m_6881_().m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The cooldown starts only once every check has passed, just before the move.
        markLeft(dev.elsazo.data.PlayerIdentity.getPlayerUuid(requester));

        ServerLevel targetLevel = target.m_284548_();
        // The requester lands on the target's level, position and facing. The sound and particles
        // play at the target's position for everyone nearby.
        requester.m_8999_(targetLevel, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                target.m_146908_(), target.m_146909_());
        targetLevel.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1f, 1.2f);
        targetLevel.m_8767_(ParticleTypes.f_123760_,
                target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 40, 0.4, 0.8, 0.4, 0.3);
        requester.m_5661_(Component.m_237110_("message.elsazo.guild.tp_done",
                target.m_36316_().getName()).m_130940_(ChatFormatting.AQUA), true);
    }

    // Players whose chat goes to their guild; cleared on logout.
    private static final Set<UUID> CHAT_MODE_PLAYERS = TrackedCollections.registerCollection(new HashSet<UUID>());

    public static void sendChat(ServerPlayer sender, Component message) {
        // Players outside a guild get a notice and nothing is sent.
        GuildSavedData.Guild g = findGuild(sender.f_8924_, dev.elsazo.data.PlayerIdentity.getPlayerUuid(sender));
        if (g == null) {
            sender.m_5661_(Component.m_237115_("message.elsazo.guild.not_in")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Sent to every online member with no permission filter, as tag, white name, grey colon
        // and the message in aqua. /g with a message also comes through here.
        broadcast(sender.f_8924_, g, null, GuildFeatures.guildTag(g).m_130946_(" ")
                .m_7220_(Component.m_237113_(sender.m_36316_().getName()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(": ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(message.m_6881_().m_130940_(ChatFormatting.AQUA)));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChat(ServerChatEvent e) {
        ServerPlayer player = e.getPlayer();
        // Only while still in a guild; otherwise chat stays public.
        if (!CHAT_MODE_PLAYERS.contains(player.m_20148_())
                || findGuild(player.f_8924_, dev.elsazo.data.PlayerIdentity.getPlayerUuid(player)) == null) return;
        // Cancelling stops the public broadcast, so the line reaches only guild members.
        e.setCanceled(true);
        sendChat(player, e.getMessage());
    }

    /** Member tag in front of the name in nametags and the tab list. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || player.f_8924_ == null) return;
        MutableComponent tag = guildTag(player.f_8924_,
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        // The tag is put in front of whatever display name the event holds at this point.
        if (tag != null) e.setDisplayname(tag.m_130946_(" ").m_7220_(e.getDisplayname()));
    }

    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || player.f_8924_ == null) return;
        MutableComponent tag = guildTag(player.f_8924_,
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        // Unlike onNameFormat, the tab entry is rebuilt from the profile name, not from the
        // event's current display name.
        if (tag != null) e.setDisplayName(tag.m_130946_(" ").m_7220_(
                Component.m_237113_(player.m_36316_().getName())));
    }

    static void refreshPlayer(MinecraftServer server, UUID uuid) {
        ServerPlayer player = dev.elsazo.data.PlayerIdentity.findPlayer(server, uuid);
        // Offline players are skipped. onLogin sends them the same data when they return.
        if (player != null) {
            player.refreshDisplayName();
            player.refreshTabListName();
            sendGuildData(player);
        }
    }

    /** Sends the player's own guild name, colour and perk levels. */
    public static void sendGuildData(ServerPlayer player) {
        GuildSavedData.Guild g = findGuild(player.f_8924_,
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        // A guildless player gets an empty name, colour 0 and a zero perk array sized to PerkType.
        // A member gets a cloned perk array, so the packet holds its own copy.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), g == null
                ? new GuildPerkPacket("", 0,
                        new int[GuildFeatures.PerkType.values().length], 0)
                : new GuildPerkPacket(g.name, g.color, g.perks.clone(),
                        GuildFeatures.getBeaconDelay(player)));
    }

    public static void broadcastGuilds(MinecraftServer server) {
        // Every connected client receives the full list of online guild members.
        NetworkHandler.CHANNEL.send(PacketDistributor.ALL.noArg(), buildGuildList(server));
    }

    static GuildListPacket buildGuildList(MinecraftServer server) {
        var entries = new ArrayList<GuildListPacket.GuildListEntry>();
        // Only online players appear, keyed by their m_20148_ id.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            GuildSavedData.Guild g = findGuild(server, dev.elsazo.data.PlayerIdentity.getPlayerUuid(p));
            if (g != null) {
                // Flair level gates each extra. Level 1 sends color2, level 2 adds the emblem, and
                // level 3 also sets the last flag. Anything not earned is sent as -1 or false.
                int flair = GuildFeatures.perkLevel(g, GuildFeatures.PerkType.FLAIR);
                entries.add(new GuildListPacket.GuildListEntry(p.m_20148_(), g.name, g.color,
                        flair >= 1 ? g.color2 : -1, flair >= 2 ? g.emblem : -1, flair >= 3));
            }
        }
        return new GuildListPacket(entries);
    }

    /** Guild mates cannot hurt each other; no-raid also shields owned guards. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent e) {
        // Only damage whose source resolves to a player through m_7639_ is considered.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (e.getEntity() instanceof ServerPlayer victim) {
            // Hits between mates are cancelled silently. Self-damage is left alone.
            if (attacker != victim && sameGuild(victim.f_8924_,
                    dev.elsazo.data.PlayerIdentity.getPlayerUuid(attacker),
                    dev.elsazo.data.PlayerIdentity.getPlayerUuid(victim))) e.setCanceled(true);
            return;
        }
        // Guards count as their owner for no-raid.
        UUID owner = e.getEntity() instanceof dev.elsazo.stellar.guard.SentryGolem golem
                ? golem.getOwner()
                : e.getEntity() instanceof dev.elsazo.stellar.guard.mega.MegaBossEntity boss
                        ? boss.getOwner() : null;
        // Guards are shielded only by no-raid, and checkNoRaid tells the attacker why the hit
        // failed.
        if (owner != null && checkNoRaid(attacker, owner)) e.setCanceled(true);
    }

    /**
     * Time of the last rewarded kill for each "guildId>victimId" key. onServerTick prunes it.
     */
    private static final Map<String, Long> KILL_TIMES = TrackedCollections.registerMap(new HashMap<>());

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        // Runs at LOWEST priority and skips deaths another handler cancelled, so only deaths that
        // go through are counted.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer victim)
                || !(e.getSource().m_7639_() instanceof ServerPlayer killer) || killer == victim) return;
        MinecraftServer server = killer.f_8924_;
        GuildSavedData.Guild g = findGuild(server, dev.elsazo.data.PlayerIdentity.getPlayerUuid(killer));
        // Killing a guild mate never counts.
        if (g == null || g.members.containsKey(dev.elsazo.data.PlayerIdentity.getPlayerUuid(victim))) return;
        // Killing the same player counts once per half hour.
        long now = System.currentTimeMillis();
        // The key is per guild, not per killer. Example: a kill at minute 0 counts, a guild mate's
        // kill of the same victim at minute 20 does not, and one at minute 31 counts.
        String key = g.id + ">" + dev.elsazo.data.PlayerIdentity.getPlayerUuid(victim);
        Long last = KILL_TIMES.get(key);
        if (last != null && now - last < KILL_REWARD_COOLDOWN_MS) return;
        KILL_TIMES.put(key, now);
        // Both counters rise together. Only seasonKills is reset, in onServerTick when the season
        // changes.
        g.seasonKills += 1;
        g.allKills += 1;
        GuildSavedData.get(server).m_77762_();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) {
            // lastSeen is stamped first, then the player's name, tab entry and guild data are
            // refreshed.
            updateLastSeen(player);
            player.refreshDisplayName();
            player.refreshTabListName();
            sendGuildData(player);
            // The list goes to every client so others see the newcomer's tag.
            broadcastGuilds(player.f_8924_);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) {
            updateLastSeen(player);
            // Chat mode is dropped on logout, so it starts off at every login.
            CHAT_MODE_PLAYERS.remove(player.m_20148_());
        }
    }

    private static void updateLastSeen(ServerPlayer player) {
        GuildSavedData data = GuildSavedData.get(player.f_8924_);
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        GuildSavedData.Guild g = data.getGuildOf(uuid);
        if (g != null) {
            // Only guild members are stamped. canClaim reads this for the owner.
            g.lastSeen.put(uuid, System.currentTimeMillis());
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs once every 1200 server ticks, at the END phase only.
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 1200 != 0) return;
        MinecraftServer server = e.getServer();
        GuildSavedData data = GuildSavedData.get(server);
        long now = System.currentTimeMillis();
        // Offers are expired first. Then every online member's lastSeen is stamped, so an owner
        // who is online never looks absent to canClaim.
        data.expireOffers(now);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(p));
            if (g != null) g.lastSeen.put(dev.elsazo.data.PlayerIdentity.getPlayerUuid(p), now);
        }
        // New season: reset the season kills.
        int season = dev.elsazo.stats.SeasonManager.get(server).seasonNumber();
        // When the season number changes, all guilds' season kills return to zero at once.
        if (season != data.season) {
            data.season = season;
            for (GuildSavedData.Guild g : data.getGuilds()) g.seasonKills = 0;
        }
        // Expired teleport asks and kill times past the reward window are dropped here, bounding
        // both maps.
        TELEPORT_REQUESTS.values().removeIf(req -> req.expiresAt() < now);
        KILL_TIMES.values().removeIf(t -> now - t > KILL_REWARD_COOLDOWN_MS);
        // The data is marked on every pass, changed or not.
        data.m_77762_();
    }

    public enum GuildAction {
        REFRESH, CREATE, REQUEST_JOIN, CANCEL_REQUEST, ACCEPT_INVITE, DECLINE_INVITE,
        INVITE, CANCEL_INVITE, ACCEPT_REQUEST, DECLINE_REQUEST, KICK,
        SET_RANK, TOGGLE_OPEN, SET_COLOR, SET_PERM, TRANSFER, DISBAND, LEAVE, LOCATE, TP_REQUEST, CLAIM,
        DONATE, SET_COLOR2, SET_EMBLEM, SET_BEACON, RECALL_TO
    }

    /** Server-side entry point for a guild screen action: mutate, then answer the same screen. */
    public static void handleAction(ServerPlayer player, GuildAction action, UUID target, int index, String name) {
        // Each branch yields null for success or a key for the reply. TP_REQUEST yields "" because
        // it answers on its own.
        String error = switch (action) {
            case REFRESH -> null;
            case CREATE -> create(player, name, index);
            case ACCEPT_INVITE -> acceptInvite(player, target);
            case DECLINE_INVITE -> { declineInvite(player, target); yield null; }
            case INVITE -> invite(player, name);
            case CANCEL_INVITE -> cancelInvite(player, target);
            case REQUEST_JOIN -> requestJoin(player, target);
            case CANCEL_REQUEST -> { cancelRequest(player, target); yield null; }
            case ACCEPT_REQUEST -> acceptRequest(player, target);
            case DECLINE_REQUEST -> declineRequest(player, target);
            case KICK -> kick(player, target);
            // The rank comes from Rank.of(index).
            case SET_RANK -> setRank(player, target, GuildSavedData.Rank.of(index));
            case TOGGLE_OPEN -> toggleOpen(player);
            case SET_COLOR -> setColor(player, index);
            case SET_PERM -> {
                // index packs three fields: bits 8 to 15 select the rank, bits 1 to 7 the
                // permission and bit 0 grant or revoke. Example: 519 = (2 << 8) | (3 << 1) | 1
                // gives Rank.of(2), permission 3, grant. A permission number past the enum yields
                // null and changes nothing.
                var rank = GuildSavedData.Rank.of((index >> 8) & 0xFF);
                int flat = (index >> 1) & 0x7F;
                yield flat < GuildSavedData.Permission.values().length
                        ? setPermission(player, rank, GuildSavedData.Permission.values()[flat],
                        (index & 1) != 0) : null;
            }
            case TRANSFER -> transferOwner(player, target);
            case DISBAND -> disband(player);
            case LEAVE -> leave(player);
            case LOCATE -> locate(player, target);
            case CLAIM -> claim(player);
            // The top 16 bits pick the perk type and the low 16 bits the amount. Example: (2 <<
            // 16) | 500 means perk type 2 and amount 500, and the amount cannot exceed 65535.
            case DONATE -> GuildFeatures.buyPerk(player,
                    GuildFeatures.PerkType.fromOrdinal(index >> 16), index & 0xFFFF);
            case SET_COLOR2 -> GuildFeatures.setFlair(player, index);
            case SET_EMBLEM -> GuildFeatures.setBanner(player, index);
            case SET_BEACON -> GuildFeatures.setBeacon(player, index);
            case RECALL_TO -> GuildFeatures.setRecall(player, index);
            case TP_REQUEST -> {
                Component component = teleportRequest(player, target);
                sendResultComponent(player, false, component != null ? component
                        : Component.m_237115_("gui.elsazo.guild.tp_sent_ok").m_130940_(ChatFormatting.DARK_GREEN));
                yield ""; // already answered above
            }
        };
        // A successful CREATE reopens the screen with open set. A successful INVITE gets a custom
        // confirmation. Every other action except TP_REQUEST is answered with its key or an empty
        // message.
        if (action == GuildAction.CREATE && error == null) {
            sendResult(player, true, "");
        } else if (action == GuildAction.INVITE && error == null) {
            // name is non-null here, because invite fails through resolvePlayer when it is null.
            sendResultComponent(player, false, Component.m_237110_("gui.elsazo.guild.invite_sent", name.trim())
                    .m_130940_(ChatFormatting.DARK_GREEN));
        } else if (action != GuildAction.TP_REQUEST) {
            sendResult(player, false, error == null ? "" : error);
        }
    }

    @Nullable
    public static String cancelInvite(ServerPlayer actor, UUID target) {
        GuildSavedData data = GuildSavedData.get(actor.f_8924_);
        GuildSavedData.Guild g = data.getGuildOf(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor));
        // Removes the invite and inviter even when none existed, and still marks the data and
        // repaints screens.
        if (g == null || !g.hasPermission(dev.elsazo.data.PlayerIdentity.getPlayerUuid(actor),
                GuildSavedData.Permission.INVITE)) return "message.elsazo.guild.no_perm";
        g.invites.remove(target);
        g.inviters.remove(target);
        data.m_77762_();
        refreshMembers(actor.f_8924_, g);
        return null;
    }

    public static void markLeft(UUID uuid) {
        // Stamped in answerTeleport just before a successful teleport. clearwait removes the
        // entry.
        LEAVE_TIMES.put(uuid, System.currentTimeMillis());
    }

    /** Milliseconds left before the player may teleport to a guild mate again. */
    public static long teleportCooldownLeft(MinecraftServer server, UUID uuid) {
        Long last = LEAVE_TIMES.get(uuid);
        // The cooldown length comes from GuildFeatures for the player's current guild, which may
        // be null. Example: a 300,000 ms cooldown with the last teleport 120,000 ms ago leaves
        // 180,000 ms, shown as 3m.
        return last == null ? 0L
                : Math.max(0L, GuildFeatures.getRallyCooldown(findGuild(server, uuid))
                        - (System.currentTimeMillis() - last));
    }

    public static void sendResult(ServerPlayer player, boolean open, String message) {
        // An empty key becomes a null component, which repaints the screen with no message.
        sendResultComponent(player, open, parseMessage(message));
    }

    public static void sendResultComponent(ServerPlayer player, boolean open, @Nullable Component message) {
        // open becomes 1 or 0 in the packet. handleCommand's create branch sends 2 through the
        // same forPlayer call.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                GuildPacket.forPlayer(player, open ? 1 : 0, message));
    }

    /** Translation key, optionally followed by '|' and a single argument. */
    @Nullable
    public static Component parseMessage(@Nullable String message) {
        if (message == null || message.isEmpty()) return null;
        // Splits at the first bar only, so any later bars stay inside the single argument.
        int bar = message.indexOf('|');
        return bar < 0 ? Component.m_237115_(message)
                : Component.m_237110_(message.substring(0, bar), message.substring(bar + 1));
    }

    /** Refreshes names and guild data of every member, the guild list and the members' screens. */
    static void refreshGuild(MinecraftServer server, GuildSavedData.Guild g) {
        // Each member gets their own refresh, then the shared list and finally the screens, in
        // that order.
        for (UUID uuid : g.members.keySet()) {
            refreshPlayer(server, uuid);
        }
        broadcastGuilds(server);
        refreshMembers(server, g);
    }

    /** Repaints the guild screen of every online member. */
    static void refreshMembers(MinecraftServer server, GuildSavedData.Guild g) {
        // Offline members are skipped. Each online one gets an empty-message repaint.
        for (UUID uuid : g.members.keySet()) {
            ServerPlayer player = dev.elsazo.data.PlayerIdentity.findPlayer(server, uuid);
            if (player != null) {
                sendResult(player, false, "");
            }
        }
    }

    /** Sends a message to online members, only those with the permission when one is given. */
    static void broadcast(MinecraftServer server, GuildSavedData.Guild g,
                          @Nullable GuildSavedData.Permission permission, Component message) {
        for (UUID uuid : g.members.keySet()) {
            ServerPlayer player = dev.elsazo.data.PlayerIdentity.findPlayer(server, uuid);
            // A null permission reaches every online member. Otherwise hasPermission filters each
            // one.
            if (player != null && (permission == null || g.hasPermission(uuid, permission))) {
                player.m_213846_(message);
            }
        }
    }

    public static String nameOf(MinecraftServer server, UUID uuid) {
        // Fallback chain: live display name, then the leaderboard's stored name, then the server's
        // profile cache.
        if (dev.elsazo.data.PlayerIdentity.findPlayer(server, uuid) != null) {
            return dev.elsazo.data.PlayerIdentity.displayName(server, uuid);
        }
        String name = dev.elsazo.stats.Leaderboard.nameOf(server, uuid);
        if (name != null) {
            return name;
        }
        if (server.m_129927_() != null) {
            Optional<GameProfile> profile = server.m_129927_().m_11002_(uuid);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        // Last resort: the first 8 characters of the uuid text.
        return uuid.toString().substring(0, 8);
    }

    /** Resolves a player name, optionally suffixed with '#' and a slot number. */
    @Nullable
    static UUID resolvePlayer(MinecraftServer server, String name) {
        // Null or blank input resolves to nothing.
        if (name == null || name.isBlank()) {
            return null;
        }
        String trimmed = name.trim();
        int slot = 0;
        int hash = trimmed.indexOf('#');
        // A '#' at position 0 is not a slot marker and stays part of the name. Text after '#' that
        // is not an integer makes the whole lookup fail.
        if (hash > 0) {
            try {
                slot = Integer.parseInt(trimmed.substring(hash + 1));
            } catch (NumberFormatException ex) {
                return null;
            }
            trimmed = trimmed.substring(0, hash);
        }
        ServerPlayer player = server.m_6846_().m_11255_(trimmed);
        // Example: "Alex#2" with Alex online gives personaOf(id, 2). "Alex", "Alex#0" or "Alex#-1"
        // go through resolveId instead.
        if (player != null) {
            // A slot above 0 maps through personaOf; otherwise the entity id goes through
            // resolveId.
            return slot > 0 ? dev.elsazo.data.PlayerIdentity.personaOf(player.m_20148_(), slot)
                    : ZoneManager.get(server).resolveId(player.m_20148_());
        }
        // Offline players are looked up on the leaderboard with the full trimmed input, including
        // any '#' suffix.
        return dev.elsazo.stats.Leaderboard.findId(server, name.trim());
    }

    /**
     * One leaderboard row. power is the sum of squared zone sizes, emc the members' total, and
     * ultima whether the guild holds the active SoulLedger.
     */
    public record GuildRanking(GuildSavedData.Guild guild, double score, long power,
                               BigInteger emc, boolean ultima) {}

    /** Guild leaderboard, rebuilt at most every 40 ticks. */
    private static List<GuildRanking> RANK_CACHE;
    /**
     * The first call always rebuilds because the cache is null.
     */
    private static long RANK_CACHE_TICK = Long.MIN_VALUE;
    public static List<GuildRanking> getRanking(MinecraftServer server) {
        long tick = server.m_129921_();
        // Rebuilds once 40 ticks have passed, or when the tick count has gone backwards since the
        // last build.
        if (RANK_CACHE == null || tick - RANK_CACHE_TICK >= 40 || tick < RANK_CACHE_TICK) {
            RANK_CACHE = computeRanking(server);
            RANK_CACHE_TICK = tick;
        }
        return RANK_CACHE;
    }

    public static List<GuildRanking> computeRanking(MinecraftServer server) {
        ZoneManager zones = ZoneManager.get(server);
        SoulLedger ledger = SoulLedger.load(server);
        Map<UUID, ServerPlayer> online = new HashMap<>();
        // Online players are keyed by PlayerIdentity id, matching the ids stored as guild members.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            online.put(dev.elsazo.data.PlayerIdentity.getPlayerUuid(p), p);
        }
        List<GuildRanking> list = new ArrayList<>();
        for (GuildSavedData.Guild g : GuildSavedData.get(server).getGuilds()) {
            long power = 0;
            BigInteger emc = BigInteger.ZERO;
            for (UUID member : g.members.keySet()) {
                ZoneState z = zones.getZone(member);
                // Each member's own zone adds its size squared. Example: zones of 20 and 10 give
                // 400 + 100 = 500.
                if (z != null) power += (long) z.zoneSize * z.zoneSize;
                ServerPlayer p = online.get(member);
                // Online members use their live EMC. Offline ones use the leaderboard's stored
                // value.
                emc = emc.add(p != null
                        ? dev.elsazo.projecte.EmcKnowledgeManager.getEmc(p)
                        : dev.elsazo.stats.Leaderboard.emcOf(server, member));
            }
            // The bonus applies when the active ledger's holder or chest owner is a member.
            boolean ultima = ledger.active && ((ledger.holder != null && g.members.containsKey(ledger.holder))
                    || (ledger.chestOwner != null && g.members.containsKey(ledger.chestOwner)));
            // Example: power 500, EMC 2,000,000,000 and 3 season kills give 5 + 2 + 15 = 22, which
            // the ultima bonus raises to 33.
            double score = power / 100.0
                    + emc.doubleValue() / 1_000_000_000.0
                    + g.seasonKills * 5.0;
            if (ultima) score *= 1.5;
            list.add(new GuildRanking(g, score, power, emc, ultima));
        }
        // Sorted highest score first. List.sort is stable, so equal scores keep the order of
        // getGuilds.
        list.sort((a, b) -> Double.compare(b.score(), a.score()));
        return list;
    }

    /** Prints the top ten guilds. */
    public static int showTop(CommandSourceStack source) {
        // Uses the cached ranking, so a result may be up to 40 ticks old.
        List<GuildRanking> ranking = GuildManager.getRanking(source.m_81377_());
        MutableComponent out = Component.m_237115_("message.elsazo.guild.top_title")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        if (ranking.isEmpty()) out.m_130946_("\n").m_7220_(Component.m_237115_("message.elsazo.top.nobody")
                .m_130940_(ChatFormatting.DARK_GRAY));
        for (int i = 0; i < Math.min(10, ranking.size()); i++) {
            GuildRanking r = ranking.get(i);
            GuildSavedData.Guild g = r.guild();
            out.m_130946_("\n").m_7220_(Component.m_237113_((i + 1) + ". ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(GuildFeatures.guildTag(g))
                    .m_7220_(Component.m_237113_(String.format(Locale.US, " %,.0f", r.score()))
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237110_("message.elsazo.guild.top_row",
                            g.members.size(), String.format(Locale.US, "%,d", r.power()),
                            WardDefense.formatEmc(r.emc()
                                    .min(BigInteger.valueOf(Long.MAX_VALUE)).longValue()),
                            g.seasonKills, g.allKills)
                            .m_130940_(ChatFormatting.GRAY));
            if (r.ultima()) {
                out.m_7220_(Component.m_237115_("message.elsazo.guild.top_ultima")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            }
        }
        out.m_130946_("\n").m_7220_(Component.m_237115_("message.elsazo.guild.top_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        source.m_288197_(() -> out, false);
        return 1;
    }

    /** Registers /guild and /g. */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("guild")
                .executes(ctx -> {
                    // Bare /guild opens the guild screen with no message.
                    sendResult(ctx.getSource().m_81375_(), true, "");
                    return 1;
                })
                .then(Commands.m_82127_("create").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    if (findGuild(player.f_8924_,
                            dev.elsazo.data.PlayerIdentity.getPlayerUuid(player)) != null) {
                        sendResult(player, true, "message.elsazo.guild.already_in");
                    } else {
                        // A player already in a guild gets the already_in message. Anyone else
                        // gets mode 2 with no message.
                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                GuildPacket.forPlayer(player, 2, null));
                    }
                    return 1;
                }))
                .then(Commands.m_82127_("help")
                        .then(Commands.m_82129_("call", IntegerArgumentType.integer(1)).executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            Component fail = GuildFeatures.answerHorn(player,
                                    IntegerArgumentType.getInteger(ctx, "call"));
                            if (fail != null) {
                                player.m_5661_(fail.m_6881_().m_130940_(ChatFormatting.RED), true);
                            }
                            return fail == null ? 1 : 0;
                        })))
                .then(Commands.m_82127_("ping").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // ping returns a translation key on failure, shown in red, and the command
                    // then returns 0.
                    String fail = GuildFeatures.ping(player);
                    if (fail != null) {
                        player.m_5661_(Component.m_237115_(fail).m_130940_(ChatFormatting.RED), true);
                    }
                    return fail == null ? 1 : 0;
                }))
                .then(Commands.m_82127_("tpaccept")
                        .then(Commands.m_82129_("player", StringArgumentType.word()).executes(ctx -> {
                            // The name is a single word and is matched case-insensitively in
                            // answerTeleport.
                            answerTeleport(ctx.getSource().m_81375_(),
                                    StringArgumentType.getString(ctx, "player"), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("tpdeny")
                        .then(Commands.m_82129_("player", StringArgumentType.word()).executes(ctx -> {
                            answerTeleport(ctx.getSource().m_81375_(),
                                    StringArgumentType.getString(ctx, "player"), false);
                            return 1;
                        }))));

        event.getDispatcher().register(Commands.m_82127_("g")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // Not in a guild: make sure the mode is off.
                    if (findGuild(player.f_8924_,
                            dev.elsazo.data.PlayerIdentity.getPlayerUuid(player)) == null) {
                        CHAT_MODE_PLAYERS.remove(player.m_20148_());
                        player.m_5661_(Component.m_237115_("message.elsazo.guild.not_in")
                                .m_130940_(ChatFormatting.RED), true);
                        return 0;
                    }
                    // add returns false when the player was already in chat mode, so the second
                    // call removes them, making /g a toggle.
                    boolean on = CHAT_MODE_PLAYERS.add(player.m_20148_());
                    if (!on) CHAT_MODE_PLAYERS.remove(player.m_20148_());
                    player.m_5661_(Component.m_237115_(
                            on ? "message.elsazo.guild.chat_on" : "message.elsazo.guild.chat_off")
                            .m_130940_(ChatFormatting.AQUA), true);
                    return 1;
                })
                .then(Commands.m_82129_("message", StringArgumentType.greedyString()).executes(ctx -> {
                    // Sends the text as a literal. sendChat itself rejects players outside a
                    // guild.
                    sendChat(ctx.getSource().m_81375_(),
                            Component.m_237113_(StringArgumentType.getString(ctx, "message")));
                    return 1;
                })));
    }

    /** Builds one moderator command that edits a name list with a single word. */
    private static LiteralArgumentBuilder<CommandSourceStack> banCommand(
            String root, Predicate<CommandSourceStack> level,
            BiFunction<GuildSavedData, String, Boolean> change, String done) {
        // The whole subcommand requires the given level predicate.
        return Commands.m_82127_(root).requires(level)
                .then(Commands.m_82129_("text", StringArgumentType.word()).executes(ctx -> {
                    MinecraftServer server = ctx.getSource().m_81377_();
                    GuildSavedData data = GuildSavedData.get(server);
                    // The word is lower-cased before the check and the change, so list entries are
                    // always lower case.
                    String word = StringArgumentType.getString(ctx, "text").toLowerCase(Locale.ROOT);
                    // Accepts 2 to 16 characters, each a letter or digit. Anything else is refused
                    // before the data is touched.
                    if (word.length() < 2 || word.length() > 16 || !word.chars().allMatch(Character::isLetterOrDigit)) {
                        ctx.getSource().m_81352_(Component.m_237113_("2-16 letters or digits."));
                        return 0;
                    }
                    // The change lambda's boolean picks the Done or No change reply. The data is
                    // marked and the action logged either way.
                    boolean changed = change.apply(data, word);
                    data.m_77762_();
                    ZoneManager.get(server).log(ctx.getSource().m_81368_() + " " + done + " '" + word + "'");
                    // New rules never strand existing guilds: anything now failing is flagged, not removed.
                    StringBuilder flagged = new StringBuilder();
                    // Every guild's name is run through checkName again. Names that now fail are
                    // only listed, and nothing is renamed or removed.
                    for (GuildSavedData.Guild g : data.getGuilds()) {
                        if (data.checkName(g.name) != null) {
                            flagged.append(flagged.isEmpty() ? "" : ", ").append(g.name);
                        }
                    }
                    String reply = (changed ? "Done: " : "No change: ") + done + " '" + word + "'."
                            + (flagged.isEmpty() ? "" : " Guilds whose names now break the rules: " + flagged
                            + " (use /elsazo guild rename or disband).");
                    ctx.getSource().m_288197_(() -> Component.m_237113_(reply), true);
                    return 1;
                }));
    }

    /** /elsazo guild ...: moderator tools, separate from the player-facing /guild root. */
    public static LiteralArgumentBuilder<CommandSourceStack> guildAdminCommand() {
        // rename, clearwait and the word lists are gated by playerLevel(3), and disband by
        // playerLevel(4). list, info and bans carry no extra gate.
        var minister = ModCommands.playerLevel(3);
        // Level 4 is needed only for the admin disband.
        var owner = ModCommands.playerLevel(4);
        return Commands.m_82127_("guild")
                .then(Commands.m_82127_("list").executes(ctx -> {
                    MutableComponent out = Component.m_237113_("Guilds:");
                    // The owner is shown as "?" when the guild has no owner.
                    for (GuildSavedData.Guild g : GuildSavedData.get(ctx.getSource().m_81377_()).getGuilds()) {
                        out.m_130946_("\n  ").m_7220_(GuildFeatures.guildTag(g))
                                .m_130946_(" " + g.members.size() + " members, owner "
                                        + (g.getOwner() == null ? "?" : nameOf(ctx.getSource().m_81377_(), g.getOwner())));
                    }
                    ctx.getSource().m_288197_(() -> out, false);
                    return 1;
                }))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ctx -> {
                            MinecraftServer server = ctx.getSource().m_81377_();
                            GuildSavedData.Guild g = GuildSavedData.get(server)
                                    .getGuildByName(StringArgumentType.getString(ctx, "name"));
                            if (g == null) {
                                ctx.getSource().m_81352_(Component.m_237113_("No such guild."));
                                return 0;
                            }
                            MutableComponent out = GuildFeatures.guildTag(g).m_130946_(" - kills "
                                    + g.seasonKills + " this season, " + g.allKills + " all-time, requests "
                                    + (g.open ? "open" : "closed"));
                            // Each member is listed with their rank key.
                            g.members.forEach((uuid, rank) -> out.m_130946_("\n  " + nameOf(server, uuid)
                                    + " (" + rank.key() + ")"));
                            ctx.getSource().m_288197_(() -> out, false);
                            return 1;
                        })))
                .then(Commands.m_82127_("rename").requires(minister)
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .then(Commands.m_82129_("new", StringArgumentType.word()).executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    GuildSavedData data = GuildSavedData.get(server);
                                    GuildSavedData.Guild g = data.getGuildByName(
                                            StringArgumentType.getString(ctx, "name"));
                                    String fresh = StringArgumentType.getString(ctx, "new");
                                    // The length check and the taken check both use the new name
                                    // as typed. The stored name is then upper-cased.
                                    if (g == null || fresh.length() < 2 || fresh.length() > 6
                                            || data.getGuildByName(fresh) != null) {
                                        ctx.getSource().m_81352_(Component.m_237113_(
                                                "No such guild, or the new name is taken / not 2-6 characters."));
                                        return 0;
                                    }
                                    String old = g.name;
                                    g.name = fresh.toUpperCase(Locale.ROOT);
                                    data.m_77762_();
                                    ZoneManager.get(server).log(ctx.getSource().m_81368_()
                                            + " renamed the guild " + old + " to " + g.name);
                                    // refreshGuild pushes the new tag to members and to the guild
                                    // list.
                                    refreshGuild(server, g);
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("Renamed " + old + " to " + g.name + "."), true);
                                    return 1;
                                }))))
                // Clears the no-raid, joining and teleport waits.
                .then(Commands.m_82127_("clearwait").requires(minister)
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_()).executes(ctx -> {
                            MinecraftServer server = ctx.getSource().m_81377_();
                            int cleared = 0;
                            // For each selected profile, the id is mapped through resolveId, its
                            // stored protection is cleared through clearProtection, and its
                            // teleport time is removed from LEAVE_TIMES.
                            for (var profile : GameProfileArgument.m_94590_(ctx, "player")) {
                                UUID uuid = ZoneManager.get(server).resolveId(profile.getId());
                                GuildSavedData.get(server).clearProtection(uuid);
                                LEAVE_TIMES.remove(uuid);
                                cleared++;
                            }
                            int done = cleared;
                            ZoneManager.get(server).log(ctx.getSource().m_81368_()
                                    + " cleared the guild waits of " + done + " player(s)");
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Cleared the guild waits"
                                    + " (no-raid, joining, teleport) of " + done + " player(s)."), true);
                            // The count of profiles processed becomes the command's result.
                            return done;
                        })))
                .then(Commands.m_82127_("bans").executes(ctx -> {
                    GuildSavedData data = GuildSavedData.get(ctx.getSource().m_81377_());
                    // The three name lists are joined with commas, and an empty list reads as
                    // none.
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Banned names: "
                            + (data.bannedNames.isEmpty() ? "none" : String.join(", ", data.bannedNames))
                            + "\nBanned words: " + (data.bannedWords.isEmpty() ? "none" : String.join(", ", data.bannedWords))
                            + "\nAllowed past the filter: "
                            + (data.allowedNames.isEmpty() ? "none" : String.join(", ", data.allowedNames))), false);
                    return 1;
                }))
                .then(banCommand("banname", minister, (data, word) -> data.bannedNames.add(word), "banned the guild name"))
                .then(banCommand("unbanname", minister, (data, word) -> data.bannedNames.remove(word), "unbanned the guild name"))
                .then(banCommand("banword", minister, (data, word) -> data.bannedWords.add(word), "banned the word"))
                .then(banCommand("unbanword", minister, (data, word) -> data.bannedWords.remove(word), "unbanned the word"))
                .then(banCommand("allowname", minister, (data, word) -> data.allowedNames.add(word), "let past the name filter"))
                .then(banCommand("disallowname", minister, (data, word) -> data.allowedNames.remove(word), "took off the allowed list"))
                .then(Commands.m_82127_("disband").requires(owner)
                        .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ctx -> {
                            MinecraftServer server = ctx.getSource().m_81377_();
                            GuildSavedData data = GuildSavedData.get(server);
                            GuildSavedData.Guild g = data.getGuildByName(StringArgumentType.getString(ctx, "name"));
                            if (g == null) {
                                ctx.getSource().m_81352_(Component.m_237113_("No such guild."));
                                return 0;
                            }
                            // The admin's source name, marked (admin), is recorded in the disband
                            // log. Members are notified and their data updated exactly as in an
                            // owner's disband.
                            disbandGuild(server, data, g, ctx.getSource().m_81368_() + " (admin)");
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Disbanded."), true);
                            return 1;
                        })));
    }
}
