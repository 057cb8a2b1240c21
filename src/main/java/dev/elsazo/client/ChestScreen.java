/*
 * Draws the container screen for a ChestMenu, taking the panel height and the inventory label row
 * from the menu's layout. When the menu has tabs, it adds a sort toggle and previous/next page
 * buttons. The buttons change nothing locally: each passes the menu's f_38840_ and an id (1
 * previous, 2 next, 3 sort) to m_105208_, and the screen only reflects the menu's state
 * afterwards. The label pass draws the truncated title, the page text, the slot counter, and then
 * either a hint or the steal overlay. The background pass adds the tier-coloured dot after the
 * title.
 */
package dev.elsazo.client;

import dev.elsazo.CommonConfig;
import dev.elsazo.chest.ChestMenu;
import dev.elsazo.data.ChestTier;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * Screen shared by all chest tiers (basic/crystal/god). Holds page navigation
 * and a sort toggle. The color dot next to the title indicates the tier.
 */
public class ChestScreen extends BevelContainerScreen<ChestMenu> {

    private static final int HIGHLIGHT_COLOR = 0xFFE03030;
    private static final int MARGIN = 8;

    private Button sortButton;

    public ChestScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        // Height is the hotbar row plus fixed extras: a hotbar Y of 140 gives 140 + 54 + 4 + 18 +
        // 6 = 222.
        this.f_97727_ = menu.getHotbarY() + 54 + 4 + 18 + 6;
        this.f_97731_ = menu.getSeparatorY();
    }

    private int getButtonY() {
        // The 12px buttons span 16 to 28 below the panel top, around the page text drawn at y 18.
        return this.f_97736_ + 18 - 2;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Without tabs, no sort or page buttons are added.
        if (!this.f_97732_.hasTabs()) return;

        int right = this.f_97735_ + this.f_97726_ - MARGIN;
        int y = getButtonY();

        // Sort toggle, right-aligned.
        if (this.f_97732_.isSortable()) {
            MutableComponent descText = Component.m_237115_("gui.elsazo.chest.sort.desc");
            MutableComponent ascText = Component.m_237115_("gui.elsazo.chest.sort.asc");
            // Sized to the wider of the two labels plus 10, so toggling the text never resizes the
            // button; labels of 40 and 46px give 56, placed at right - 56.
            int sortWidth = Math.max(this.f_96547_.m_92852_(descText),
                    this.f_96547_.m_92852_(ascText)) + 10;
            // A click only sends id 3; the new label appears once m_181908_ reads isSortDescending
            // again.
            this.sortButton = Button.m_253074_(getSortText(), b ->
                    this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 3))
                    .m_252987_(right - sortWidth, y, sortWidth, 12)
                    .m_253136_();
            this.sortButton.m_257544_(Tooltip.m_257550_(
                    Component.m_237115_("gui.elsazo.chest.sort.tooltip")));
            this.m_142416_(this.sortButton);
        }

        // Page buttons, placed right after the page text.
        if (this.f_97732_.getPageCount() > 1) {
            int pageTextWidth = this.f_96547_.m_92852_(getPageText());
            // Buttons start 6px after the page text; the next button sits 14px further on, leaving
            // 2px between the two 12px buttons.
            int startX = this.f_97735_ + MARGIN + pageTextWidth + 6;
            Button prevBtn = Button.m_253074_(Component.m_237113_("<"), b ->
                    this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 1))
                    .m_252987_(startX, y, 12, 12)
                    .m_253136_();
            Button nextBtn = Button.m_253074_(Component.m_237113_(">"), b ->
                    this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 2))
                    .m_252987_(startX + 14, y, 12, 12)
                    .m_253136_();
            // Enabled state is computed only here: on page 0 of 3, previous is off and next is on,
            // and this changes only when m_7856_ runs again.
            prevBtn.f_93623_ = this.f_97732_.getCurrentPage() > 0;
            nextBtn.f_93623_ = this.f_97732_.getCurrentPage() < this.f_97732_.getPageCount() - 1;
            this.m_142416_(prevBtn);
            this.m_142416_(nextBtn);
        }
    }

    private Component getPageText() {
        // The page index is zero-based, so page 0 of 3 renders with arguments 1 and 3.
        return Component.m_237110_("gui.elsazo.chest.page",
                this.f_97732_.getCurrentPage() + 1,
                this.f_97732_.getPageCount());
    }

    private Component getSortText() {
        return Component.m_237115_(this.f_97732_.isSortDescending()
                ? "gui.elsazo.chest.sort.desc" : "gui.elsazo.chest.sort.asc");
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // sortButton stays null when the menu has no tabs or is not sortable.
        if (this.sortButton != null) {
            this.sortButton.m_93666_(getSortText());
        }
    }

    private static int getTypeColor(ChestTier type) {
        // The switch has no default, so it compiles only while every ChestTier constant has a case
        // here.
        return switch (type) {
            case BASIC -> 0xFF3FD4D9;
            case CRYSTAL -> 0xFFA86CF0;
            case GOD -> 0xFFF2C94C;
        };
    }

    /** Truncates the title to fit before the status dot, with an ellipsis. */
    private Component getTitleText() {
        // With a 176px panel this is 176 - 16 - 4 - 8 = 148px, leaving room for the 4px gap and
        // the dot drawn after the title.
        int maxWidth = this.f_97726_ - MARGIN * 2 - 4 - 8;
        Component title = this.f_96539_;
        if (this.f_96547_.m_92852_(title) <= maxWidth) return title;
        // Cuts to the width left after reserving the ellipsis, so the cut text plus the ellipsis
        // stays within maxWidth.
        String cut = this.f_96547_.m_92834_(title.getString(), maxWidth - this.f_96547_.m_92895_("..."));
        return Component.m_237113_(cut + "...");
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        // The dot starts 4px after the truncated title, which matches the space reserved in
        // getTitleText.
        int x = this.f_97735_ + MARGIN + this.f_96547_.m_92852_(getTitleText()) + 4;
        int y = this.f_97736_ + 6;
        // A 7px dark square with a 5px tier-coloured square inset by 1px, giving a one-pixel
        // border.
        graphics.m_280509_(x, y, x + 7, y + 7, 0xFF373737);
        graphics.m_280509_(x + 1, y + 1, x + 6, y + 6,
                getTypeColor(this.f_97732_.getTier()));
    }

    /** Draws the steal progress: a fill rising in the targeted slot, an
     *  outline around it, and a progress bar with the remaining time. */
    private void renderStealProgress(GuiGraphics graphics) {
        int slotIndex = this.f_97732_.getSelectedSlot();
        // Negative or out-of-range indices draw nothing.
        if (slotIndex < 0 || slotIndex >= this.f_97732_.f_38839_.size()) return;
        int progress = this.f_97732_.getProgress();
        Slot slot = this.f_97732_.f_38839_.get(slotIndex);

        // Progress is a percentage; slots are 16px tall.
        int fill = Math.round(16 * progress / 100f);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 300); // Above the other slots.
        // Fills from the slot bottom upward: progress 50 gives a fill of 8, covering the lower
        // half.
        graphics.m_280509_(slot.f_40220_, slot.f_40221_ + 16 - fill,
                slot.f_40220_ + 16, slot.f_40221_ + 16, 0x90E03030);
        // These four 1px rectangles outline the 16px slot, from -1 to 17 on each axis.
        graphics.m_280509_(slot.f_40220_ - 1, slot.f_40221_ - 1,
                slot.f_40220_ + 17, slot.f_40221_, HIGHLIGHT_COLOR);
        graphics.m_280509_(slot.f_40220_ - 1, slot.f_40221_ + 16,
                slot.f_40220_ + 17, slot.f_40221_ + 17, HIGHLIGHT_COLOR);
        graphics.m_280509_(slot.f_40220_ - 1, slot.f_40221_,
                slot.f_40220_, slot.f_40221_ + 16, HIGHLIGHT_COLOR);
        graphics.m_280509_(slot.f_40220_ + 16, slot.f_40221_,
                slot.f_40220_ + 17, slot.f_40221_ + 16, HIGHLIGHT_COLOR);

        // Remaining time in seconds; the configured duration is in ticks.
        float remainingSeconds = Math.max(0f,
                (100 - progress) / 100f * CommonConfig.theftDelayTicks.get() / 20f);
        // With progress 25 and 200 configured ticks, 0.75 * 200 / 20 = 7.5 seconds; Locale.US
        // keeps the decimal point a dot.
        Component countdown = Component.m_237110_("gui.elsazo.chest.stealing",
                String.format(Locale.US, "%.1f", remainingSeconds));
        int countdownWidth = this.f_96547_.m_92852_(countdown);
        int barX = MARGIN;
        int barY = this.f_97732_.getPlayerInventoryY() + 2;
        // The bar takes the width the countdown text leaves: 176 - 16 - countdownWidth - 4.
        int barWidth = this.f_97726_ - MARGIN * 2 - countdownWidth - 4;
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 5, 0xFF373737);
        // The fill is inset 1px inside the frame; with a barWidth of 100 and progress 50 it is
        // round(98 * 0.5) = 49px wide.
        graphics.m_280509_(barX + 1, barY + 1,
                barX + 1 + Math.round((barWidth - 2) * progress / 100f),
                barY + 4, HIGHLIGHT_COLOR);
        // The countdown sits 4px right of the bar, on the row the hint uses when nothing is
        // selected.
        graphics.m_280614_(this.f_96547_, countdown, barX + barWidth + 4,
                this.f_97732_.getPlayerInventoryY(), HIGHLIGHT_COLOR, false);
        graphics.m_280168_().m_85849_();
    }

    private Component getHintText() {
        // Editable and non-editable menus get different hint keys.
        return Component.m_237115_(this.f_97732_.isEditable()
                ? "gui.elsazo.chest.hint.owner" : "gui.elsazo.chest.hint.thief");
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, getTitleText(),
                this.f_97728_, this.f_97729_, 4210752, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_,
                this.f_97730_, this.f_97731_, 4210752, false);

        if (this.f_97732_.getPageCount() > 1) {
            graphics.m_280614_(this.f_96547_, getPageText(), MARGIN, 18, 4210752, false);
        }

        // Slot count, right-aligned on the inventory label line.
        Component slotText = Component.m_237110_("gui.elsazo.chest.count",
                this.f_97732_.getFreeSlots(), this.f_97732_.getSlotCount());
        // The counter switches colour once the free count reaches the total slot count.
        int slotTextColor = this.f_97732_.getFreeSlots() >= this.f_97732_.getSlotCount()
                ? 0xB03030 : 4210752;
        // Right-aligned, so the text's right edge lands MARGIN pixels inside the panel.
        graphics.m_280614_(this.f_96547_, slotText,
                this.f_97726_ - MARGIN - this.f_96547_.m_92852_(slotText),
                this.f_97731_, slotTextColor, false);

        // With a negative selected slot, the hint takes the progress row instead, limited to the
        // panel width minus both margins.
        if (this.f_97732_.getSelectedSlot() < 0) {
            graphics.m_280649_(this.f_96547_,
                    ellipsize(this.f_96547_, getHintText(), this.f_97726_ - MARGIN * 2),
                    MARGIN, this.f_97732_.getPlayerInventoryY(),
                    this.f_97732_.isEditable() ? 0x606060 : 0xB03030, false);
        } else {
            renderStealProgress(graphics);
        }
    }
}
