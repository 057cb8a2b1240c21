package dev.elsazo.stats;

import dev.elsazo.CommonConfig;
import dev.elsazo.ElsaZo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Global season counter with permanent champion titles: when a season closes, the #1 of every
 * stat earns that stat's badge {@code [S<n> stat]} forever. The season length is configurable
 * (0 disables auto-rollover). Closing a season resets the leaderboard's season stats.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class SeasonManager extends SavedData {

    private static final String NAME = "elsazo_seasons";

    public record SeasonTitle(int season, Leaderboard.Category category) {}

    public record Champion(UUID holder, String name, Leaderboard.Category category, BigInteger value) {}

    /**
     * Season numbers start at 1. load clamps the saved value to at least 1, so a missing or zero
     * "Number" reads as season 1.
     */
    int number = 1;
    /**
     * A value of 0 means no season clock has started yet. The tick handler sets it on its first
     * check while auto-rollover is on.
     */
    long startMs;
    final Map<UUID, List<SeasonTitle>> titles = new HashMap<>();

    public static SeasonManager get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SeasonManager::load, SeasonManager::new, NAME);
    }

    public static int seasonDays() {
        return CommonConfig.seasonDays.get();
    }

    public static long lengthMs() {
        // Example: 30 days gives 30 * 86,400,000 = 2,592,000,000 ms. The long literal makes the
        // product long, so it does not wrap the way an int would.
        return seasonDays() * 86_400_000L;   // 0 disables auto-rollover
    }

    public int seasonNumber() { return number; }

    /** Time left in the current season, ms (0 when auto-rollover is off). */
    public long millisLeft(long now) {
        // An unstarted clock and disabled rollover both report 0, so a result of 0 does not by
        // itself mean the season is about to end.
        if (startMs == 0 || lengthMs() <= 0) return 0;
        return Math.max(0, startMs + lengthMs() - now);
    }

    /** Time since the current season started, ms (0 before the clock has started). */
    public long elapsed(long now) {
        return startMs == 0 ? 0 : Math.max(0, now - startMs);
    }

    @Nullable
    public SeasonTitle titleOf(UUID identity) {
        List<SeasonTitle> l = titles.get(identity);
        // awardTitles appends titles in season order, so the last entry is the most recent one.
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Title as a chat badge: gold [S<n> stat]. */
    public static MutableComponent format(SeasonTitle t) {
        Leaderboard.Category s = t.category();
        return Component.m_237113_("[S" + t.season() + " ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237115_("message.elsazo.season.title." + s.name().toLowerCase(Locale.ROOT))
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("]").m_130940_(ChatFormatting.GOLD));
    }

    /** Close the season: award titles to the leaderboard tops, reset stats, bump the number. */
    List<Champion> awardTitles(Leaderboard lb, long now) {
        List<Champion> out = new ArrayList<>();
        for (Leaderboard.Category s : Leaderboard.Category.values()) {
            List<Map.Entry<UUID, Leaderboard.Row>> top = lb.ranked(s);
            // A stat with no ranked rows awards no title and adds no champion.
            if (top.isEmpty()) continue;
            // Only the first ranked entry wins. A tie is decided purely by the order ranked
            // returns.
            var e = top.get(0);
            // This uses number before the increment below, so the title names the season being
            // closed.
            titles.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(new SeasonTitle(number, s));
            out.add(new Champion(e.getKey(), e.getValue().name, s, e.getValue().statValue(s)));
        }
        // The order matters: champion names and values are read above, before the reset clears the
        // season stats.
        lb.resetCounts();
        number++;
        startMs = now;
        m_77762_();
        return out;
    }

    /** Close + announce to the whole server. */
    public static List<Champion> endSeason(MinecraftServer server) {
        SeasonManager s = get(server);
        Leaderboard lb = Leaderboard.forServer(server);
        // Captured before awardTitles increments number, so the announcement names the season that just
        // ended.
        int ended = s.number;
        List<Champion> champs = s.awardTitles(lb, System.currentTimeMillis());
        // resetCounts changed the leaderboard, and awardTitles only flags this object for saving, so the
        // leaderboard is flagged here too.
        lb.m_77762_();
        MutableComponent msg = Component.m_237110_("message.elsazo.season.over", ended)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (Champion c : champs) {
            msg.m_7220_(Component.m_237113_("\n ")).m_7220_(format(new SeasonTitle(ended, c.category())))
                    .m_7220_(Component.m_237113_(" " + c.name()).m_130940_(ChatFormatting.WHITE));
        }
        if (champs.isEmpty()) {
            msg.m_7220_(Component.m_237113_("\n ")).m_7220_(Component.m_237115_("message.elsazo.top.nobody")
                    .m_130940_(ChatFormatting.GRAY));
        }
        msg.m_7220_(Component.m_237113_("\n")).m_7220_(Component.m_237110_(
                "message.elsazo.season.next", s.number).m_130940_(ChatFormatting.YELLOW));
        server.m_6846_().m_240416_(msg, false);
        ElsaZo.LOGGER.info("[audit] season {} closed: {} champions", ended, champs.size());
        return champs;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // 1200 ticks is one minute at 20 ticks per second, so a rollover can fire up to about a
        // minute late.
        if (event.phase != TickEvent.Phase.END || server.m_129921_() % 1200 != 0
                || lengthMs() <= 0) return;          // throttled to a minute; auto-rollover off at 0
        SeasonManager s = get(server);
        long now = System.currentTimeMillis();
        if (s.startMs == 0) {                 // no season start yet: start the clock
            s.startMs = now;
            s.m_77762_();
        } else if (now >= s.startMs + lengthMs()) {
            endSeason(server);
        }
    }

    @NotNull
    @Override
    public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128405_("Number", number);
        tag.m_128356_("Start", startMs);
        ListTag list = new ListTag();
        titles.forEach((id, l) -> {
            for (SeasonTitle t : l) {
                CompoundTag c = new CompoundTag();
                c.m_128362_("Id", id);
                c.m_128405_("S", t.season());
                c.m_128359_("Stat", t.category().name());
                list.add(c);
            }
        });
        tag.m_128365_("Titles", list);
        return tag;
    }

    private static SeasonManager load(CompoundTag tag) {
        SeasonManager s = new SeasonManager();
        // A missing or non-positive number is raised to 1.
        s.number = Math.max(1, tag.m_128451_("Number"));
        s.startMs = tag.m_128454_("Start");
        // Type 10 selects compound entries only.
        for (Tag t0 : tag.m_128437_("Titles", 10)) {
            CompoundTag c = (CompoundTag) t0;
            try {
                // Saved entries are replayed in the order they were written, so each player's list
                // keeps its newest-last order for titleOf().
                s.titles.computeIfAbsent(c.m_128342_("Id"), k -> new ArrayList<>())
                        .add(new SeasonTitle(c.m_128451_("S"), Leaderboard.Category.valueOf(c.m_128461_("Stat"))));
            } catch (IllegalArgumentException ignored) {
                // unknown stat name: skip the title
            }
        }
        return s;
    }
}
