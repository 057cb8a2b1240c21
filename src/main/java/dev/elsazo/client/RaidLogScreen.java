/*
 * Shows the raid events of one RaidLogResponsePacket as a filterable, scrollable list with summary
 * counts above it. open hands a new screen to Minecraft.m_91087_().m_91152_. m_7856_ sizes and
 * centres the panel, adds one button per RaidFilter plus a done button, and calls refreshEntries.
 * refreshEntries turns the events that pass the current filter into day headers and text rows.
 * Each frame, render recounts the statistics from every event in the packet regardless of the
 * filter, then draws the rows starting at scroll; visibleRows, m_6050_ and render all rely on top
 * and panelHeight, which m_7856_ sets.
 */
package dev.elsazo.client;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;

import dev.elsazo.core.RaidLog;
import dev.elsazo.network.RaidLogResponsePacket;

public class RaidLogScreen extends Screen implements SizedScreen {
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 250;
    private static final int LINE_HEIGHT = 11;
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * A fixed English locale keeps weekday and month names in older headers independent of the
     * system locale.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH);

    /**
     * Each constant holds the event types it lets through; ALL takes every EventType, so a new
     * type shows under it with no change here.
     */
    private enum RaidFilter {
        ALL(EnumSet.allOf(RaidLog.EventType.class)),
        SIEGE(EnumSet.of(RaidLog.EventType.SIEGE, RaidLog.EventType.HIT, RaidLog.EventType.BREACH)),
        PEOPLE(EnumSet.of(RaidLog.EventType.NEAR, RaidLog.EventType.INSIDE, RaidLog.EventType.SCAN)),
        GUARDS(EnumSet.of(RaidLog.EventType.GUARD_DOWN, RaidLog.EventType.GUARD_SHOT));
        final Set<RaidLog.EventType> types;
        RaidFilter(Set<RaidLog.EventType> types) { this.types = types; }
    }

    /**
     * One list row: either a day header, whose time is empty, or an event line with its formatted
     * time and colour.
     */
    private record RaidLogEntry(boolean header, String text, int colour, String time) {}

    private final RaidLogResponsePacket data;
    private RaidFilter filter = RaidFilter.ALL;
    private final List<RaidLogEntry> entries = new ArrayList<>();
    private int scroll;
    private int left, top;
    /**
     * These start at the full size and are clamped to the window in m_7856_.
     */
    private int panelWidth = PANEL_WIDTH;
    private int panelHeight = PANEL_HEIGHT;

    private RaidLogScreen(RaidLogResponsePacket data) {
        super(Component.m_237115_("gui.elsazo.raidlog.title"));
        this.data = data;
    }

    public static void open(RaidLogResponsePacket data) {
        Minecraft.m_91087_().m_91152_(new RaidLogScreen(data));
    }

    /**
     * These report the fixed panel size, not the clamped panelWidth and panelHeight.
     */
    @Override public int getWidth() { return PANEL_WIDTH; }
    @Override public int getHeight() { return PANEL_HEIGHT; }

    /**
     * The list runs from top+92 to 30 above the panel's bottom. At the full height of 250 that
     * span is 128 units, or 11 rows of 11. The result is at least 1 even when the panel is
     * squeezed.
     */
    private int visibleRows() {
        int listTop = top + 92;
        int listBottom = top + panelHeight - 30;
        return Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
    }

    /**
     * The switch covers every EventType with no default, so adding a type stops compilation here
     * and in describe until the new type is handled.
     */
    private static int colorOf(RaidLog.EventType type) {
        return switch (type) {
            case BREACH -> 0xFF4040;
            case SIEGE, HIT -> 0xFF9A3C;
            case INSIDE -> 0xFFE066;
            case NEAR -> 0xA8A8B8;
            case GUARD_DOWN -> 0xC77DFF;
            case GUARD_SHOT -> 0x9D8CD6;
            case SCAN -> 0x62E6FF;
        };
    }

    /**
     * Each type has its own translation key filled with the subject, and for HIT, NEAR and
     * GUARD_DOWN also the detail. All types except BREACH and HIT get the coordinates appended.
     */
    private static String describe(RaidLog.RaidEvent event) {
        String position = " (" + event.x() + ", " + event.y() + ", " + event.z() + ")";
        return switch (event.type()) {
            case BREACH -> Component.m_237110_("gui.elsazo.raidlog.breach", event.subject()).getString();
            case SIEGE -> Component.m_237110_("gui.elsazo.raidlog.siege", event.subject()).getString() + position;
            case HIT -> Component.m_237110_("gui.elsazo.raidlog.hit", event.subject(), event.detail()).getString();
            case INSIDE -> Component.m_237110_("gui.elsazo.raidlog.inside", event.subject()).getString() + position;
            case NEAR -> Component.m_237110_("gui.elsazo.raidlog.near", event.subject(), event.detail()).getString() + position;
            case GUARD_DOWN -> Component.m_237110_("gui.elsazo.raidlog.guard_down", event.subject(), event.detail()).getString() + position;
            case GUARD_SHOT -> Component.m_237110_("gui.elsazo.raidlog.guard_shot", event.subject()).getString() + position;
            case SCAN -> Component.m_237110_("gui.elsazo.raidlog.scan", event.subject()).getString() + position;
        };
    }

    /**
     * Events are taken in packet order. A header is added whenever an event's local day differs
     * from that of the previous kept event, so grouping follows the packet's order. Events removed
     * by the filter never change previousDay. Today and yesterday are judged in the system time
     * zone at the moment of the call.
     */
    private void refreshEntries() {
        entries.clear();
        LocalDate today = LocalDate.now();
        LocalDate previousDay = null;
        for (RaidLog.RaidEvent event : data.entries()) {
            if (!filter.types.contains(event.type())) continue;
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(event.time()), ZoneId.systemDefault());
            LocalDate day = time.toLocalDate();
            if (!day.equals(previousDay)) {
                previousDay = day;
                String label;
                if (day.equals(today)) label = Component.m_237115_("gui.elsazo.raidlog.today").getString();
                else if (day.equals(today.minusDays(1))) label = Component.m_237115_("gui.elsazo.raidlog.yesterday").getString();
                else label = DATE_FORMATTER.format(day);
                entries.add(new RaidLogEntry(true, label, 0xE9D5FF, ""));
            }
            entries.add(new RaidLogEntry(false, describe(event), colorOf(event.type()), TIME_FORMATTER.format(time)));
        }
        // Scroll is reset because the old position may lie past the end of the new list.
        scroll = 0;
    }

    @Override
    protected void m_7856_() {
        // The panel shrinks to leave 4 units on each side when f_96543_ or f_96544_ is small: a
        // width of 300 gives a panelWidth of 292 and a left of 4.
        panelWidth = Math.min(PANEL_WIDTH, f_96543_ - 8);
        panelHeight = Math.min(PANEL_HEIGHT, f_96544_ - 8);
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;
        int x = left + 10;
        // The four buttons sit 68 apart from left+10 and are 64 wide each, so the last ends at
        // left+278, inside the full 360 width. A label is tinted for the current filter only when
        // the buttons are built. A click sets filter, then calls m_232761_.
        for (RaidFilter value : RaidFilter.values()) {
            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.elsazo.raidlog.filter." + value.name().toLowerCase(Locale.ROOT))
                            .m_130940_(value == filter ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE),
                    button -> { filter = value; m_232761_(); })
                    .m_252987_(x, top + 70, 64, 16).m_253136_());
            x += 68;
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(left + panelWidth - 70, top + panelHeight - 24, 60, 18).m_253136_());
        refreshEntries();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // Each notch moves three rows. The sign is inverted, so a positive delta moves toward the
        // top, and the result is clamped between 0 and the entry count less the visible rows. With
        // 20 entries and 11 rows the maximum is 9, so scroll 8 with a delta of -1 lands on 9, not
        // 11. The event is always reported as handled.
        int max = Math.max(0, entries.size() - visibleRows());
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollDelta) * 3));
        return true;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The panel background is followed by four one-unit borders of a single colour along its
        // edges.
        graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xF0100A14);
        graphics.m_280509_(left, top, left + panelWidth, top + 1, 0xFFB03030);
        graphics.m_280509_(left, top + panelHeight - 1, left + panelWidth, top + panelHeight, 0xFFB03030);
        graphics.m_280509_(left, top, left + 1, top + panelHeight, 0xFFB03030);
        graphics.m_280509_(left + panelWidth - 1, top, left + panelWidth, top + panelHeight, 0xFFB03030);

        graphics.m_280614_(f_96547_, f_96539_, left + 10, top + 8, 0xFFB3B3, false);

        // Counts cover every event in the packet, not just those that pass the filter. Subjects of
        // GUARD_SHOT and NEAR events are left out of the most-involved tally.
        Map<RaidLog.EventType, Integer> counts = new HashMap<>();
        Map<String, Integer> subjects = new HashMap<>();
        for (RaidLog.RaidEvent event : data.entries()) {
            counts.merge(event.type(), 1, Integer::sum);
            if (event.type() != RaidLog.EventType.GUARD_SHOT && event.type() != RaidLog.EventType.NEAR) {
                subjects.merge(event.subject(), 1, Integer::sum);
            }
        }
        // The eight statistics fill a grid three wide, taking rows at top+22, top+33 and top+44,
        // with two in the last. At full size each cell is (360-20)/3 = 113 wide, and its text is
        // cut to 107. The first row uses the brighter colour.
        int statWidth = (panelWidth - 20) / 3;
        Object[][] statistics = {
                {"siege", RaidLog.EventType.SIEGE},
                {"hits", RaidLog.EventType.HIT},
                {"breaches", RaidLog.EventType.BREACH},
                {"guards_lost", RaidLog.EventType.GUARD_DOWN},
                {"inside", RaidLog.EventType.INSIDE},
                {"near", RaidLog.EventType.NEAR},
                {"shot", RaidLog.EventType.GUARD_SHOT},
                {"scans", RaidLog.EventType.SCAN}
        };
        for (int i = 0; i < statistics.length; i++) {
            int x = left + 10 + (i % 3) * statWidth;
            int y = top + 22 + (i / 3) * LINE_HEIGHT;
            MutableComponent component = Component.m_237110_(
                    "gui.elsazo.raidlog.stat." + statistics[i][0], counts.getOrDefault(statistics[i][1], 0));
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, component, statWidth - 6),
                    x, y, i < 3 ? 0xE0D0E0 : 0xB0A0B8, false);
        }

        List<Map.Entry<String, Integer>> mostInvolved = new ArrayList<>(subjects.entrySet());
        // Sorted by count, largest first; subjects with equal counts keep the HashMap's order,
        // which is unspecified. Up to three are joined as name (count), and - is shown when there
        // are none.
        mostInvolved.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder most = new StringBuilder();
        for (int i = 0; i < Math.min(3, mostInvolved.size()); i++) {
            if (i > 0) most.append(", ");
            most.append(mostInvolved.get(i).getKey()).append(" (").append(mostInvolved.get(i).getValue()).append(")");
        }
        graphics.m_280649_(f_96547_,
                BevelContainerScreen.ellipsize(f_96547_, Component.m_237110_(
                        "gui.elsazo.raidlog.most", most.length() == 0 ? "-" : most.toString()),
                        panelWidth - 20),
                left + 10, top + 56, 0xFF9A3C, false);

        int listTop = top + 92;
        int listBottom = top + panelHeight - 30;
        // Rows are drawn from index scroll for at most visibleRows, each LINE_HEIGHT below the
        // last. The empty message appears only when the filter leaves no entries.
        int y = listTop;
        if (entries.isEmpty()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.raidlog.empty"), left + 12, y, 0x808090, false);
        }
        for (int i = scroll; i < Math.min(entries.size(), scroll + visibleRows()); i++) {
            RaidLogEntry entry = entries.get(i);
            if (entry.header()) {
                graphics.m_280509_(left + 8, y - 1, left + panelWidth - 8, y + LINE_HEIGHT - 2, 0x40502060);
                graphics.m_280056_(f_96547_, entry.text(), left + 12, y, entry.colour(), false);
            } else {
                graphics.m_280056_(f_96547_, entry.time(), left + 12, y, 0x9090A0, false);
                // Event text starts 50 units right of the time column and is cut to panelWidth-80.
                graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, Component.m_237113_(entry.text()), panelWidth - 80),
                        left + 62, y, entry.colour(), false);
            }
            y += LINE_HEIGHT;
        }
        // The bar's length is the list height times the visible fraction, at least 12, and its top
        // moves over the remaining space in step with scroll. With 44 entries and 11 rows the bar
        // is 128*11/44 = 32 long. At scroll 33 its top is 96 below listTop, so it ends exactly at
        // listBottom.
        if (entries.size() > visibleRows()) {
            int bar = Math.max(12, (listBottom - listTop) * visibleRows() / entries.size());
            int barTop = listTop + (listBottom - listTop - bar) * scroll / Math.max(1, entries.size() - visibleRows());
            graphics.m_280509_(left + panelWidth - 6, barTop, left + panelWidth - 3, barTop + bar, 0x80E9D5FF);
        }
        // When the packet's total exceeds the events it carries, the difference is shown as a
        // count of events the list does not include.
        if (data.total() > data.entries().size()) {
            graphics.m_280614_(f_96547_,
                    Component.m_237110_("gui.elsazo.raidlog.more", data.total() - data.entries().size()),
                    left + 10, top + panelHeight - 19, 0x707080, false);
        }
        // The superclass render runs last so its output lands on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
