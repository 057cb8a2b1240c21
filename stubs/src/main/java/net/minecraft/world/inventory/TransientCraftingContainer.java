// Stand-in for Minecraft's TransientCraftingContainer: plain, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final int width;
    private final int height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.width = width;
        this.height = height;
        this.menu = menu;
    }

    /** setItem: the menu hears of every change to the grid (slotsChanged) */
    @Override
    public void m_6836_(int slot, net.minecraft.world.item.ItemStack stack) {
        super.m_6836_(slot, stack);
        menu.m_6199_(this);
    }

    /** removeItem: a taken part of a stack is a change too */
    @Override
    public net.minecraft.world.item.ItemStack m_7407_(int slot, int amount) {
        net.minecraft.world.item.ItemStack taken = super.m_7407_(slot, amount);
        if (!taken.m_41619_()) menu.m_6199_(this);
        return taken;
    }

    /** getWidth */
    public int m_39347_() {
        return width;
    }

    /** getHeight */
    public int m_39346_() {
        return height;
    }
}
