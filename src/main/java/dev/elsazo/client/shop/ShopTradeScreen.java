/*
 * Draws the shop owner's container screen from the snapshot in ShopClient.currentShop and sends
 * every owner action to the server as a ShopHandler.ShopAction through ShopClient.sendAction. The
 * left side adds listings and moves a balance in or out. The right column shows either up to six
 * listings, each with stock and remove buttons, or up to twelve log lines. The screen keeps only
 * view state: the toggles and the scroll go through saveInputs, which copies the edit box text
 * into priceText and amountText so m_7856_ can put it back into the boxes it creates.
 */
package dev.elsazo.client.shop;

import dev.elsazo.client.AmountDisplay;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.core.AmountFormat;
import dev.elsazo.network.ShopSyncPacket;
import dev.elsazo.shop.ShopHandler;
import dev.elsazo.shop.ShopListing;
import dev.elsazo.shop.ShopTradeMenu;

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
import org.lwjgl.glfw.GLFW;

/**
 * Shop owner screen: listing editor and balance controls on the left, the listings or the
 * shop log on the right, and the player inventory below.
 */
public class ShopTradeScreen extends AbstractContainerScreen<ShopTradeMenu> {

    /**
     * Pixel pitch between listing rows; the row buttons, the entry drawing and the icon hover test
     * all use it, so they stay aligned.
     */
    private static final int ROW_SPACING = 20;
    /**
     * m_280003_ uses this offset as it is, while the widget, scroll and hover code add f_97735_ to
     * it.
     */
    private static final int RIGHT_COLUMN_X = 124;
    private static final int FIRST_ROW_Y = 18;
    private static final int VISIBLE_ROWS = 6;

    /**
     * Sent to ADD as 1 when true and 0 when false.
     */
    private boolean buyMode;
    /**
     * While true, priceBox is hidden and the price slot frame turns blue.
     */
    private boolean priceInItems;
    /**
     * Despite the name, true shows the log and false shows the listings: see the checks in
     * m_7856_, m_280003_ and m_88315_.
     */
    private boolean showListings;

    /**
     * Index of the first visible listing, clamped both when the row buttons are built and when
     * scrolling.
     */
    private int scrollOffset;
    private EditBox priceBox;
    private EditBox amountBox;
    /** Text the edit boxes held the last time a full rebuild happened. */
    private String priceText = "";
    private String amountText = "";

    public ShopTradeScreen(ShopTradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // m_7856_ reads this width back to size the right-column buttons: f_97735_ + 256 - 8 -
        // (f_97735_ + 124) gives 124 pixels, ending 8 pixels before the right edge.
        this.f_97726_ = 256;
        this.f_97727_ = 270;
        // m_280003_ draws f_169604_ at (48, 175), level with the left edge of the inventory slot
        // frames at lx + 48.
        this.f_97730_ = 48;
        this.f_97731_ = 175;
    }

