// Stand-in for Minecraft's Enchantment: plain, written from this mod's calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
