// Stand-in for Minecraft's ResultContainer: plain, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The one-slot container that holds a crafting result. */
public class ResultContainer implements Container {
    private ItemStack result = ItemStack.f_41583_;

    @Override public int m_6643_() { return 1; }

    @Override public boolean m_7983_() { return result.m_41619_(); }

    /**
     * Other slots give empty or are ignored here; Minecraft maps any index to its one slot.
     */
    @Override public ItemStack m_8020_(int slot) { return slot == 0 ? result : ItemStack.f_41583_; }

    @Override public ItemStack m_7407_(int slot, int amount) { return m_8016_(slot); }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot != 0) return ItemStack.f_41583_;
        ItemStack taken = result;
        result = ItemStack.f_41583_;
        return taken;
    }

    @Override public void m_6836_(int slot, ItemStack stack) { if (slot == 0) result = stack; }

    @Override public void m_6596_() {}

    @Override public void m_6211_() { result = ItemStack.f_41583_; }
}
