package dev.elsazo.client.shop;

import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.ShopActionPacket;
import dev.elsazo.network.ShopSyncPacket;
import dev.elsazo.shop.ShopHandler;
import dev.elsazo.shop.ShopListing;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side shop state: keeps the last {@link ShopSyncPacket}, opens or
 * refreshes the shop screens when one arrives, and sends shop actions to the
 * server.
 */
public final class ShopClient {

    private ShopClient() {
    }

    /**
     * Stays null until the first sync arrives. While it is null, sendAction drops every action.
     */
    @Nullable
    public static ShopSyncPacket currentShop;

    public static void openShop(ShopSyncPacket sync) {
        currentShop = sync;
        Minecraft mc = Minecraft.m_91087_();

        // An open sync replaces any other screen with a new ShopScreen. A visible ShopScreen is
        // refreshed even when the sync is not open. For ShopTradeScreen only its inputs are saved.
        if (sync.open() && !(mc.f_91080_ instanceof ShopScreen)) {
            mc.m_91152_(new ShopScreen());
        } else if (mc.f_91080_ instanceof ShopScreen shopScreen) {
            shopScreen.refresh();
        } else if (mc.f_91080_ instanceof ShopTradeScreen shopTradeScreen) {
            shopTradeScreen.saveInputs();
        }
    }

    /**
     * index is used by BUY and SELL. loot is true only from the loot button. The callers in these
     * files always pass "" and 0 for filter and hash, except BUY and SELL, which pass stockHash.
     */
    public static void sendAction(
        ShopHandler.ShopAction action,
        int index,
        boolean loot,
        String filter,
        int hash
    ) {
        if (currentShop == null) {
            return;
        }
        NetworkHandler.CHANNEL.sendToServer(new ShopActionPacket(
            currentShop.pos(), action, index, loot, filter, hash
        ));
    }

    /** Groups digits in threes: "15000" -> "15,000"; non-numeric text is returned unchanged. */
    static String formatNumber(String digits) {
        try {
            // BigInteger handles totals beyond long, and Locale.ROOT always uses commas:
            // "12345678901" -> "12,345,678,901".
            return String.format(Locale.ROOT, "%,d",
                new BigInteger(digits));
        } catch (NumberFormatException e) {
            return digits;
        }
    }

    /** Price label for a listing row: the payment stack, or just the EMC total. */
    static Component entryLabel(ShopListing listing) {
        if (listing.isEmcOnly()) {
            return Component.m_237113_(formatNumber(listing.priceEmc.toString()) + " EMC")
                .m_130940_(ChatFormatting.GOLD);
        }
        // Shows the payment stack as count and name, for example "3 x Iron Ingot".
        return Component
            .m_237113_(listing.priceItem.m_41613_() + " x "
                + listing.priceItem.m_41786_().getString())
            .m_130940_(ChatFormatting.AQUA);
    }

    /** Status line for a listing: units or payments left, or balance-only. */
    static MutableComponent statusText(ShopListing listing) {
        if (listing.mode == ShopListing.ListingMode.SELL) {
            long batches = listing.getBatches();
            return Component.m_237110_("gui.elsazo.shop.left", batches)
                .m_130940_(batches > 0L ? ChatFormatting.GREEN : ChatFormatting.RED);
        }
        // An EMC-only listing the shop buys pays from balance, so no count is shown.
        if (listing.isEmcOnly()) {
            return Component.m_237115_("gui.elsazo.shop.from_balance")
                .m_130940_(ChatFormatting.GRAY);
        }
        long batches = listing.getBatches();
        return Component.m_237110_("gui.elsazo.shop.payments_left", batches)
            .m_130940_(batches > 0L ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Draws one listing row: the item, then the direction badge and price on
     * the first line and the status on the second. Prices too wide for the
     * row are cut off.
     */
    static void drawEntry(GuiGraphics g, Font font,
                          ShopListing listing, int x, int y, int maxWidth) {
        g.m_280480_(listing.item, x, y);
        g.m_280370_(font, listing.item, x, y);

        // Direction badge: buying from the shop vs selling to it.
        Component badge = Component.m_237115_(
            listing.mode == ShopListing.ListingMode.SELL
                ? "gui.elsazo.shop.selling" : "gui.elsazo.shop.buying")
            .m_130940_(listing.mode == ShopListing.ListingMode.SELL
                ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_BLUE);
        g.m_280614_(font, badge, x + 22, y, 0xFFFFFF, false);
        // The price starts 4 px after the badge.
        int cost = x + 22 + font.m_92852_(badge) + 4;

        if (!listing.isEmcOnly()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cost, y - 1, 0.0F);
            // The price icon is drawn at 0.6 scale (16 * 0.6 = 9.6 px). That is why the text below
            // moves right by 11.
            g.m_280168_().m_85841_(0.6F, 0.6F, 1F);
            g.m_280480_(listing.priceItem, 0, 0);
            g.m_280168_().m_85849_();
            cost += 11;
        }
        String priceText = entryLabel(listing).getString();
        g.m_280056_(font,
            font.m_92834_(priceText, Math.max(10, x + maxWidth - cost)),
            cost, y, listing.isEmcOnly() ? 0xE0B040 : 0x60D0E0, false);

        g.m_280614_(font, statusText(listing), x + 22, y + 9, 0xFFFFFF, false);
    }
}
