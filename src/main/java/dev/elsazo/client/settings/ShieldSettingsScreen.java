package dev.elsazo.client.settings;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.ScreenSizeHandler;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.core.CoreActions;
import dev.elsazo.core.WardDefense;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.network.CoreUpdatePacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.SettingsPacket;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The client view of a Shield Core's settings: toggles for the hologram, the alarm sound and the
 * fuel alerts, the ward-defense budget picker, and the per-ally permission list (a chest access
 * tier, a storage tier, enter/break/interact/attack flags, and add/remove).
 *
 * <p>The screen has two modes:
 * <ul>
 *   <li><b>Collapsed (no Shield Module)</b>: only the toggles and a short note are shown in a
 *       compact panel.</li>
 *   <li><b>Expanded (Shield Module installed)</b>: the ally list and every permission setting are
 *       available in the full-height panel.</li>
 * </ul>
 * The panel height follows the mode through {@link #panelHeight} and the panel is re-centred on
 * every rebuild.
 */
public class ShieldSettingsScreen extends Screen implements SizedScreen {

    // Panel dimensions: the width is the same in both modes; only the height changes.
    private static final int WIDTH = 320;                // panel width in both modes
    private static final int EXPANDED_HEIGHT = 268;      // full height when shield module is installed
    private static final int COLLAPSED_HEIGHT = 82;      // compact height when no shield module is present
    private static final int BUDGET_ROW_HEIGHT = 26;     // extra height of the ward-defense budget row

    // Colours: dark text, muted grey secondary text and two status tints.
    private static final int TEXT_COLOR = 0x404040;
    private static final int GRAY_TEXT_COLOR = 0x707070;
    private static final int GREEN_COLOR = 0x2E7D32;
    private static final int RED_COLOR = 0xB03030;

    // Layout: the ally list shows a window of six rows at a time.
    private static final int VISIBLE_ROWS = 6;
    /**
     * This is the x of the column divider: the permission column is left of it and the ally list
     * is right of it.
     */
    private static final int LIST_X_OFFSET = 168;

    // The last state sent by the server. Every screen rebuild reads from this packet.
    private SettingsPacket state;
    // The UUID of the ally whose permission rows are currently shown; null when no ally is selected.
    @Nullable
    private UUID selectedAlly;
    // Index of the first visible row of the ally list; clamped to the list's bounds in [#m_7856_].
    private int scrollOffset;
    // The live username text field for adding new allies; null in collapsed mode.
    private EditBox usernameBox;
    // Client-only copy of the typed name so it survives a panel rebuild.
    private String draftName = "";
    // A transient message from the server, shown briefly in place of the note.
    private String noteText = "";
    /**
     * A deadline in System.currentTimeMillis terms.
     */
    private long noteUntil;
    /**
     * Recomputed on every m_7856_ from the current screen size and panel height.
     */
    private int originX, originY;

    /**
     * @param initial the settings packet that opens the screen; a collapsed version is shown when no
     * Shield Module is present
     */
    private ShieldSettingsScreen(SettingsPacket initial) {
        super(Component.m_237115_("gui.elsazo.settings.title"));
        this.state = initial;
    }

    /**
     * Opens (or refreshes) the settings screen from a server-sent [SettingsPacket]. When a
     * [ShieldSettingsScreen] is already open for the same position, the packet refreshes it in place.
     * Otherwise a new screen is opened only when the packet asks for it.
     *
     * @param packet the latest settings snapshot from the server; {@link SettingsPacket#pos()}
     * identifies which shield core this response belongs to
     */
    public static void open(SettingsPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // An open settings screen is refreshed in place only for the same core position; a packet
        // for another core is treated as a fresh open.
        if (mc.f_91080_ instanceof ShieldSettingsScreen screen
                && screen.state.pos().equals(packet.pos())) {
            screen.refresh(packet);
            return;
        }
        // Packets that do not ask to open are dropped when no matching screen is showing.
        if (!packet.locked()) {
            return;
        }
        // Close any open container menu before taking over the display.
        if (mc.f_91074_ != null && mc.f_91074_.f_36096_ != mc.f_91074_.f_36095_) {
            mc.f_91074_.m_6915_();
        }
        // A new screen starts with no selection; m_7856_ then picks the first ally.
        mc.m_91152_(new ShieldSettingsScreen(packet));
    }

    /**
     * Applies a refreshed packet in place: updates the retained state, shows a server message or
     * keeps the selected ally (falling back to the last ally in the list), then asks
     * [ScreenSizeHandler] to rebuild the screen without changing screens.
     *
     * @param packet the updated settings snapshot from the server
     */
    private void refresh(SettingsPacket packet) {
        // Only a successful add lengthens the ally list.
        boolean added = packet.entries().size() > this.state.entries().size();
        this.state = packet;
        // A server message is shown as the transient note.
        if (!packet.name().isEmpty()) {
            this.noteText = packet.name();
            // The server message replaces the note for 3000 ms from its arrival.
            this.noteUntil = System.currentTimeMillis() + 3000L;
        } else if (packet.entries().stream().noneMatch(entry -> entry.playerId().equals(selectedAlly))) {
            // Hold the selected ally, or follow the last ally if the selection no longer exists.
            selectedAlly = packet.entries().isEmpty()
                    ? null : packet.entries().get(packet.entries().size() - 1).playerId();
        }
        // Keep the typed player name across the rebuild, unless it was just added.
        if (usernameBox != null) {
            // The typed text is carried into draftName so the rebuilt box keeps it; a successful
            // add empties it.
            this.draftName = added ? "" : usernameBox.m_94155_();
        }
        // Re-centre the panel and rebuild its widgets.
        ScreenSizeHandler.refreshScreen(this);
    }

    /** Returns the [SettingsPacket.SettingsEntry] for [#selectedAlly], or null when no matching row exists. */
    @Nullable
    private SettingsPacket.SettingsEntry findSelected() {
        // A linear scan; a null selectedAlly matches no entry.
        for (SettingsPacket.SettingsEntry entry : state.entries()) {
            if (entry.playerId().equals(selectedAlly)) {
                return entry;
            }
        }
        return null;
    }

    /** Sends a [CoreUpdatePacket] built from one of the [CoreUpdatePacket] factory methods to the server. */
    private void sendPacket(CoreUpdatePacket packet) {
        NetworkHandler.CHANNEL.sendToServer(packet);
    }

    /**
     * Builds a labeled On/Off component for a boolean setting button face, with a green "On" or a
     * red "Off".
     *
     * @param key the lang key for the setting name prefix
     * @param on {@code true} for the green "On", {@code false} for the red "Off"
     */
    private static Component statusLabel(String key, boolean on) {
        return Component.m_237115_(key)
                .m_130946_(": ")
                .m_7220_(Component.m_237115_(on ? "gui.elsazo.settings.on" : "gui.elsazo.settings.off")
                        .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * Builds a Yes/No component for a boolean ally-permission button face. The green check/red cross
     * prefix makes the state recognisable at a glance even when the button is compact.
     *
     * @param on {@code true} for the green "Yes", {@code false} for the red "No"
     */
    private static Component yesNoLabel(boolean on) {
        // ✔ / ✖ cue the state even when the button is too compact to read the word.
        return Component.m_237113_(on ? "✔ " : "✖ ")
                .m_7220_(Component.m_237115_(on ? "gui.elsazo.settings.yes" : "gui.elsazo.settings.no"))
                .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Returns the effective panel height for the current mode. In expanded (shield-module) mode, an
     * additional {@value #BUDGET_ROW_HEIGHT} px is added when a shield is currently being projected because
     * the ward-defense budget row occupies an extra bottom row. The collapsed mode is always
     * fixed-height regardless of projector state.
     */
    private int panelHeight() {
        // Heights: collapsed 82, expanded 268, expanded with the budget row 294.
        if (!state.particles()) return COLLAPSED_HEIGHT;
        // The ward-defense row appears only while a shield is projected and a module is installed.
        return EXPANDED_HEIGHT + (hasShield() ? BUDGET_ROW_HEIGHT : 0);
    }

    /**
     * @return {@code true} when a shield module is installed AND a field is currently being projected,
     * which enables the ward-defense budget row in the UI.
     */
    private boolean hasShield() {
        // The ward-defense row shows only when this core is projecting a field right now.
        return state.particles() && state.options().getEnabled();
    }

    /**
     * Finds the entry in [WardDefense#EMC_UNITS] nearest to the current synced budget, using absolute
     * difference as the proximity measure.
     *
     * @return the index of the closest tier
     */
    private int closestBudgetIndex() {
        long[] units = WardDefense.EMC_UNITS;
        int best = 0;
        for (int i = 1; i < units.length; i++) {
            // The strict comparison keeps the earlier index on a tie, so a budget exactly between
            // two entries snaps to the lower-indexed one.
            if (Math.abs(units[i] - state.options().getMin()) < Math.abs(units[best] - state.options().getMin())) {
                best = i;
            }
        }
        return best;
    }

    @Override
    protected void m_7856_() {
        int panelHeight = panelHeight();
        originX = (f_96543_ - WIDTH) / 2;
        // Integer division; a 427 px wide screen gives originX = (427 - 320) / 2 = 53.
        originY = (f_96544_ - panelHeight) / 2;
        // Default selection to the first ally when none is yet chosen.
        if (selectedAlly == null && !state.entries().isEmpty()) {
            selectedAlly = state.entries().get(0).playerId();
        }

        int p = 8;            // panel edge padding
        int doneW = 40;
        int gap = 4;
        // The three toggles fill the width left of Done (which anchors the title row's right edge).
        int toggleW = (WIDTH - 2 * p - doneW - 3 * gap) / 3;
        m_142416_(Button.m_253074_(statusLabel("gui.elsazo.settings.hologram", state.showHud()), btn -> {
                    // Each toggle sends the negation of the last synced value and changes nothing
                    // locally; the face only flips once the server answers and refresh rebuilds
                    // from the new packet.
                    sendPacket(CoreUpdatePacket.toggle(state.pos(), 0, !state.showHud()));
                })
                .m_252987_(originX + p, originY + 18, toggleW, 20)
                .m_257505_(Tooltip.m_257550_(
                        Component.m_237115_("gui.elsazo.settings.hologram.tooltip"))).m_253136_());
        m_142416_(Button.m_253074_(statusLabel("gui.elsazo.settings.alarm_sound", state.showRange()), btn -> {
                    sendPacket(CoreUpdatePacket.toggle(state.pos(), 1, !state.showRange()));
                })
                .m_252987_(originX + p + toggleW + gap, originY + 18, toggleW, 20)
                .m_257505_(Tooltip.m_257550_(
                        Component.m_237115_("gui.elsazo.settings.alarm_sound.tooltip"))).m_253136_());
        m_142416_(Button.m_253074_(statusLabel("gui.elsazo.settings.fuel_alerts", state.soundOn()), btn -> {
                    sendPacket(CoreUpdatePacket.toggle(state.pos(), 2, !state.soundOn()));
                })
                .m_252987_(originX + p + 2 * (toggleW + gap), originY + 18, toggleW, 20)
                .m_257505_(Tooltip.m_257550_(
                        Component.m_237115_("gui.elsazo.settings.fuel_alerts.tooltip"))).m_253136_());
        // Done closes the screen.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), btn -> this.m_7379_())
                .m_252987_(originX + WIDTH - p - doneW, originY + 18, doneW, 20).m_253136_());

        // Collapsed mode: nothing else to build: no allies, no shield budget, no username field.
        if (!state.particles()) {
            // Nulling the box keeps refresh, Enter handling and addAlly from touching a box that
            // was not added in collapsed mode.
            usernameBox = null;
            return;
        }

        // Ward-defense budget snaps onto the WardDefense.EMC_UNITS ladder; each arrow steps one entry.
        if (hasShield()) {
            // budIndex is fixed when the widgets are built, so both arrow lambdas send a
            // neighbouring index of that snapshot, not of the live budget.
            int budIndex = closestBudgetIndex();
            // With a shield the panel is 294 tall, so budY = originY + 236; render uses the same
            // formula, so the labels and separator line up with these arrows.
            int budY = originY + panelHeight - 58;
            Button left = m_142416_(Button.m_253074_(Component.m_237113_("◀"), btn ->
                            sendPacket(CoreUpdatePacket.setBudget(state.pos(), budIndex - 1)))
                    .m_252987_(originX + 118, budY, 16, 18)
                    .m_257505_(Tooltip.m_257550_(
                            Component.m_237115_("gui.elsazo.settings.defense_budget.tooltip")))
                    .m_253136_());
            Button right = m_142416_(Button.m_253074_(Component.m_237113_("▶"), btn ->
                            sendPacket(CoreUpdatePacket.setBudget(state.pos(), budIndex + 1)))
                    .m_252987_(originX + 192, budY, 16, 18)
                    .m_257505_(Tooltip.m_257550_(
                            Component.m_237115_("gui.elsazo.settings.defense_budget.tooltip")))
                    .m_253136_());
            // left.f_93623_ is true only when a lower entry exists and right.f_93623_ only when a
            // higher one does, so neither arrow can send an index outside EMC_UNITS.
            left.f_93623_ = budIndex > 0;
            right.f_93623_ = budIndex < WardDefense.EMC_UNITS.length - 1;
        }

        int rx = originX + LIST_X_OFFSET;
        // rw = 320 - 168 - 8 = 144. The box is 98 wide from rx + 6, and Add sits at rx + 108 with
        // width 36, so it ends at originX + 312, the right padding edge.
        int rw = WIDTH - LIST_X_OFFSET - p;
        // User name box + Add button.
        int nameY = originY + 62;
        usernameBox = new EditBox(f_96547_, rx + 6, nameY, rw - 6 - 40, 16,
                Component.m_237115_("gui.elsazo.settings.username"));
        usernameBox.m_94199_(40);
        usernameBox.m_257771_(Component.m_237115_("gui.elsazo.settings.username")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // This restores the draft that refresh saved, since the rebuild creates a fresh EditBox.
        usernameBox.m_94144_(draftName); // restore any in-progress player name
        m_142416_(usernameBox);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.settings.add"), btn -> addAlly())
                .m_252987_(rx + 6 + rw - 6 - 40 + 4, nameY - 2, 36, 20).m_253136_());

        // Ally list: only the visible window gets widgets; scrollOffset indexes list rows. Selected
        // indicator is a text marker and color instead of a highlighted button state.
        int listTop = nameY + 24;
        int shown = Math.min(VISIBLE_ROWS, state.entries().size());
        // This runs on every rebuild, so a list that shrank pulls the window back. With 10 allies
        // the offset stays in 0..4; with 6 or fewer, size - 6 is zero or negative and the offset
        // is forced to 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, state.entries().size() - VISIBLE_ROWS));
        for (int i = 0; i < shown; i++) {
            int idx = scrollOffset + i;
            if (idx >= state.entries().size()) break;
            SettingsPacket.SettingsEntry entry = state.entries().get(idx);
            boolean selected = entry.playerId().equals(selectedAlly);
            m_142416_(Button.m_253074_(
                    Component.m_237113_((selected ? "▶ " : "") + entry.data().label)
                            .m_130940_(selected ? ChatFormatting.YELLOW : ChatFormatting.WHITE), btn -> {
                        selectedAlly = entry.playerId();
                        // Permission buttons capture the selected entry when they are built, so
                        // the screen has to be rebuilt for them to act on the new ally.
                        m_232761_();
                    }).m_252987_(rx + 6, listTop + i * 20, rw - 6, 18).m_253136_());
        }

        // Selected ally's six permission buttons and the remove button.
        SettingsPacket.SettingsEntry selected = findSelected();
        // With a stale or missing selection, no permission or remove buttons are built; the render
        // pass shows the select hint in their place.
        if (selected == null) return;
        AccessSettings access = selected.data();
        int py = originY + 74;
        int bw = 80;
        m_142416_(Button.m_253074_(Component.m_237115_(
                        CHEST_TIER_KEYS[Math.max(0, Math.min(CHEST_TIER_KEYS.length - 1, access.chestTier))]),
                        btn -> sendPacket(CoreUpdatePacket.setAlly(state.pos(), selected.playerId(),
                                0,
                                (access.chestTier + 1) % CHEST_TIER_KEYS.length)))
                .m_252987_(originX + 84, py, bw, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.settings.chest.tooltip")))
                .m_253136_());
        py += 22;
        m_142416_(Button.m_253074_(Component.m_237115_(
                        STORAGE_TIER_KEYS[Math.max(0, Math.min(STORAGE_TIER_KEYS.length - 1, access.storageTier))]),
                        btn -> sendPacket(CoreUpdatePacket.setAlly(state.pos(), selected.playerId(),
                                5,
                                (access.storageTier + 1) % STORAGE_TIER_KEYS.length)))
                .m_252987_(originX + 84, py, bw, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.settings.storage.tooltip")))
                .m_253136_());
        py += 22;
        Button enterButton = Button.m_253074_(
                        // Without a shield module the enter toggle shows a red notice and is disabled.
                        state.particles() ? yesNoLabel(access.enterAllowed)
                                : Component.m_237113_("✖ ").m_7220_(
                                        Component.m_237115_("gui.elsazo.settings.no_shield"))
                                        .m_130940_(ChatFormatting.RED),
                        btn -> sendPacket(CoreUpdatePacket.setAlly(state.pos(), selected.playerId(),
                                1,
                                access.enterAllowed ? 0 : 1)))
                .m_252987_(originX + 84, py, bw, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.settings.enter.tooltip")))
                .m_253136_();
        enterButton.f_93623_ = state.particles();
        m_142416_(enterButton);
        py += 22;
        m_142416_(Button.m_253074_(yesNoLabel(access.breakAllowed),
                        btn -> sendPacket(CoreUpdatePacket.setAlly(state.pos(), selected.playerId(),
                                2,
                                access.breakAllowed ? 0 : 1)))
                .m_252987_(originX + 84, py, bw, 18).m_253136_());
        py += 22;
        m_142416_(Button.m_253074_(yesNoLabel(access.interactAllowed),
                        btn -> sendPacket(CoreUpdatePacket.setAlly(state.pos(), selected.playerId(),
                                3,
                                access.interactAllowed ? 0 : 1)))
                .m_252987_(originX + 84, py, bw, 18).m_253136_());
        py += 22;
        m_142416_(Button.m_253074_(yesNoLabel(access.attackAllowed),
                        btn -> sendPacket(CoreUpdatePacket.setAlly(state.pos(), selected.playerId(),
                                4,
                                access.attackAllowed ? 0 : 1)))
                .m_252987_(originX + 84, py, bw, 18).m_253136_());

        // The extra 4 px separates Remove from the attack row: 74 + 5 * 22 = 184, then 210. Its
        // width of 156 ends at x 164, left of the divider at 168.
        py += 26;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.settings.remove")
                        .m_130940_(ChatFormatting.RED),
                        btn -> sendPacket(CoreUpdatePacket.removeAlly(state.pos(), selected.playerId())))
                .m_252987_(originX + p, py, 156, 18).m_253136_());
    }

    // ── Lang-key tables for the chest tier and storage tier buttons, indexed by value 0/1/2/3.
    private static final String[] CHEST_TIER_KEYS = {"gui.elsazo.settings.chest.none", "gui.elsazo.settings.chest.basic", "gui.elsazo.settings.chest.crystal", "gui.elsazo.settings.chest.god"};
    private static final String[] STORAGE_TIER_KEYS = {"gui.elsazo.settings.storage.none", "gui.elsazo.settings.storage.deposit", "gui.elsazo.settings.storage.stellarite", "gui.elsazo.settings.storage.all"};

    /** Sends an add-ally action using whatever username is in the text box and remembers the name. */
    private void addAlly() {
        if (usernameBox == null) return;
        // Surrounding whitespace is trimmed; a blank name sends nothing.
        String name = usernameBox.m_94155_().trim();
        if (name.isEmpty()) return;
        draftName = name;
        sendPacket(CoreUpdatePacket.addAlly(state.pos(), name));
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Enter submits the add-ally text entry, mirroring the Add button.
        if (usernameBox != null && usernameBox.m_93696_()
                && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            addAlly();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        // Wheel over the ally column scrolls the list, clamped to the list's bounds.
        if (state.particles() && mouseX >= originX + LIST_X_OFFSET
                && state.entries().size() > VISIBLE_ROWS) {
            scrollOffset = Math.max(0, Math.min(
                    scrollOffset - (int) Math.signum(scroll),
                    state.entries().size() - VISIBLE_ROWS));
            m_232761_(); // rebuild so the button rows re-bind to the new window
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int h = panelHeight();
        BevelContainerScreen.drawBevelFrame(g, originX, originY, WIDTH, h);
        // Header.
        g.m_280614_(this.f_96547_, this.f_96539_, originX + 8, originY + 6, TEXT_COLOR, false);
        g.m_280509_(originX + 8, originY + 43, originX + WIDTH - 8, originY + 44, 0xFFA0A0A0);
        g.m_280509_(originX + 8, originY + 44, originX + WIDTH - 8, originY + 45, 0xFFFFFFFF);

        if (!state.particles()) {
            // Collapsed: the informational note (a server message replaces it briefly).
            super.m_88315_(g, mouseX, mouseY, partialTick);
            // The note flashes only until noteUntil; noteText itself is kept afterwards.
            boolean flash = !noteText.isEmpty() && System.currentTimeMillis() < noteUntil;
            BevelContainerScreen.drawWrappedText(g, this.f_96547_,
                    Component.m_237115_(flash ? noteText : "gui.elsazo.settings.no_shield_note"),
                    originX + 8, originY + 52, WIDTH - 2 * 8,
                    flash ? RED_COLOR : GRAY_TEXT_COLOR, 2);
            return;
        }

        // Divider between the permission column and the ally column, sized to the panel.
        int budgetTop = originY + h - 36 - (hasShield() ? BUDGET_ROW_HEIGHT : 0);
        g.m_280509_(originX + LIST_X_OFFSET, originY + 48, originX + LIST_X_OFFSET + 1, budgetTop, 0xFFA0A0A0);
        g.m_280509_(originX + LIST_X_OFFSET + 1, originY + 48, originX + LIST_X_OFFSET + 2, budgetTop, 0xFFFFFFFF);

        // Budget row, only while a shield is projected.
        if (hasShield()) {
            int budY = originY + h - 58;
            // ─ sits directly above the budget row.
            g.m_280509_(originX + 8, budY - 5, originX + WIDTH - 8, budY - 4, 0xFFA0A0A0);
            g.m_280509_(originX + 8, budY - 4, originX + WIDTH - 8, budY - 3, 0xFFFFFFFF);
            g.m_280614_(this.f_96547_,
                    Component.m_237115_("gui.elsazo.settings.defense_budget"),
                    originX + 8, budY + 5, TEXT_COLOR, false);
            // Value centred between the arrows.
            String value = WardDefense.formatEmc(state.options().getMin());
            g.m_280056_(this.f_96547_, value,
                    originX + 163 - this.f_96547_.m_92895_(value) / 2, budY + 5, 0x1565C0, false);
            long remaining = state.options().getStep();
            // Green while defense EMC remains, red otherwise.
            MutableComponent eta = remaining <= 0 ? Component.m_237110_("gui.elsazo.settings.defense_full",
                    WardDefense.formatEmc(state.options().getMax()))
                            : Component.m_237110_("gui.elsazo.settings.defense_left",
                            WardDefense.formatEmc(state.options().getMax()),
                            CoreActions.formatDuration(remaining / 50));
            // Starting at x 214 with a 98 px ellipsis ends the text at 312, the right padding
            // edge.
            g.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, eta, 98),
                    originX + 214, budY + 5, state.options().getMax() > 0 ? GREEN_COLOR : RED_COLOR, false);
        }

        // Separator above the note.
        g.m_280509_(originX + 8, originY + h - 33, originX + WIDTH - 8, originY + h - 32, 0xFFA0A0A0);
        g.m_280509_(originX + 8, originY + h - 32, originX + WIDTH - 8, originY + h - 31, 0xFFFFFFFF);

        // "Allies (N):" plus a scroll hint when the list exceeds the visible window.
        MutableComponent header = Component.m_237110_("gui.elsazo.settings.allies", state.entries().size());
        g.m_280614_(this.f_96547_, header, originX + LIST_X_OFFSET + 6, originY + 50, TEXT_COLOR, false);
        if (state.entries().isEmpty()) {
            BevelContainerScreen.drawWrappedText(g, this.f_96547_,
                    Component.m_237115_("gui.elsazo.settings.empty"),
                    originX + LIST_X_OFFSET + 6, originY + 80 + 12, WIDTH - LIST_X_OFFSET - 8 - 6,
                    GRAY_TEXT_COLOR, 3);
        } else if (state.entries().size() > VISIBLE_ROWS) {
            // The range is 1-based and capped at the list size; offset 0 with 8 allies reads "1-6
            // / 8".
            MutableComponent range = Component.m_237113_((scrollOffset + 1) + "-"
                    + Math.min(state.entries().size(), scrollOffset + VISIBLE_ROWS)
                    + " / " + state.entries().size());
            g.m_280614_(this.f_96547_, range,
                    originX + WIDTH - 8 - this.f_96547_.m_92852_(range), originY + 50, GRAY_TEXT_COLOR, false);
        }

        // Left column: the selected ally's name and its permission section labels, each beside its button.
        SettingsPacket.SettingsEntry selected = findSelected();
        if (selected == null) {
            g.m_280649_(this.f_96547_,
                    BevelContainerScreen.ellipsize(this.f_96547_, Component.m_237115_("gui.elsazo.settings.select"), 154),
                    originX + 8, originY + 50, GRAY_TEXT_COLOR, false);
        } else {
            g.m_280649_(this.f_96547_,
                    BevelContainerScreen.ellipsize(this.f_96547_, Component.m_237110_("gui.elsazo.settings.selected", selected.data().label), 154),
                    originX + 8, originY + 50, TEXT_COLOR, false);
            // The section labels of the selected ally.
            String[] labels = {"gui.elsazo.settings.chest", "gui.elsazo.settings.storage", "gui.elsazo.settings.enter", "gui.elsazo.settings.break", "gui.elsazo.settings.interact", "gui.elsazo.settings.attack"};
            // Labels start at originY + 79, 5 px below the first button at originY + 74, and step
            // 22 like the buttons, so each label sits beside its button; the array order must
            // match the button order.
            for (int i = 0; i < labels.length; i++) {
                // The 72 px ellipsis keeps labels within x 8..80, clear of the buttons that start
                // at x 84.
                g.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, Component.m_237115_(labels[i]), 72),
                        originX + 8, originY + 79 + i * 22, TEXT_COLOR, false);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick); // widgets render over the plain-drawn text
        boolean flash = !noteText.isEmpty() && System.currentTimeMillis() < noteUntil;
        BevelContainerScreen.drawWrappedText(g, this.f_96547_,
                Component.m_237115_(flash ? noteText : "gui.elsazo.settings.note"),
                originX + 8, originY + h - 27, WIDTH - 2 * 8, flash ? RED_COLOR : GRAY_TEXT_COLOR, 2);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        // Follows panelHeight so the reported size tracks the current mode and budget row.
        return panelHeight();
    }
}
