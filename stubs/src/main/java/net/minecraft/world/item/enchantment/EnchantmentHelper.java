// Stand-in for Minecraft's EnchantmentHelper: plain, written from this mod's calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
