/*
 * Keeps a saved, world-wide record of bounty tenures. A server tick runs once a second, compares
 * the bounty's current holder with the stored one and, when they differ, banks the finished tenure
 * at the front of the history and resets the running tally. Between changes, addKill, addReaper,
 * setNextName and replaceHolder adjust the live tenure's fields, which the tick later stamps into
 * a PastEntry. The /ultima command reads the same state to print the current holder and one page
 * of history. m_7176_ and fromTag carry every field through NBT so the record survives restarts,
 * and all access goes through get.
 */
package dev.elsazo.ultima;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.elsazo.bounty.UltimaBounty;
import dev.elsazo.data.PlayerIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Ultima Hall: a record of past bounty holders. It keeps the running tally of the current holder's tenure
 * and banks a line when the bounty changes hands, with the kills, the successor and whether the holder took the
 * Reaper ascension. The newest {@link #MAX_HISTORY} lines are kept; shown via /ultima.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public class UltimaHall extends SavedData {

    /**
     * Key under which the hall is stored in the overworld's data storage; get uses it to load or
     * create the one shared instance.
     */
    private static final String DATA_ID = "elsazo_ultima_hall";
    /**
     * Cap on banked tenures; the tick trims from the end of the list, so the oldest lines go
     * first.
     */
    public static final int MAX_HISTORY = 300;
    /**
     * Rows per /ultima page; with 300 lines at most there are 38 pages, while the command accepts
     * pages up to 100.
     */
    public static final int PAGE_SIZE = 8;

    /** @param nextName who held the bounty directly after this tenure ends ("lost" if none was recorded). */
    public record PastEntry(String name, long from, long to, int kills, String nextName, boolean reaper) {
    }

    /** Null when no one holds the bounty. */
    @Nullable public UUID holder;
    /**
     * Empty whenever holder is null, as set by the tick.
     */
    public String holderName = "";
    /**
     * Overworld game tick at which the current tenure began; the live duration and the banked
     * from/to values are measured from it.
     */
    public long since;
    /**
     * Kills credited to the current holder only; reset to 0 whenever a new tenure starts.
     */
    public int kills;
    /**
     * Set by addReaper when the holder ascends during this tenure, copied into the banked line,
     * then cleared.
     */
    public boolean reaperNow;
    /** Who took the bounty from the current holder; stamped onto this tenure's history line when it ends. */
    private String nextName = "";
    /**
     * Newest first: new lines are inserted at index 0, so index 0 is the most recently ended
     * tenure.
     */
    public final List<PastEntry> history = new ArrayList<>();
    /** Every Reaper ascension (uuid to name), kept on disk. */
    public final Map<UUID, String> reapers = new HashMap<>();

    /**
     * Loads the hall with fromTag or creates an empty one, always from the overworld's storage, so
     * every dimension shares one record.
     */
    public static UltimaHall get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(UltimaHall::fromTag, UltimaHall::new, DATA_ID);
    }

    /** Overworld game time, used for tenure durations. */
    private static long currentTick(MinecraftServer server) {
        // Game time, not wall time, so pauses and server downtime do not count toward a tenure.
        return server.m_129783_().m_46467_();
    }

    /** Records who takes the bounty from the current holder, for this tenure's history line. */
    public static void setNextName(MinecraftServer server, String name) {
        get(server).nextName = name;
    }

    /** Credits a kill to the current holder. */
    public static void addKill(MinecraftServer server, UUID uuid) {
        // The kill only counts when the killer is the tracked holder; anyone else's kill changes
        // nothing. uuid must not be null, since equals is called on it.
        UltimaHall hall = get(server);
        if (uuid.equals(hall.holder)) {
            hall.kills++;
            hall.m_77762_();
            // The leaderboard stat is bumped only on this same holder path, so it stays in step
            // with the hall's tally.
            dev.elsazo.stats.Leaderboard.addStat(server, uuid, dev.elsazo.stats.Leaderboard.Category.ULTIMA);
        }
    }

    /** Remember every reaper, and flag the current tenure if the holder ascended. */
    public static void addReaper(ServerPlayer player) {
        // A repeat ascension by the same uuid just overwrites the stored name.
        UltimaHall hall = get(player.f_8924_);
        hall.reapers.put(player.m_20148_(), player.m_36316_().getName());
        // The holder check uses PlayerIdentity's uuid, while the reapers map is keyed by the
        // entity's own uuid.
        if (PlayerIdentity.getPlayerUuid(player).equals(hall.holder)) hall.reaperNow = true;
        hall.m_77762_();
    }

    /**
     * Looks up the entity's uuid in the on-disk reaper map, so the answer holds across tenures and
     * restarts.
     */
    public static boolean isReaper(ServerPlayer player) {
        return get(player.f_8924_).reapers.containsKey(player.m_20148_());
    }

    /**
     * A minute is 1200 ticks (20 per second); 90000 ticks gives 75 minutes, shown as "1h 15m", and
     * 1,800,000 ticks gives 1500 minutes, shown as "1d 1h". Anything under a minute shows "0m".
     */
    public static String formatTicks(long ticks) {
        long minutes = ticks / 1200L;
        if (minutes >= 1440L) return minutes / 1440L + "d " + (minutes % 1440L / 60L) + "h";
        if (minutes >= 60L) return minutes / 60L + "h " + (minutes % 60L) + "m";
        return minutes + "m";
    }

    /** Once a second, banks the finished tenure and starts a new one when the bounty holder changes. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and on every 20th server tick, so a change is noticed up to
        // 20 ticks late and the tenure's end is stamped at detection time.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        MinecraftServer server = event.getServer();
        UltimaHall hall = get(server);
        UUID current = UltimaBounty.holderOf(server);
        // No change, including no holder before and after, leaves the tally untouched.
        if (Objects.equals(current, hall.holder)) return;
        if (hall.holder != null) {
            // Only a real previous holder is banked; an empty nextName is recorded as "lost".
            // After the insert, the list is trimmed back to MAX_HISTORY.
            hall.history.add(0, new PastEntry(hall.holderName, hall.since, currentTick(server), hall.kills, hall.nextName.isEmpty() ? "lost" : hall.nextName, hall.reaperNow));
            while (hall.history.size() > MAX_HISTORY) hall.history.remove(hall.history.size() - 1);
        }
        // Starts a fresh tenure even when current is null, which records that no one holds the
        // bounty.
        hall.holder = current;
        hall.holderName = current == null ? "" : PlayerIdentity.displayName(server, current);
        hall.since = currentTick(server);
        hall.kills = 0;
        hall.reaperNow = false;
        // Cleared so a successor name from the old tenure cannot be stamped onto the next line.
        hall.nextName = "";
        hall.m_77762_();
    }

    /** Hands the current tenure to another player without starting a new one. */
    public static void replaceHolder(MinecraftServer server, UUID oldId, UUID newId) {
        // Keeps since, kills and reaperNow, so the tenure carries on under the new uuid. If the
        // bounty also reports newId, the next tick sees no change and banks nothing.
        UltimaHall hall = get(server);
        if (oldId.equals(hall.holder)) {
            hall.holder = newId;
            hall.holderName = PlayerIdentity.displayName(server, newId);
            hall.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // /ultima shows page 1, and /ultima <page> takes 1 to 100.
        event.getDispatcher().register(Commands.m_82127_("ultima")
                .executes(ctx -> sendHall(ctx.getSource(), 1))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> sendHall(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page")))));
    }

    /**
     * Prints the title, the current-holder line, one page of history and a page footer; returns 1
     * as the command result.
     */
    private static int sendHall(CommandSourceStack source, int page) {
        MinecraftServer server = source.m_81377_();
        UltimaHall hall = get(server);
        source.m_243053_(Component.m_237115_("message.elsazo.hall.title").m_130944_(new ChatFormatting[]{ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD}));
        if (hall.holder != null) {
            // The banner shows if the holder ascended this tenure or if any stored reaper has the
            // same display name; the duration is measured live from since.
            source.m_243053_(Component.m_237110_("message.elsazo.hall.now", formatHolder(hall.holderName, hall.reaperNow || hasReaperNamed(hall, hall.holderName)), formatTicks(currentTick(server) - hall.since), hall.kills).m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            source.m_243053_(Component.m_237115_("message.elsazo.hall.nobody").m_130940_(ChatFormatting.GRAY));
        }
        // Page 3 gives start 16, so rows 17 to 24 are printed, numbered by their overall position.
        int start = (page - 1) * PAGE_SIZE;
        // The empty notice depends on the whole history, so a page past the end prints no rows and
        // no notice.
        if (hall.history.isEmpty()) source.m_243053_(Component.m_237115_("message.elsazo.hall.empty").m_130940_(ChatFormatting.GRAY));

        for (int i = start; i < Math.min(hall.history.size(), start + PAGE_SIZE); ++i) {
            PastEntry entry = hall.history.get(i);
            source.m_243053_(Component.m_237113_(i + 1 + ". ").m_130940_(ChatFormatting.DARK_GRAY).m_7220_(formatHolder(entry.name(), entry.reaper())).m_7220_(Component.m_237110_("message.elsazo.hall.row", formatTicks(entry.to() - entry.from()), entry.kills(), entry.nextName()).m_130940_(ChatFormatting.GRAY)));
        }
        // Ceiling division: 17 lines give (17 + 7) / 8 = 3 pages; the footer appears only when
        // there is more than one page.
        int pages = Math.max(1, (hall.history.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (pages > 1) source.m_243053_(Component.m_237110_("message.elsazo.hall.page", page, pages).m_130940_(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * Matches by name, not uuid, by scanning every value in the reapers map.
     */
    private static boolean hasReaperNamed(UltimaHall hall, String name) {
        return hall.reapers.containsValue(name);
    }

    /**
     * Adds the banner and a space before the white name only for reapers.
     */
    private static MutableComponent formatHolder(String name, boolean reaper) {
        MutableComponent component = Component.m_237119_();
        if (reaper) component.m_7220_(reaperBanner()).m_130946_(" ");
        return component.m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE));
    }

    /**
     * Builds the " REAPER " label in dark red, set between two dark red bar characters.
     */
    public static MutableComponent reaperBanner() {
        return Component.m_237113_("|").m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.OBFUSCATED})
                .m_7220_(Component.m_237113_(" REAPER ").m_130938_(style -> style.m_131140_(ChatFormatting.DARK_RED).m_131136_(true).m_178524_(false)))
                .m_7220_(Component.m_237113_("|").m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.OBFUSCATED}));
    }

    @NotNull
    public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // Holder is written only when present, so fromTag restores null for a missing key.
        if (this.holder != null) tag.m_128362_("Holder", this.holder);
        tag.m_128359_("HolderName", this.holderName);
        tag.m_128356_("Since", this.since);
        tag.m_128405_("Kills", this.kills);
        tag.m_128379_("ReaperNow", this.reaperNow);
        tag.m_128359_("Next", this.nextName);
        ListTag pastList = new ListTag();

        // Entries are written in list order with short keys, so fromTag rebuilds them newest first
        // as well.
        for (PastEntry entry : this.history) {
            CompoundTag pastTag = new CompoundTag();
            pastTag.m_128359_("N", entry.name());
            pastTag.m_128356_("F", entry.from());
            pastTag.m_128356_("T", entry.to());
            pastTag.m_128405_("K", entry.kills());
            pastTag.m_128359_("H", entry.nextName());
            pastTag.m_128379_("R", entry.reaper());
            pastList.add(pastTag);
        }

        tag.m_128365_("Past", pastList);
        ListTag reaperList = new ListTag();
        this.reapers.forEach((uuid, name) -> {
            CompoundTag reaperTag = new CompoundTag();
            reaperTag.m_128362_("Id", uuid);
            reaperTag.m_128365_("Name", StringTag.m_129297_(name));
            reaperList.add(reaperTag);
        });
        tag.m_128365_("Reapers", reaperList);
        return tag;
    }

    /**
     * A missing key reads back as an empty string, 0 or false, so an empty tag gives a hall with
     * no holder.
     */
    private static UltimaHall fromTag(CompoundTag tag) {
        UltimaHall hall = new UltimaHall();
        hall.holder = tag.m_128403_("Holder") ? tag.m_128342_("Holder") : null;
        hall.holderName = tag.m_128461_("HolderName");
        hall.since = tag.m_128454_("Since");
        hall.kills = tag.m_128451_("Kills");
        hall.reaperNow = tag.m_128471_("ReaperNow");
        hall.nextName = tag.m_128461_("Next");

        // Type 10 requests a list of compound tags, which is what m_7176_ wrote for each entry.
        for (Tag rawTag : tag.m_128437_("Past", 10)) {
            CompoundTag pastTag = (CompoundTag)rawTag;
            hall.history.add(new PastEntry(pastTag.m_128461_("N"), pastTag.m_128454_("F"), pastTag.m_128454_("T"), pastTag.m_128451_("K"), pastTag.m_128461_("H"), pastTag.m_128471_("R")));
        }

        for (Tag rawTag : tag.m_128437_("Reapers", 10)) {
            CompoundTag reaperTag = (CompoundTag)rawTag;
            hall.reapers.put(reaperTag.m_128342_("Id"), reaperTag.m_128461_("Name"));
        }

        return hall;
    }
}
