/*
 * Shows the shop held in ShopClient.currentShop as a 276x214 panel that lists up to seven offers
 * at a time, each with a buy or sell button. A locked shop instead shows an abandoned notice and a
 * single loot button. The screen keeps no copy of the shop: init and render read currentShop each
 * time, and only scrollOffset survives between rebuilds. ShopClient.openShop and mouse scrolling
 * call refresh to rebuild the buttons. Each button sends a ShopAction through
 * ShopClient.sendAction.
 */
package dev.elsazo.client.shop;

import dev.elsazo.client.SizedScreen;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.network.ShopSyncPacket;
import dev.elsazo.shop.ShopHandler;
import dev.elsazo.shop.ShopListing;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;

/** Lists a shop's offers with one buy or sell button per row; an abandoned shop shows only a loot button. */
public class ShopScreen extends Screen implements SizedScreen {

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    private static final int WIDTH = 276;
    private static final int HEIGHT = 214;
    /**
     * Seven rows of 22 pixels starting at 36 cover y 36 to 190 of the panel, and each row's
     * 18-pixel button leaves a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int LIST_TOP = 36;
    private static final int VISIBLE_ROWS = 7;

    private int leftPos;
    private int topPos;
    private int scrollOffset;

    public ShopScreen() {
        super(Component.m_237115_("block.elsazo.shop"));
    }

    /**
     * sendAction needs currentShop to still be set, or this CLOSE is dropped.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        // Tell the server the player left the shop.
        ShopClient.sendAction(ShopHandler.ShopAction.CLOSE, 0, false, "", 0);
    }

    /**
     * Rebuilds the widgets, which reruns init, so the row buttons follow the latest currentShop
     * and scrollOffset.
     */
    void refresh() {
        this.m_232761_();
    }

