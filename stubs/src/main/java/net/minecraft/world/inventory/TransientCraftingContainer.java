// Stand-in for Minecraft's TransientCraftingContainer: plain, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.width = width;
        this.height = height;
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
