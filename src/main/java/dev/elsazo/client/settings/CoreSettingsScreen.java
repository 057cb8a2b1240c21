/*
 * Shows a client-side settings panel for one Core block, built from a `CoreSettingsPacket`
 * snapshot that the server sends. `receive` either refreshes an open screen for the same position
 * or opens a new one. `refresh` swaps the snapshot, keeps the selection and typed name where it
 * can, and rebuilds the widgets. Setting buttons only send a `CoreSettingsUpdatePacket` and leave
 * `data` alone, so their labels change only when the server answers with a new snapshot. `render`
 * draws the frame, the dividers, the budget status and the list header, then the widgets, then a
 * timed error line or a note.
 */
package dev.elsazo.client.settings;

import dev.elsazo.client.PanelScreen;
import dev.elsazo.core.CoreService;
import dev.elsazo.core.WardDefense;
import dev.elsazo.data.AllyPerms;
import dev.elsazo.network.CoreSettingsPacket;
import dev.elsazo.network.CoreSettingsUpdatePacket;
import dev.elsazo.network.EmcNetwork;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Settings screen for a Core, opened and refreshed by packets from the server. */
public class CoreSettingsScreen extends Screen {
    /**
     * `H_FULL` is the height with a shield, and `BUDGET_ROW` is added when the budget row shows.
     * `H_NO_SHIELD` is the compact height holding only the toggle row and a note.
     */
    private static final int W = 320, H_FULL = 246, H_NO_SHIELD = 82;
    private static final int TEXT = 0x404040;
    private static final int MUTED = 0x707070;
    private static final int GREEN = 0x2E7D32;
    private static final int RED = 0xB03030;
    private static final int LIST_ROWS = 6;
    /**
     * The x offset of the vertical divider, with permission buttons to its left and the ally list
     * to its right.
     */
    private static final int SPLIT = 168;
    private static final int BUDGET_ROW = 26;

    /**
     * Replaced whole on every packet; every widget label and action reads from it.
     */
    private CoreSettingsPacket data;
    /**
     * May name an ally no longer in `data`, in which case `selectedAlly` returns null.
     */
    @Nullable private UUID selected;
    /**
     * `scroll` is the index of the first visible ally; `top` and `left` are the panel origin, set
     * in `init` and reused by `render` and `mouseScrolled`.
     */
    private int scroll, top;
    private EditBox nameBox;
    /**
     * `pendingName` carries typed text across `rebuildWidgets`, which creates a fresh `nameBox`;
     * `error` is shown until the `errorUntil` timestamp in milliseconds.
     */
    private String pendingName = "", error = "";
    private long errorUntil;
    private int left;

    private CoreSettingsScreen(CoreSettingsPacket data) {
        super(Component.translatable("gui.elsazo.settings.title"));
        this.data = data;
    }

