package dev.elsazo.shop;

import dev.elsazo.book.BookItem;
import dev.elsazo.chest.PackedChestItem;
import dev.elsazo.core.CoreBlockItem;
import dev.elsazo.receipt.ReceiptItem;
import dev.elsazo.ultima.UltimaService;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// ---------------------------------------------------------------------------
// ShopRules — decides which stacks may be traded in a shop. Empty stacks,
// Ultima and soul items, and the mod's own book, packed chest, core and
// receipt items are refused.
// ---------------------------------------------------------------------------
public final class ShopRules {

    private ShopRules() {}

    /**
     * Empty stacks are refused first, before any Ultima, soul or item-type check. Every other
     * stack is allowed unless its item is one of the four listed mod item classes.
     */
    public static boolean allowed(ItemStack s) {
        if (s.m_41619_()) return false;
        if (UltimaService.isUltima(s) || UltimaService.isSoul(s)) return false;
        Item item = s.m_41720_();
        return !(item instanceof BookItem || item instanceof PackedChestItem
            || item instanceof CoreBlockItem || item instanceof ReceiptItem);
    }

}
