/*
 * Menu for the market screen, with one display filter slot at index 0, followed by 27
 * main-inventory slots and 9 hotbar slots. Clicking slot 0 puts a stack based on the carried one
 * into the filter container, or clears it on button 1 or with an empty hand. Shift-clicking a
 * filled inventory slot sets the filter from that slot instead. MarketCommands.sendListings reads
 * container slot 0 to choose which offers to list.
 */
package dev.elsazo.market;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class MarketMenu extends AbstractContainerMenu {
    public static final int slotX = 12;
    public static final int slotY = 22;
    public static final int inventoryX = 48;
    /**
     * The hotbar row sits 58 below inventoryY: three 18-pixel rows make 54, plus a 4-pixel gap.
     */
    public static final int inventoryY = 180;
    public final SimpleContainer container = new SimpleContainer(1);
    /**
     * Factory for the registered menu type; the extra buffer is not read.
     */
    public static MarketMenu create(int containerId, Inventory inventory, FriendlyByteBuf ignored) { return new MarketMenu(containerId, inventory); }
    public MarketMenu(int containerId, Inventory inventory) {
        super(MarketRegistry.market.get(), containerId);
        // Display-only filter slot: set by clicks, never takes or gives real items
        m_38897_(new Slot(container, 0, slotX, slotY) {
            @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
            @Override public boolean m_8010_(@NotNull Player player) { return false; }
        });
        // Inventory indices 9 to 35 fill menu slots 1 to 27, and hotbar indices 0 to 8 then fill
        // menu slots 28 to 36.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inventory, col + row * 9 + 9, inventoryX + col * 18, inventoryY + row * 18));
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, inventoryX + col * 18, inventoryY + 58));
    }
    /**
     * Clicks on slot 0 return before super, so the usual item transfer never runs for the filter.
     */
    @Override public void m_150399_(int slot, int button, @NotNull ClickType type, @NotNull Player player) {
        if (slot == 0) {
            ItemStack carried = m_142621_();
            container.m_6836_(0, carried.m_41619_() || button == 1 ? ItemStack.f_41583_ : carried.m_255036_(1));
            return;
        }
        super.m_150399_(slot, button, type, player);
    }
    /**
     * Index 0 is skipped and the index is bounds-checked. The method always returns an empty
     * stack, so no items are moved.
     */
    @Override public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        if (index > 0 && index < f_38839_.size() && f_38839_.get(index).m_6657_()) container.m_6836_(0, f_38839_.get(index).m_7993_().m_255036_(1));
        return ItemStack.f_41583_;
    }
    /**
     * Returns true for every player, with no further check.
     */
    @Override public boolean m_6875_(@NotNull Player player) { return true; }
}
