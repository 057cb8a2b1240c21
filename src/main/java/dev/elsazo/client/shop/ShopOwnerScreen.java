/*
 * Owner page for a shop. The left column sets up a new listing (mode, EMC or item price, typed
 * price) and moves EMC in or out. The right column shows the listings with stock and remove
 * buttons or, when toggled, the shop log. All actions go through ShopClient.send, and everything
 * drawn comes from ShopClient.view. Toggle and scroll fields survive rebuilds. refresh copies both
 * text boxes into priceText and moneyText before calling m_232761_, and m_7856_ builds new boxes
 * seeded from those strings.
 */
package dev.elsazo.client.shop;

import dev.elsazo.client.PanelScreen;
import dev.elsazo.network.ShopViewPacket;
import dev.elsazo.shop.Listing;
import dev.elsazo.shop.ShopMenu;
import dev.elsazo.shop.ShopService;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/** Owner page: add listings priced in EMC or in an item, stock, take and remove listings,
 *  deposit and withdraw EMC, open the earnings chest and read the shop log. */
public class ShopOwnerScreen extends AbstractContainerScreen<ShopMenu> {
    /**
     * Listing rows are 20 px apart and start at LIST_X = 124 inside the panel, with at most six
     * shown at once.
     */
    private static final int ROW = 20, LIST_X = 124, LIST_Y = 18, VISIBLE = 6;

    /**
     * m_7856_ reads these flags to choose labels and which widgets to add. The buttons flip them
     * and then call refresh.
     */
    private boolean buying, itemPrice, showLog;
    private int scroll;
    /**
     * New EditBox objects are assigned on every m_7856_ call.
     */
    private EditBox price, money;

    // Text is kept across rebuilds (every refresh rebuilds the widgets).
    private String priceText = "", moneyText = "";

    public ShopOwnerScreen(ShopMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = 256;
        f_97727_ = 270;
        f_97731_ = 175;
        // f_97730_ and f_97731_ place the inventory label at (48, 175), 11 px above the inventory
        // slots at x + 48, y + 186.
        f_97730_ = 48; // inventory label lines up with the inventory slots
    }

