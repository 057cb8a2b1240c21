/*
 * Builds a 176-pixel-wide chest panel whose height and inventory label row come from the menu's
 * layout values. When the menu reports a controls row, it adds a sort toggle and page arrows that
 * call m_105208_ with the menu's f_38840_ and the ids 3, 1 or 2. m_181908_ reloads the sort label
 * from sortDescending(), so the label follows the menu's state instead of being flipped on click.
 * m_7286_ draws a tier-coloured badge after the title. m_280003_ draws the text, the
 * stored/capacity count, and either a hint or, while extractSlot() is non-negative, an extraction
 * overlay with a countdown.
 */
package dev.elsazo.client;

import dev.elsazo.CommonConfig;
import dev.elsazo.chest.EmcChestMenu;
import dev.elsazo.data.ChestTier;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * EMC Chest screen, built on the shared {@link PanelScreen} chrome.
 */
public class EmcChestScreen extends PanelScreen<EmcChestMenu> {

    private static final int RED = 0xFFE03030;
    private static final int PAD = 8;
    private Button sortButton;

    public EmcChestScreen(EmcChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        // Adds 82 to invY(): for example, an invY of 100 gives a panel height of 182.
        this.f_97727_ = menu.invY() + 3 * 18 + 4 + 18 + 6; // inventory rows, gap, hotbar, bottom padding
        this.f_97731_ = menu.inventoryLabelY();
    }

