// Stand-in for Minecraft's GroundPathNavigation: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends PathNavigation {
    /** setCanOpenDoors */
    public void m_26477_(boolean canOpenDoors) {
    }

    /** setCanWalkOverFences */
    public void m_148214_(boolean canWalkOverFences) {
    }
}
