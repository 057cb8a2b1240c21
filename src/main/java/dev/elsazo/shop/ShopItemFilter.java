package dev.elsazo.shop;

import dev.elsazo.book.BookItem;
import dev.elsazo.chest.PackedChestItem;
import dev.elsazo.core.CoreBlockItem;
import dev.elsazo.receipt.ReceiptItem;
import dev.elsazo.ultima.UltimaManager;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Which items may be listed in player shops. Empty stacks, Ultima and soul
 * items, books, packed chests, core block items and receipts are excluded.
 */
public final class ShopItemFilter {
    private ShopItemFilter() {}

    public static boolean isShoppable(ItemStack stack) {
        // Empty stacks are rejected first, before any other check reads the stack.
        if (stack.m_41619_()) {
            return false;
        }
        if (UltimaManager.isUltima(stack) || UltimaManager.isSoul(stack)) {
            return false;
        }
        // The remaining exclusions go by item class, so subclasses of these item types are
        // excluded too.
        Item item = stack.m_41720_();
        return !(item instanceof BookItem)
                && !(item instanceof PackedChestItem)
                && !(item instanceof CoreBlockItem)
                && !(item instanceof ReceiptItem);
    }
}
