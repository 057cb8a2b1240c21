// Stand-in for Minecraft's PathfinderMob: plain, written from this mod's calls.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) { super(type, level); }
    /** getWalkTargetValue */
    public float m_5610_(net.minecraft.core.BlockPos pos) { return 0f; }
    /** isPathFinding */
    public boolean m_216040_() { return !m_21573_().m_26571_(); }
}
