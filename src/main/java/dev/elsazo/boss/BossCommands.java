/*
 * Builds the Brigadier tree for realm boss events and registers the standalone /arena leave
 * command when Forge fires its command registration event. tree(testing) returns a "boss" node
 * whose status, start, stop, fighter-limit, next and schedule branches share one level-3
 * predicate; when testing is true it also gets join, leave and admin test verbs, which carry no
 * requires check of their own. Handlers read and write the persisted BossSaveData and the single
 * current RealmBoss from RealmBoss.getCurrent(), and admin changes are written to the ZoneManager
 * log. Replies go through ok, which returns 1, and fail, which returns 0, and status recomputes
 * the schedule before printing it.
 */
package dev.elsazo.boss;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.elsazo.boss.seraphiel.AttackController;
import dev.elsazo.boss.solvane.SolvaneAttackManager;
import dev.elsazo.command.ModCommands;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.UltimaManager;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /elsazo boss} — the realm boss events.
 *
 * <p>Status is open to everyone. Start, stop, fighter limits and the schedule need
 * level 3. The testing tree adds join/leave and the admin test verbs (hurt, kill,
 * fail, phase, attack and the heart/gate items).</p>
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class BossCommands {

    /**
     * A fixed English locale keeps day and month names the same whatever the server default. The
     * zone is supplied per call by BossTimes.getZone().
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("EEE d MMM HH:mm z", Locale.ENGLISH);

    /**
     * Only static members live here, and the private constructor keeps the class from being
     * instantiated elsewhere.
     */
    private BossCommands() {}

    /** Registers {@code /arena leave}. */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // The arena node is registered directly on the dispatcher, apart from the boss subtree,
        // which tree() only returns to its caller.
        event.getDispatcher().register(Commands.m_82127_("arena")
                // The way out of a realm.
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    // The command always reports 1, whatever happens inside tryLeaveRealm.
                    RealmTeleport.tryLeaveRealm(ctx.getSource().m_81375_());
                    return 1;
                })));
    }

    /**
     * Whenever BossType.byKey returns null for the typed word, the kind falls back to STELLARITE,
     * so start and next never receive a null kind.
     */
    private static BossType kind(CommandContext<CommandSourceStack> ctx) {
        BossType k = BossType.byKey(StringArgumentType.getString(ctx, "kind"));
        return k == null ? BossType.STELLARITE : k;
    }

    /**
     * Builds the boss subtree. The managing branches all share the manage predicate, and the bare
     * "boss" literal runs status just as "status" does. The kind suggestions offer two words, but
     * any word is accepted and then resolved by kind(). Start without seconds uses a 10-second
     * delay, and the seconds argument is bounded from 0 up to 86400, one day. With testing false,
     * the node is returned with only these branches.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree(boolean testing) {
        Predicate<CommandSourceStack> manage = ModCommands.playerLevel(3);

        LiteralArgumentBuilder<CommandSourceStack> t = Commands.m_82127_("boss")
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("status").executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("start").requires(manage)
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                        new String[] {"stellarite", "celestium"}, b))
                                .executes(ctx -> start(ctx.getSource(), kind(ctx), 10))
                                .then(Commands.m_82129_("seconds",
                                                IntegerArgumentType.integer(0, 86400))
                                        .executes(ctx -> start(ctx.getSource(), kind(ctx),
                                                IntegerArgumentType.getInteger(ctx, "seconds"))))))
                .then(Commands.m_82127_("stop").requires(manage).executes(ctx -> {
                    // Stop refuses when no event is current. Otherwise it stops the event and logs
                    // the source's name.
                    RealmBoss ev = RealmBoss.getCurrent();
                    if (ev == null) return fail(ctx.getSource(), "No realm event is running.");
                    ev.stop(ctx.getSource().m_81377_());
                    ZoneManager.get(ctx.getSource().m_81377_()).log(
                            ctx.getSource().m_81368_() + " stopped the realm event");
                    return ok(ctx.getSource(), "Event stopped; everyone is home.");
                }))
                // Fighters per wave; 0 = back to the config value.
                .then(Commands.m_82127_("maxplayers").requires(manage)
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    // A value of 0 hands the limit back to the config. The reply
                                    // reads the effective value from RealmBoss rather than the
                                    // raw override.
                                    BossSaveData st = BossSaveData.get(ctx.getSource().m_81377_());
                                    // The raw override, from 0 to 200, is stored on the save data
                                    // as typed. A later config change still applies while the
                                    // override is 0.
                                    st.maxFighters = IntegerArgumentType.getInteger(ctx, "n");
                                    st.m_77762_();
                                    ZoneManager.get(ctx.getSource().m_81377_()).log(
                                            ctx.getSource().m_81368_()
                                                    + " set boss fighters per wave to " + st.maxFighters);
                                    return ok(ctx.getSource(), "Fighters per wave: "
                                            + RealmBoss.getMaxFighters(ctx.getSource().m_81377_())
                                            + " (0 = config).");
                                })))
                // Minimum fighters per wave; 0 = back to the config value.
                .then(Commands.m_82127_("minplayers").requires(manage)
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    BossSaveData st = BossSaveData.get(ctx.getSource().m_81377_());
                                    // Same pattern as maxplayers, but the value goes into the
                                    // minFighters field and its own log line.
                                    st.minFighters = IntegerArgumentType.getInteger(ctx, "n");
                                    st.m_77762_();
                                    ZoneManager.get(ctx.getSource().m_81377_()).log(
                                            ctx.getSource().m_81368_()
                                                    + " set boss minimum fighters to " + st.minFighters);
                                    return ok(ctx.getSource(), "Minimum fighters: "
                                            + RealmBoss.getMaxSpectators(ctx.getSource().m_81377_())
                                            + " (0 = config).");
                                })))
                // Move the next event of one kind to the given minutes from now.
                .then(Commands.m_82127_("next").requires(manage)
                        .executes(ctx -> status(ctx.getSource()))
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                        new String[] {"stellarite", "celestium"}, b))
                                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(0, 10000000))
                                        .executes(ctx -> {
                                            BossSaveData st = BossSaveData.get(ctx.getSource().m_81377_());
                                            // The 60_000L literal makes the multiplication run in
                                            // long. The upper bound of 10,000,000 minutes gives
                                            // 600,000,000,000 ms, which would not fit in an int.
                                            // For example, 90 minutes becomes 5,400,000 ms.
                                            long ms = IntegerArgumentType.getInteger(ctx, "minutes") * 60_000L;
                                            // kind(ctx) is evaluated again at each use, but it
                                            // resolves the same argument every time, so the time,
                                            // the warnings and the log all name one kind.
                                            st.setNextTime(kind(ctx), System.currentTimeMillis() + ms);
                                            // warningMask receives the delay in milliseconds, not
                                            // the absolute target time written on the line above.
                                            st.setWarnings(kind(ctx), BossTimes.warningMask(ms));
                                            ZoneManager.get(ctx.getSource().m_81377_()).log(
                                                    ctx.getSource().m_81368_() + " moved the next "
                                                            + kind(ctx).key() + " event to "
                                                            + IntegerArgumentType.getInteger(ctx, "minutes")
                                                            + " min from now");
                                            // The reply is the full status listing rather than ok,
                                            // so the moved time can be seen at once.
                                            return status(ctx.getSource());
                                        }))))
                .then(Commands.m_82127_("schedule").requires(manage)
                        .then(Commands.m_82127_("reset").executes(ctx -> {
                            BossSaveData st = BossSaveData.get(ctx.getSource().m_81377_());
                            // Clearing initialized before initSchedule is what separates a reset
                            // from the plain initSchedule call that status makes on every run.
                            st.initialized = false;
                            BossTimes.initSchedule(st, System.currentTimeMillis());
                            ZoneManager.get(ctx.getSource().m_81377_()).log(
                                    ctx.getSource().m_81368_() + " reset the boss schedule");
                            return status(ctx.getSource());
                        })));

        // Without testing, the tree holds only status and the level-3 managing verbs.
        if (!testing) return t;

        // None of the test verbs below add a requires check, so who can run them depends only on
        // where the returned node is attached.
        return t
                .then(Commands.m_82127_("join")
                        .executes(ctx -> join(ctx.getSource(), false))
                        .then(Commands.m_82127_("spectate")
                                .executes(ctx -> join(ctx.getSource(), true))))
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    // Unlike /arena leave, this path goes through leaveRealm with a message key.
                    RealmTeleport.leaveRealm(ctx.getSource().m_81375_(),
                            "message.elsazo.realm.left");
                    // The command reports 1 whatever leaveRealm did.
                    return 1;
                }))
                .then(Commands.m_82127_("hurt")
                        .then(Commands.m_82129_("percent", DoubleArgumentType.doubleArg(0.1, 100))
                                .executes(ctx -> hurt(ctx.getSource(),
                                        DoubleArgumentType.getDouble(ctx, "percent")))))
                .then(Commands.m_82127_("kill").executes(ctx -> {
                    BossEntity.BossState boss = boss(ctx.getSource());
                    if (boss == null) return fail(ctx.getSource(), "No boss is fighting.");
                    boss.setTarget(ctx.getSource().m_230896_());
                    return ok(ctx.getSource(), "Boss killed (the damage counts as yours).");
                }))
                // Fails the current wave while it is fighting.
                .then(Commands.m_82127_("fail").executes(ctx -> {
                    // The realm level is only looked up when an event exists.
                    RealmBoss ev = RealmBoss.getCurrent();
                    ServerLevel lvl = ev == null ? null
                            : RealmTeleport.getRealmLevel(ctx.getSource().m_81377_(), ev.realm);
                    // If ev is null then lvl is null, and the || stops before ev.getPhase() is
                    // reached, so this check never dereferences a null event.
                    if (lvl == null || ev.getPhase() != RealmBoss.Phase.FIGHT)
                        return fail(ctx.getSource(), "No wave is fighting.");
                    // The event is failed in the realm level found above. Success sends no extra
                    // reply of its own.
                    ev.fail(ctx.getSource().m_81377_(), lvl);
                    return 1;
                }))
                .then(Commands.m_82127_("phase")
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 3))
                                .executes(ctx -> {
                                    BossEntity.BossState boss = boss(ctx.getSource());
                                    if (boss == null) return fail(ctx.getSource(), "No boss is fighting.");
                                    // The parser already limits n to 1, 2 or 3 before setStage
                                    // sees it.
                                    boss.setStage(IntegerArgumentType.getInteger(ctx, "n"));
                                    return ok(ctx.getSource(), "Phase set.");
                                })))
                // Call the next attack by name. Suggestions follow the running boss's own
                // moveset; with no boss standing the union of all movesets is listed.
                .then(Commands.m_82127_("attack")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions are recomputed on each request, so they follow
                                    // whichever boss is standing at that moment.
                                    BossEntity.BossState boss = boss(c.getSource());
                                    return SharedSuggestionProvider.m_82970_(
                                            boss != null ? boss.getAbilityNames()
                                                    : Stream.concat(
                                                            AttackController.ATTACK_IDS.stream(),
                                                            SolvaneAttackManager.ATTACK_NAMES.stream()).toList(), b);
                                })
                                .executes(ctx -> {
                                    BossEntity.BossState boss = boss(ctx.getSource());
                                    if (boss == null) return fail(ctx.getSource(), "No boss is fighting.");
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // A name the running boss lacks is refused with that boss's
                                    // own ability names, not the union used for suggestions when
                                    // no boss stands.
                                    return boss.hasAbility(name)
                                            ? ok(ctx.getSource(), "Next attack: " + name)
                                            : fail(ctx.getSource(), "Unknown attack. Try: "
                                                    + String.join(", ", boss.getAbilityNames()));
                                })))
                .then(Commands.m_82127_("heart")
                        .executes(ctx -> give(ctx.getSource(), new ItemStack(BossRegistry.stellariteHeart.get())))
                        .then(Commands.m_82127_("stellarite")
                                .executes(ctx -> give(ctx.getSource(), new ItemStack(BossRegistry.stellariteHeart.get()))))
                        .then(Commands.m_82127_("celestium")
                                .executes(ctx -> give(ctx.getSource(), new ItemStack(BossRegistry.celestiumHeart.get())))))
                .then(Commands.m_82127_("celestialgate")
                        .executes(ctx -> give(ctx.getSource(), new ItemStack(BossRegistry.celestialGateItem.get()))))
                .then(Commands.m_82127_("gate")
                        .executes(ctx -> give(ctx.getSource(), new ItemStack(BossRegistry.stargateItem.get()))));
    }

    /**
     * Builds one multi-line message: a line per BossType with its next time, the fighter limits,
     * the StarGate count and the running event, if any. It is sent as a single feedback component,
     * and the method returns 1.
     */
    private static int status(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        BossSaveData st = BossSaveData.get(server);
        // Runs on every status call, so getNextTime(k) has a schedule to read even before any event has
        // been planned.
        BossTimes.initSchedule(st, System.currentTimeMillis());
        StringBuilder b = new StringBuilder("Realm bosses:");
        // BossType.values() keeps declaration order. Each line reads like "stellarite: next
        // <weekday> <day> <month> <HH:mm> <zone>", with the zone taken from BossTimes.getZone().
        for (BossType k : BossType.values()) {
            b.append("\n  ").append(k.key()).append(": next ")
                    .append(WHEN.format(Instant.ofEpochMilli(st.getNextTime(k)).atZone(BossTimes.getZone())))
                    .append(BossEvents.isActive(k) ? "" : " (comes in part 2)");
        }
        b.append("\n  fighters per wave ").append(RealmBoss.getMaxFighters(server))
                .append(", minimum ").append(RealmBoss.getMaxSpectators(server));
        // Every stored gate is counted, and the bracket counts only those whose celestial flag is
        // set. For example, 5 gates with 2 celestial print "5 (2 Celestial)".
        b.append("\n  StarGates: ").append(st.gates.size()).append(" (")
                .append(st.gates.values().stream().filter(BossSaveData.Gate::celestial).count())
                .append(" Celestial)");
        RealmBoss ev = RealmBoss.getCurrent();
        if (ev == null) {
            b.append("\n  no event running");
        } else {
            // When the realm level cannot be found, boss stays null and the boss part of the
            // RUNNING line is left out.
            ServerLevel lvl = RealmTeleport.getRealmLevel(server, ev.realm);
            BossEntity.BossState boss = lvl == null ? null : ev.getBoss(lvl);
            b.append("\n  RUNNING: ").append(ev.realm.key())
                    .append(" wave ").append(ev.getWave())
                    .append(", ").append(ev.getPhase())
                    .append(", fighters ").append(ev.countFighters());
            if (boss != null) {
                // The int casts drop fractions, so a health of 1234.9 prints as 1234.
                b.append(", boss ").append((int) boss.getHealth())
                        .append(" / ").append((int) boss.getMaxHealth())
                        .append(" (phase ").append(boss.getStage()).append(")");
            }
        }
        // The text is built once here so that the supplier only hands out the finished string.
        String text = b.toString();
        src.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    /**
     * The kind check runs before the running-event check, so an inactive kind gets the "part 2"
     * reply even while another event is running. A delay of 0 seconds is accepted.
     */
    private static int start(CommandSourceStack src, BossType k, int seconds) {
        if (!BossEvents.isActive(k)) return fail(src, "The " + k.key() + " event comes in part 2.");
        if (RealmBoss.getCurrent() != null) return fail(src, "An event is already running (/elsazo boss stop first).");
        BossEvents.schedule(src.m_81377_(), k, seconds);
        ZoneManager.get(src.m_81377_()).log(
                src.m_81368_() + " started the " + k.key() + " event (in " + seconds + " s)");
        return ok(src, "The " + k.key() + " event opens in " + seconds + " s.");
    }

    /**
     * Sends the player into the running event's realm. A player holding ULTIMA in the
     * inventory must first leave it in their Soul Chest; without one, the join is refused.
     */
    private static int join(CommandSourceStack src, boolean spectate) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        RealmBoss ev = RealmBoss.getCurrent();
        // Joining is refused unless an event exists and reports itself joinable.
        if (ev == null || !ev.isJoinable())
            return fail(src, "No event is letting people in right now.");
        // A player already standing in a realm level cannot join a second time.
        if (RealmTeleport.isRealm(p.m_9236_()))
            return fail(src, "You are already in a realm.");

        boolean stashed = false;
        SoulLedger u = SoulLedger.load(p.f_8924_);
        // ULTIMA is stashed only when the ledger is active, the item sits in an inventory, and the
        // holder is this player's UUID. Every other player joins with stashed left false.
        if (u.active && u.where == SoulLedger.SoulLocation.INVENTORY && PlayerIdentity.getPlayerUuid(p).equals(u.holder)) {
            // The containsKey test comes first and short-circuits, so storeInSoulChest is only
            // tried when a chest is recorded for this player. A failed store refuses the join,
            // just as a missing chest does.
            if (!u.chests.containsKey(PlayerIdentity.getPlayerUuid(p)) || !UltimaManager.storeInSoulChest(p)) {
                return fail(src, "You hold ULTIMA and have no Soul Chest to leave it in.");
            }
            stashed = true;
        }
        // Built before teleportIntoRealm runs, so it holds the player's values from outside the realm. The
        // stashed flag travels with this record.
        BossSaveData.RealmReturnPoint back = new BossSaveData.RealmReturnPoint(p.m_9236_().m_46472_(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), stashed);
        // ULTIMA is taken back only when admission fails. After a successful entry it stays in the
        // chest.
        if (!RealmTeleport.teleportIntoRealm(p, ev, back, spectate) && stashed) {
            RealmTeleport.restoreStash(p);   // a trip that did not happen does not count
        }
        // The command returns 1 even when teleportIntoRealm reports failure.
        return 1;
    }

    /**
     * Deals the given percent of maximum health as damage credited to the source's player. For
     * example, 25 percent of 20,000 asks for 5,000. The reply reads health after the call and
     * formats it with US grouping, as in "Boss at 15,000 / 20,000.".
     */
    private static int hurt(CommandSourceStack src, double percent) {
        BossEntity.BossState boss = boss(src);
        if (boss == null) return fail(src, "No boss is fighting.");
        boss.damageFromPlayer(src.m_230896_(), (float) (boss.getMaxHealth() * percent / 100.0));
        return ok(src, String.format(Locale.US, "Boss at %,d / %,d.",
                (long) boss.getHealth(), (long) boss.getMaxHealth()));
    }

    /**
     * Walks from the current event to its realm level to the boss, returning null as soon as any
     * step is missing. Every test verb relies on that null to send its "No boss is fighting."
     * reply.
     */
    private static BossEntity.BossState boss(CommandSourceStack src) {
        RealmBoss ev = RealmBoss.getCurrent();
        ServerLevel lvl = ev == null ? null : RealmTeleport.getRealmLevel(src.m_81377_(), ev.realm);
        return lvl == null ? null : ev.getBoss(lvl);
    }

    /**
     * Returns 1 whatever the call on the player returns.
     */
    private static int give(CommandSourceStack src, ItemStack stack) throws CommandSyntaxException {
        src.m_81375_().m_150109_().m_150079_(stack);
        return 1;
    }

    /**
     * ok returns 1 and fail returns 0, and that value becomes the command result Brigadier reports
     * to whoever ran it.
     */
    private static int ok(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }

    private static int fail(CommandSourceStack src, String msg) {
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }

    /**
     * Keys are joined in BossType declaration order, separated by commas.
     */
    static String kinds() {
        return String.join(", ", Arrays.stream(BossType.values())
                .map(BossType::key).toList());
    }
}
