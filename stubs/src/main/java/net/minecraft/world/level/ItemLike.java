// Stand-in for Minecraft's ItemLike: plain, written from this mod's calls.
package net.minecraft.world.level;

public interface ItemLike {
    /** asItem */
    net.minecraft.world.item.Item m_5456_();
}
