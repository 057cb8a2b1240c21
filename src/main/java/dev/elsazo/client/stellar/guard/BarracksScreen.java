/*
 * Client screen for a guard menu with two pages, chosen by the menu's megaTab flag: a barracks
 * page and a page of three guardian cards. The barracks page sets the guard and responder counts,
 * refunds stock, stands guards down, cycles the target mode and edits a scrollable name list.
 * m_7856_ builds the widgets for the current page only, and updateButtons refreshes their enabled
 * state, visibility and labels from the menu, both after building and on every tick in m_181908_.
 * Counter and toggle buttons send action ids through clickMenuButton, while name adds and removals
 * go to the server as GuardAccessPacket. Whenever the name list changes or scrolls, the screen
 * rebuilds through m_232761_ after stashing the typed text and focus, and m_7286_ and m_280003_
 * then draw frames and cards, then text.
 */
package dev.elsazo.client.stellar.guard;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.stellar.guard.ArmyData;
import dev.elsazo.stellar.guard.GuardAccessPacket;
import dev.elsazo.stellar.guard.GuardController;
import dev.elsazo.stellar.guard.GuardMenu;
import dev.elsazo.stellar.guard.GuardNetwork;
import dev.elsazo.stellar.guard.TargetMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class BarracksScreen extends BevelContainerScreen<GuardMenu> {

    private static final int GRAY_TEXT = 0x707070, BLUE_TEXT = 0x1F6FA8, RED_TEXT = 0xB03030,
            ACCENT_TEXT = 0x2E7D32, CELESTIUM_TEXT = 0x7B2CBF;

    /**
     * NAMES_X works out to 8 + 136 + 4 = 148, and the name list area is VISIBLE_ROWS * ROW_HEIGHT
     * = 4 * 11 = 44 pixels tall, which is the literal 44 used for the list frame, the scroll hit
     * box and the name box offset.
     */
    private static final int MARGIN = 8, PANEL_WIDTH = 136,
            NAMES_X = MARGIN + PANEL_WIDTH + 4, NAMES_WIDTH = 100, NAMES_GAP = 4, LIST_TOP = 46, ROW_HEIGHT = 11,
            VISIBLE_ROWS = 4;
    /**
     * CONTENT_TOP has the same value as LIST_TOP, and CARD_WIDTH matches the literal 76 used for
     * card rectangles in renderCards.
     */
    private static final int CONTENT_TOP = 46, CARD_WIDTH = 76;
    /**
     * Both arrays are indexed by card column 0 to 2, the same index passed to getMegaStatus and
     * getMegaHealth.
     */
    private static final String[] MEGA_KEYS = {"sun", "moon", "void"};
    /**
     * Text and disc colours mask these values with 0xFFFFFF to drop the top byte, while the health
     * bar fill uses each value unmasked.
     */
    private static final int[] MEGA_COLORS = {-15043, -3152897, -7722014};

    private Button decrease10Button, decreaseButton, increaseButton, increase10Button;
    private Button respondersDecreaseButton, respondersIncreaseButton;
    private Button modeButton, refundButton, standDownButton;
    private Button megaRefundButton, megaSwitchButton;
    private EditBox nameBox;

    /**
     * megaTab lives on the menu and these fields live on the screen, so the page choice, the list
     * snapshot, the scroll position and the half-typed name all survive an m_232761_ rebuild.
     */
    private List<String> names = List.of();
    private int scrollOffset;
    private String savedName = "";
    private boolean nameFocused;

    public BarracksScreen(GuardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 256;
        this.f_97727_ = 232;
        this.f_97731_ = 139;
        this.f_97730_ = 48;
    }

    /**
     * Does nothing when f_96541_ or its f_91072_ is null; otherwise it passes the id together with
     * the menu's f_38840_ to m_105208_.
     */
    private void clickMenuButton(int id) {
        if (f_96541_ != null && f_96541_.f_91072_ != null)
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    /**
     * Both pages start with the tab toggle, then the mega page returns after its two buttons, so
     * the barracks fields keep whatever buttons an earlier barracks build left in them.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The toggle sits flush with the right margin: with f_97726_ at the 256 set in the
        // constructor, its x offset is 256 - 8 - 78 = 170.
        m_142416_(Button.m_253074_(Component.m_237115_(f_97732_.megaTab
                                        ? "gui.elsazo.mega.tab_back" : "gui.elsazo.mega.tab")
                                .m_130940_(f_97732_.megaTab ? ChatFormatting.WHITE : ChatFormatting.GOLD),
                        button -> {
                            // Flips the page and rebuilds. The mega tab page returns early, so its
                            // widgets replace the normal page's widgets entirely.
                            f_97732_.megaTab = !f_97732_.megaTab;
                            m_232761_();
                        })
                .m_252987_(f_97735_ + f_97726_ - MARGIN - 78, f_97736_ + 3, 78, 12)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.mega.tab_hint")))
                .m_253136_());

        if (f_97732_.megaTab) {
            // Placed at y CONTENT_TOP + 64 + 6 = 116, six pixels below the 64-pixel-tall cards.
            megaRefundButton = m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.elsazo.mega.refund"),
                            button -> clickMenuButton(GuardMenu.ACTION_MEGA_REFUND))
                    .m_252987_(f_97735_ + MARGIN, f_97736_ + CONTENT_TOP + 64 + 6, 80, 14)
                    .m_253136_());
            // Stacked under the tab toggle at the same x and width, starting at y 17, which is the
            // tab's y of 3 plus its height of 12 plus 2.
            megaSwitchButton = m_142416_(Button.m_253074_(switchLabel(),
                            button -> clickMenuButton(GuardMenu.ACTION_MEGA_SWITCH))
                    .m_252987_(f_97735_ + f_97726_ - MARGIN - 78, f_97736_ + 17, 78, 12)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.mega.switch_hint")))
                    .m_253136_());
            // Called here so enabled states and labels are right before the first tick runs.
            updateButtons();
            return;
        }

        int panelX = f_97735_ + MARGIN, namesX = f_97735_ + NAMES_X, top = f_97736_;
        // The four guard buttons span the 136-pixel panel at y 76: -10 at 0 to 26, - at 28 to 42,
        // + at 94 to 108 and +10 at 110 to 136, leaving the middle for the guards/capacity text
        // drawn at y 78.
        decrease10Button = m_142416_(Button.m_253074_(
                        Component.m_237113_("-10"), button -> clickMenuButton(GuardMenu.ACTION_GUARDS_MINUS_10))
                .m_252987_(panelX, top + 76, 26, 12).m_253136_());
        decreaseButton = m_142416_(Button.m_253074_(
                        Component.m_237113_("-"), button -> clickMenuButton(GuardMenu.ACTION_GUARDS_MINUS))
                .m_252987_(panelX + 28, top + 76, 14, 12).m_253136_());
        increaseButton = m_142416_(Button.m_253074_(
                        Component.m_237113_("+"), button -> clickMenuButton(GuardMenu.ACTION_GUARDS_PLUS))
                .m_252987_(panelX + PANEL_WIDTH - 42, top + 76, 14, 12).m_253136_());
        increase10Button = m_142416_(Button.m_253074_(
                        Component.m_237113_("+10"), button -> clickMenuButton(GuardMenu.ACTION_GUARDS_PLUS_10))
                .m_252987_(panelX + PANEL_WIDTH - 26, top + 76, 26, 12).m_253136_());

        // Responders get only single steps, aligned with the guard - and + buttons but 25 pixels
        // lower.
        respondersDecreaseButton = m_142416_(Button.m_253074_(
                        Component.m_237113_("-"), button -> clickMenuButton(GuardMenu.ACTION_RESPONDERS_MINUS))
                .m_252987_(panelX + 28, top + 101, 14, 12).m_253136_());
        respondersIncreaseButton = m_142416_(Button.m_253074_(
                        Component.m_237113_("+"), button -> clickMenuButton(GuardMenu.ACTION_RESPONDERS_PLUS))
                .m_252987_(panelX + PANEL_WIDTH - 42, top + 101, 14, 12).m_253136_());
        respondersIncreaseButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.barracks.responders_hint")));

        refundButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.elsazo.barracks.refund"),
                        button -> clickMenuButton(GuardMenu.ACTION_REFUND))
                .m_252987_(panelX, top + 116, 60, 14)
                .m_253136_());
        standDownButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.elsazo.barracks.stand_down"),
                        button -> clickMenuButton(GuardMenu.ACTION_STAND_DOWN))
                .m_252987_(namesX, top + 116, NAMES_WIDTH, 14)
                .m_253136_());
        standDownButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.barracks.stand_down_hint")));

        modeButton = m_142416_(Button.m_253074_(modeLabel(),
                        button -> clickMenuButton(GuardMenu.ACTION_MODE)).m_252987_(namesX, top + 17, NAMES_WIDTH, 14)
                .m_253136_());
        modeButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.barracks.mode_hint")));

        // The box starts at y offset 46 + 44 + 4 - 1 = 93, just below the list, and is 74 wide so
        // the 24-wide Add button fits at namesX + 76.
        nameBox = new EditBox(f_96547_, namesX + 1, top + CONTENT_TOP + 44 + NAMES_GAP - 1,
                74, 12, Component.m_237115_("gui.elsazo.barracks.name_hint"));
        nameBox.m_94199_(40);
        nameBox.m_257771_(Component.m_237115_("gui.elsazo.barracks.name_hint").m_130940_(ChatFormatting.DARK_GRAY));
        // Restores text saved before a rebuild, and the focus is restored on the next line, so
        // typing survives list refreshes and scrolling.
        nameBox.m_94144_(savedName);
        m_142416_(nameBox);
        if (nameFocused) m_7522_(nameBox);

        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.barracks.add"),
                        button -> submitName())
                .m_252987_(namesX + NAMES_WIDTH - 24, top + CONTENT_TOP + 44 + NAMES_GAP - 2, 24, 14)
                .m_253136_());

        // A mutable copy, compared element by element against getNames() each tick to detect
        // changes.
        names = new ArrayList<>(f_97732_.getNames());
        // Clamps the offset to the range 0 to size - 4, for example 6 names allow 0 to 2, and
        // fewer than 4 names force 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, names.size() - VISIBLE_ROWS));
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scrollOffset + row;
            if (index >= names.size()) break;
            String label = names.get(index);
            // Each remove button captures the name shown in its row when it is built, so a click
            // removes that name even if the list has since changed on the server.
            m_142416_(Button.m_253074_(Component.m_237113_("x")
                            .m_130940_(ChatFormatting.RED),
                    button -> GuardNetwork.sendToServer(new GuardAccessPacket(
                            f_97732_.getPos(), false, label))).m_252987_(namesX + NAMES_WIDTH - 11, top + LIST_TOP + row * ROW_HEIGHT,
                    11, ROW_HEIGHT - 1).m_253136_());
        }
        updateButtons();
    }

    /**
     * Reads the off state from card 0 only, the same status 5 test renderMegaPanel uses for its
     * state line.
     */
    private Component switchLabel() {
        boolean off = f_97732_.getMegaStatus(0) == 5;
        return Component.m_237115_(off
                        ? "gui.elsazo.mega.switch_off" : "gui.elsazo.mega.switch_on")
                .m_130940_(off ? ChatFormatting.RED : ChatFormatting.GREEN);
    }

    private Component modeLabel() {
        return Component.m_237115_(f_97732_.getTargetMode().key());
    }

    /**
     * Enabled flags follow the menu's counts: guard decrements need guards above 0, increments
     * need guards below capacity, and responders run from 0 up to the current guard count.
     */
    private void updateButtons() {
        if (f_97732_.megaTab) {
            if (megaRefundButton != null)
                megaRefundButton.f_93623_ = f_97732_.getMegaStored() > 0;
            if (megaSwitchButton != null) {
                megaSwitchButton.m_93666_(switchLabel());
                // The switch is shown only when isCelestium. Otherwise the panel shows only the
                // needs_celestium message.
                megaSwitchButton.f_93624_ = f_97732_.isCelestium();
            }
            return;
        }
        // updateButtons dereferences the normal-page buttons without null checks. It relies on
        // m_7856_ having built that page whenever megaTab is false.
        boolean enriched = f_97732_.getTier() == ArmyData.GuardTier.STELLARITE
                || f_97732_.getTier() == ArmyData.GuardTier.CELESTIUM;
        // Both decrement buttons share one condition, so a -10 press stays enabled with fewer than
        // 10 guards.
        decreaseButton.f_93623_ = decrease10Button.f_93623_ = f_97732_.getGuards() > 0;
        increaseButton.f_93623_ = increase10Button.f_93623_ = f_97732_.getGuards() < f_97732_.getCapacity();
        respondersDecreaseButton.f_93623_ = enriched && f_97732_.getResponders() > 0;
        respondersIncreaseButton.f_93623_ = enriched && f_97732_.getResponders() < f_97732_.getGuards();
        // Responder buttons are hidden as well as disabled unless the tier is STELLARITE or
        // CELESTIUM.
        respondersDecreaseButton.f_93624_ = respondersIncreaseButton.f_93624_ = enriched;
        refundButton.f_93623_ = f_97732_.getStored() > 0;
        standDownButton.f_93623_ = f_97732_.isAlert();
        modeButton.m_93666_(modeLabel());
        // The refund tooltip is rebuilt on every call, so the stored amount and currency shown
        // stay current.
        refundButton.m_257544_(Tooltip.m_257550_(f_97732_.getStored() > 0
                ? Component.m_237110_("gui.elsazo.barracks.refund_hint", f_97732_.getStored(),
                currencyName(f_97732_.getCurrency()))
                : Component.m_237115_("gui.elsazo.barracks.refund_empty")));
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the user's locale, so the translation key
     * matches the enum name.
     */
    private static Component currencyName(ArmyData.GuardTier tier) {
        return Component.m_237115_("gui.elsazo.barracks.currency." + tier.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Blank or whitespace-only input is ignored, and trimmed text is sent as an add request.
     * savedName is cleared too, so the next rebuild does not restore the submitted name.
     */
    private void submitName() {
        String value = nameBox.m_94155_().trim();
        if (value.isEmpty()) return;
        GuardNetwork.sendToServer(new GuardAccessPacket(f_97732_.getPos(), true, value));
        nameBox.m_94144_("");
        savedName = "";
    }

    /**
     * Buttons refresh every tick on both pages, and only the barracks page then checks the name
     * list for changes.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        updateButtons();

        // The mega tab page has no name list to refresh.
        if (f_97732_.megaTab) return;
        // Rebuild the list rows when the names change, keeping the text being typed.
        if (nameBox != null && !f_97732_.getNames().equals(names)) {
            // Text and focus are stashed first because the rebuild creates a new nameBox from
            // savedName and nameFocused.
            savedName = nameBox.m_94155_();
            nameFocused = nameBox.m_93696_();
            m_232761_();
        }
    }

    /**
     * While the name box has focus, it takes every key except keyCode 256, and returning true
     * stops the superclass handler from acting on those keys; 257 and 335 submit instead.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (nameBox != null && nameBox.m_93696_()) {
            if (keyCode == 256) return super.m_7933_(keyCode, scanCode, modifiers);
            if (keyCode == 257 || keyCode == 335) {
                submitName();
                return true;
            }
            nameBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Scrolling is handled only on the barracks page, inside the 100 by 44 list area, and only
     * when there are more names than the 4 visible rows.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!f_97732_.megaTab && nameBox != null
                && mouseX >= f_97735_ + NAMES_X && mouseX < f_97735_ + NAMES_X + NAMES_WIDTH
                && mouseY >= f_97736_ + LIST_TOP && mouseY < f_97736_ + LIST_TOP + 44
                && names.size() > VISIBLE_ROWS) {
            // Moves opposite to the sign of delta and clamps, for example offset 1 with 6 names
            // and a positive delta gives 0, and a negative delta gives 2.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(delta),
                    names.size() - VISIBLE_ROWS));
            savedName = nameBox.m_94155_();
            nameFocused = nameBox.m_93696_();
            m_232761_();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Text wider than the limit is cut so the cut text plus "..." fits the width, and the result
     * is plain text without the original style.
     */
    private Component ellipsize(Component text, int width) {
        if (f_96547_.m_92852_(text) <= width) return text;
        return Component.m_237113_(f_96547_.m_92834_(text.getString(), width - f_96547_.m_92895_("...")) + "...");
    }

    /**
     * On the mega page the cards replace the list frame and divider entirely.
     */
    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        if (f_97732_.megaTab) {
            renderCards(graphics);
            return;
        }
        int namesX = f_97735_ + NAMES_X;
        // Outer rectangle one pixel larger on the top and left sides, with a lighter inner fill
        // covering the 44-pixel list area.
        graphics.m_280509_(namesX - 1, f_97736_ + LIST_TOP - 1, namesX + NAMES_WIDTH, f_97736_ + LIST_TOP + 44, 0xFF8B8B8B);
        graphics.m_280509_(namesX, f_97736_ + LIST_TOP, namesX + NAMES_WIDTH - 1, f_97736_ + LIST_TOP + 43, 0xFFDCDCDC);
        // One-pixel vertical divider at x 143, between the left panel and the names column,
        // running from y 17 to 130.
        graphics.m_280509_(f_97735_ + NAMES_X - NAMES_GAP - 1, f_97736_ + 17, f_97735_ + NAMES_X - NAMES_GAP, f_97736_ + 130, 0xFFA0A0A0);
    }

    /**
     * Unlike m_7286_ and renderCards, text positions here are not offset by f_97735_ and f_97736_.
     */
    @Override
    protected void m_280003_(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        if (f_97732_.megaTab) {
            renderMegaPanel(graphics);
            return;
        }
        // Leaves 114 pixels for the stock and tier lines, which start at x 30.
        int column = PANEL_WIDTH - 22;
        MutableComponent stock = f_97732_.getCurrency() == ArmyData.GuardTier.NONE
                ? Component.m_237115_("gui.elsazo.barracks.no_stock")
                : Component.m_237110_("gui.elsazo.barracks.stock", f_97732_.getStored(),
                currencyName(f_97732_.getCurrency()));
        graphics.m_280614_(f_96547_, ellipsize(stock, column), 30, 21,
                f_97732_.getStored() > 0 ? BLUE_TEXT : GRAY_TEXT, false);

        MutableComponent tierName = Component.m_237115_("gui.elsazo.barracks.tier."
                + f_97732_.getTier().name().toLowerCase(Locale.ROOT));
        // NONE and any other tier not listed fall to the default red.
        int color = switch (f_97732_.getTier()) {
            case STELLARITE -> BLUE_TEXT;
            case CELESTIUM -> CELESTIUM_TEXT;
            case BITS -> ACCENT_TEXT;
            default -> RED_TEXT;
        };
        graphics.m_280614_(f_96547_, ellipsize(tierName, column), 30, 31, color, false);

        MutableComponent line;
        int lineColor;
        // Idle takes precedence over unpaid, which takes precedence over the next payment line.
        if (f_97732_.getGuards() == 0) {
            line = Component.m_237115_("gui.elsazo.barracks.idle");
            lineColor = GRAY_TEXT;
        } else if (f_97732_.getDueSeconds() < 0) {
            line = Component.m_237115_("gui.elsazo.barracks.unpaid");
            lineColor = RED_TEXT;
        } else {
            // When getCurrency is NONE the cost is priced by getTier instead.
            long cost = GuardController.fuelCost(f_97732_.getCurrency() == ArmyData.GuardTier.NONE
                    ? f_97732_.getTier() : f_97732_.getCurrency(), f_97732_.getGuards());
            // Minutes use integer division, so 119 seconds shows as 1.
            line = Component.m_237110_("gui.elsazo.barracks.next_pay", f_97732_.getDueSeconds() / 60, cost);
            // Green only when the current stock covers the next payment.
            lineColor = f_97732_.getStored() >= cost ? ACCENT_TEXT : RED_TEXT;
        }
        graphics.m_280614_(f_96547_, ellipsize(line, PANEL_WIDTH), MARGIN, 44, lineColor, false);

        graphics.m_280614_(f_96547_, ellipsize(Component.m_237110_("gui.elsazo.barracks.status",
                        f_97732_.getAlive(), f_97732_.getWaiting()), PANEL_WIDTH), MARGIN, 54, GRAY_TEXT, false);
        if (f_97732_.isAlert()) {
            MutableComponent alert = Component.m_237115_("gui.elsazo.barracks.alert");
            // Right-aligned to the panel edge at MARGIN + PANEL_WIDTH = 144.
            graphics.m_280614_(f_96547_, alert, MARGIN + PANEL_WIDTH - f_96547_.m_92852_(alert), 54, RED_TEXT, false);
        }

        graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.barracks.guards"), MARGIN, 66, 0x404040, false);
        MutableComponent guards = Component.m_237113_(f_97732_.getGuards() + "/" + f_97732_.getCapacity());
        // Centered on x 8 + 68 = 76; with "3/10" about 20 pixels wide, it starts near x 66.
        graphics.m_280614_(f_96547_, guards, MARGIN + PANEL_WIDTH / 2 - f_96547_.m_92852_(guards) / 2, 78,
                f_97732_.getGuards() > 0 ? BLUE_TEXT : GRAY_TEXT, false);

        boolean enriched = f_97732_.getTier() == ArmyData.GuardTier.STELLARITE
                || f_97732_.getTier() == ArmyData.GuardTier.CELESTIUM;
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.barracks.responders"),
                MARGIN, 91, enriched ? 0x404040 : GRAY_TEXT, false);
        // A numeric count is capped at 40 pixels so it stays between the responder buttons, while
        // the locked label may use the full panel width.
        Component responders = ellipsize(enriched
                ? Component.m_237113_(String.valueOf(f_97732_.getResponders()))
                : Component.m_237115_("gui.elsazo.barracks.locked"), enriched ? 40 : PANEL_WIDTH);
        graphics.m_280614_(f_96547_, responders, MARGIN + PANEL_WIDTH / 2 - f_96547_.m_92852_(responders) / 2, 103,
                enriched ? BLUE_TEXT : GRAY_TEXT, false);

        // The header is dark only in the NAME_LIST target mode and grey otherwise.
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.barracks.names"),
                NAMES_X, 35, f_97732_.getTargetMode() == TargetMode.NAME_LIST ? 0x404040 : GRAY_TEXT, false);
        if (names.isEmpty())
            graphics.m_280614_(f_96547_, ellipsize(Component.m_237115_("gui.elsazo.barracks.no_names"), NAMES_WIDTH - 4), NAMES_X + 2, LIST_TOP + 1, GRAY_TEXT, false);
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scrollOffset + row;
            if (index >= names.size()) break;
            graphics.m_280614_(f_96547_, ellipsize(Component.m_237113_(names.get(index)), NAMES_WIDTH - 14),
                    NAMES_X + 2, LIST_TOP + 1 + row * ROW_HEIGHT, 0x404040, false);
        }
        // Shows the visible range, for example offset 2 with 6 names gives "3-6/6", right-aligned
        // to the list edge.
        if (names.size() > VISIBLE_ROWS) {
            MutableComponent range = Component.m_237113_((scrollOffset + 1) + "-"
                    + Math.min(names.size(), scrollOffset + VISIBLE_ROWS) + "/" + names.size());
            graphics.m_280614_(f_96547_, range, NAMES_X + NAMES_WIDTH - f_96547_.m_92852_(range), 35, GRAY_TEXT, false);
        }
    }

    /**
     * Columns are 82 apart, placing cards at 8, 90 and 172, so the third 76-wide card ends at 248,
     * which is 8 pixels from the 256 edge.
     */
    private int columnX(int column) {
        return MARGIN + column * 82;
    }

    /**
     * Draws three card backgrounds, each with a starfield, a layered disc and a health bar.
     */
    private void renderCards(GuiGraphics graphics) {
        // Falls back to 0 when f_96541_ or its f_91073_ is null, which freezes the star twinkle.
        long time = f_96541_ != null && f_96541_.f_91073_ != null ? f_96541_.f_91073_.m_46467_() : 0L;
        for (int col = 0; col < 3; col++) {
            int cardX = f_97735_ + columnX(col), cardY = f_97736_ + CONTENT_TOP;
            int color = MEGA_COLORS[col];

            // A border one pixel larger on all sides, then the card fill via m_280024_ with two
            // colours.
            graphics.m_280509_(cardX - 1, cardY - 1, cardX + 76 + 1, cardY + 64 + 1, 0xFF2C1A0E);
            graphics.m_280024_(cardX, cardY, cardX + 76, cardY + 64, 0xFF0B0B18, 0xFF1A1030);

            // Fixed seed per card so the stars stay in place between frames.
            Random random = new Random(31L * col + 7);
            for (int star = 0; star < 14; star++) {
                // Offsets of nextInt(72) and nextInt(60) keep each star inside the card's 2-pixel
                // inset.
                int sx = cardX + 2 + random.nextInt(72), sy = cardY + 2 + random.nextInt(60);
                // time / 10 shifts every 10 units of time, and since stars run 0 to 13, exactly
                // two stars, s and s + 7, satisfy the modulo test at once.
                graphics.m_280509_(sx, sy, sx + 1, sy + 1, (time / 10 + star) % 7 == 0 ? 0xFFFFFFFF : 0x90FFFFFF);
            }

            int centerX = cardX + CARD_WIDTH / 2, centerY = cardY + 20;
            int status = f_97732_.getMegaStatus(col);
            // Statuses 1 to 3 count as alive; 0, 4, 5 and negative countdowns dim the disc and
            // hide the bar fill.
            boolean alive = status >= 1 && status <= 3;
            // Concentric discs from the outside in; the third card draws a dark core with a coloured rim.
            for (int radius = 13; radius >= 1; radius--) {
                // For the first two cards alpha grows inward, 40 at radius 13 to 255 at radius 1,
                // where 40 + 12 * 18 = 256 is capped. The third card uses 96 for the rim beyond
                // radius 9 and 255 inside.
                int alpha = col == 2
                        ? (radius > 9 ? 96 : 255)
                        : Math.min(255, 40 + (13 - radius) * 18);
                int base = col == 2
                        ? (radius > 9 ? color & 0xFFFFFF : 0x050008)
                        : color & 0xFFFFFF;
                // Integer division by 3, so 40 becomes 13 and 255 becomes 85.
                if (!alive) alpha /= 3;
                fillCircle(graphics, centerX, centerY, radius, alpha << 24 | base);
            }
            if (col == 2)
                fillCircle(graphics, centerX, centerY, 7, 0xFF050008);

            // Health is clamped to 0 to 100, so at 50 percent the fill is 64 * 50 / 100 = 32
            // pixels wide.
            int percent = Math.max(0, Math.min(100, f_97732_.getMegaHealth(col)));
            int barX = cardX + 6, barY = cardY + 64 - 8, barWidth = 64;
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 3, 0xFF2A2A2A);
            if (alive) graphics.m_280509_(barX, barY, barX + barWidth * percent / 100, barY + 3, color);
        }
    }

    /**
     * Draws one row per y offset, with a half width of floor(sqrt(r^2 - y^2)); radius 3 gives half
     * widths 0, 2, 2, 3, 2, 2, 0, each row spanning 2 * half + 1 pixels.
     */
    private static void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            int half = (int) Math.sqrt(radius * radius - y * y);
            graphics.m_280509_(centerX - half, centerY + y, centerX + half + 1, centerY + y + 1, color);
        }
    }

    /**
     * Without celestium, only the wrapped warning is drawn and the cards get no names or status
     * text.
     */
    private void renderMegaPanel(GuiGraphics graphics) {
        int textX = 30;
        if (!f_97732_.isCelestium()) {
            drawWrappedText(graphics, f_96547_, Component.m_237115_("gui.elsazo.mega.needs_celestium"),
                    MARGIN, 22, f_97726_ - MARGIN * 2, RED_TEXT, 3);
            return;
        }
        // With f_97726_ at 256, this is 256 - 30 - 8 - 76 - 6 = 136 pixels for the stock and state
        // lines.
        int textWidth = f_97726_ - textX - MARGIN - CARD_WIDTH - 6;
        graphics.m_280614_(f_96547_, ellipsize(Component.m_237110_("gui.elsazo.mega.stock",
                        f_97732_.getMegaStored()), textWidth),
                textX, 21, f_97732_.getMegaStored() > 0 ? CELESTIUM_TEXT : GRAY_TEXT, false);

        int extra = f_97732_.getMegaDue();
        boolean asleep = f_97732_.getMegaStatus(0) == 4;
        boolean off = f_97732_.getMegaStatus(0) == 5;
        // Off wins over asleep, and a negative getMegaDue means unpaid; a non-negative value is
        // shown as minutes and zero-padded seconds, so 125 shows as 2 and "05".
        MutableComponent state = off ? Component.m_237115_("gui.elsazo.mega.off")
                : asleep ? (extra < 0 ? Component.m_237115_("gui.elsazo.mega.sleeping")
                : Component.m_237110_("gui.elsazo.mega.sleeping_paid",
                extra / 60, String.format("%02d", extra % 60)))
                : extra < 0 ? Component.m_237115_("gui.elsazo.mega.unpaid")
                : Component.m_237110_("gui.elsazo.mega.paid",
                extra / 60, String.format("%02d", extra % 60));
        int stateColor = off ? GRAY_TEXT : asleep ? 0x8FB8FF
                : extra < 0 ? RED_TEXT : ACCENT_TEXT;
        graphics.m_280614_(f_96547_, ellipsize(state, textWidth),
                textX, 31, stateColor, false);

        // Name and status are drawn inside each card at y offsets 36 and 46, centered on the
        // card's middle.
        for (int col = 0; col < 3; col++) {
            int cardLeft = columnX(col), cardTop = CONTENT_TOP;
            MutableComponent name = Component.m_237115_("entity.elsazo.mega."
                    + MEGA_KEYS[col]).m_130940_(ChatFormatting.BOLD);
            graphics.m_280614_(f_96547_, name, cardLeft + CARD_WIDTH / 2 - f_96547_.m_92852_(name) / 2,
                    cardTop + 36, MEGA_COLORS[col] & 0xFFFFFF, true);

            // Negative status values are the seconds left until the guardian returns.
            int status = f_97732_.getMegaStatus(col);
            // A negative status falls through to the back text, so -75 shows as 1 and "15".
            MutableComponent statusText = status == 5 ? Component.m_237115_("gui.elsazo.mega.status.off")
                    : status == 4 ? Component.m_237115_("gui.elsazo.mega.status.asleep")
                    : status == 0 ? Component.m_237115_("gui.elsazo.mega.status.unpaid")
                    : status == 1 ? Component.m_237115_("gui.elsazo.mega.status.rest")
                    : status == 2 ? Component.m_237115_("gui.elsazo.mega.status.fight")
                    : status == 3 ? Component.m_237115_("gui.elsazo.mega.status.rebirth")
                    : Component.m_237110_("gui.elsazo.mega.status.back",
                    -status / 60, String.format("%02d", -status % 60));
            int statusColor = status == 2 ? 0xFF6060
                    : status < 0 ? 0xFFB060 : status == 4 ? 0x8FB8FF : 0xD0D0E0;
            // Ellipsized to 70 pixels, and the centering uses the same 70-pixel cap so long text
            // stays centered.
            graphics.m_280614_(f_96547_, ellipsize(statusText, 70),
                    cardLeft + CARD_WIDTH / 2 - Math.min(70, f_96547_.m_92852_(statusText)) / 2,
                    cardTop + 46, statusColor, false);
        }
        // The cost note is placed at x 94, below the cards, and wraps within the remaining width.
        drawWrappedText(graphics, f_96547_, Component.m_237115_("gui.elsazo.mega.cost"),
                94, 115, f_97726_ - MARGIN - 94, GRAY_TEXT, 2);
    }
}
