// Stand-in for Minecraft's ArmorMaterial: plain, written from this mod's calls.
package net.minecraft.world.item;

public interface ArmorMaterial {
}
