// Stand-in for Minecraft's LookControl: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.control;

public class LookControl {
    protected final net.minecraft.world.entity.Mob f_24937_;
    protected double f_24941_, f_24942_, f_24943_;

    public LookControl(net.minecraft.world.entity.Mob mob) { this.f_24937_ = mob; }

    /** setLookAt(entity, yMax, xMax) */
    public void m_24960_(net.minecraft.world.entity.Entity e, float yMax, float xMax) { m_24946_(e.m_20185_(), e.m_20188_(), e.m_20189_()); }
    /** setLookAt(x, y, z) */
    public void m_24946_(double x, double y, double z) { f_24941_ = x; f_24942_ = y; f_24943_ = z; }
}
