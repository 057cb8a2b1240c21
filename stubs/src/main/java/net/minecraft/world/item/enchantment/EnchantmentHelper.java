// Stand-in for Minecraft's EnchantmentHelper: plain, written from this mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** getItemEnchantmentLevel: as Forge does, the item answers for its stack. */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return stack.m_41619_() ? 0 : stack.m_41720_().getEnchantmentLevel(stack, enchantment);
    }
}
