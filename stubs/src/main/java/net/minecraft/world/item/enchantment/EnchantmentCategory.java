// Stand-in for Minecraft's EnchantmentCategory: plain, written from this mod's calls.
package net.minecraft.world.item.enchantment;

public enum EnchantmentCategory {
    ARMOR,
    WEAPON,
    DIGGER,
    BREAKABLE
}