    /**
     * A packet for the position already on screen always refreshes it, whatever `open()` says; any
     * other case opens a new screen only when `open()` is true.
     */
    public static void receive(CoreSettingsPacket pkt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CoreSettingsScreen s && s.data.pos().equals(pkt.pos())) {
            s.refresh(pkt);
        } else {
            if (!pkt.open()) return; // only refresh an already open screen
            // Any open container menu is closed first, so the settings screen does not replace a
            // menu that is still open.
            if (mc.player != null && mc.player.containerMenu != mc.player.inventoryMenu) {
                mc.player.closeContainer();
            }
            mc.setScreen(new CoreSettingsScreen(pkt));
        }
    }

    /**
     * Compares list sizes before `data` is overwritten, so `added` sees the old and new counts,
     * for example 2 allies before and 3 after.
     */
    private void refresh(CoreSettingsPacket pkt) {
        // Only a successful add lengthens the ally list.
        boolean added = pkt.allies().size() > data.allies().size();
        data = pkt;
        if (!pkt.error().isEmpty()) {
            error = pkt.error();
            // The server error stays visible for 3000 ms, and the selection is left as it was.
            errorUntil = System.currentTimeMillis() + 3000L;
        } else if (pkt.allies().stream().noneMatch(a -> a.id().equals(selected))) {
            // If the selected ally was removed, the selection falls to the last remaining ally;
            // removing B from [A, B, C] selects C.
            selected = pkt.allies().isEmpty() ? null : pkt.allies().get(pkt.allies().size() - 1).id();
        }
        // Clears the typed name only once it was added, so a failed add leaves the text to edit
        // and other changes keep it.
        if (nameBox != null) pendingName = added ? "" : nameBox.getValue();
        // `rebuildWidgets` clears the widgets and runs `init` again, so every button is recreated
        // from the new `data`.
        rebuildWidgets();
    }

    /**
     * A linear scan; it returns null when `selected` is null or matches no id.
     */
    @Nullable private CoreSettingsPacket.Ally selectedAlly() {
        for (CoreSettingsPacket.Ally a : data.allies()) {
            if (a.id().equals(selected)) return a;
        }
        return null;
    }

    private void send(CoreSettingsUpdatePacket pkt) {
        EmcNetwork.CHANNEL.sendToServer(pkt);
    }

    private static Component onOff(String key, boolean on) {
        return Component.translatable(key).append(": ").append(Component.translatable(on
                ? "gui.elsazo.settings.on" : "gui.elsazo.settings.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private static Component yesNo(boolean on) {
        return Component.literal(on ? "✔ " : "✖ ").append(Component.translatable(on
                ? "gui.elsazo.settings.yes" : "gui.elsazo.settings.no"))
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * This gives 246 + 26 = 272 with a shield and a budget, 246 with a shield only, and 82 without
     * a shield.
     */
    private int panelHeight() {
        return data.hasShield() ? H_FULL + (budgetShown() ? BUDGET_ROW : 0) : H_NO_SHIELD;
    }

    private boolean budgetShown() {
        return data.hasShield() && data.defense().installed();
    }

    /** Index of the budget step closest to the current budget. */
    private int budgetStep() {
        long[] steps = WardDefense.BUDGET_STEPS;
        int best = 0;
        for (int i = 0; i < steps.length; i++) {
            if (Math.abs(steps[i] - data.defense().budget()) < Math.abs(steps[best] - data.defense().budget())) best = i;
        }
        return best;
    }

    @Override
    protected void init() {
        // The panel is centred each time `init` runs, so a resize or a height change from new data
        // moves it.
        int H = panelHeight();
        left = (width - W) / 2;
        top = (height - H) / 2;
        // With no selection yet, the first ally is selected.
        if (selected == null && !data.allies().isEmpty()) selected = data.allies().get(0).id();

        // tw = (320 - 16 - 40 - 12) / 3 = 84, so the toggles start at left+8, +96 and +184, and
        // Done fills left+272 to left+312 with 4 px gaps.
        int doneW = 40, tw = (W - 16 - doneW - 12) / 3; // three equal toggles, right-aligned Done
        // Toggles are sent as an index (0, 1 or 2) with the negated current value.
        addRenderableWidget(Button.builder(onOff("gui.elsazo.settings.hologram", data.hologram()),
                        b -> send(CoreSettingsUpdatePacket.toggle(data.pos(), 0, !data.hologram())))
                .tooltip(Tooltip.create(Component.translatable("gui.elsazo.settings.hologram.tooltip")))
                .bounds(left + 8, top + 18, tw, 20).build());
        addRenderableWidget(Button.builder(onOff("gui.elsazo.settings.alarm_sound", data.alarmSound()),
                        b -> send(CoreSettingsUpdatePacket.toggle(data.pos(), 1, !data.alarmSound())))
                .tooltip(Tooltip.create(Component.translatable("gui.elsazo.settings.alarm_sound.tooltip")))
                .bounds(left + 8 + tw + 4, top + 18, tw, 20).build());
        addRenderableWidget(Button.builder(onOff("gui.elsazo.settings.fuel_alerts", data.fuelAlerts()),
                        b -> send(CoreSettingsUpdatePacket.toggle(data.pos(), 2, !data.fuelAlerts())))
                .tooltip(Tooltip.create(Component.translatable("gui.elsazo.settings.fuel_alerts.tooltip")))
                .bounds(left + 8 + 2 * (tw + 4), top + 18, tw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + W - 8 - doneW, top + 18, doneW, 20).build());

        // With `nameBox` null, `submitName` and `keyPressed` ignore the name field, and `refresh`
        // keeps `pendingName` unchanged.
        if (!data.hasShield()) {
            nameBox = null;
            return;
        }
        // The arrows send the step index captured at `init` plus or minus one. They are disabled
        // at either end, so the index sent stays within `BUDGET_STEPS`.
        if (budgetShown()) {
            int step = budgetStep();
            int y = top + H - 58;
            Button down = addRenderableWidget(Button.builder(Component.literal("◀"), b -> send(
                            CoreSettingsUpdatePacket.budget(data.pos(), step - 1)))
                    .tooltip(Tooltip.create(Component.translatable("gui.elsazo.settings.defense_budget.tooltip")))
                    .bounds(left + 118, y, 16, 18).build());
            Button up = addRenderableWidget(Button.builder(Component.literal("▶"), b -> send(
                            CoreSettingsUpdatePacket.budget(data.pos(), step + 1)))
                    .tooltip(Tooltip.create(Component.translatable("gui.elsazo.settings.defense_budget.tooltip")))
                    .bounds(left + 192, y, 16, 18).build());
            down.active = step > 0;
            up.active = step < WardDefense.BUDGET_STEPS.length - 1;
        }

        // rx = left + 174 and rw = 138, so the name box is 98 wide and the Add button sits at rx +
        // 102.
        int rx = left + SPLIT + 6, rw = W - SPLIT - 14;
        nameBox = new EditBox(font, rx, top + 62, rw - 40, 16, Component.translatable("gui.elsazo.settings.username"));
        nameBox.setMaxLength(40);
        nameBox.setHint(Component.translatable("gui.elsazo.settings.username").withStyle(ChatFormatting.DARK_GRAY));
        // Restores text that was typed before the rebuild.
        nameBox.setValue(pendingName);
        addRenderableWidget(nameBox);
        addRenderableWidget(Button.builder(Component.translatable("gui.elsazo.settings.add"), b -> submitName())
                .bounds(rx + rw - 36, top + 60, 36, 20).build());

        // Visible slice of the ally list, starting at the scroll offset.
        int rows = Math.min(LIST_ROWS, data.allies().size());
        // With 9 allies the scroll is clamped to 0..3. With 6 or fewer, size - 6 is zero or less
        // and the outer `max` forces 0.
        scroll = Math.max(0, Math.min(scroll, data.allies().size() - LIST_ROWS));
        for (int i = 0; i < rows; i++) {
            int idx = scroll + i;
            if (idx >= data.allies().size()) break;
            CoreSettingsPacket.Ally a = data.allies().get(idx);
            boolean sel = a.id().equals(selected);
            Component label = Component.literal((sel ? "▶ " : "") + a.perms().name)
                    .withStyle(sel ? ChatFormatting.YELLOW : ChatFormatting.WHITE);
            // Row clicks change only the local selection and send nothing.
            Button row = Button.builder(label, b -> { selected = a.id(); rebuildWidgets(); })
                    .bounds(rx, top + 86 + i * 20, rw, 18).build();
            addRenderableWidget(row);
        }

        // Permission buttons appear only for a selected ally. The field indexes sent are 0 for
        // chest, 1 for enter, 2 for break, 3 for interact and 4 for attack.
        CoreSettingsPacket.Ally ally = selectedAlly();
        if (ally == null) return;
        AllyPerms p = ally.perms();
        int bx = left + 84, bw = 80, y = top + 74;
        String[] tiers = {"gui.elsazo.settings.chest.none", "gui.elsazo.settings.chest.basic",
                "gui.elsazo.settings.chest.crystal", "gui.elsazo.settings.chest.god"};
        // The label index is clamped to 0..3 for out-of-range tiers; a click cycles (tier + 1) %
        // 4, so tier 3 wraps to 0.
        addRenderableWidget(Button.builder(Component.translatable(tiers[Math.max(0, Math.min(3, p.chestTier))]),
                        b -> send(CoreSettingsUpdatePacket.setAlly(data.pos(), ally.id(), 0, (p.chestTier + 1) % 4)))
                .tooltip(Tooltip.create(Component.translatable("gui.elsazo.settings.chest.tooltip")))
                .bounds(bx, y, bw, 18).build());
        y += 22;
        Button enter = Button.builder(data.hasShield() ? yesNo(p.enterWard)
                        : Component.literal("✖ ").append(Component.translatable("gui.elsazo.settings.no_shield")).withStyle(ChatFormatting.RED),
                        b -> send(CoreSettingsUpdatePacket.setAlly(data.pos(), ally.id(), 1, p.enterWard ? 0 : 1)))
                .tooltip(Tooltip.create(Component.translatable("gui.elsazo.settings.enter.tooltip")))
                .bounds(bx, y, bw, 18).build();
        enter.active = data.hasShield();
        addRenderableWidget(enter);
        y += 22;
        addRenderableWidget(Button.builder(yesNo(p.breakBlocks),
                        b -> send(CoreSettingsUpdatePacket.setAlly(data.pos(), ally.id(), 2, p.breakBlocks ? 0 : 1)))
                .bounds(bx, y, bw, 18).build());
        y += 22;
        addRenderableWidget(Button.builder(yesNo(p.interact),
                        b -> send(CoreSettingsUpdatePacket.setAlly(data.pos(), ally.id(), 3, p.interact ? 0 : 1)))
                .bounds(bx, y, bw, 18).build());
        y += 22;
        addRenderableWidget(Button.builder(yesNo(p.attack),
                        b -> send(CoreSettingsUpdatePacket.setAlly(data.pos(), ally.id(), 4, p.attack ? 0 : 1)))
                .bounds(bx, y, bw, 18).build());
        // After four 22 px steps and this 26 px step, y = top + 188, so Remove spans the whole
        // left column below the permissions.
        y += 26;
        addRenderableWidget(Button.builder(Component.translatable("gui.elsazo.settings.remove").withStyle(ChatFormatting.RED),
                        b -> send(CoreSettingsUpdatePacket.removeAlly(data.pos(), ally.id())))
                .bounds(left + 8, y, 156, 18).build());
    }

    /**
     * The trimmed name is kept in `pendingName`, so the rebuild from the server's reply shows it
     * again unless `refresh` saw the list grow.
     */
    private void submitName() {
        if (nameBox == null) return;
        String name = nameBox.getValue().trim();
        if (name.isEmpty()) return;
        pendingName = name;
        send(CoreSettingsUpdatePacket.addAlly(data.pos(), name));
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter / keypad Enter submits the name field
        if (nameBox != null && nameBox.isFocused() && (key == 257 || key == 335)) {
            submitName();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Scrolling applies only right of the divider and only when there are more than 6 allies.
        // `signum` moves one row per wheel event, and a positive delta moves toward the start.
        if (data.hasShield() && mx >= left + SPLIT && data.allies().size() > LIST_ROWS) {
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta), data.allies().size() - LIST_ROWS));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, delta);
    }

    @Override
    public void render(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background, panel and divider lines are drawn before `super.render`, so the widgets
        // paint over them.
        renderBackground(g);
        int H = panelHeight();
        PanelScreen.drawPanel(g, left, top, W, H);
        g.drawString(font, title, left + 8, top + 6, TEXT, false);
        // A grey line over a white one forms a grooved separator; the same pair is used for every
        // divider below.
        g.fill(left + 8, top + 43, left + W - 8, top + 44, 0xFFA0A0A0);
        g.fill(left + 8, top + 44, left + W - 8, top + 45, 0xFFFFFFFF);

        if (!data.hasShield()) {
            super.render(g, mouseX, mouseY, partialTick);
            // The server's error string is passed as a translation key, and the no-shield note
            // returns to view once `errorUntil` has passed.
            boolean err = !error.isEmpty() && System.currentTimeMillis() < errorUntil;
            PanelScreen.drawWrapped(g, font, Component.translatable(err ? error : "gui.elsazo.settings.no_shield_note"),
                    left + 8, top + 52, W - 16, err ? RED : MUTED, 2);
            return;
        }
        // The vertical divider stops above the bottom separator and above the budget row when it
        // is shown.
        int low = top + H - 36 - (budgetShown() ? BUDGET_ROW : 0);
        g.fill(left + SPLIT, top + 48, left + SPLIT + 1, low, 0xFFA0A0A0);
        g.fill(left + SPLIT + 1, top + 48, left + SPLIT + 2, low, 0xFFFFFFFF);
        if (budgetShown()) {
            // This matches the arrow row position from `init`; with H = 272 it is top + 214.
            int y = top + H - 58;
            g.fill(left + 8, y - 5, left + W - 8, y - 4, 0xFFA0A0A0);
            g.fill(left + 8, y - 4, left + W - 8, y - 3, 0xFFFFFFFF);
            g.drawString(font, Component.translatable("gui.elsazo.settings.defense_budget"), left + 8, y + 5, TEXT, false);
            String amount = WardDefense.shortEmc(data.defense().budget());
            // The amount is centred at left + 163, midway between the left arrow's edge at 134 and
            // the right arrow at 192.
            g.drawString(font, amount, left + 163 - font.width(amount) / 2, y + 5, 0x1565C0, false);
            long ms = data.defense().refillMs();
            // A non-positive `refillMs` shows the full text; otherwise ms / 50 gives ticks, so
            // 6000 ms becomes 120 ticks.
            Component status = ms <= 0L
                    ? Component.translatable("gui.elsazo.settings.defense_full", WardDefense.shortEmc(data.defense().left()))
                    : Component.translatable("gui.elsazo.settings.defense_left", WardDefense.shortEmc(data.defense().left()),
                            CoreService.formatTicks(ms / 50L));
            // The status is green while some defense remains, and red at zero.
            g.drawString(font, PanelScreen.fit(font, status, 98), left + 214, y + 5,
                    data.defense().left() > 0L ? GREEN : RED, false);
        }
        g.fill(left + 8, top + H - 33, left + W - 8, top + H - 32, 0xFFA0A0A0);
        g.fill(left + 8, top + H - 32, left + W - 8, top + H - 31, 0xFFFFFFFF);

        Component allies = Component.translatable("gui.elsazo.settings.allies", data.allies().size());
        g.drawString(font, allies, left + SPLIT + 6, top + 50, TEXT, false);
        if (data.allies().isEmpty()) {
            PanelScreen.drawWrapped(g, font, Component.translatable("gui.elsazo.settings.empty"),
                    left + SPLIT + 6, top + 92, W - SPLIT - 14, MUTED, 3);
        } else if (data.allies().size() > LIST_ROWS) {
            // This shows the visible range, for example "4-9 / 9" when scroll is 3 with 9 allies.
            Component more = Component.literal((scroll + 1) + "-" + Math.min(data.allies().size(), scroll + LIST_ROWS)
                    + " / " + data.allies().size());
            g.drawString(font, more, left + W - 8 - font.width(more), top + 50, MUTED, false);
        }

        CoreSettingsPacket.Ally ally = selectedAlly();
        if (ally == null) {
            g.drawString(font, PanelScreen.fit(font, Component.translatable("gui.elsazo.settings.select"), 154),
                    left + 8, top + 50, MUTED, false);
        } else {
            g.drawString(font, PanelScreen.fit(font, Component.translatable("gui.elsazo.settings.selected", ally.perms().name), 154),
                    left + 8, top + 50, TEXT, false);
            String[] labels = {"gui.elsazo.settings.chest", "gui.elsazo.settings.enter", "gui.elsazo.settings.break",
                    "gui.elsazo.settings.interact", "gui.elsazo.settings.attack"};
            // Labels sit at top + 79 + i*22, 5 px below the buttons placed at top + 74 + i*22 in
            // `init`, so each label lines up with its 18 px button. Remove has no label.
            for (int i = 0; i < labels.length; i++) {
                g.drawString(font, PanelScreen.fit(font, Component.translatable(labels[i]), 72),
                        left + 8, top + 79 + i * 22, TEXT, false);
            }
        }
        super.render(g, mouseX, mouseY, partialTick);
        boolean err = !error.isEmpty() && System.currentTimeMillis() < errorUntil;
        // This is drawn after the widgets so the error or note is never covered.
        PanelScreen.drawWrapped(g, font, Component.translatable(err ? error : "gui.elsazo.settings.note"),
                left + 8, top + H - 27, W - 16, err ? RED : MUTED, 2);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
