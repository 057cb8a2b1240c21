/*
 * Shows the shop held in ShopClient.view as a scrolling list of up to seven listings, each with a
 * buy or sell-to button, or, when the view is abandoned, a single loot button. m_7856_ lays out
 * the panel and buttons from the current view and the clamped scroll. The mouse-scroll handler and
 * refresh both call m_232761_, and m_88315_ draws rows, hints and item tooltips from the same view
 * and scroll. Every button, and closing the screen, reports through ShopClient.send with an
 * action, an index, a flag, a text and a number.
 */
package dev.elsazo.client.shop;

import dev.elsazo.client.PanelScreen;
import dev.elsazo.network.ShopViewPacket;
import dev.elsazo.shop.Listing;
import dev.elsazo.shop.ShopService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;

/** Buyer browse page, and — via {@link ShopViewPacket#abandoned()} — the looting page of an
 *  abandoned shop. */
public class ShopBuyScreen extends Screen {
    /**
     * W by H is the panel size, and ROW is the pitch between list rows. Row i starts at top +
     * LIST_Y + i * ROW, so the seventh row (i = 6) starts at top + 168 and its 18 px button ends
     * at top + 186.
     */
    private static final int W = 276, H = 214, ROW = 22, LIST_Y = 36, VISIBLE = 7;

    /**
     * left and top are recomputed on every layout, while scroll is the index of the first visible
     * listing and is kept between layouts.
     */
    private int left, top, scroll;

    public ShopBuyScreen() { super(Component.m_237115_("block.elsazo.shop")); }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Closing sends CLOSE with index 0, flag false, empty text and number 0.
        ShopClient.send(ShopService.Action.CLOSE, 0, false, "", 0);
    }

    @Override public boolean m_7043_() { return false; }

    void refresh() { m_232761_(); }

    @Override
    protected void m_7856_() {
        // Centres the panel. For example, a width of 480 gives left = (480 - 276) / 2 = 102.
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;

        ShopViewPacket v = ShopClient.view;
        // With no view yet, only the panel position is set and no buttons are added.
        if (v == null) return;
        // Clamps scroll to the range 0 to size - 7. With 10 listings the largest scroll is 3. With
        // fewer than 7 listings, size - 7 is negative and the outer max brings scroll to 0.
        scroll = Math.max(0, Math.min(scroll, v.listings().size() - VISIBLE));

        if (v.abandoned()) {
            // An abandoned shop only offers the loot button.
            m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.loot").m_130940_(ChatFormatting.RED), b ->
                    ShopClient.send(ShopService.Action.LOOT, 0, true, "", 0))
                    .m_252987_(left + W / 2 - 60, top + H - 30, 120, 20).m_253136_());
            return;
        }

        // Stops at whichever comes first, seven rows or the end of the list.
        for (int i = 0; i < VISIBLE && scroll + i < v.listings().size(); i++) {
            // index is the absolute position in the listings and is captured by the button's
            // action. The action also sends ShopService.fingerprint(l), which is computed here at
            // layout time.
            int index = scroll + i;
            Listing l = v.listings().get(index);
            // SELL listings get a buy button that sends BUY, and every other mode gets a sell-to
            // button that sends SELL.
            boolean sell = l.mode == Listing.Mode.SELL;
            Button b = Button.m_253074_(Component.m_237115_(sell ? "gui.elsazo.shop.buy" : "gui.elsazo.shop.sell_to"), button ->
                    ShopClient.send(sell ? ShopService.Action.BUY : ShopService.Action.SELL, index, false, "", ShopService.fingerprint(l)))
                    .m_252987_(left + W - 58, top + LIST_Y + i * ROW, 48, 18).m_253136_();
            // f_93623_ follows whether the listing has any batches. A listing with 0 batches sets
            // it to false.
            b.f_93623_ = l.batches() > 0L;
            m_142416_(b);
        }

        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(left + W - 58, top + H - 26, 48, 18).m_253136_());
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        ShopViewPacket v = ShopClient.view;
        if (v != null) {
            // The scroll moves one step against the sign of delta, so a positive delta lowers
            // scroll by one and a delta of 0 leaves it unchanged. The result is then clamped the
            // same way as in m_7856_.
            scroll = Math.max(0, Math.min(v.listings().size() - VISIBLE, scroll - (int) Math.signum(delta)));
            m_232761_();
        }
        // Returns true even when there is no view yet.
        return true;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        PanelScreen.drawPanel(g, left, top, W, H);

        ShopViewPacket v = ShopClient.view;
        if (v == null) return;

        g.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.shop.title", v.ownerName()),
                left + 10, top + 8, 0x404040, false);
        g.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.shop.your_emc", ShopClient.emc(v.viewerEmc())),
                left + 10, top + 20, 0x806020, false);

        if (v.abandoned()) {
            g.m_280653_(f_96547_, Component.m_237115_("gui.elsazo.shop.abandoned").m_130940_(ChatFormatting.BOLD),
                    left + W / 2, top + 80, 0xD04030);
            List<FormattedCharSequence> hint = f_96547_.m_92923_(Component.m_237115_("gui.elsazo.shop.abandoned_hint"), W - 24);
            for (int i = 0; i < hint.size(); i++)
                g.m_280649_(f_96547_, hint.get(i), left + W / 2 - f_96547_.m_92724_(hint.get(i)) / 2,
                        top + 96 + i * 10, 0x606060, false);
            // super.m_88315_ is still called before returning early, as on the normal path.
            super.m_88315_(g, mx, my, pt);
            return;
        }

        if (v.listings().isEmpty())
            g.m_280653_(f_96547_, Component.m_237115_("gui.elsazo.shop.empty"), left + W / 2, top + 90, 0x707070);

        for (int i = 0; i < VISIBLE && scroll + i < v.listings().size(); i++) {
            int y = top + LIST_Y + i * ROW;
            // Shades a 20 px strip behind each row with a translucent fill. It stops at left + W -
            // 62, 4 px short of the button column at left + W - 58.
            g.m_280509_(left + 8, y - 1, left + W - 62, y + 19, 0x18000000);
            // Passes W - 76 = 200 px as the row's width limit.
            ShopClient.row(g, f_96547_, v.listings().get(scroll + i), left + 10, y + 1, W - 76);
        }

        // Receipt hint, wrapped to at most two lines.
        PanelScreen.drawWrapped(g, f_96547_, Component.m_237115_("gui.elsazo.shop.receipt_hint"),
                left + 10, top + H - 27, W - 74, 0x707070, 2);

        super.m_88315_(g, mx, my, pt);

        // Runs after super.m_88315_, so tooltips are drawn last. The hit area is the 16 x 16
        // square at left + 10, y + 1, the same origin that was handed to ShopClient.row.
        for (int i = 0; i < VISIBLE && scroll + i < v.listings().size(); i++) {
            int y = top + LIST_Y + i * ROW + 1;
            if (mx >= left + 10 && mx < left + 26 && my >= y && my < y + 16)
                g.m_280153_(f_96547_, v.listings().get(scroll + i).item, mx, my);
        }
    }
}