    /** Row for the sort toggle and the page buttons, just under the title. */
    private int controlsRowY() { return f_97736_ + 18 - 2; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Returning here leaves sortButton null, so m_181908_ skips its label update.
        if (!f_97732_.hasControlsRow()) return;
        // Sort toggle, right-aligned in the controls row.
        int right = f_97735_ + f_97726_ - PAD;
        int y = controlsRowY();
        if (f_97732_.canToggleSort()) {
            Component desc = Component.m_237115_("gui.elsazo.chest.sort.desc");
            Component asc = Component.m_237115_("gui.elsazo.chest.sort.asc");
            // The width fits the wider of the two labels plus 10, so the button keeps one size
            // whichever label it shows.
            int w = Math.max(f_96547_.m_92852_(desc), f_96547_.m_92852_(asc)) + 10;
            sortButton = Button.m_253074_(sortLabel(), b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 3)) // sort button id
                    .m_252987_(right - w, y, w, 12).m_253136_();
            sortButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.chest.sort.tooltip")));
            m_142416_(sortButton);
        }
        if (f_97732_.pages() > 1) {
            // The arrows start 6 pixels after the page text that m_280003_ draws at PAD. Next sits
            // 14 pixels right of prev: 12 for the button plus a 2-pixel gap.
            int x = f_97735_ + PAD + f_96547_.m_92852_(pageText()) + 6;
            Button prev = Button.m_253074_(Component.m_237113_("<"),
                    b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 1)) // previous page button id
                    .m_252987_(x, y, 12, 12).m_253136_();
            Button next = Button.m_253074_(Component.m_237113_(">"),
                    b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 2)) // next page button id
                    .m_252987_(x + 14, y, 12, 12).m_253136_();
            // The active flags come from the page index: on page 0 of 3, prev is off and next is
            // on.
            prev.f_93623_ = f_97732_.page() > 0;
            next.f_93623_ = f_97732_.page() < f_97732_.pages() - 1;
            m_142416_(prev);
            m_142416_(next);
        }
    }

    private Component pageText() {
        // page() counts from zero, so page 0 of 3 shows as 1 of 3.
        return Component.m_237110_("gui.elsazo.chest.page", f_97732_.page() + 1, f_97732_.pages());
    }

    private Component sortLabel() {
        return Component.m_237115_(f_97732_.sortDescending() ? "gui.elsazo.chest.sort.desc" : "gui.elsazo.chest.sort.asc");
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        if (sortButton != null) sortButton.m_93666_(sortLabel()); // keep the label in sync with the menu state
    }

    private static int tierColor(ChestTier tier) {
        // The switch expression must cover every ChestTier, so a new tier without a case here will
        // not compile.
        return switch (tier) {
            case BASIC -> 0xFF3FD4D9;   // cyan
            case CRYSTAL -> 0xFFA86CF0; // violet
            case GOD -> 0xFFF2C94C;     // gold
        };
    }

    private Component clippedTitle() {
        // With a width of 176, room is 148. The extra 12 reserves space for the 7-pixel badge and
        // its 4-pixel gap.
        int room = f_97726_ - PAD * 2 - 12;
        if (f_96547_.m_92852_(f_96539_) <= room) return f_96539_;
        // Trims to room minus the width of the ellipsis, so the text with the appended ellipsis
        // still fits in room.
        String s = f_96547_.m_92834_(f_96539_.getString(), room - f_96547_.m_92895_("...")) + "...";
        return Component.m_237113_(s);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(g, partialTick, mouseX, mouseY);
        // Places the badge from the width of the clipped title, so the badge follows the title
        // when it is trimmed. The badge is a 7x7 outline with a 5x5 tier-coloured fill.
        int bx = f_97735_ + PAD + f_96547_.m_92852_(clippedTitle()) + 4;
        g.m_280509_(bx, f_97736_ + 6, bx + 7, f_97736_ + 13, 0xFF373737);   // outline
        g.m_280509_(bx + 1, f_97736_ + 7, bx + 6, f_97736_ + 12, tierColor(f_97732_.tier()));
    }

    private void drawExtraction(GuiGraphics g) {
        int slot = f_97732_.extractSlot();
        // This also rejects an index past the slot list, not just the negative value that means no
        // extraction.
        if (slot < 0 || slot >= f_97732_.f_38839_.size()) return;
        int p = f_97732_.extractPercent();
        Slot s = f_97732_.f_38839_.get(slot);
        // The fill height is a share of 16 pixels: at 50 percent it is 8.
        int fillH = Math.round(16 * p / 100f);
        // The pose pushed here is popped at the end of the method, so the 300 depth offset does
        // not leak into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        g.m_280509_(s.f_40220_, s.f_40221_ + 16 - fillH, s.f_40220_ + 16, s.f_40221_ + 16, 0x90E03030);  // progress fills bottom-up
        g.m_280509_(s.f_40220_ - 1, s.f_40221_ - 1, s.f_40220_ + 17, s.f_40221_, RED); // slot border
        g.m_280509_(s.f_40220_ - 1, s.f_40221_ + 16, s.f_40220_ + 17, s.f_40221_ + 17, RED);
        g.m_280509_(s.f_40220_ - 1, s.f_40221_, s.f_40220_, s.f_40221_ + 16, RED);
        g.m_280509_(s.f_40220_ + 16, s.f_40221_, s.f_40220_ + 17, s.f_40221_ + 16, RED);

        // The remaining seconds are (100 - p)% of theftDelayTicks at 20 ticks per second: p 25
        // with 200 ticks gives 7.5. The max keeps the value at zero or above when p exceeds 100.
        float secs = Math.max(0f, (100 - p) / 100f * CommonConfig.theftDelayTicks.get() / 20f);
        // Locale.US always formats the decimal separator as a dot.
        Component text = Component.m_237110_("gui.elsazo.chest.stealing", String.format(Locale.US, "%.1f", secs));
        int textW = f_96547_.m_92852_(text);
        int barX = PAD;
        int barY = f_97732_.hintY() + 2;
        // The bar takes whatever width the countdown text leaves, and the text is drawn 4 pixels
        // after the bar.
        int barW = f_97726_ - PAD * 2 - textW - 4;
        g.m_280509_(barX, barY, barX + barW, barY + 5, 0xFF373737);
        // The inner fill spans barW - 2 scaled by p: for barW 100 at 50 percent, it is 49 pixels
        // wide.
        g.m_280509_(barX + 1, barY + 1, barX + 1 + Math.round((barW - 2) * p / 100f), barY + 4, RED);
        g.m_280614_(f_96547_, text, barX + barW + 4, f_97732_.hintY(), RED, false);
        g.m_280168_().m_85849_();
    }

    private Component hint() {
        return Component.m_237115_(f_97732_.isOwner() ? "gui.elsazo.chest.hint.owner" : "gui.elsazo.chest.hint.thief");
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, clippedTitle(), f_97728_, f_97729_, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
        if (f_97732_.pages() > 1) g.m_280614_(f_96547_, pageText(), PAD, 18, 0x404040, false);
        // EMC count right-aligned on the inventory label row.
        Component count = Component.m_237110_("gui.elsazo.chest.count", f_97732_.stored(), f_97732_.capacity());
        // A full or overfull chest shows its count in red.
        int countColor = f_97732_.stored() >= f_97732_.capacity() ? 0xB03030 : 0x404040;
        g.m_280614_(f_96547_, count, f_97726_ - PAD - f_96547_.m_92852_(count), f_97731_, countColor, false);
        // A negative extractSlot() shows the hint, clipped to the panel width; otherwise the
        // extraction overlay replaces it.
        if (f_97732_.extractSlot() < 0) {
            g.m_280649_(f_96547_, fit(f_96547_, hint(), f_97726_ - PAD * 2), PAD, f_97732_.hintY(),
                    f_97732_.isOwner() ? 0x606060 : 0xB03030, false);
        } else {
            drawExtraction(g);
        }
    }
}
