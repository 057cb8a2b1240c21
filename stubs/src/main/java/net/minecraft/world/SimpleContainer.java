// Stand-in for Minecraft's SimpleContainer: real behaviour, written from this mod's calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A container that is just a list of stacks. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;
    private java.util.List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.items = NonNullList.m_122780_(stacks.length, ItemStack.f_41583_);
        for (int i = 0; i < stacks.length; i++) {
            items.set(i, stacks[i]);
        }
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(amount);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        if (!stack.m_41619_()) {
            items.set(slot, ItemStack.f_41583_);
        }
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // The stack is stored as given, unlike Minecraft, which first cuts one larger than the
        // maximum stack size down to it.
        items.set(slot, stack);
        m_6596_();
    }

    @Override
    public void m_6596_() {
        if (listeners != null) {
            for (ContainerListener listener : listeners) listener.m_5757_(this);
        }
    }

    /** addListener */
    public void m_19164_(ContainerListener listener) {
        if (listeners == null) listeners = new java.util.ArrayList<>();
        listeners.add(listener);
    }

    /** createTag: the non-empty stacks, in slot order. */
    public net.minecraft.nbt.ListTag m_7927_() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) list.add(stack.m_41739_(new net.minecraft.nbt.CompoundTag()));
        }
        return list;
    }

    /** fromTag: empties the container, then puts each saved stack into the first slots. */
    public void m_7797_(net.minecraft.nbt.ListTag list) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        int slot = 0;
        // Saved stacks fill consecutive slots unmerged, unlike Minecraft, which adds each through
        // addItem.
        for (int i = 0; i < list.size() && slot < items.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) items.set(slot++, stack);
        }
    }

    @Override
    public void m_6211_() {
        // Listeners aren't told, unlike Minecraft, which calls setChanged after clearing.
        items.clear();
    }
}
