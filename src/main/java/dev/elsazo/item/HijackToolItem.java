package dev.elsazo.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A held tool that always glimmers. ({@code m_5812_} = {@code isFoil}.)
 */
public class HijackToolItem extends Item {

    public HijackToolItem(Properties props) {
        super(props);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Ignores the stack, so every stack of this item glimmers.
        return true;
    }
}