    /**
     * The null checks let this run before m_7856_ has created the boxes.
     */
    void saveInputs() {
        if (priceBox != null) priceText = priceBox.m_94155_();
        if (amountBox != null) amountText = amountBox.m_94155_();
        // The text is copied before m_232761_, so the values m_7856_ writes into the new boxes are
        // the ones just typed.
        this.m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int lx = f_97735_;
        int ly = f_97736_;

        // buy/sell mode toggle
        m_142416_(Button
                .m_253074_(Component.m_237115_(buyMode ? "gui.elsazo.shop.mode_buy" : "gui.elsazo.shop.mode_sell"),
                        b -> {
                            // The button label is chosen when the button is built, so it shows the
                            // new mode only after m_7856_ runs again.
                            buyMode = !buyMode;
                            saveInputs();
                        })
                .m_252987_(lx + 34, ly + 29, 84, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.mode_hint")))
                .m_253136_());

        // price mode toggle beside the price item slot
        m_142416_(Button
                .m_253074_(Component.m_237115_(priceInItems ? "gui.elsazo.shop.price_item"
                        : "gui.elsazo.shop.price_emc"), b -> {
                    priceInItems = !priceInItems;
                    saveInputs();
                })
                .m_252987_(lx + 34, ly + 65, 84, 18)
                .m_253136_());
        priceBox = new EditBox(f_96547_, lx + 34, ly + 87, 84, 16, Component.m_237115_("gui.elsazo.shop.price_emc"));
        priceBox.m_94199_(30);
        priceBox.m_94144_(priceText);
        priceBox.m_257771_(Component.m_237115_("gui.elsazo.shop.emc_hint"));
        // only accept amount input
        priceBox.m_94153_(AmountFormat::isValidAmountInput);
        // The same field decides in m_280003_ whether the formatted price preview is drawn.
        priceBox.f_93624_ = !priceInItems;
        m_142416_(priceBox);

        // The price text goes out raw; the server receives it even while priceBox is hidden for
        // item pricing.
        m_142416_(Button
                .m_253074_(Component.m_237115_("gui.elsazo.shop.add").m_130940_(ChatFormatting.GREEN),
                        b -> ShopClient.sendAction(ShopHandler.ShopAction.ADD, buyMode ? 1 : 0, priceInItems,
                                priceBox.m_94155_(), 0))
                .m_252987_(lx + 8, ly + 108, 110, 18)
                .m_253136_());

        // amount box with deposit/withdraw just under the balance label
        amountBox = new EditBox(f_96547_, lx + 8, ly + 142, 110, 14, Component.m_237115_("gui.elsazo.shop.amount"));
        amountBox.m_94199_(30);
        amountBox.m_94144_(amountText);
        amountBox.m_257771_(Component.m_237115_("gui.elsazo.shop.amount_hint"));
        m_142416_(amountBox);
        // Deposit and withdraw send the same amountBox text and differ only in the action.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.deposit"),
                b -> ShopClient.sendAction(ShopHandler.ShopAction.DEPOSIT, 0, false, amountBox.m_94155_(), 0))
                .m_252987_(lx + 8, ly + 158, 54, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.withdraw"),
                b -> ShopClient.sendAction(ShopHandler.ShopAction.WITHDRAW, 0, false, amountBox.m_94155_(), 0))
                .m_252987_(lx + 64, ly + 158, 54, 14).m_253136_());

        // count occupied earnings slots; 27 slots are assumed while nothing is synced
        ShopSyncPacket shop = ShopClient.currentShop;
        // With no snapshot, the button reads 0 of 27. An empty items list gives 0 of 0, and since
        // 0 >= 0 the label is red.
        int filled = 0;
        int slots = 27;
        if (shop != null) {
            slots = shop.items().size();
            for (ItemStack stack : shop.items()) {
                if (!stack.m_41619_()) filled++;
            }
        }
        // opens the earnings; the label turns red once every slot is full
        m_142416_(Button
                .m_253074_(Component.m_237110_("gui.elsazo.shop.open_earnings_count", filled, slots)
                        .m_130940_(filled >= slots ? ChatFormatting.RED : ChatFormatting.WHITE), b ->
                        ShopClient.sendAction(ShopHandler.ShopAction.EARNINGS, 0, false, "", 0))
                .m_252987_(lx + 124, ly + 142, f_97735_ + f_97726_ - 8 - (lx + 124), 14)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.open_earnings_hint")))
                .m_253136_());
        // toggles the right column between the listings and the log
        m_142416_(Button
                .m_253074_(Component.m_237115_(showListings ? "gui.elsazo.shop.listings" : "gui.elsazo.shop.log"),
                        b -> {
                            showListings = !showListings;
                            saveInputs();
                        })
                .m_252987_(lx + 124, ly + 158, f_97735_ + f_97726_ - 8 - (lx + 124), 14)
                .m_253136_());

