// Stand-in for Minecraft's LidBlockEntity: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

/** A block entity with a lid that opens: how far open it is. */
public interface LidBlockEntity {
    /** getOpenNess */
    float m_6683_(float partialTicks);
}
