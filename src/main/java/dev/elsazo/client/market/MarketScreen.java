/*
 * Shows market data for the item in the menu's slot, or for the search text, as price stats plus a
 * scrollable list of shop listings. On each client tick the slot and the search box are compared
 * with what was last sent, and a SearchPacket goes out when they differ. The reply is stored in
 * the static marketInfo through setMarketInfo and read back for drawing, scrolling and tooltips.
 * scrollOffset picks the first of five visible listing rows and is reset on every new search, and
 * closing the screen clears marketInfo.
 */
package dev.elsazo.client.market;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.market.MarketCommands;
import dev.elsazo.market.MarketItemStats;
import dev.elsazo.market.MarketMenu;
import dev.elsazo.market.MarketSyncPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.shop.ShopListing;

import java.math.BigDecimal;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The market screen: an item slot, price stats for that item, and a scrollable
 * list of shops trading it. Results arrive through {@link #setMarketInfo}.
 */
public class MarketScreen extends AbstractContainerScreen<MarketMenu> {
    private static final int ROW_HEIGHT = 20;
    private static final int LIST_TOP = 64;
    private static final int VISIBLE_ROWS = 5;

    /**
     * Static, so one reply is shared by whichever instance is open; each reader copies it to a
     * local once, so a whole method works on one packet even if setMarketInfo replaces it
     * meanwhile.
     */
    @Nullable
    private static MarketSyncPacket marketInfo;

    private EditBox searchBox;
    /**
     * The last text sent to the server, not the live box contents; the tick compares the two to
     * detect typing.
     */
    private String searchText = "";
    /**
     * A copy of the slot stack at the last send; starting from the empty stack makes the first
     * tick with an item in the slot count as a change.
     */
    private ItemStack lastStack = ItemStack.f_41583_;
    /**
     * Counts consecutive ticks in which the box text differs from searchText; it is reset to 0
     * when nothing differs and after each send.
     */
    private int idleTicks;
    private int scrollOffset;

    public MarketScreen(MarketMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Panel size is 256 by 264, and the inventory label sits at (48, 169); the page indicator
        // reuses that y.
        this.f_97726_ = 256;
        this.f_97727_ = 264;
        this.f_97730_ = 48;
        this.f_97731_ = 169;
    }

    public static void setMarketInfo(MarketSyncPacket info) {
        marketInfo = info;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        searchBox = new EditBox(this.f_96547_, f_97735_ + 138, f_97736_ + 5, 110, 14,
                Component.m_237115_("gui.elsazo.market.search"));
        searchBox.m_257771_(Component.m_237115_("gui.elsazo.market.search_hint"));
        searchBox.m_94199_(40);
        // Restores the last sent text when the widgets are rebuilt, so a rebuild does not look
        // like typing and trigger a new search.
        searchBox.m_94144_(searchText);
        m_142416_(searchBox);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        ItemStack current = f_97732_.container.m_8020_(0);
        boolean changed = !ItemStack.m_41728_(current, lastStack);
        boolean typed = !searchBox.m_94155_().equals(searchText);
        if (!typed && !changed) {
            idleTicks = 0;
            return;
        }
        // Send on any item-slot change, but wait out typing pauses.
        if (changed || ++idleTicks >= 8) {
            searchText = searchBox.m_94155_();
            // Copied so that later changes to the slot's stack cannot alter the stored value and
            // hide a change.
            lastStack = current.m_41777_();
            idleTicks = 0;
            // Back to the top, since the reply will replace the listing list.
            scrollOffset = 0;
            NetworkHandler.CHANNEL.sendToServer(new MarketSyncPacket.SearchPacket(searchText));
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the box has focus, every key stops here and none reaches the base class handling
        // below.
        if (searchBox.m_93696_()) {
            if (keyCode == 256) { // ESC closes the GUI, not the search box
                m_7379_();
                return true;
            }
            if (!searchBox.m_7933_(keyCode, scanCode, modifiers)) {
                // Keys the box ignores are still swallowed while it has focus.
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        MarketSyncPacket info = marketInfo;
        if (info != null) {
            // The largest offset that still fills all five rows: 12 listings give a maximum of 7,
            // and five or fewer give 0.
            int max = Math.max(0, info.listings().size() - VISIBLE_ROWS);
            // Moves one row per scroll event whatever its magnitude, with a positive delta moving
            // toward the top; the event is reported handled even with no data.
            scrollOffset = Math.max(0, Math.min(max, scrollOffset - (int) Math.signum(delta)));
        }
        return true;
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Background drawing adds the panel origin to every position, unlike the label pass below.
        int x = f_97735_;
        int y = f_97736_;
        BevelContainerScreen.drawBevelFrame(guiGraphics, x, y, f_97726_, f_97727_);

        // Item slot frame.
        guiGraphics.m_280509_(x + 12 - 2, y + 22 - 2, x + 12 + 18, y + 22 + 18, 0xFFD9B45A);
        // Two nested rectangles give the 16-pixel slot at (12, 22) a 1-pixel inner border inside a
        // 2-pixel outer frame.
        guiGraphics.m_280509_(x + 12 - 1, y + 22 - 1, x + 12 + 17, y + 22 + 17, 0xFF373737);

        // Player inventory slot backgrounds.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                int px = x + 48 + col * 18;
                // Rows 0 to 2 are 18 pixels apart; the fourth row is the hotbar, placed at 58 to
                // leave a 4-pixel gap after the 54 pixels of the main rows.
                int py = y + 180 + (row == 3 ? 58 : row * 18);
                guiGraphics.m_280509_(px - 1, py - 1, px + 17, py + 17, 0xFF8B8B8B);
                guiGraphics.m_280509_(px, py, px + 16, py + 16, 0xFF373737);
            }
        }

        guiGraphics.m_280509_(x + 8, y + LIST_TOP - 3, x + f_97726_ - 8, y + LIST_TOP - 2, 0xFFA0A0A0);
    }

    private static String formatPrice(BigDecimal price) {
        // Prices below 10 keep two decimals; larger ones are rounded to whole numbers.
        return String.format(java.util.Locale.ROOT,
                price.compareTo(BigDecimal.TEN) < 0 ? "%,.2f" : "%,.0f", price);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Positions in this pass are relative to the panel origin; the hover checks in m_88315_
        // add the origin back to match.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 8, 7, 0x404040, false);
        guiGraphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_,
                0x404040, false);

        MarketSyncPacket info = marketInfo;
        // Until the first reply arrives, only the title and the inventory label are drawn.
        if (info == null) return;
        int textX = 34;

        // With an empty slot the pass shows a hint and up to three entries from prices; with an
        // item but no selected summary it shows no_sales; otherwise it shows the selected item's
        // stats.
        if (f_97732_.container.m_8020_(0).m_41619_()) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.elsazo.market.check_hint"),
                    textX, 20, 0x707070, false);
            if (!info.prices().isEmpty()) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.elsazo.market.top"),
                        textX, 32, 0x404040, false);
                StringBuilder top = new StringBuilder();
                // Joins at most three names with two spaces, adding an average only where it is
                // positive, then trims the line to 212 pixels.
                for (int i = 0; i < Math.min(3, info.prices().size()); i++) {
                    MarketItemStats.PriceSummary summary = info.prices().get(i);
                    top.append(i > 0 ? "  " : "").append(summary.name());
                    if (summary.averagePrice().signum() > 0) {
                        top.append(" ").append(formatPrice(summary.averagePrice()));
                    }
                }
                guiGraphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(top.toString(), 212),
                        textX, 43, 0x806020, false);
            }
        } else if (info.selected() == null) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.elsazo.market.no_sales"),
                    textX, 24, 0x707070, false);
        } else {
            MarketItemStats.PriceSummary s = info.selected();
            int y = 18;
            // The average and range lines appear only for a positive average; when they are
            // skipped, y stays at 18 and the barter line moves up into their place.
            if (s.averagePrice().signum() > 0) {
                guiGraphics.m_280614_(this.f_96547_,
                        Component.m_237110_("gui.elsazo.market.avg", formatPrice(s.averagePrice()))
                                .m_130940_(ChatFormatting.BOLD),
                        textX, y, 0x806020, false);
                guiGraphics.m_280614_(this.f_96547_,
                        Component.m_237110_("gui.elsazo.market.range",
                                formatPrice(s.minPrice()), formatPrice(s.maxPrice())), textX, y + 11, 0x505050, false);
                y += 22;
            }
            if (!s.barterItem().isEmpty()) {
                guiGraphics.m_280614_(this.f_96547_,
                        Component.m_237110_("gui.elsazo.market.barter",
                                String.format(java.util.Locale.ROOT, "%.1f", s.barterRate()), s.barterItem()),
                        textX, y, 0x2A6A8A, false);
            }
            // The sales line sits at a fixed y, whichever lines above it were drawn.
            guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.elsazo.market.sales",
                    s.salesCount(), s.salesVolume()), textX, 51, 0x707070, false);
        }

        if (info.listings().isEmpty()) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("gui.elsazo.market.no_shops"),
                    f_97726_ / 2, LIST_TOP + 30, 0x707070);
            return;
        }

        // Stops after five rows or at the end of the list; scrollOffset + i is the listing index,
        // so offset 3 shows listings 3 to 7.
        for (int i = 0; i < VISIBLE_ROWS && scrollOffset + i < info.listings().size(); i++) {
            MarketCommands.Listing listing = info.listings().get(scrollOffset + i);
            ShopListing entry = listing.entry();
            int rowY = LIST_TOP + i * ROW_HEIGHT;
            guiGraphics.m_280509_(8, rowY - 1, f_97726_ - 8, rowY + ROW_HEIGHT - 2,
                    i % 2 == 0 ? 0x14000000 : 0x08000000);
            guiGraphics.m_280480_(entry.item, 10, rowY);
            guiGraphics.m_280370_(this.f_96547_, entry.item, 10, rowY);

            MutableComponent mode = Component.m_237115_(entry.mode == ShopListing.ListingMode.SELL
                    ? "gui.elsazo.shop.selling" : "gui.elsazo.shop.buying")
                    .m_130940_(entry.mode == ShopListing.ListingMode.SELL ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_BLUE);
            guiGraphics.m_280614_(this.f_96547_, mode, 30, rowY, 0xFFFFFF, false);
            // Measured so that the price text starts 4 pixels after the mode label, whatever its
            // translated width.
            int modeWidth = this.f_96547_.m_92852_(mode);

            // EMC-only listings show the EMC price with grouping; the others show the count and
            // display name of priceItem.
            String priceText = entry.isEmcOnly()
                    ? String.format(java.util.Locale.ROOT, "%,d EMC", entry.priceEmc)
                    : entry.priceItem.m_41613_() + " x " + entry.priceItem.m_41786_().getString();
            guiGraphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(priceText, 120),
                    30 + modeWidth + 4, rowY, entry.isEmcOnly() ? 0xB08020 : 0x2A6A8A, false);

            // A non-negative distance is shown in meters; a negative one shows the listing's item
            // id in its place.
            String locationText = listing.name() + "  "
                    + listing.pos().m_123341_() + " " + listing.pos().m_123342_() + " " + listing.pos().m_123343_()
                    + (listing.distance() >= 0 ? "  (" + listing.distance() + "m)" : "  (" + listing.itemId() + ")");
            guiGraphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(locationText, 200),
                    30, rowY + 9, 0x606060, false);

            long batches = entry.getBatches();
            // Selling listings show their remaining batches, and buying ones show how many more
            // they take, or nothing when getBatches returns Long.MAX_VALUE; zero or less switches
            // to the second color.
            String stock = entry.mode == ShopListing.ListingMode.SELL
                    ? batches + " left" : (batches == Long.MAX_VALUE ? "" : batches + " more");
            guiGraphics.m_280056_(this.f_96547_, stock,
                    f_97726_ - 12 - this.f_96547_.m_92895_(stock), rowY, batches > 0 ? 0x2E7D32 : 0xC03020, false);
        }

        // Drawn only when not every listing fits: offset 3 with 12 listings reads "4-8/12",
        // right-aligned on the inventory label's line.
        if (info.listings().size() > VISIBLE_ROWS) {
            String page = (scrollOffset + 1) + "-" + Math.min(info.listings().size(), scrollOffset + VISIBLE_ROWS)
                    + "/" + info.listings().size();
            guiGraphics.m_280056_(this.f_96547_, page, f_97726_ - 8 - this.f_96547_.m_92895_(page), f_97731_,
                    0x808080, false);
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the base render, then m_280072_, with the listing icon tooltips
        // last so they are drawn over everything before them.
        m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        m_280072_(guiGraphics, mouseX, mouseY);

        // Hover tooltips for the listing rows' item icons.
        MarketSyncPacket info = marketInfo;
        if (info != null) {
            for (int i = 0; i < VISIBLE_ROWS && scrollOffset + i < info.listings().size(); i++) {
                // Same positions as the icons drawn in m_280003_ plus the panel origin, because
                // this pass works in screen coordinates; each hit area is 16 by 16.
                int rowX = f_97735_ + 10;
                int rowY = f_97736_ + LIST_TOP + i * ROW_HEIGHT;
                if (mouseX >= rowX && mouseX < rowX + 16 && mouseY >= rowY && mouseY < rowY + 16) {
                    guiGraphics.m_280153_(this.f_96547_, info.listings().get(scrollOffset + i).entry().item, mouseX, mouseY);
                }
            }
        }
    }

    @Override
    public void m_7379_() {
        // Cleared so a later market screen shows nothing until its own reply arrives, rather than
        // old results.
        marketInfo = null;
        super.m_7379_();
    }
}
