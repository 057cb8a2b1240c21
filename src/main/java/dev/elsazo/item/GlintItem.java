package dev.elsazo.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A trivial item that always shows the enchantment glint. */
public class GlintItem extends Item {
    public GlintItem(Properties props) { super(props); }

    /**
     * Returns true for every stack, so no item state can turn the glint off.
     */
    @Override
    public boolean m_5812_(ItemStack stack) { return true; }
}
