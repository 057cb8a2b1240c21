/*
 * Registers the /elsazo admin command tree on Forge's command-registration event and implements
 * each command as a private static handler that returns a Brigadier result count. onRegister
 * builds one root literal gated at LOOK. It attaches subtrees from GuildService and BossCommands
 * plus local literals, each with its own requires(level(...)) gate, adds an extra block only when
 * BuildInfo.DEV is true, and then registers the root once. Handlers read and write server-wide
 * state through EmcRegistry, UltimaState, RiftState, BloodMoon and Seasons, and several of them
 * append to the registry's audit log before replying. Handlers return 0 when they refuse and
 * otherwise 1 or a count.
 */
package dev.elsazo.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.elsazo.book.BookService;
import dev.elsazo.core.CoreService;
import dev.elsazo.data.BookRow;
import dev.elsazo.data.ChestRecord;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.guild.GuildService;
import dev.elsazo.projecte.KnowledgeSync;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Admin commands under /elsazo. Permission level 2 is enough to look, level 3 to manage, and level 4
 * for commands that destroy progress (such as {@code core wipe} and {@code book revoke}).
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class EmcCommands {

    /** May see things. */
    public static final int LOOK = 2;
    /**
     * May act on other players' state: force-sync knowledge, read the audit log,
     * start or stop the Blood Moon.
     */
    public static final int MANAGE = 3;
    /** May destroy progress: wiping Cores, revoking Books. */
    public static final int OWNER = 4;

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private EmcCommands() {}

    /** Shows the current persona, or switches the player to persona n. */
    private static int persona(CommandSourceStack src, int n) {
        ServerPlayer sp;
        try {
            // A CommandSyntaxException from this getter is how a non-player source, such as the
            // console, is detected, and it is answered with a plain error line.
            sp = src.m_81375_();
        } catch (CommandSyntaxException e) {
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        dev.elsazo.data.EmcRegistry registry = dev.elsazo.data.EmcRegistry.get(sp.f_8924_);
        // The persona index is read and written by the player's own id, sp.m_20148_(). EMC, core
        // and audit ids come from Identity.uuid(sp), which gives a different id once the persona
        // changes.
        int current = registry.personaIndex(sp.m_20148_());
        // A negative n is the request to show the persona. The bare command passes -1, and the
        // argument range 0..9 keeps every real choice non-negative.
        if (n < 0) {
            src.m_288197_(() -> Component.m_237113_(
                    "Current persona: " + current + " (" + dev.elsazo.data.Identity.uuid(sp) + ")"), false);
            return 1;
        }
        // Switching to the persona already in use would stash and reload the same EMC and add an
        // audit line, so this returns early instead.
        if (n == current) {
            src.m_288197_(() -> Component.m_237113_("Already persona " + n + "."), false);
            return 1;
        }
        // Stash the outgoing persona's EMC, switch, then load the new persona's EMC and knowledge.
        java.util.UUID old = dev.elsazo.data.Identity.uuid(sp);
        registry.setPersonaEmc(old, dev.elsazo.projecte.KnowledgeSync.getEmc(sp));
        registry.setPersona(sp.m_20148_(), n);
        java.util.UUID now = dev.elsazo.data.Identity.uuid(sp);
        // UltimaService gets both ids before the incoming persona's EMC is loaded.
        dev.elsazo.ultima.UltimaService.onPersonaChange(sp, old, now);
        // personaEmc gives null for a persona that never had EMC stashed, so a first switch to,
        // say, persona 3 starts that persona at zero EMC.
        java.math.BigInteger load = registry.personaEmc(now);
        dev.elsazo.projecte.KnowledgeSync.setEmc(sp,
                load == null ? java.math.BigInteger.ZERO : load);
        // After the EMC is set, knowledge is reconciled with true, then LearnGate and the identity
        // packet are pushed for the player, in that order.
        dev.elsazo.projecte.KnowledgeSync.reconcile(sp, true);
        dev.elsazo.projecte.LearnGate.push(sp);
        dev.elsazo.network.EmcNetwork.sendIdentity(sp);
        registry.audit(sp.m_36316_().getName() + " switched persona " + current + " -> " + n
                + " (" + now + ")");
        // The reply reads EMC again after setEmc, so it shows the amount just loaded for the new
        // persona.
        src.m_288197_(() -> Component.m_237113_("Now acting as persona " + n
                + " (" + now + "). Core: " + (registry.hasCore(now) ? "yes" : "none")
                + ", EMC: " + dev.elsazo.projecte.KnowledgeSync.getEmc(sp)), false);
        return 1;
    }

    /** Places a training dummy in front of the player, or removes those within 64 blocks. */
    private static int dummy(CommandSourceStack src, int hp, boolean clear) {
        // The pattern match refuses any source whose entity is not a ServerPlayer, including a
        // source with no entity at all.
        if (!(src.m_81373_() instanceof ServerPlayer sp)) {
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        if (clear) {
            // The search box is the player's own box grown by 64 on each side, so the 64-block
            // reach counts from the player's edges.
            List<dev.elsazo.stellar.TrainingDummy> all = sp.m_284548_().m_45976_(
                    dev.elsazo.stellar.TrainingDummy.class, sp.m_20191_().m_82400_(64));
            all.forEach(net.minecraft.world.entity.Entity::m_146870_);
            src.m_288197_(() -> Component.m_237113_("Removed " + all.size() + " dummies."), false);
            return 1;
        }
        // The entity type can fail to create an entity. That case returns 0 with no message.
        dev.elsazo.stellar.TrainingDummy d = dev.elsazo.registry.ModEntities.TRAINING_DUMMY.get()
                .m_20615_(sp.m_284548_());
        if (d == null) {
            return 0;
        }
        Vec3 look = sp.m_20154_();
        // The spawn point is three look-vector lengths ahead on the horizontal axes only. For
        // example, a player at x 100, z 200 with look x 0.6, z 0.8 gives x 101.8, z 202.4.
        double x = sp.m_20185_() + look.f_82479_ * 3;
        double z = sp.m_20189_() + look.f_82481_ * 3;
        // The heightmap is sampled at the spawn column, starting from the player's own height.
        var ground = sp.m_284548_().m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                BlockPos.m_274561_(x, sp.m_20186_(), z));
        // Only stand it on ground within a few blocks of the player's height; otherwise keep the player's height.
        double y = Math.abs(ground.m_123342_() - sp.m_20186_()) <= 3 ? ground.m_123342_() : sp.m_20186_();
        // The player's yaw plus 180 turns the dummy back toward the player. The same value goes to
        // the body rotation and to the head rotation on the next line.
        d.m_7678_(x, y, z, sp.m_146908_() + 180, 0);
        d.m_5616_(sp.m_146908_() + 180);
        // The attribute base and the current health both get hp. That is 20 for the bare command
        // and 1..10000 from the hp argument.
        d.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(hp);
        d.m_21153_(hp);
        // The entity is added to the level only after its position, rotation and health are set.
        sp.m_284548_().m_7967_(d);
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "Training dummy placed (" + hp + " HP). Right-click with armor to dress it; "
                        + "sneak + empty hand removes it."), false);
        return 1;
    }

    /** Shows the current season and the hours left in it. */
    private static int seasonInfo(CommandSourceStack src) {
        dev.elsazo.stats.Seasons s = dev.elsazo.stats.Seasons.get(src.m_81377_());
        // The time left is computed even when seasons are off, but it is only shown in the "on"
        // branch.
        long left = s.leftMs(System.currentTimeMillis());
        // A season length of zero or less means seasons are off. Hours come from integer division,
        // so 5,400,000 ms left shows as 1 h.
        src.m_288197_(() -> Component.m_237113_(
                dev.elsazo.stats.Seasons.lengthMs() <= 0
                        ? "Seasons are off (config seasons.days = 0)."
                        : "Season " + s.number() + ": " + left / 3_600_000 + " h left. "
                                + "/elsazo season end closes it now."), false);
        return 1;
    }

    /** Shows or sets the weapon cooldown override, in ticks. null shows it; a negative value
     *  clears it so each weapon uses its own cooldown. */
    private static int cooldown(CommandSourceStack src, @Nullable Long ticks) {
        dev.elsazo.data.EmcRegistry registry = dev.elsazo.data.EmcRegistry.get(src.m_81377_());
        // A null value means show the setting. The tree passes null only for the bare cooldown
        // command.
        if (ticks == null) {
            // A negative stored value means no override is set. Otherwise the value is in ticks
            // and is shown in seconds, so 2400 ticks reads as 120 s.
            long cur = registry.cooldownOverride();
            src.m_288197_(() -> Component.m_237113_(cur < 0
                    ? "Weapon cooldowns: each art's own (Nova 2 min, Eclipse 5 min, Singularity 8 min)."
                    : "Weapon cooldowns: all " + cur / 20 + " s (override). /elsazo cooldown reset to clear."),
                    false);
            return 1;
        }
        // The value is stored as given, including -1 from reset. The audit line records it in
        // ticks.
        registry.setCooldownOverride(ticks);
        registry.audit(src.m_81368_() + " set weapon cooldown override to " + ticks + " ticks");
        // The boxed Long is unboxed once into t, and the reply is built from t.
        long t = ticks;
        src.m_288197_(() -> Component.m_237113_(t < 0
                ? "Weapon cooldowns reset to each weapon's own value."
                : "All weapon cooldowns set to " + t / 20 + " s."), true);
        return 1;
    }

    /**
     * Builds the gate used by each requires() in the tree. Callers pass LOOK, MANAGE or OWNER, and
     * the source must hold at least that level. A child's gate adds to the root's LOOK gate rather
     * than replacing it.
     */
    public static Predicate<CommandSourceStack> level(int n) {
        return src -> src.m_6761_(n);
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // Brigadier hides any node whose requires() fails, so a caller below level 2 sees no
        // /elsazo at all.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("elsazo").requires(level(LOOK));

        // The guild subtree hangs under the same root, so it sits behind the LOOK gate as well.
        // The bare "me" and "limits" use the caller's own persona id. From a non-player source the
        // player getter throws, and the command fails with that exception.
        root.then(GuildService.adminTree())
                .then(Commands.m_82127_("me").executes(ctx -> registry(ctx.getSource(), Identity.uuid(ctx.getSource().m_81375_()))))
                .then(Commands.m_82127_("registry")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> registry(ctx.getSource(), firstUuid(ctx)))))
                .then(Commands.m_82127_("limits")
                        .executes(ctx -> limits(ctx.getSource(), Identity.uuid(ctx.getSource().m_81375_())))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> limits(ctx.getSource(), firstUuid(ctx)))))
                .then(Commands.m_82127_("audit").requires(level(MANAGE))
                        .executes(ctx -> audit(ctx.getSource(), 20))
                        .then(Commands.m_82129_("lines", IntegerArgumentType.integer(1, 200))
                                .executes(ctx -> audit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "lines")))))
                .then(Commands.m_82127_("sync").requires(level(MANAGE))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> sync(ctx.getSource(), firstUuid(ctx)))))
                .then(Commands.m_82127_("core").requires(level(OWNER))
                        .then(Commands.m_82127_("wipe")
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> wipe(ctx.getSource(), firstUuid(ctx))))))
                .then(Commands.m_82127_("book").requires(level(OWNER))
                        .then(Commands.m_82127_("revoke")
                                .then(Commands.m_82129_("uuid", StringArgumentType.string())
                                        .executes(ctx -> revoke(ctx.getSource(), StringArgumentType.getString(ctx, "uuid"))))))
                // Cleaning mode for the calling player: toggle, or force on / off.
                .then(Commands.m_82127_("cleaning").requires(level(OWNER))
                        .executes(ctx -> cleaning(ctx.getSource(), null))
                        .then(Commands.m_82127_("on").executes(ctx -> cleaning(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> cleaning(ctx.getSource(), false))))
                .then(Commands.m_82127_("miningworld").requires(level(OWNER))
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> {
                                    // This reset needs OWNER through its parent node and also the
                                    // player check below. A non-player source fails at the getter.
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    if (!sp.m_7500_()) {
                                        ctx.getSource().m_81352_(Component.m_237113_(
                                                "Switch to creative mode to reset the Mining World."));
                                        return 0;
                                    }
                                    // The count returned by scheduleReset is reported as the
                                    // number of players sent back. The reply text says the wipe
                                    // itself waits for the next server start.
                                    int out = dev.elsazo.mining.MiningWorld.scheduleReset(ctx.getSource().m_81377_());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Mining World reset: "
                                            + out + " player(s) sent back, nobody can go in, and it is "
                                            + "wiped fresh when the server next starts."), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("stellarite")
                        .then(Commands.m_82127_("find").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            // Any dimension other than the one this compares against is refused
                            // before a search starts.
                            if (!sp.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_)) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                        "Stellarite only grows in the Overworld."));
                                return 0;
                            }
                            // The search radius is 3000 blocks from the player's position. A null
                            // result means no suitable spot was found.
                            BlockPos at = dev.elsazo.stellar.StellariteFinder.find(
                                    sp.m_284548_(), sp.m_20183_(), 3000);
                            if (at == null) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                        "No mountain top high enough within 3000 blocks."));
                                return 0;
                            }
                            // Here the height passed to where() is the found block's Y plus 2. The
                            // dev scan below passes the heightmap top at the ore column instead.
                            ctx.getSource().m_288197_(() -> Component.m_237113_("High ground for Stellarite: ")
                                    .m_130940_(net.minecraft.ChatFormatting.GOLD)
                                    .m_7220_(dev.elsazo.stellar.StellariteFinder.where(
                                            at, sp.m_20183_(), at.m_123342_() + 2))
                                    .m_7220_(Component.m_237113_("\nIt sits 1-3 blocks under the rock surface "
                                            + "between Y 130 and 155 - most chunks up there have a vein "
                                            + "(in land generated from now on).")
                                            .m_130940_(net.minecraft.ChatFormatting.GRAY)), false);
                            return 1;
                        })))
                .then(Commands.m_82127_("bloodmoon")
                        .executes(ctx -> bloodMoon(ctx.getSource(), "info", 0))
                        .then(Commands.m_82127_("start").requires(level(MANAGE))
                                .executes(ctx -> bloodMoon(ctx.getSource(), "start", 0)))
                        .then(Commands.m_82127_("stop").requires(level(MANAGE))
                                .executes(ctx -> bloodMoon(ctx.getSource(), "stop", 0)))
                        .then(Commands.m_82127_("next").requires(level(MANAGE))
                                .then(Commands.m_82129_("nights", IntegerArgumentType.integer(0, 1000))
                                        .executes(ctx -> bloodMoon(ctx.getSource(), "next",
                                                IntegerArgumentType.getInteger(ctx, "nights"))))))
                .then(Commands.m_82127_("ultima")
                        .executes(ctx -> ultimaInfo(ctx.getSource()))
                        .then(Commands.m_82127_("info").executes(ctx -> ultimaInfo(ctx.getSource())))
                        .then(Commands.m_82127_("remove").requires(level(OWNER))
                                .executes(ctx -> ultimaRemove(ctx.getSource())))
                        .then(Commands.m_82127_("free").requires(level(OWNER))
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> ultimaFree(ctx.getSource(), firstUuid(ctx))))))
                .then(Commands.m_82127_("season")
                        .executes(ctx -> seasonInfo(ctx.getSource()))
                        .then(Commands.m_82127_("info").executes(ctx -> seasonInfo(ctx.getSource())))
                        .then(Commands.m_82127_("end").requires(level(OWNER)).executes(ctx -> {
                            // closeNow returns the season's champions, and their count goes into
                            // the audit line. This branch sends no chat reply of its own.
                            var champs = dev.elsazo.stats.Seasons.closeNow(ctx.getSource().m_81377_());
                            dev.elsazo.data.EmcRegistry.get(ctx.getSource().m_81377_())
                                    .audit(ctx.getSource().m_81368_() + " ended the season early ("
                                            + champs.size() + " champions)");
                            return 1;
                        })))
                .then(dev.elsazo.boss.BossCommands.tree(dev.elsazo.admin.BuildInfo.DEV));

        // Everything below is registered only in development builds.
        if (dev.elsazo.admin.BuildInfo.DEV) {
            // The persona argument runs from 0 to 9. The bare literal passes -1, which persona()
            // treats as show.
            root.then(Commands.m_82127_("persona")
                            // Without a number: show the current persona; with one: switch to it.
                            .executes(ctx -> persona(ctx.getSource(), -1))
                            .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 9))
                                    .executes(ctx -> persona(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "n")))))
                    .then(Commands.m_82127_("dummy")
                            .executes(ctx -> dummy(ctx.getSource(), 20, false))
                            .then(Commands.m_82127_("clear").executes(ctx -> dummy(ctx.getSource(), 0, true)))
                            // Dressing needs a player as the command source.
                            .then(Commands.m_82127_("dress").executes(ctx -> dress(ctx.getSource())))
                            .then(Commands.m_82129_("hp", IntegerArgumentType.integer(1, 10000))
                                    .executes(ctx -> dummy(ctx.getSource(),
                                            IntegerArgumentType.getInteger(ctx, "hp"), false))))
                    // `reset` drops the override so each weapon falls back to its own cooldown;
                    // a number sets the same wait (in seconds) on all of them.
                    .then(Commands.m_82127_("cooldown")
                            .executes(ctx -> cooldown(ctx.getSource(), null))
                            .then(Commands.m_82127_("reset").executes(ctx -> cooldown(ctx.getSource(), -1L)))
                            .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 86400))
                                    .executes(ctx -> cooldown(ctx.getSource(),
                                            20L * IntegerArgumentType.getInteger(ctx, "seconds")))))
                    // Shows the zone overlay until hidden again.
                    .then(Commands.m_82127_("zones")
                            .executes(ctx -> zones(ctx.getSource(), true))
                            .then(Commands.m_82127_("show").executes(ctx -> zones(ctx.getSource(), true)))
                            .then(Commands.m_82127_("hide").executes(ctx -> zones(ctx.getSource(), false))))
                    .then(Commands.m_82127_("stellarite")
                            .then(Commands.m_82127_("scan").executes(ctx -> {
                                ServerPlayer sp = ctx.getSource().m_81375_();
                                // scan looks only at Stellarite Ore already in loaded land, within
                                // 8 chunks of the player.
                                BlockPos at = dev.elsazo.stellar.StellariteFinder.scan(sp.m_284548_(), sp.m_20183_(), 8);
                                if (at == null) {
                                    ctx.getSource().m_81352_(Component.m_237113_(
                                            "No Stellarite Ore in the loaded land within 8 chunks."));
                                    return 0;
                                }
                                ctx.getSource().m_288197_(() -> Component.m_237113_("Stellarite Ore at ")
                                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                                        .m_7220_(dev.elsazo.stellar.StellariteFinder.where(
                                                at, sp.m_20183_(),
                                                sp.m_284548_().m_6924_(
                                                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                                        at.m_123341_(), at.m_123343_()))), false);
                                return 1;
                            })))
                    .then(Commands.m_82127_("backpack")
                            // Packs your gear into a backpack where you stand, as on logout;
                            // /elsazo backpack return takes it back, as on login.
                            .then(Commands.m_82127_("test").executes(ctx -> {
                                net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_81375_();
                                // pack returns false when the player carries nothing. The result
                                // decides both the reply and the return value.
                                boolean made = dev.elsazo.backpack.BackpackService.pack(sp);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(made
                                        ? "Your gear is in a backpack where you stand, as if you had "
                                                + "logged out. /elsazo backpack return takes it back." : "You carry nothing: no backpack."), false);
                                return made ? 1 : 0;
                            }))
                            .then(Commands.m_82127_("return").executes(ctx -> {
                                // unpack returns false when the player has no backpack, and the
                                // reply and return value follow that.
                                boolean back = dev.elsazo.backpack.BackpackService
                                        .unpack(ctx.getSource().m_81375_());
                                ctx.getSource().m_288197_(() -> Component.m_237113_(back
                                        ? "Backpack taken back, as if you had logged in." : "You have no backpack."), false);
                                return back ? 1 : 0;
                            })))
                // Test helpers:
                //  - cooldown reset: clears the Scythe ability cooldown and the Rift cooldown,
                //    so both are available again immediately.
                //  - fakesouls: adds fake souls to the vault.
                .then(Commands.m_82127_("ultima")
                        .then(Commands.m_82127_("cooldown")
                                .then(Commands.m_82127_("reset")
                                        .executes(ctx -> ultimaCooldownReset(ctx.getSource()))))
                        .then(Commands.m_82127_("fakesouls")
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 1000))
                                        .executes(ctx -> {
                                            // fakeSouls gets the requested count (1..1000) and the
                                            // source's name. The number it returns is both
                                            // reported and used as the command's result.
                                            int n = dev.elsazo.ultima.ScytheService.fakeSouls(
                                                    ctx.getSource().m_81377_(),
                                                    IntegerArgumentType.getInteger(ctx, "count"),
                                                    ctx.getSource().m_81368_());
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Added " + n + " fake souls to the vault."), true);
                                            return n;
                                        }))));
        }

        // The dispatcher is handed the root only after every child is attached, including the DEV
        // block.
        event.getDispatcher().register(root);
    }

    private static int limits(CommandSourceStack src, UUID who) {
        // The first four entries of caps fill the translation arguments after the player's display
        // name, in index order.
        int[] caps = dev.elsazo.power.PowerRules.limits(src.m_81377_(), who);
        src.m_288197_(() -> Component.m_237110_("message.elsazo.power.limits",
                dev.elsazo.data.Identity.name(src.m_81377_(), who),
                caps[0], caps[1], caps[2], caps[3]), false);
        return 1;
    }

    private static int dress(CommandSourceStack src) {
        // This getter returns null rather than throwing for a non-player source, so it is checked
        // against null here.
        ServerPlayer sp = src.m_230896_();
        if (sp == null) {
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        // dressNext is given the player, and the reply is the dress_ready message.
        dev.elsazo.stellar.TrainingDummy.dressNext(sp);
        src.m_288197_(() -> Component.m_237115_("message.elsazo.dummy.dress_ready"), false);
        return 1;
    }

    private static int cleaning(CommandSourceStack src, @Nullable Boolean on) {
        ServerPlayer sp = src.m_230896_();
        if (sp == null) { // the command IS player-only
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        // on is null for the bare command (toggle), or true or false from the on and off literals.
        // CleaningMode builds the reply message, which is sent as returned.
        var msg = dev.elsazo.admin.CleaningMode.setCleaningMode(sp, on);
        src.m_288197_(() -> msg, false);
        return 1;
    }

    private static int zones(CommandSourceStack src, boolean show) {
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (CommandSyntaxException e) {
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        // The overlay is toggled with the requested state before any description is sent.
        dev.elsazo.core.ZoneWatch.toggle(sp, show);
        if (show) {
            // The header is chosen by whether describe returned any lines. Each line is then sent
            // as its own indented chat message.
            java.util.List<String> lines = dev.elsazo.core.ZoneWatch.describe(sp);
            src.m_288197_(() -> Component.m_237113_(lines.isEmpty()
                    ? "No zones." : "Zones (persona 0 = yellow, 1 = red, 2 = blue, 3 = green):"), false);
            for (String line : lines) {
                src.m_288197_(() -> Component.m_237113_("  " + line), false);
            }
        } else {
            src.m_288197_(() -> Component.m_237113_("Zone overlay hidden."), false);
        }
        return 1;
    }

    /**
     * what comes from the tree as "info", "start", "stop" or "next". Any other string falls
     * through to the info reply, and nights is read only by "next".
     */
    private static int bloodMoon(CommandSourceStack src, String what, int nights) {
        MinecraftServer server = src.m_81377_();
        dev.elsazo.event.BloodMoon bm = dev.elsazo.event.BloodMoon.get(server);
        switch (what) {
            case "start" -> {
                // Start touches the world only when no Blood Moon is active. The audit line and
                // the reply still go out when one was already up.
                if (!bm.active) {
                    net.minecraft.server.level.ServerLevel over = server.m_129783_();
                    // A day lasts 24000 ticks and nightfall is taken as tick 12500 of it. At day
                    // time 50,000, day is 2 and the remainder is 2,000, so the time jumps to
                    // 60,500. A remainder of 12500 or more leaves the time unchanged.
                    long day = over.m_46468_() / 24000;
                    // Force night: if it is still day, jump to this day's nightfall.
                    if (over.m_46468_() % 24000 < 12500) {
                        over.m_8615_(day * 24000 + 12500);
                    }
                    bm.start(server);
                }
                dev.elsazo.data.EmcRegistry.get(server).audit("blood moon started by " + src.m_81368_());
                src.m_288197_(() -> Component.m_237113_("Blood Moon started."), true);
            }
            case "stop" -> {
                // stop is called only when a Blood Moon is active. The reply then reports
                // nightsLeft from the state after stopping.
                if (bm.active) {
                    bm.stop(server);
                }
                dev.elsazo.data.EmcRegistry.get(server).audit("blood moon stopped by " + src.m_81368_());
                src.m_288197_(() -> Component.m_237113_("Blood Moon stopped. Next in " + bm.nightsLeft(server) + " nights."), true);
            }
            case "next" -> {
                // A nights value of 0 is accepted by the argument range and passed straight to
                // schedule.
                bm.schedule(server, nights);
                dev.elsazo.data.EmcRegistry.get(server).audit("blood moon set " + nights + " nights ahead by " + src.m_81368_());
                src.m_288197_(() -> Component.m_237113_("Next Blood Moon in " + nights + " nights."), true);
            }
            default -> src.m_288197_(() -> Component.m_237113_(bm.active
                    ? "The Blood Moon is up." : "Next Blood Moon in " + bm.nightsLeft(server) + " nights."), false);
        }
        return 1;
    }

    private static int ultimaCooldownReset(CommandSourceStack src) {
        dev.elsazo.ultima.UltimaState st = dev.elsazo.ultima.UltimaState.get(src.m_81377_());
        // Both deadlines are set to 0, and each state object has m_77762_ called right after its
        // own field is changed.
        st.scytheCooldownUntil = 0;
        st.m_77762_();
        dev.elsazo.ultima.rift.RiftState rift = dev.elsazo.ultima.rift.RiftState.get(src.m_81377_());
        rift.cooldownUntil = 0;
        rift.m_77762_();
        dev.elsazo.data.EmcRegistry.get(src.m_81377_())
                .audit("ultima: cooldowns reset by " + src.m_81368_());
        src.m_288197_(() -> Component.m_237113_("ULTIMA cooldowns reset (Scythe abilities and the Rift)."), true);
        return 1;
    }

    private static int ultimaInfo(CommandSourceStack src) {
        dev.elsazo.ultima.UltimaState st = dev.elsazo.ultima.UltimaState.get(src.m_81377_());
        // The checks run in order: not existing, then CHEST with the chest owner, then BACKPACK
        // with the backpack owner. Any other place is shown as the stored holder name, with "
        // (offline)" added when holderOnline returns null.
        String where = !st.exists ? "does not exist (the recipe works)"
                : st.where == dev.elsazo.ultima.UltimaState.Where.CHEST
                ? "in the Soul Chest of " + dev.elsazo.data.Identity.name(src.m_81377_(), st.chestOwner)
                : st.where == dev.elsazo.ultima.UltimaState.Where.BACKPACK
                ? "in the logout backpack of " + dev.elsazo.data.Identity.name(src.m_81377_(), st.backpackOwner)
                : "held by " + st.holderName
                + (dev.elsazo.ultima.UltimaService.holderOnline(src.m_81377_()) == null ? " (offline)" : "");
        // The vault count is the number of entries in souls, and the chest count is the number of
        // entries in chests.
        src.m_288197_(() -> Component.m_237113_("ULTIMA " + where
                + ". Souls in the vault: " + st.souls.size()
                + ". Soul Chests: " + st.chests.size() + "."), false);
        return 1;
    }

    private static int ultimaRemove(CommandSourceStack src) {
        // adminRemove returns false when there is nothing to remove. The source name is passed
        // along with the call.
        if (!dev.elsazo.ultima.UltimaService.adminRemove(src.m_81377_(), src.m_81368_())) {
            src.m_81352_(Component.m_237113_("ULTIMA does not exist."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("ULTIMA removed. The recipe works again."), true);
        return 1;
    }

    /** Releases every soul of one victim from the vault. */
    private static int ultimaFree(CommandSourceStack src, java.util.UUID player) {
        dev.elsazo.ultima.UltimaState st = dev.elsazo.ultima.UltimaState.get(src.m_81377_());
        java.util.List<dev.elsazo.ultima.UltimaState.Soul> mine = new java.util.ArrayList<>();
        // Match the given id and, if the player is online, their current persona id.
        net.minecraft.server.level.ServerPlayer online = src.m_81377_().m_6846_().m_11259_(player);
        // An offline player leaves persona equal to player, so only the given id matches. For an
        // online player, souls stored under either the account id or the current persona id are
        // both collected.
        java.util.UUID persona = online == null ? player : dev.elsazo.data.Identity.uuid(online);
        // Matching souls are gathered into a separate list first, and free() is called only after
        // the loop over souls.values() has finished.
        for (dev.elsazo.ultima.UltimaState.Soul s : st.souls.values()) {
            if (s.victim.equals(player) || s.victim.equals(persona)) {
                mine.add(s);
            }
        }
        mine.forEach(soul -> dev.elsazo.ultima.UltimaService.free(src.m_81377_(), soul,
                "freed by " + src.m_81368_()));
        // The audit line and the reply both use the size of the collected list, and the command
        // returns that size, which is 0 when nothing matched.
        dev.elsazo.data.EmcRegistry.get(src.m_81377_())
                .audit("ultima: " + mine.size() + " soul(s) of " + player + " freed by " + src.m_81368_());
        src.m_288197_(() -> Component.m_237113_("Freed " + mine.size() + " soul(s)."), true);
        return mine.size();
    }

    private static java.util.UUID firstUuid(
            CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The argument is always read under the name "player", so every node that calls this must
        // declare its profile argument with that name. Only the first profile resolved is used.
        return GameProfileArgument.m_94590_(ctx, "player").iterator().next().getId();
    }

    private static int registry(CommandSourceStack src, java.util.UUID id) {
        EmcRegistry registry = EmcRegistry.get(src.m_81377_());
        // A null core shows "none". Otherwise the line gives the core's position and zone size,
        // plus STARVING when isStarving is true.
        CoreRecord core = registry.getCore(id);
        src.m_288197_(() -> Component.m_237113_("Core: " + (core == null ? "none"
                : core.pos + " zone " + core.zoneSize + (core.isStarving() ? " STARVING" : ""))), false);
        // EMC is read through KnowledgeSync by server and id, not from a player entity.
        src.m_288197_(() -> Component.m_237113_("EMC: " + KnowledgeSync.readEmc(
                src.m_81377_(), id)), false);
        List<ChestRecord> chests = registry.chestsOf(id);
        for (ChestRecord c : chests) {
            // Each chest is sent as its own line with its key's tier, index and position.
            src.m_288197_(() -> Component.m_237113_("Chest " + c.key.tier().m_7912_()
                    + " #" + c.key.index() + " at " + c.pos), false);
        }
        List<BookRow> books = registry.claimedBooksOf(id);
        // The Book count line is sent even when the list is empty, so an id with no claims shows
        // "0 claimed Books:".
        src.m_288197_(() -> Component.m_237113_(books.size() + " claimed Books:"), false);
        for (BookRow b : books) {
            src.m_288197_(() -> Component.m_237113_("  " + b.bookId + " " + b.info
                    + " in " + b.homeChest), false);
        }
        return 1;
    }

    private static int wipe(CommandSourceStack src, java.util.UUID id) {
        // Only the core record is looked up here. Missing cores are refused before CoreService is
        // called.
        CoreRecord core = EmcRegistry.get(src.m_81377_()).getCore(id);
        if (core == null) {
            src.m_81352_(Component.m_237113_("No Core for that player."));
            return 0;
        }
        // The reason passed to wipe names the source that ran the command.
        CoreService.wipe(src.m_81377_(), core, "admin command by " + src.m_81368_());
        src.m_288197_(() -> Component.m_237113_("Wiped."), true);
        return 1;
    }

    private static int revoke(CommandSourceStack src, String uuid) {
        EmcRegistry registry = EmcRegistry.get(src.m_81377_());
        java.util.UUID id;
        try {
            // A string that is not in UUID form throws IllegalArgumentException, which becomes the
            // "Not a UUID." reply.
            id = java.util.UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("Not a UUID."));
            return 0;
        }
        BookRow row = registry.getBook(id);
        if (row == null) {
            src.m_81352_(Component.m_237113_("No such row."));
            return 0;
        }
        // The Book row is handed to BookService before the audit line is written, and the reply
        // reads info and owner from the same row.
        BookService.onPlayerUnlearned(src.m_81377_(), row);
        registry.audit("row " + id + " revoked by " + src.m_81368_());
        src.m_288197_(() -> Component.m_237113_("Revoked " + row.info + " from " + row.owner), true);
        return 1;
    }

    private static int audit(CommandSourceStack src, int lines) {
        List<String> log = EmcRegistry.get(src.m_81377_()).auditLog();
        int from = Math.max(0, log.size() - lines);
        for (int i = from; i < log.size(); i++) {
            String line = log.get(i);
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    private static int sync(CommandSourceStack src, java.util.UUID id) {
        // The player list lookup returns null for anyone not online, and a knowledge re-sync needs
        // a live player entity.
        net.minecraft.server.level.ServerPlayer p = src.m_81377_().m_6846_().m_11259_(id);
        if (p == null) {
            src.m_81352_(Component.m_237113_("Player must be online."));
            return 0;
        }
        // reconcile is called with true, the same as after a persona switch, and the audit line
        // names the player by profile name.
        KnowledgeSync.reconcile(p, true);
        EmcRegistry.get(src.m_81377_())
                .audit("knowledge of " + p.m_36316_().getName() + " re-synced by " + src.m_81368_());
        src.m_288197_(() -> Component.m_237113_("Reconciled."), true);
        return 1;
    }
}