    @Override
    protected void m_7856_() {
        this.leftPos = (this.f_96543_ - WIDTH) / 2;
        this.topPos = (this.f_96544_ - HEIGHT) / 2;

        ShopSyncPacket shop = ShopClient.currentShop;
        if (shop == null) {
            return;
        }
        // Reclamps after a sync changes the offer count: with 10 offers the cap is 3, and if only
        // 5 remain, min gives -2 and max lifts it to 0.
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, shop.offers().size() - VISIBLE_ROWS));

        // A locked shop gets only the loot button, with no row buttons and no Done button.
        if (shop.locked()) {
            this.m_142416_(Button
                .m_253074_(
                    Component.m_237115_("gui.elsazo.shop.loot")
                        .m_130940_(ChatFormatting.RED),
                    b -> ShopClient.sendAction(ShopHandler.ShopAction.LOOT, 0, true, "", 0)
                )
                .m_252987_(this.leftPos + WIDTH / 2 - 60, this.topPos + HEIGHT - 30, 120, 20)
                .m_253136_());
            return;
        }

        // Action column first; the per-entry labels sit to its left.
        int buttonWidth = 48;
        // 276 - 48 - 10 puts the action column at x 218, to the right of the row strips, which end
        // at 214 in render.
        int buttonLeft = this.leftPos + WIDTH - buttonWidth - 10;
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = this.scrollOffset + row;
            if (index >= shop.offers().size()) {
                break;
            }
            ShopListing listing = shop.offers().get(index);
            // A SELL listing is the shop selling, so the player buys and the button sends BUY; any
            // other mode sends SELL.
            boolean playerBuys = listing.mode == ShopListing.ListingMode.SELL;
            ShopListing captured = listing;
            // The click sends the absolute offer index plus the stockHash of the listing as it was
            // when this button was built, not as it is at click time.
            Button button = Button
                .m_253074_(
                    Component.m_237115_(
                        playerBuys ? "gui.elsazo.shop.buy" : "gui.elsazo.shop.sell_to"
                    ),
                    b -> ShopClient.sendAction(
                        playerBuys ? ShopHandler.ShopAction.BUY : ShopHandler.ShopAction.SELL,
                        index, false, "", ShopHandler.stockHash(captured))
                )
                .m_252987_(buttonLeft, this.topPos + LIST_TOP + row * ROW_HEIGHT,
                    buttonWidth, 18)
                .m_253136_();
            // Disabled when getBatches is zero or less, matching the red status drawn by
            // ShopClient.statusText.
            button.f_93623_ = listing.getBatches() > 0L;
            this.m_142416_(button);
        }

        this.m_142416_(Button
            .m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
            .m_252987_(this.leftPos + WIDTH - buttonWidth - 10, this.topPos + HEIGHT - 26, buttonWidth, 18)
            .m_253136_());
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        ShopSyncPacket shop = ShopClient.currentShop;
        if (shop != null) {
            int maxOffset = Math.max(0, shop.offers().size() - VISIBLE_ROWS);
            // Moves one row per event whatever the magnitude: a positive scrollY at offset 2 gives
            // 1, clamped to 0 through offers - 7. Returns true even with no shop.
            this.scrollOffset = Math.max(0, Math.min(maxOffset, this.scrollOffset - (int) Math.signum(scrollY)));
            this.refresh();
        }
        return true;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        BevelContainerScreen.drawBevelFrame(g, this.leftPos, this.topPos, WIDTH, HEIGHT);

        ShopSyncPacket shop = ShopClient.currentShop;
        if (shop == null) {
            return;
        }
        g.m_280614_(this.f_96547_, Component.m_237110_(
                "gui.elsazo.shop.title", shop.name()),
            this.leftPos + 10, this.topPos + 8, 0x404040, false);
        g.m_280614_(this.f_96547_, Component.m_237110_(
                "gui.elsazo.shop.your_emc", ShopClient.formatNumber(shop.owner())),
            this.leftPos + 10, this.topPos + 20, 0x806020, false);

        // Locked shops skip the offer list, but still draw widgets so the loot button appears.
        if (shop.locked()) {
            g.m_280653_(this.f_96547_,
                Component.m_237115_("gui.elsazo.shop.abandoned")
                    .m_130940_(ChatFormatting.BOLD),
                this.leftPos + WIDTH / 2, this.topPos + 80, 0xD04030);
            List<FormattedCharSequence> lines =
                this.f_96547_.m_92923_(Component.m_237115_("gui.elsazo.shop.abandoned_hint"), WIDTH - 24);
            // Each wrapped line is centred by hand on the panel's middle, 10 pixels below the one
            // before.
            for (int i = 0; i < lines.size(); i++) {
                FormattedCharSequence line = lines.get(i);
                g.m_280649_(this.f_96547_, line,
                    this.leftPos + WIDTH / 2 - this.f_96547_.m_92724_(line) / 2,
                    this.topPos + 96 + i * 10, 0x606060, false);
            }
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        if (shop.offers().isEmpty()) {
            g.m_280653_(this.f_96547_,
                Component.m_237115_("gui.elsazo.shop.empty"),
                this.leftPos + WIDTH / 2, this.topPos + 90, 0x707070);
        }
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = this.scrollOffset + row;
            if (index >= shop.offers().size()) {
                break;
            }
            int y = this.topPos + LIST_TOP + row * ROW_HEIGHT;
            // Translucent strip from x 8 to 214 of the panel, ending before the button column at
            // 218.
            g.m_280509_(this.leftPos + 8, y - 1,
                this.leftPos + WIDTH - 10 - 52, y + 19, 0x18000000);
            ShopClient.drawEntry(g, this.f_96547_,
                shop.offers().get(index), this.leftPos + 10, y + 1,
                200);
        }

        BevelContainerScreen.drawWrappedText(g, this.f_96547_,
            Component.m_237115_("gui.elsazo.shop.receipt_hint"),
            this.leftPos + 10, this.topPos + HEIGHT - 27, 202, 0x707070, 2);
        // Widgets draw after the rows so the buttons sit on top, and the tooltip loop comes last
        // so tooltips cover both.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Show the item tooltip when hovering a row icon.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = this.scrollOffset + row;
            if (index >= shop.offers().size()) {
                break;
            }
            int y = this.topPos + LIST_TOP + row * ROW_HEIGHT + 1;
            // The hit box is the 16x16 item icon that drawEntry places at leftPos + 10 and row top
            // + 1.
            if (mouseX >= this.leftPos + 10 && mouseX < this.leftPos + 26
                && mouseY >= y && mouseY < y + 16) {
                g.m_280153_(this.f_96547_,
                    shop.offers().get(index).item, mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
