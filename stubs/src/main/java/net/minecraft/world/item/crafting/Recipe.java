// Stand-in for Minecraft's Recipe: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
    /** getId */
    net.minecraft.resources.ResourceLocation m_6423_();
}
