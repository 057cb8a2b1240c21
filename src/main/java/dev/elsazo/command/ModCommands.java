/*
 * Builds the /elsazo command tree when Forge fires its command-registration event and hands it to
 * the server's Brigadier dispatcher. The root needs level 2, and single subtrees add level 3 or 4
 * checks through playerLevel. The dev-only nodes are attached to the same root builder before it
 * is registered. Each executes lambda resolves its arguments and calls a private handler. The
 * handlers read or change server-wide state held by ZoneManager, SoulLedger, RiftData,
 * BloodMoonEvent and SeasonManager, reply to the source, and write most state-changing actions to
 * the ZoneManager audit log. Most handlers return 1 when they act and 0 when they refuse, while
 * freeSouls and fakesouls return the number of souls they handled.
 */
package dev.elsazo.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.admin.DevBuild;
import dev.elsazo.backpack.BackpackManager;
import dev.elsazo.book.BookManager;
import dev.elsazo.boss.BossCommands;
import dev.elsazo.core.CoreActions;
import dev.elsazo.core.ZoneMapSync;
import dev.elsazo.data.ChestLocation;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneState;
import dev.elsazo.event.BloodMoonEvent;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.power.PowerZoneHandler;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.projecte.LearnHelper;
import dev.elsazo.registry.EntityRegistry;
import dev.elsazo.stats.SeasonManager;
import dev.elsazo.stellar.TeleportUtil;
import dev.elsazo.stellar.DummyEntity;
import dev.elsazo.ultima.UltimaManager;
import dev.elsazo.ultima.UltimaScythe;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.rift.RiftData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The /elsazo command tree.
 *
 * Permission levels:
 *   OWNER  (4) - core wipe, book revocation, cleaning switch, mining world reset, ULTIMA removal and freeing, season end
 *   ADMIN  (3) - audit log, resync, blood moon control
 *   GM     (2) - needed for the /elsazo root
 *
 * The dev-only commands (persona switching and the like) are registered only when {@link DevBuild#IS_DEV} is set.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ModCommands {

    /**
     * These levels are passed to playerLevel. A requires check on a node hides that node and its
     * whole subtree from any source below the level, so a level-4 child under the level-2 root
     * needs both checks to pass.
     */
    public static final int GM_LEVEL = 2;
    public static final int ADMIN_LEVEL = 3;
    public static final int OWNER_LEVEL = 4;

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private ModCommands() {
    }

    /**
     * The Mod.EventBusSubscriber annotation makes Forge call this once for each dispatcher build.
     * Every node, dev-only ones included, must be attached to root before the register call at the
     * end, because register builds the tree from the builder as it stands at that moment.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // The me and bare limits forms look up the caller through PlayerIdentity.getPlayerUuid,
        // which depends on the active persona. The player-argument forms use the raw profile id
        // from playerUuid instead. For a source that is not a player, m_81375_ throws
        // CommandSyntaxException, which Brigadier reports as a command error. The audit default of
        // 20 and the 1 to 200 range bound how much of the log is printed.
        var root = Commands.m_82127_("elsazo").requires(playerLevel(GM_LEVEL))
                .then(GuildManager.guildAdminCommand())
                // Registry and limits lookups
                .then(Commands.m_82127_("me").executes(ctx ->
                        showPlayerRegistry(ctx.getSource(), PlayerIdentity.getPlayerUuid(ctx.getSource().m_81375_()))))
                .then(Commands.m_82127_("registry")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> showPlayerRegistry(ctx.getSource(), playerUuid(ctx)))))

                .then(Commands.m_82127_("limits")
                        .executes(ctx -> showLimits(ctx.getSource(), PlayerIdentity.getPlayerUuid(ctx.getSource().m_81375_())))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> showLimits(ctx.getSource(), playerUuid(ctx)))))

                // Admins
                .then(Commands.m_82127_("audit").requires(playerLevel(ADMIN_LEVEL))
                        .executes(ctx -> showAuditLines(ctx.getSource(), 20))
                        .then(Commands.m_82129_("lines", IntegerArgumentType.integer(1, 200))
                                .executes(ctx -> showAuditLines(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "lines")))))
                .then(Commands.m_82127_("sync").requires(playerLevel(ADMIN_LEVEL))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> resyncKnowledge(ctx.getSource(), playerUuid(ctx)))))

                // Owners only
                .then(Commands.m_82127_("core").requires(playerLevel(OWNER_LEVEL))
                        .then(Commands.m_82127_("wipe")
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> wipeCore(ctx.getSource(), playerUuid(ctx))))))
                .then(Commands.m_82127_("book").requires(playerLevel(OWNER_LEVEL))
                        .then(Commands.m_82127_("revoke")
                                .then(Commands.m_82129_("uuid", StringArgumentType.string())
                                        .executes(ctx -> revokeBook(ctx.getSource(), StringArgumentType.getString(ctx, "uuid"))))))

                .then(Commands.m_82127_("cleaning").requires(playerLevel(OWNER_LEVEL))
                        .executes(ctx -> setCleaning(ctx.getSource(), null))
                        .then(Commands.m_82127_("on").executes(ctx -> setCleaning(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setCleaning(ctx.getSource(), false))))

                // The Mining World reset, only from creative mode
                .then(Commands.m_82127_("miningworld").requires(playerLevel(OWNER_LEVEL))
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> {
                                    // The reset runs only when this check on the executing player
                                    // passes. Otherwise the command stops with the creative-mode
                                    // message and result 0, and nothing is scheduled.
                                    if (!ctx.getSource().m_81375_().m_7500_()) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Switch to creative mode to reset the Mining World."));
                                        return 0;
                                    }
                                    // scheduleReset returns how many players it moved out. The
                                    // count is only shown in the reply, which carries true, as the
                                    // other state-changing commands here do.
                                    int moved = MiningWorld.scheduleReset(ctx.getSource().m_81377_());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Mining World reset: "
                                            + moved + " player(s) sent back, nobody can go in, and it is wiped fresh when the server next starts."), true);
                                    return 1;
                                })))

                // Find the nearest high ground for Stellarite.
                .then(Commands.m_82127_("stellarite")
                        .then(Commands.m_82127_("find")
                                .executes(ctx -> {
                                    // This subcommand has no requires of its own, so any source
                                    // that passes the level-2 root can run it.
                                    var player = ctx.getSource().m_81375_();
                                    // Any dimension other than the one the message names is turned
                                    // away here, before the search starts.
                                    if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Stellarite only grows in the Overworld."));
                                        return 0;
                                    }
                                    // The 3000 passed here is the search limit that the error
                                    // message quotes. A null result is the only case reported as
                                    // "not found".
                                    BlockPos summit = TeleportUtil.findNearestOceanFloor(player.m_284548_(), player.m_20183_(), 3000);
                                    if (summit == null) {
                                        ctx.getSource().m_81352_(Component.m_237113_("No mountain top high enough within 3000 blocks."));
                                        return 0;
                                    }
                                    // The third argument to createTeleportLink is the height the
                                    // link uses. Here it is the found Y plus 2, so the link points
                                    // just above the block instead of into it. The false flag
                                    // keeps this read-only reply private to the caller.
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("High ground for Stellarite: ")
                                            .m_130940_(ChatFormatting.GOLD)
                                            .m_7220_(TeleportUtil.createTeleportLink(summit, player.m_20183_(), summit.m_123342_() + 2))
                                            .m_7220_(Component.m_237113_("\nIt sits 1-3 blocks under the rock surface between Y 130 and 155 - most chunks up there have a vein (in land generated from now on).")
                                                    .m_130940_(ChatFormatting.GRAY)), false);
                                    return 1;
                                })))

                // The Blood Moon: anyone may look, admins control it.
                .then(Commands.m_82127_("bloodmoon")
                        .executes(ctx -> bloodMoonCommand(ctx.getSource(), "info", 0))
                        .then(Commands.m_82127_("start").requires(playerLevel(ADMIN_LEVEL))
                                .executes(ctx -> bloodMoonCommand(ctx.getSource(), "start", 0)))
                        .then(Commands.m_82127_("stop").requires(playerLevel(ADMIN_LEVEL))
                                .executes(ctx -> bloodMoonCommand(ctx.getSource(), "stop", 0)))
                        .then(Commands.m_82127_("next").requires(playerLevel(ADMIN_LEVEL))
                                .then(Commands.m_82129_("nights", IntegerArgumentType.integer(0, 1000))
                                        .executes(ctx -> bloodMoonCommand(ctx.getSource(), "next", IntegerArgumentType.getInteger(ctx, "nights"))))))

                // ULTIMA: info for everyone, remove and free for owners.
                .then(Commands.m_82127_("ultima")
                        .executes(ctx -> ultimaInfo(ctx.getSource()))
                        .then(Commands.m_82127_("info")
                                .executes(ctx -> ultimaInfo(ctx.getSource())))
                        .then(Commands.m_82127_("remove").requires(playerLevel(OWNER_LEVEL))
                                .executes(ctx -> removeUltima(ctx.getSource())))
                        .then(Commands.m_82127_("free").requires(playerLevel(OWNER_LEVEL))
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> freeSouls(ctx.getSource(), playerUuid(ctx))))))

                // Season info; ending it early is owner-only
                .then(Commands.m_82127_("season")
                        .executes(ctx -> seasonInfo(ctx.getSource()))
                        .then(Commands.m_82127_("info").executes(ctx -> seasonInfo(ctx.getSource())))
                        .then(Commands.m_82127_("end").requires(playerLevel(OWNER_LEVEL))
                                .executes(ctx -> {
                                    // endSeason returns the collection of champions. Only its size
                                    // is used, in the audit line that names who ended the season.
                                    // This handler sends no chat reply.
                                    var champions = SeasonManager.endSeason(ctx.getSource().m_81377_());
                                    ZoneManager.get(ctx.getSource().m_81377_())
                                            .log(ctx.getSource().m_81368_() + " ended the season early (" + champions.size() + " champions)");
                                    return 1;
                                })))

                .then(BossCommands.tree(DevBuild.IS_DEV));

        // The dev nodes get no requires of their own, so they are gated only by the root's level
        // 2. The stellarite and ultima literals added below share names with nodes already under
        // root. Brigadier merges a same-named child into the existing node, so scan joins find,
        // and cooldown and fakesouls join info, remove and free. The cooldown seconds argument
        // becomes ticks at 20 per second. For example, 90 s becomes 1800 ticks, and the maximum of
        // 86400 s becomes 1,728,000 ticks.
        if (DevBuild.IS_DEV) {
            root.then(Commands.m_82127_("persona")
                    .executes(ctx -> switchPersona(ctx.getSource(), -1))
                    .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 9))
                            .executes(ctx -> switchPersona(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "n")))));
            // /elsazo dummy [hp]: spawn a Training Dummy 3 blocks ahead.
            root.then(Commands.m_82127_("dummy")
                    .executes(ctx -> spawnOrClearDummies(ctx.getSource(), 20, false))
                    .then(Commands.m_82127_("clear").executes(ctx -> spawnOrClearDummies(ctx.getSource(), 0, true)))
                    .then(Commands.m_82127_("dress").executes(ctx -> dressDummy(ctx.getSource())))
                    .then(Commands.m_82129_("hp", IntegerArgumentType.integer(1, 10000))
                            .executes(ctx -> spawnOrClearDummies(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "hp"), false))));
            // /elsazo cooldown [seconds]: sets every weapon cooldown at once;
            // reset goes back to each weapon's own (Nova 2m, Eclipse 5m, Singularity 8m).
            root.then(Commands.m_82127_("cooldown")
                    .executes(ctx -> weaponCooldown(ctx.getSource(), null))
                    .then(Commands.m_82127_("reset")
                            .executes(ctx -> weaponCooldown(ctx.getSource(), -1L)))
                    .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 86400))
                            .executes(ctx -> weaponCooldown(ctx.getSource(),
                                    20L * IntegerArgumentType.getInteger(ctx, "seconds")))));
            // /elsazo zones: show or hide the zone overlay.
            root.then(Commands.m_82127_("zones")
                    .executes(ctx -> setZoneOverlay(ctx.getSource(), true))
                    .then(Commands.m_82127_("show").executes(ctx -> setZoneOverlay(ctx.getSource(), true)))
                    .then(Commands.m_82127_("hide").executes(ctx -> setZoneOverlay(ctx.getSource(), false))));
            // The scan search limit is 8, and its error message reads this as chunks of loaded
            // land. find, by contrast, searches up to 3000 blocks.
            root.then(Commands.m_82127_("stellarite")
                    .then(Commands.m_82127_("scan").executes(ctx -> {
                        var player = ctx.getSource().m_81375_();
                        // A null result means no ore was found. In that case the reply is an error
                        // with result 0, and no link is built.
                        BlockPos found = TeleportUtil.findNearestCelestiumBlock(
                                player.m_284548_(), player.m_20183_(), 8);
                        if (found == null) {
                            ctx.getSource().m_81352_(Component.m_237113_(
                                    "No Stellarite Ore in the loaded land within 8 chunks."));
                            return 0;
                        }
                        // The link height comes from the heightmap at the ore's x and z, so the
                        // link lands on the surface above the ore rather than at the ore's own Y.
                        ctx.getSource().m_288197_(() -> Component.m_237113_("Stellarite Ore at ")
                                .m_130940_(ChatFormatting.LIGHT_PURPLE)
                                .m_7220_(TeleportUtil.createTeleportLink(found,
                                        player.m_20183_(),
                                        player.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                                found.m_123341_(), found.m_123343_()))), false);
                        return 1;
                    })));
            // /elsazo backpack test - your backpack comes out where you stand,
            // as if you had logged out; /elsazo backpack return is logging back in.
            root.then(Commands.m_82127_("backpack")
                    .then(Commands.m_82127_("test").executes(ctx -> {
                        // storeOnLogout reports whether anything was stored. The result, 1 or 0,
                        // and the reply text both follow that flag.
                        boolean had = BackpackManager.storeOnLogout(ctx.getSource().m_81375_());
                        ctx.getSource().m_288197_(() -> Component.m_237113_(had
                                ? "Your gear is in a backpack where you stand, as if you had logged out. /elsazo backpack return takes it back."
                                : "You carry nothing: no backpack."), false);
                        return had ? 1 : 0;
                    }))
                    .then(Commands.m_82127_("return").executes(ctx -> {
                        // restoreOnLogin reports whether there was a backpack to take back. It
                        // returns false when nothing was stored, and the reply and result follow
                        // that.
                        boolean back = BackpackManager.restoreOnLogin(ctx.getSource().m_81375_());
                        ctx.getSource().m_288197_(() -> Component.m_237113_(back
                                ? "Backpack taken back, as if you had logged in." : "You have no backpack."), false);
                        return back ? 1 : 0;
                    })));
            // /elsazo ultima cooldown reset - scythe abilities AND the Rift.
            // fakesouls - adds test souls to the vault.
            root.then(Commands.m_82127_("ultima")
                    .then(Commands.m_82127_("cooldown").then(Commands.m_82127_("reset")
                            .executes(ctx -> resetUltimaCooldowns(ctx.getSource()))))
                    .then(Commands.m_82127_("fakesouls")
                            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 1000))
                                    .executes(ctx -> {
                                        // spawnFakeSouls receives the count argument (1 to 1000)
                                        // and the caller's name. The number it reports is both
                                        // shown and returned as the command result, so the result
                                        // can be smaller than the count asked for.
                                        int made = UltimaScythe.spawnFakeSouls(
                                                ctx.getSource().m_81377_(),
                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                ctx.getSource().m_81368_());
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                "Added " + made + " fake souls to the vault."), true);
                                        return made;
                                    }))));
        }

        // The root builder is registered only after all of its children, including the dev ones,
        // have been attached.
        event.getDispatcher().register(root);
    }

    /**
     * The level check is left to the source itself. The returned predicate is what each requires
     * call receives, and the dispatcher evaluates it whenever it decides whether a source may see
     * or run a node.
     */
    public static Predicate<CommandSourceStack> playerLevel(int level) {
        return source -> source.m_6761_(level);
    }

    /**
     * The selector may resolve to several profiles. Only the first one the iterator yields is
     * used, and the rest are ignored. The id taken is the profile's own id, with no persona
     * mapping through PlayerIdentity.
     */
    private static UUID playerUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return GameProfileArgument.m_94590_(ctx, "player").iterator().next().getId();
    }

    /**
     * Replies are sent as separate chat lines: the core, then EMC, then one line per chest, then a
     * claim count and one indented line per claim. A player with nothing registered still gets the
     * core "none" line, the EMC line and "0 claimed Books:". The result is always 1.
     */
    private static int showPlayerRegistry(CommandSourceStack source, UUID uuid) {
        ZoneManager zones = ZoneManager.get(source.m_81377_());
        ZoneState core = zones.getZone(uuid);

        // When the player has a core, the line shows its position and zone size. " STARVING" is
        // added only when isStarving is true.
        source.m_288197_(() -> Component.m_237113_("Core: " + (core == null
                ? "none"
                : core.pos + " zone " + core.zoneSize + (core.isStarving() ? " STARVING" : ""))), false);
        source.m_288197_(() -> Component.m_237113_("EMC: " + EmcKnowledgeManager.getEmcOf(source.m_81377_(), uuid)), false);

        for (ChestLocation chest : zones.chestsOf(uuid)) {
            // Each chest line names the tier key and index from chest.key and the chest position.
            // The chest variable is a fresh loop variable each pass, which is why the lambda can
            // capture it.
            source.m_288197_(() -> Component.m_237113_("Chest " + chest.key.tier().m_7912_()
                    + " #" + chest.key.index() + " at " + chest.pos), false);
        }

        List<ClaimEntry> claims = zones.claimsOf(uuid);
        source.m_288197_(() -> Component.m_237113_(claims.size() + " claimed Books:"), false);
        for (ClaimEntry claim : claims) {
            source.m_288197_(() -> Component.m_237113_("  " + claim.claimId + " " + claim.item + " in " + claim.home), false);
        }

        return 1;
    }

    /**
     * The lookup goes through the same getZone used by the registry view. With no core the command
     * stops with result 0 before CoreActions is called. The reason string passed on names the
     * command source.
     */
    private static int wipeCore(CommandSourceStack source, UUID uuid) {
        ZoneManager zones = ZoneManager.get(source.m_81377_());
        ZoneState core = zones.getZone(uuid);
        if (core == null) {
            source.m_81352_(Component.m_237113_("No Core for that player."));
            return 0;
        }
        CoreActions.wipeCore(source.m_81377_(), core, "admin command by " + source.m_81368_());
        source.m_288197_(() -> Component.m_237113_("Wiped."), true);
        return 1;
    }

    /**
     * Revokes a single Book by its row key.
     */
    private static int revokeBook(CommandSourceStack source, String rowKey) {
        // The argument is a free string, so it is parsed here. A malformed value raises
        // IllegalArgumentException and ends the command with "Not a UUID." and result 0.
        ZoneManager zones = ZoneManager.get(source.m_81377_());
        UUID key;
        try {
            key = UUID.fromString(rowKey);
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("Not a UUID."));
            return 0;
        }
        // The parsed key is looked up as a claim row. It is not treated as a player id, so passing
        // a player's UUID finds nothing unless a row happens to share it.
        ClaimEntry claim = zones.claimEntry(key);
        if (claim == null) {
            source.m_81352_(Component.m_237113_("No such row."));
            return 0;
        }
        // The claim is unlearned first, and the revocation is logged only after that. The reply
        // then names the item and the owner id held in the claim entry.
        BookManager.unlearnBook(source.m_81377_(), claim);
        zones.log("row " + key + " revoked by " + source.m_81368_());
        source.m_288197_(() -> Component.m_237113_("Revoked " + claim.item + " from " + claim.ownerId), true);
        return 1;
    }

    /**
     * The last lines entries are printed in stored order, oldest first.
     */
    private static int showAuditLines(CommandSourceStack source, int lines) {
        List<String> all = ZoneManager.get(source.m_81377_()).getAuditLog();
        // The start index is clamped at 0. For example, with 50 entries and lines = 20 it prints
        // indices 30 to 49. With only 5 entries it prints 0 to 4.
        for (int i = Math.max(0, all.size() - lines); i < all.size(); i++) {
            String line = all.get(i);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    private static int resyncKnowledge(CommandSourceStack source, UUID uuid) {
        // The player is looked up by the profile id from the argument, and only online players are
        // found. For an offline player the command stops with result 0 and nothing is logged.
        ServerPlayer player = source.m_81377_().m_6846_().m_11259_(uuid);
        if (player == null) {
            source.m_81352_(Component.m_237113_("Player must be online."));
            return 0;
        }
        // syncKnowledge is called with true, the same call switchPersona makes after changing
        // identity. The log line then records the target's profile name and who ran the command.
        EmcKnowledgeManager.syncKnowledge(player, true);
        ZoneManager.get(source.m_81377_()).log("knowledge of " + player.m_36316_().getName() + " re-synced by " + source.m_81368_());
        source.m_288197_(() -> Component.m_237113_("Reconciled."), true);
        return 1;
    }

    // ---- DEV TREE ----

    // ---- ULTIMA ----

    private static int ultimaInfo(CommandSourceStack source) {
        // The status text is picked from the first case that matches. Inactive means nothing
        // exists. Otherwise the ledger's where field picks chest or backpack, and any other value
        // falls back to holderName. "(offline)" is added when UltimaManager.findHolder returns
        // null. The vault and chest counts are the sizes of the ledger's two collections.
        SoulLedger ledger = SoulLedger.load(source.m_81377_());
        String status;
        if (!ledger.active) {
            status = "does not exist (the recipe works)";
        } else if (ledger.where == SoulLedger.SoulLocation.CHEST) {
            status = "in the Soul Chest of " + PlayerIdentity.displayName(source.m_81377_(), ledger.chestOwner);
        } else if (ledger.where == SoulLedger.SoulLocation.BACKPACK) {
            status = "in the logout backpack of " + PlayerIdentity.displayName(source.m_81377_(), ledger.backpackOwner);
        } else {
            status = "held by " + ledger.holderName
                    + (UltimaManager.findHolder(source.m_81377_()) == null ? " (offline)" : "");
        }
        source.m_288197_(() -> Component.m_237113_("ULTIMA " + status + ". Souls in the vault: "
                + ledger.souls.size() + ". Soul Chests: " + ledger.chests.size() + "."), false);
        return 1;
    }

    /**
     * The action string comes only from the fixed literals in the tree. Any value other than
     * start, stop or next, such as "info" from the bare command, shows the status without changing
     * anything. The nights value is used only by next, and the tree limits it to 0 to 1000.
     */
    private static int bloodMoonCommand(CommandSourceStack source, String action, int nights) {
        MinecraftServer server = source.m_81377_();
        BloodMoonEvent moon = BloodMoonEvent.get(server);
        switch (action) {
            case "start" -> {
                if (!moon.active) {
                    // Skip ahead to nightfall if it is still day
                    ServerLevel overworld = server.m_129783_();
                    // Time is split into whole days and the offset inside the current 24000-tick
                    // day. For example, time 30000 gives day 1 and inDay 6000, which is below
                    // 12500, so time is set to 36500. At time 40000, inDay is 16000 and the clock
                    // is left alone.
                    long day = overworld.m_46468_() / 24000L;
                    long inDay = overworld.m_46468_() % 24000L;
                    if (inDay < 12500L) {
                        overworld.m_8615_(day * 24000L + 12500L);
                    }
                    // The clock jump and start happen only when the moon is not already up. The
                    // log line and the broadcast reply below are sent in both cases.
                    moon.start(server);
                }
                ZoneManager.get(server).log("blood moon started by " + source.m_81368_());
                source.m_288197_(() -> Component.m_237113_("Blood Moon started."), true);
            }
            case "stop" -> {
                if (moon.active) {
                    // The stop call is skipped when the moon is not active. The reply still reads
                    // nightsUntilNext afterwards, so it shows the schedule as it stands after the
                    // stop.
                    moon.stop(server);
                }
                ZoneManager.get(server).log("blood moon stopped by " + source.m_81368_());
                source.m_288197_(() -> Component.m_237113_("Blood Moon stopped. Next in "
                        + moon.nightsUntilNext(server) + " nights."), true);
            }
            case "next" -> {
                // Setting nights to 0 is accepted. The reply echoes the requested number rather
                // than reading it back from the event.
                moon.setNightsUntilNext(server, nights);
                ZoneManager.get(server).log("blood moon set " + nights + " nights ahead by " + source.m_81368_());
                source.m_288197_(() -> Component.m_237113_("Next Blood Moon in " + nights + " nights."), true);
            }
            default -> source.m_288197_(() -> Component.m_237113_(moon.active
                    ? "The Blood Moon is up."
                    : "Next Blood Moon in " + moon.nightsUntilNext(server) + " nights."), false);
        }
        return 1;
    }

    private static int resetUltimaCooldowns(CommandSourceStack source) {
        // Both cooldowns are zeroed together, so one command clears the scythe and the Rift. Each
        // object gets m_77762_ right after its own field is changed.
        SoulLedger ledger = SoulLedger.load(source.m_81377_());
        ledger.scytheCooldown = 0L;
        ledger.m_77762_();

        RiftData rift = RiftData.get(source.m_81377_());
        rift.cooldownUntil = 0L;
        rift.m_77762_();

        ZoneManager.get(source.m_81377_()).log("ultima: cooldowns reset by " + source.m_81368_());
        source.m_288197_(() -> Component.m_237113_("ULTIMA cooldowns reset (Scythe abilities and the Rift)."), true);
        return 1;
    }

    private static int removeUltima(CommandSourceStack source) {
        // removeByAdmin receives the caller's name and reports whether ULTIMA existed. A false
        // result ends the command with result 0.
        if (!UltimaManager.removeByAdmin(source.m_81377_(), source.m_81368_())) {
            source.m_81352_(Component.m_237113_("ULTIMA does not exist."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("ULTIMA removed. The recipe works again."), true);
        return 1;
    }

    private static int freeSouls(CommandSourceStack source, UUID uuid) {
        // When the player is offline, current equals uuid and only one id is matched. When online,
        // souls recorded under either the account id or the active persona id are collected.
        SoulLedger ledger = SoulLedger.load(source.m_81377_());

        // Both the given UUID AND the identity the player has right now, if online.
        List<SoulLedger.SoulEntry> souls = new ArrayList<>();
        ServerPlayer online = source.m_81377_().m_6846_().m_11259_(uuid);
        UUID current = online == null ? uuid : PlayerIdentity.getPlayerUuid(online);
        for (SoulLedger.SoulEntry s : ledger.souls.values()) {
            if (s.victim.equals(uuid) || s.victim.equals(current)) {
                souls.add(s);
            }
        }
        // Matches are first copied into their own list, so releaseSoul runs outside the loop over
        // ledger.souls.
        for (SoulLedger.SoulEntry s : souls) {
            // Each release carries a reason naming the command source. The count logged and
            // returned is how many matching entries were found before the releases ran.
            UltimaManager.releaseSoul(source.m_81377_(), s, "freed by " + source.m_81368_());
        }
        ZoneManager.get(source.m_81377_()).log("ultima: " + souls.size()
                + " soul(s) of " + uuid + " freed by " + source.m_81368_());
        source.m_288197_(() -> Component.m_237113_("Freed " + souls.size() + " soul(s)."), true);
        // The number freed is also the command result, so it is 0 when no soul matched.
        return souls.size();
    }

    private static int setCleaning(CommandSourceStack source, Boolean explicit) {
        // m_230896_ gives null for a non-player source, so the console gets "Players only."
        // instead of an exception. explicit is null for the bare command and true or false for on
        // and off. How null is handled is left to CleaningMode, whose returned message is shown
        // unchanged.
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        Component result = CleaningMode.setCleaningMode(player, explicit);
        source.m_288197_(() -> result, false);
        return 1;
    }

    /** Turns the zone map on or off. */
    private static int setZoneOverlay(CommandSourceStack source, boolean enabled) {
        // Here the non-player case arrives as CommandSyntaxException from m_81375_. It is caught,
        // so the caller gets the same "Players only." reply as in setCleaning.
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        // The bare command and show both pass true. Any true call turns the map view on and prints
        // the zone list, even if it was already on.
        ZoneMapSync.setMapView(player, enabled);
        if (enabled) {
            // Each described zone gets its own indented line after the header. An empty list
            // prints only "No zones.".
            List<String> lines = ZoneMapSync.describeZones(player);
            source.m_288197_(() -> Component.m_237113_(lines.isEmpty()
                    ? "No zones."
                    : "Zones (persona 0 = yellow, 1 = red, 2 = blue, 3 = green):"), false);
            for (String line : lines) {
                source.m_288197_(() -> Component.m_237113_("  " + line), false);
            }
        } else {
            source.m_288197_(() -> Component.m_237113_("Zone overlay hidden."), false);
        }
        return 1;
    }

    /** Removes every Training Dummy within 64 blocks, or spawns one hp-strong dummy 3 blocks ahead. */
    private static int spawnOrClearDummies(CommandSourceStack source, int hp, boolean clear) {
        // The source's entity must be a ServerPlayer. Other sources stop here with result 0, and
        // the pattern variable gives the player the rest of the method uses.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        if (clear) {
            // The search box is the player's bounding box grown by 64 on each axis. Every
            // DummyEntity in it is removed, and the size of the list taken before removal is
            // reported.
            var dummies = player.m_284548_().m_45976_(DummyEntity.class,
                    player.m_20191_().m_82400_(64));
            dummies.forEach(Entity::m_146870_);
            source.m_288197_(() -> Component.m_237113_("Removed " + dummies.size() + " dummies."), false);
            return 1;
        }
        // The entity is created from the registered type for the player's level. A null result
        // ends the command with 0 and no message.
        var dummy = EntityRegistry.trainingDummy.get().m_20615_(player.m_284548_());
        if (dummy == null) {
            return 0;
        }
        // 3 blocks in front, on the ground unless that is more than 3 blocks off the player's height.
        Vec3 look = player.m_20154_();
        // Only the horizontal parts of the look vector are used, scaled by 3. For example, a
        // player at x 10, z 5 looking along +x gives px 13, pz 5. Looking steeply down gives a
        // point closer than 3 blocks, because the vector is not flattened first.
        double px = player.m_20185_() + look.f_82479_ * 3.0;
        double pz = player.m_20189_() + look.f_82481_ * 3.0;
        BlockPos ground = player.m_284548_()
                .m_5452_(Heightmap.Types.MOTION_BLOCKING, BlockPos.m_274561_(px, player.m_20186_(), pz));
        // The heightmap Y is used only when it is within 3 of the player's Y. With the player at Y
        // 64, ground at 66 places the dummy at 66, while ground at 70 places it at 64. Yaw plus
        // 180 turns the dummy to face the player. The same value is passed to m_5616_.
        dummy.m_7678_(px, Math.abs(ground.m_123342_() - player.m_20186_()) <= 3 ? ground.m_123342_() : player.m_20186_(),
                pz, player.m_146908_() + 180.0f, 0.0f);
        dummy.m_5616_(player.m_146908_() + 180.0f);
        // The attribute's base value and the current value both take hp. The bare command gives
        // 20, and the hp argument allows 1 to 10000.
        dummy.m_21051_(Attributes.f_22276_).m_22100_(hp);
        dummy.m_21153_(hp);
        player.m_284548_().m_7967_(dummy);
        source.m_288197_(() -> Component.m_237113_("Training dummy placed (" + hp + " HP). Right-click with armor to dress it; sneak + empty hand removes it."), false);
        return 1;
    }

    /** Gets the player ready to dress a dummy. */
    private static int dressDummy(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        // The player is registered with DummyEntity before the reply. The reply uses a translation
        // key, so its text comes from the language files, not from this code.
        DummyEntity.addCopiedPlayer(player);
        source.m_288197_(() -> Component.m_237115_("message.elsazo.dummy.dress_ready"), false);
        return 1;
    }

    /** /elsazo season: time left in the current season. */
    private static int seasonInfo(CommandSourceStack source) {
        SeasonManager season = SeasonManager.get(source.m_81377_());
        // The remaining time is measured against the wall clock in milliseconds. It is computed
        // even when seasons are off, but the reply ignores it in that case.
        long left = season.millisLeft(java.lang.System.currentTimeMillis());
        // seasonDays at or below 0 means the off message is shown. Otherwise hours are whole
        // milliseconds divided by 3,600,000, rounded down. For example, 5,400,000 ms left shows as
        // 1 h.
        source.m_288197_(() -> Component.m_237113_(SeasonManager.seasonDays() <= 0
                ? "Seasons are off (config seasons.days = 0)."
                : "Season " + season.seasonNumber() + ": " + (left / 3_600_000L) + " h left. /elsazo season end closes it now."), false);
        return 1;
    }

    /** Dev-only cooldown override: null = show current, <0 = reset, else ticks for ALL weapons. */
    private static int weaponCooldown(CommandSourceStack source, @Nullable Long ticks) {
        // The override lives in ZoneManager and is a tick count. A negative stored value means no
        // override is set.
        ZoneManager zones = ZoneManager.get(source.m_81377_());
        if (ticks == null) {
            long current = zones.getWeaponCooldownOverride();
            // Ticks are shown as whole seconds, rounded down. For example, a stored 2400 shows as
            // 120 s.
            source.m_288197_(() -> Component.m_237113_(current < 0
                    ? "Weapon cooldowns: each art's own (Nova 2 min, Eclipse 5 min, Singularity 8 min)."
                    : "Weapon cooldowns: all " + (current / 20) + " s (override). /elsazo cooldown reset to clear."), false);
            return 1;
        }
        // The value is stored as given, including the -1 sent by reset, and the audit line records
        // the raw tick count.
        zones.setWeaponCooldownOverride(ticks);
        zones.log(source.m_81368_() + " set weapon cooldown override to " + ticks + " ticks");
        // The broadcast reply is chosen on the sign of ticks. The 0 from "cooldown 0" counts as an
        // override of 0 s, not as a reset.
        source.m_288197_(() -> Component.m_237113_(ticks < 0
                ? "Weapon cooldowns reset to each weapon's own value."
                : "All weapon cooldowns set to " + (ticks / 20) + " s."), true);
        return 1;
    }

    /** /elsazo persona [n]: shows the current persona, or switches to persona n. */
    private static int switchPersona(CommandSourceStack source, int persona) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        // The persona index is kept per m_20148_ id. PlayerIdentity.getPlayerUuid returns a
        // different id once setPersona has run, and that id is the one EMC, cores and souls are
        // keyed by.
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        int current = zones.activePersonaIndex(player.m_20148_());
        if (persona < 0) {
            // persona is -1 only from the bare command. In that case the index and the current
            // identity are shown and nothing changes.
            source.m_288197_(() -> Component.m_237113_("Current persona: " + current
                    + " (" + PlayerIdentity.getPlayerUuid(player) + ")"), false);
            return 1;
        }
        // Choosing the persona already active returns 1 without saving EMC or syncing anything.
        if (persona == current) {
            source.m_288197_(() -> Component.m_237113_("Already persona " + persona + "."), false);
            return 1;
        }
        UUID oldId = PlayerIdentity.getPlayerUuid(player);
        // Save the EMC under the OLD identity before it changes
        zones.saveEmc(oldId, EmcKnowledgeManager.getEmc(player));
        // The order matters. EMC is saved under oldId before setPersona, because afterwards
        // getPlayerUuid returns the new id. oldId and newId are both captured around the switch so
        // UltimaManager sees both.
        zones.setPersona(player.m_20148_(), persona);
        UUID newId = PlayerIdentity.getPlayerUuid(player);
        UltimaManager.onPersonaChange(player, oldId, newId);
        // A persona with no saved EMC starts from zero, since loadEmc returning null is mapped to
        // BigInteger.ZERO. After that, knowledge, learn status and general player data are sent
        // out again, so the client sees the new identity's state.
        BigInteger carried = zones.loadEmc(newId);
        EmcKnowledgeManager.setEmc(player, carried == null ? BigInteger.ZERO : carried);
        EmcKnowledgeManager.syncKnowledge(player, true);
        LearnHelper.sendLearnStatus(player);
        NetworkHandler.syncPlayer(player);
        zones.log(player.m_36316_().getName() + " switched persona " + current + " -> " + persona + " (" + newId + ")");
        // This reply is sent only to the caller (false). It reads hasCore and getEmc again after
        // the switch, so it shows the new identity's state.
        source.m_288197_(() -> Component.m_237113_("Now acting as persona " + persona
                + " (" + newId + "). Core: " + (zones.hasCore(newId) ? "yes" : "none")
                + ", EMC: " + EmcKnowledgeManager.getEmc(player)), false);
        return 1;
    }

    /** /elsazo limits [player]: shows the player's power limits. */
    private static int showLimits(CommandSourceStack source, UUID uuid) {
        // Only the first four entries of the array are read, in order, as arguments to the
        // translation key after the display name. The name is looked up from the uuid given, which
        // for the bare form is the caller's persona id.
        int[] limits = PowerZoneHandler.getZoneStats(source.m_81377_(), uuid);
        source.m_288197_(() -> Component.m_237110_("message.elsazo.power.limits",
                new Object[]{PlayerIdentity.displayName(source.m_81377_(), uuid),
                        limits[0], limits[1], limits[2], limits[3]}), false);
        return 1;
    }
}