    void refresh() {
        // The boxes are null before the first m_7856_, and in that case the saved text is kept.
        if (price != null) priceText = price.m_94155_();
        if (money != null) moneyText = money.m_94155_();
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = f_97735_, y = f_97736_;

        // The label names the current mode, and a click flips it. refresh, rather than m_232761_
        // directly, keeps the typed text.
        m_142416_(Button.m_253074_(Component.m_237115_(buying ? "gui.elsazo.shop.mode_buy" : "gui.elsazo.shop.mode_sell"), b -> {
            buying = !buying;
            refresh();
        }).m_252987_(x + 34, y + 29, 84, 18).m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.mode_hint"))).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_(itemPrice ? "gui.elsazo.shop.price_item" : "gui.elsazo.shop.price_emc"), b -> {
            itemPrice = !itemPrice;
            refresh();
        }).m_252987_(x + 34, y + 65, 84, 18).m_253136_());

        price = new EditBox(f_96547_, x + 34, y + 87, 84, 16, Component.m_237115_("gui.elsazo.shop.price_emc"));
        price.m_94199_(30);
        price.m_94144_(priceText);
        price.m_257771_(Component.m_237115_("gui.elsazo.shop.emc_hint"));
        // Accepts digits and commas only, so "1,000" passes while "1.5" or "-3" is refused. An
        // empty string passes because allMatch on no characters is true, so the box can be
        // cleared.
        price.m_94153_(s -> s.chars().allMatch(ch -> Character.isDigit(ch) || ch == ','));
        // f_93624_ is false while itemPrice is set.
        price.f_93624_ = !itemPrice;
        m_142416_(price);

        // ADD sends index 1 when buying and 0 when selling, the itemPrice flag, and the price text
        // exactly as typed, commas included.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.add").m_130940_(ChatFormatting.GREEN), b ->
                ShopClient.send(ShopService.Action.ADD, buying ? 1 : 0, itemPrice, price.m_94155_(), 0))
                .m_252987_(x + 8, y + 108, 110, 18).m_253136_());

        // EMC balance: deposit and withdraw the amount typed here.
        money = new EditBox(f_96547_, x + 8, y + 142, 110, 14, Component.m_237115_("gui.elsazo.shop.amount"));
        // Unlike the price box, this box has no character filter.
        money.m_94199_(30);
        money.m_94144_(moneyText);
        money.m_257771_(Component.m_237115_("gui.elsazo.shop.amount_hint"));
        m_142416_(money);
        // Deposit and withdraw both send the money box text unchanged, using index 0 and number 0.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.deposit"), b ->
                ShopClient.send(ShopService.Action.DEPOSIT, 0, false, money.m_94155_(), 0))
                .m_252987_(x + 8, y + 158, 54, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.withdraw"), b ->
                ShopClient.send(ShopService.Action.WITHDRAW, 0, false, money.m_94155_(), 0))
                .m_252987_(x + 64, y + 158, 54, 14).m_253136_());

        // Count the filled earnings slots for the button below.
        ShopViewPacket v = ShopClient.view;
        // With no view, the label reads 0 of 27.
        int used = 0, total = 27;
        if (v != null) {
            total = v.earnings().size();
            // Counts the earnings stacks for which m_41619_ is false.
            for (ItemStack s : v.earnings()) if (!s.m_41619_()) used++;
        }
        // Right column: the earnings button (red when full) and the log/listings toggle.
        m_142416_(Button.m_253074_(
                Component.m_237110_("gui.elsazo.shop.open_earnings_count", used, total)
                        .m_130940_(used >= total ? ChatFormatting.RED : ChatFormatting.WHITE),
                b -> ShopClient.send(ShopService.Action.EARNINGS, 0, false, "", 0))
                .m_252987_(x + LIST_X, y + 142, f_97726_ - 8 - LIST_X, 14)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.open_earnings_hint"))).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_(showLog ? "gui.elsazo.shop.listings" : "gui.elsazo.shop.log"), b -> {
            showLog = !showLog;
            refresh();
        }).m_252987_(x + LIST_X, y + 158, f_97726_ - 8 - LIST_X, 14).m_253136_());

        // In log mode, or without a view, no row buttons are added and scroll is not clamped.
        if (v == null || showLog) return;
        // Uses the same clamp as the buy page: 0 to size - 6, or 0 when there are fewer than six
        // listings.
        scroll = Math.max(0, Math.min(scroll, v.listings().size() - VISIBLE));

        for (int i = 0; i < VISIBLE && scroll + i < v.listings().size(); i++) {
            final int index = scroll + i;
            Listing l = v.listings().get(index);
            int ry = y + LIST_Y + i * ROW;
            // Stocking controls: SELL always, BUY only for item prices; shift moves everything.
            boolean stocked = l.mode == Listing.Mode.SELL || !l.emcPrice();
            if (stocked) {
                // The flag is Screen.m_96638_() read when the button is clicked, not at layout.
                m_142416_(Button.m_253074_(Component.m_237113_("+"), b ->
                        ShopClient.send(ShopService.Action.STOCK_ADD, index, Screen.m_96638_(), "", 0))
                        .m_252987_(x + LIST_X + 82, ry + 2, 13, 13)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.plus_hint"))).m_253136_());
                m_142416_(Button.m_253074_(Component.m_237113_("-"), b ->
                        ShopClient.send(ShopService.Action.STOCK_TAKE, index, Screen.m_96638_(), "", 0))
                        .m_252987_(x + LIST_X + 96, ry + 2, 13, 13)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.minus_hint"))).m_253136_());
            }
            // The +, - and x buttons sit at LIST_X + 82, 96 and 110, each 13 px wide, so x ends at
            // LIST_X + 123, inside the column.
            m_142416_(Button.m_253074_(Component.m_237113_("x").m_130940_(ChatFormatting.RED), b ->
                    ShopClient.send(ShopService.Action.REMOVE, index, false, "", 0))
                    .m_252987_(x + LIST_X + 110, ry + 2, 13, 13)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.remove_hint"))).m_253136_());
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        ShopViewPacket v = ShopClient.view;
        // Only scrolls while the pointer is in the right column, mx >= left + 124. Any other
        // position goes to super.
        if (v != null && mx >= f_97735_ + LIST_X) {
            scroll = Math.max(0, Math.min(v.listings().size() - VISIBLE, scroll - (int) Math.signum(delta)));
            // Calls refresh so typed text survives the rebuild.
            refresh();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While a text box is focused, keys must not reach the inventory shortcuts; ESC closes
        // the page, everything else goes to the focused box.
        if (price != null && price.m_93696_() || money != null && money.m_93696_()) {
            // 256 is the key code for ESC.
            if (key == 256) { // ESC
                m_7379_();
                return true;
            }
            // The box's own result is ignored. The method returns true either way, so no key
            // reaches super while a box is focused.
            if (!(price.m_93696_() ? price : money).m_7933_(key, scan, mods)) { }
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        PanelScreen.drawPanel(g, x, y, f_97726_, f_97727_);
        // Listing item slot, then the price item slot (grey while the price is in EMC).
        slot(g, x + 12, y + 30, 0xFF2E7D32);
        slot(g, x + 12, y + 66, itemPrice ? 0xFF1E6FA0 : 0xFF808080);
        // Player inventory and hotbar.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                slot(g, x + 48 + c * 18, y + 186 + r * 18, 0xFF8B8B8B);
        // The hotbar is at y + 244, 4 px below the last inventory row, which ends at y + 240.
        for (int c = 0; c < 9; c++)
            slot(g, x + 48 + c * 18, y + 186 + 58, 0xFF8B8B8B);
        // Draws a 1 px vertical line at x + 120, from y + 16 to y + 172, just left of the list
        // column.
        g.m_280509_(x + LIST_X - 4, y + LIST_Y - 2, x + LIST_X - 3, y + 172, 0xFFA0A0A0); // column rule
    }

    private static void slot(GuiGraphics g, int x, int y, int rim) {
        g.m_280509_(x - 1, y - 1, x + 17, y + 17, rim);
        g.m_280509_(x, y, x + 16, y + 16, 0xFF373737);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mx, int my) {
        ShopViewPacket v = ShopClient.view;
        // The labels at y 19 and 55 sit 11 px above the slots at 30 and 66.
        g.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.shop.item_label"), 8, 19, 0x404040, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.shop.price_label"), 8, 55, 0x404040, false);
        // Shows a balance of "0" when there is no view.
        g.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.shop.balance", ShopClient.emc(v == null ? "0" : v.balance())), 8, 131, 0x806020, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);

        if (v == null) return;
        if (showLog) {
            g.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.shop.log_title"), LIST_X, 6, 0x404040, false);
            // Shows at most 12 log entries, each trimmed to 126 px and spaced 10 px apart from y
            // 18 down to y 128. That keeps them above the buttons at y 142.
            for (int i = 0; i < Math.min(12, v.log().size()); i++)
                g.m_280056_(f_96547_, f_96547_.m_92834_(v.log().get(i), 126), LIST_X, LIST_Y + i * 10, 0x505050, false);
        } else {
            g.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.shop.listing_count", v.listings().size()), LIST_X, 6, 0x404040, false);
            // Row text is limited to 80 px so it ends before the + button at LIST_X + 82.
            for (int i = 0; i < VISIBLE && scroll + i < v.listings().size(); i++)
                ShopClient.row(g, f_96547_, v.listings().get(scroll + i), LIST_X, LIST_Y + i * ROW + 1, 80);
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mx, int my, float pt) {
        // Order: m_280273_, then super, then m_280072_, then listing item tooltips last.
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
        ShopViewPacket v = ShopClient.view;
        if (v != null && !showLog) {
            for (int i = 0; i < VISIBLE && scroll + i < v.listings().size(); i++) {
                int rx = f_97735_ + LIST_X, ry = f_97736_ + LIST_Y + i * ROW + 1;
                // The tooltip hit area is the 16 x 16 square at the row's origin, the point passed
                // to ShopClient.row.
                if (mx >= rx && mx < rx + 16 && my >= ry && my < ry + 16)
                    g.m_280153_(f_96547_, v.listings().get(scroll + i).item, mx, my);
            }
        }
    }
}
