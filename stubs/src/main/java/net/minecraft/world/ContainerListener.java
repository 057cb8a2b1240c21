// Stand-in for Minecraft's ContainerListener: plain, written from this mod's calls.
package net.minecraft.world;

/** Told when a container's contents change. */
@FunctionalInterface
public interface ContainerListener {
    /** containerChanged */
    void m_5757_(Container container);
}
