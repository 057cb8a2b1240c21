// Stand-in for Minecraft's Enchantments: plain, written from this mod's calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