        if (shop != null && !showListings) {
            // Example: with 10 offers, the largest offset is 10 - 6 = 4, so a stored 7 becomes 4.
            // With 3 offers, min gives -3 and max lifts it to 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset, shop.offers().size() - VISIBLE_ROWS));
            // The second condition stops at the last listing when fewer than six remain below the
            // offset.
            for (int row = 0; row < VISIBLE_ROWS && scrollOffset + row < shop.offers().size(); row++) {
                // The absolute list index, not the row number, is captured by the lambdas and sent
                // to the server.
                final int index = scrollOffset + row;
                ShopListing listing = shop.offers().get(index);
                int rowY = ly + FIRST_ROW_Y + row * ROW_SPACING;
                // A listing that is not SELL and is EMC-only gets only the remove button.
                if (listing.mode == ShopListing.ListingMode.SELL || !listing.isEmcOnly()) {
                    // + / - stock adjustment; the shift state is sent along
                    m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> ShopClient.sendAction(
                                    ShopHandler.ShopAction.STOCK_ADD, index, Screen.m_96638_(), "", 0))
                            .m_252987_(lx + 206, rowY + 2, 13, 13)
                            .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.plus_hint")))
                            .m_253136_());
                    m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> ShopClient.sendAction(
                                    ShopHandler.ShopAction.STOCK_TAKE, index, Screen.m_96638_(), "", 0))
                            .m_252987_(lx + 220, rowY + 2, 13, 13)
                            .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.minus_hint")))
                            .m_253136_());
                }
                // Every visible row gets a remove button at lx + 234, right of the stock buttons
                // at 206 and 220.
                m_142416_(Button
                        .m_253074_(Component.m_237113_("x").m_130940_(ChatFormatting.RED),
                                b -> ShopClient.sendAction(ShopHandler.ShopAction.REMOVE, index, false, "", 0))
                        .m_252987_(lx + 234, rowY + 2, 13, 13)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.shop.remove_hint")))
                        .m_253136_());
            }
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        ShopSyncPacket shop = ShopClient.currentShop;
        // Only the x coordinate is tested, so any wheel movement at or right of the list column
        // scrolls it.
        if (shop != null && mouseX >= f_97735_ + RIGHT_COLUMN_X) {
            // signum moves one row per event whatever the wheel delta is, and positive scrollY
            // moves up. Example: with 10 offers at offset 4, a step of -1 gives 5, which min caps
            // back to 4.
            scrollOffset = Math.max(0, Math.min(shop.offers().size() - VISIBLE_ROWS,
                    scrollOffset - (int) Math.signum(scrollY)));
            // saveInputs is needed because the per-row buttons capture absolute indexes and must
            // be rebuilt for the new offset.
            saveInputs();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // a focused edit box takes every key; Escape still closes the screen
        if (priceBox != null && priceBox.m_93696_() || amountBox != null && amountBox.m_93696_()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                m_7379_();
                return true;
            }
            (priceBox.m_93696_() ? priceBox : amountBox).m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int lx = f_97735_;
        int ly = f_97736_;
        // Background shapes use screen coordinates (lx, ly); the label pass in m_280003_ does not.
        BevelContainerScreen.drawBevelFrame(graphics, lx, ly, f_97726_, f_97727_);

        // slot frames: listing item, price item, player inventory
        drawSlotFrame(graphics, lx + 12, ly + 30, 0xFF2E7D32); // listing item
        drawSlotFrame(graphics, lx + 12, ly + 66, priceInItems ? 0xFF1E6FA0 : 0xFF808080); // price item
        // Three rows of nine frames on an 18-pixel pitch starting at ly + 186.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlotFrame(graphics, lx + 48 + col * 18, ly + 186 + row * 18, 0xFF8B8B8B);
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar sits at 186 + 58 = 244, which is 4 pixels below the third row, whose
            // frame spans 222 to 240.
            drawSlotFrame(graphics, lx + 48 + col * 18, ly + 186 + 58, 0xFF8B8B8B); // hotbar row
        }

        // vertical divider between the panel and the list
        graphics.m_280509_(lx + RIGHT_COLUMN_X - 4, ly + 16, lx + RIGHT_COLUMN_X - 3, ly + 172, 0xFFA0A0A0);
    }

    /** Slot frame: coloured border around a dark interior. */
    private static void drawSlotFrame(GuiGraphics graphics, int x, int y, int borderColor) {
        // The 1-pixel border makes each frame 18 by 18, so frames on an 18-pixel pitch touch
        // without overlapping.
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, borderColor);
        graphics.m_280509_(x, y, x + 16, y + 16, 0xFF373737);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        ShopSyncPacket shop = ShopClient.currentShop;
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.shop.item_label"), 8, 19, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.shop.price_label"), 8, 55, 0x404040, false);
        // formatted preview of the typed EMC price beside the label
        if (priceBox != null && priceBox.f_93624_) {
            // Left margin 8 plus label width plus a 4-pixel gap. The preview gets 118 - labelEnd
            // pixels, so it ends at 118, the right edge of priceBox (34 + 84).
            int labelEnd = 8 + f_96547_.m_92852_(Component.m_237115_("gui.elsazo.shop.price_label")) + 4;
            AmountDisplay.renderAmount(graphics, f_96547_, priceBox.m_94155_(), false, labelEnd, 55, 118 - labelEnd);
        }
        // balance readout; replaced by the typed amount while the amount box is not blank
        if (amountBox != null && !amountBox.m_94155_().isBlank()) {
            AmountDisplay.renderAmount(graphics, f_96547_, amountBox.m_94155_(), true, 8, 131, 110);
        } else {
            // The balance text comes from shop.title(); "0" is formatted while nothing has synced.
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.shop.balance",
                    ShopClient.formatNumber(shop == null ? "0" : shop.title())), 8, 131, 0x806020, false);
        }
        graphics.m_280614_(f_96547_, this.f_169604_, f_97730_, f_97731_, 0x404040, false);

        // The labels above are drawn even without a snapshot; the right column is drawn only with
        // one.
        if (shop == null) return;
        if (showListings) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.shop.log_title"), RIGHT_COLUMN_X, 6, 0x404040, false);
            // The log is not scrolled: it shows lines from the start of shop.tags(), capped at 12,
            // on a 10-pixel pitch.
            for (int line = 0; line < Math.min(12, shop.tags().size()); line++) {
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(shop.tags().get(line), 126),
                        RIGHT_COLUMN_X, FIRST_ROW_Y + line * 10, 0x505050, false);
            }
            return;
        }
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.shop.listing_count", shop.offers().size()),
                RIGHT_COLUMN_X, 6, 0x404040, false);
        for (int row = 0; row < VISIBLE_ROWS && scrollOffset + row < shop.offers().size(); row++) {
            // The y here (FIRST_ROW_Y + row * ROW_SPACING + 1) is the same one the hover test in
            // m_88315_ uses.
            ShopClient.drawEntry(graphics, f_96547_, shop.offers().get(scrollOffset + row),
                    RIGHT_COLUMN_X, FIRST_ROW_Y + row * ROW_SPACING + 1, 80);
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);

        // item tooltip when hovering a listing's icon
        ShopSyncPacket shop = ShopClient.currentShop;
        // Runs after super, so the tooltip is drawn over the screen contents. The hover box is the
        // 16-by-16 icon area at the entry's drawn position, shifted by f_97735_ and f_97736_.
        if (shop != null && !showListings) {
            for (int row = 0; row < VISIBLE_ROWS && scrollOffset + row < shop.offers().size(); row++) {
                int x = f_97735_ + RIGHT_COLUMN_X;
                int y = f_97736_ + FIRST_ROW_Y + row * ROW_SPACING + 1;
                if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                    graphics.m_280153_(f_96547_, shop.offers().get(scrollOffset + row).item, mouseX, mouseY);
                }
            }
        }
    }
}
