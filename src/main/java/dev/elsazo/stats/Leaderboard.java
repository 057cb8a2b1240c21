/*
 * Keeps per-player stat rows in world saved data and answers the /top command from them. Counted
 * stats (breaches, bounties, ultima, shops) grow through addStat and are zeroed by resetCounts.
 * EMC is instead overwritten by recordPlayer with EmcKnowledgeManager's value on the minute
 * ticker, at logout and before a /top listing. forServer fetches the data under DATA_NAME, using
 * load for stored data and the constructor otherwise, and m_7176_ writes every row back as a list
 * of compound tags. ranked filters and sorts rows for one category; showTop and showBoard turn the
 * result into chat components, and the guilds board goes to GuildManager.
 */
package dev.elsazo.stats;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.projecte.EmcKnowledgeManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Several boards, one shelf.
 *
 * <p>EMC is a snapshot, not a counter.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class Leaderboard extends SavedData {

    /**
     * Key under which forServer looks up and creates this data.
     */
    private static final String DATA_NAME = "elsazo_leaderboard";
    /**
     * Only showBoard caps its list at this count; ranked returns every positive row, and showTop
     * shows just the first.
     */
    private static final int TOP_COUNT = 10;

    /**
     * id() is the lowercase name. It is used as the /top argument and in the
     * "message.elsazo.top.<id>" keys, so renaming a constant changes both. Declaration order sets
     * the order of the /top summary and of the suggestions.
     */
    public enum Category {
        EMC, BREACHES, BOUNTIES, ULTIMA, SHOPS;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One player's stats. name starts as "?", which nameOf reports as unknown; all numbers start
     * at zero.
     */
    static final class Row {
        String name = "?";
        BigInteger emc = BigInteger.ZERO;
        long breaches;
        long bounties;
        long ultima;
        long shops;

        /**
         * Returns every category as a BigInteger so ranking and formatting share one comparison
         * path; the long counters are widened.
         */
        BigInteger statValue(Category category) {
            return switch (category) {
                case EMC -> emc;
                case BREACHES -> BigInteger.valueOf(breaches);
                case BOUNTIES -> BigInteger.valueOf(bounties);
                case ULTIMA -> BigInteger.valueOf(ultima);
                case SHOPS -> BigInteger.valueOf(shops);
            };
        }
    }

    /**
     * Keyed by player UUID. A row exists once rowFor or load creates it, and nothing in this class
     * removes rows.
     */
    private final java.util.Map<UUID, Row> rows = new HashMap<>();

    /**
     * Reads through m_164861_ with load as the reader for stored data and the constructor as the
     * factory for a fresh board.
     */
    public static Leaderboard forServer(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                Leaderboard::load, Leaderboard::new, DATA_NAME);
    }

    /** The row for someone, with their current name stored alongside. */
    Row rowFor(UUID id, String name) {
        // Creates an empty row on first sight. A null or empty name keeps the stored one, so
        // callers without a name, such as offline lookups or tests, never wipe it.
        Row row = rows.computeIfAbsent(id, k -> new Row());
        if (name != null && !name.isEmpty()) {
            row.name = name;
        }
        return row;
    }

    /** Counts one more of a stat for a player; the name is refreshed only while they are online. */
    public static void addStat(MinecraftServer server, UUID id, Category category) {
        Leaderboard leaderboard = forServer(server);
        // Looks up a display name only when findPlayer finds the id online; for an offline id null
        // is passed and the row keeps its last name.
        Row row = leaderboard.rowFor(id,
                PlayerIdentity.findPlayer(server, id) != null
                        ? PlayerIdentity.displayName(server, id) : null);
        switch (category) {
            case BREACHES -> row.breaches++;
            case BOUNTIES -> row.bounties++;
            case ULTIMA -> row.ultima++;
            case SHOPS -> row.shops++;
            // EMC has no count to bump, but the call still creates the row and reaches m_77762_.
            case EMC -> {
            } // a snapshot, refreshed by the ticker
        }
        leaderboard.m_77762_();
    }

    // ------------------------------------------------------------------ //
    //  Lookups
    // ------------------------------------------------------------------ //

    /** The last name we saw for this id, if they have ever been on record. */
    @Nullable
    public static String nameOf(MinecraftServer server, UUID id) {
        Row row = forServer(server).rows.get(id);
        // A row that only ever had the default "?" or an empty name answers null rather than a
        // placeholder.
        return row == null || row.name.isEmpty() || row.name.equals("?") ? null : row.name;
    }

    /** The id behind an exact (case-insensitive) name already on record. */
    @Nullable
    public static UUID findId(MinecraftServer server, String name) {
        // Linear scan that returns the first case-insensitive match; HashMap order is unspecified,
        // so with two rows of the same name either id may come back.
        for (java.util.Map.Entry<UUID, Row> entry : forServer(server).rows.entrySet()) {
            if (entry.getValue().name.equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Last recorded (snapshot) EMC. */
    public static BigInteger emcOf(MinecraftServer server, UUID id) {
        Row row = forServer(server).rows.get(id);
        // An id with no row reads as zero rather than null.
        return row == null ? BigInteger.ZERO : row.emc;
    }

    /** EMC right now: live for an online player, last-recorded otherwise. */
    public static BigInteger liveEmcOf(MinecraftServer server, UUID id) {
        // An online player's value comes straight from EmcKnowledgeManager and is not written into
        // the row.
        ServerPlayer online = PlayerIdentity.findPlayer(server, id);
        if (online != null) {
            return EmcKnowledgeManager.getEmc(online);
        }
        return emcOf(server, id);
    }

    /**
     * Overwrites the row's EMC with the current value and refreshes the stored name; the ticker,
     * logout and /top all snapshot through here.
     */
    private static void recordPlayer(ServerPlayer player) {
        Leaderboard leaderboard = forServer(player.f_8924_);
        leaderboard.rowFor(PlayerIdentity.getPlayerUuid(player),
                        PlayerIdentity.displayName(player.f_8924_, PlayerIdentity.getPlayerUuid(player)))
                .emc = EmcKnowledgeManager.getEmc(player);
        leaderboard.m_77762_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and only when m_129921_ is a multiple of 1200; at the usual
        // 20 ticks per second that gives the once-a-minute snapshot of every online player.
        if (event.phase != TickEvent.Phase.END) return;
        // Once a minute.
        if (event.getServer().m_129921_() % 1200 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            recordPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout stores the final EMC, so an offline player still ranks by what they had when they
        // left.
        if (event.getEntity() instanceof ServerPlayer player) {
            recordPlayer(player);
        }
    }

    // ------------------------------------------------------------------ //
    //  /top
    // ------------------------------------------------------------------ //

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // /top alone runs showTop, and /top <board> passes one word to showBoard. Suggestions list
        // the category ids in declaration order, then "guilds".
        event.getDispatcher().register(Commands.m_82127_("top")
                .executes(ctx -> showTop(ctx.getSource()))
                .then(Commands.m_82129_("board", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (Category category : Category.values()) {
                                builder.suggest(category.id());
                            }
                            builder.suggest("guilds");
                            return builder.buildFuture();
                        })
                        .executes(ctx -> showBoard(ctx.getSource(),
                                StringArgumentType.getString(ctx, "board")))));
    }

    /** Clears the counted boards for a new season. EMC is a snapshot: it stays. */
    void resetCounts() {
        // Zeroes only the four counters; names and EMC stay, and every row is kept.
        for (Row row : rows.values()) {
            row.breaches = 0;
            row.bounties = 0;
            row.ultima = 0;
            row.shops = 0;
        }
        m_77762_();
    }

    private static int showTop(CommandSourceStack source) {
        // A player running the command gets their own snapshot refreshed first so their entry is
        // current; a non-player source skips this.
        if (source.m_81373_() instanceof ServerPlayer player) {
            recordPlayer(player);
        }
        Leaderboard leaderboard = forServer(source.m_81377_());

        MutableComponent msg = Component.m_237115_("message.elsazo.top.title")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        // One line per category showing only its leader: the first entry of ranked, or the nobody
        // message when no row is positive. formatEmc formats every category, so counts also get
        // digit grouping.
        for (Category category : Category.values()) {
            List<java.util.Map.Entry<UUID, Row>> top = leaderboard.ranked(category);
            msg.m_7220_(Component.m_237113_("\n"))
                    .m_7220_(Component.m_237115_("message.elsazo.top." + category.id())
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(": "))
                    .m_7220_(top.isEmpty()
                            ? Component.m_237115_("message.elsazo.top.nobody")
                                    .m_130940_(ChatFormatting.DARK_GRAY)
                            : Component.m_237113_(top.get(0).getValue().name + " ("
                                    + formatEmc(top.get(0).getValue().statValue(category)) + ")")
                                    .m_130940_(ChatFormatting.WHITE));
        }
        // The season clock.
        SeasonManager seasons = SeasonManager.get(source.m_81377_());
        long elapsed = seasons.elapsed(System.currentTimeMillis());
        if (SeasonManager.lengthMs() > 0) {
            // Rounds elapsed milliseconds up to whole days with a minimum of 1: 86_400_001 ms
            // gives 2 and 0 ms gives 1. The line is added only when SeasonManager.lengthMs() is
            // positive.
            long days = Math.max(1, (elapsed + 86_399_999L) / 86_400_000L);
            msg.m_7220_(Component.m_237113_("\n"))
                    .m_7220_(Component.m_237110_("message.elsazo.season.info",
                                    seasons.seasonNumber(), days)
                            .m_130940_(ChatFormatting.AQUA));
        }
        msg.m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237115_("message.elsazo.top.hint")
                        .m_130940_(ChatFormatting.GRAY));

        source.m_288197_(() -> msg, false);
        return 1;
    }

    private static int showBoard(CommandSourceStack source, String boardName) {
        // "guild" and "guilds" both go to GuildManager before any category parsing.
        if (boardName.equalsIgnoreCase("guilds") || boardName.equalsIgnoreCase("guild")) {
            return GuildManager.showTop(source);
        }
        Category chosen = null;
        // Compares the lowercased argument with each id, so "EMC" lowercases to "emc" and selects
        // Category.EMC; no match reports message.elsazo.top.unknown and returns 0.
        for (Category category : Category.values()) {
            if (category.id().equals(boardName.toLowerCase(Locale.ROOT))) {
                chosen = category;
            }
        }
        if (chosen == null) {
            source.m_81352_(Component.m_237115_("message.elsazo.top.unknown"));
            return 0;
        }
        // The snapshot happens only after the board name is validated, so an unknown board leaves
        // the saved data untouched.
        if (source.m_81373_() instanceof ServerPlayer player) {
            recordPlayer(player);
        }
        List<java.util.Map.Entry<UUID, Row>> top =
                forServer(source.m_81377_()).ranked(chosen);

        MutableComponent msg = Component.m_237115_("message.elsazo.top." + chosen.id())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        if (top.isEmpty()) {
            msg.m_7220_(Component.m_237113_("\n"))
                    .m_7220_(Component.m_237115_("message.elsazo.top.nobody")
                            .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Shows at most TOP_COUNT lines numbered from 1; places 1 to 3 are gold, white and red,
        // and the rest gray.
        for (int i = 0; i < Math.min(TOP_COUNT, top.size()); i++) {
            ChatFormatting color = switch (i) {
                case 0 -> ChatFormatting.GOLD;
                case 1 -> ChatFormatting.WHITE;
                case 2 -> ChatFormatting.RED;
                default -> ChatFormatting.GRAY;
            };
            msg.m_7220_(Component.m_237113_("\n" + (i + 1) + ". ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(top.get(i).getValue().name + "  "
                            + formatEmc(top.get(i).getValue().statValue(chosen))).m_130940_(color));
        }
        source.m_288197_(() -> msg, false);
        return 1;
    }

    /**
     * Keeps only rows with a positive value, then sorts highest first, so values 7, 0 and 2 give
     * [7, 2]. Ties have no defined order because rows come from a HashMap. The returned entries
     * hold the stored Row objects themselves.
     */
    List<java.util.Map.Entry<UUID, Row>> ranked(Category category) {
        List<java.util.Map.Entry<UUID, Row>> all = new ArrayList<>();
        for (java.util.Map.Entry<UUID, Row> entry : rows.entrySet()) {
            if (entry.getValue().statValue(category).signum() > 0) {
                all.add(entry);
            }
        }
        all.sort(Comparator.comparing((java.util.Map.Entry<UUID, Row> e) ->
                e.getValue().statValue(category)).reversed());
        return all;
    }

    private static String formatEmc(BigInteger emc) {
        // %,d with Locale.ROOT groups digits with commas and accepts a BigInteger, so 1000000
        // prints as 1,000,000.
        return String.format(Locale.ROOT, "%,d", emc);
    }

    // ------------------------------------------------------------------ //
    //  Persistence
    // ------------------------------------------------------------------ //

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each row becomes one compound under Rows, with Id, Name, Emc as a decimal string because
        // BigInteger can exceed a long, and the four counters as longs.
        ListTag list = new ListTag();
        rows.forEach((id, row) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            entry.m_128359_("Name", row.name);
            entry.m_128359_("Emc", row.emc.toString());
            entry.m_128356_("Breaches", row.breaches);
            entry.m_128356_("Bounties", row.bounties);
            entry.m_128356_("Ultima", row.ultima);
            entry.m_128356_("Shops", row.shops);
            list.add(entry);
        });
        tag.m_128365_("Rows", list);
        return tag;
    }

    private static Leaderboard load(CompoundTag tag) {
        Leaderboard leaderboard = new Leaderboard();
        // Reads Rows as a list of compound tags (NBT type 10) and reads each entry by the same
        // keys m_7176_ writes.
        ListTag list = tag.m_128437_("Rows", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Row row = new Row();
            row.name = entry.m_128461_("Name");
            // An Emc string that BigInteger cannot parse becomes zero, so one bad row does not
            // abort the whole load.
            try {
                row.emc = new BigInteger(entry.m_128461_("Emc"));
            } catch (NumberFormatException e) {
                row.emc = BigInteger.ZERO;
            }
            row.breaches = entry.m_128454_("Breaches");
            row.bounties = entry.m_128454_("Bounties");
            row.ultima = entry.m_128454_("Ultima");
            row.shops = entry.m_128454_("Shops");
            leaderboard.rows.put(entry.m_128342_("Id"), row);
        }
        return leaderboard;
    }
}
