// Stand-in for Minecraft's PathNavigation: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.navigation;

public abstract class PathNavigation {
    protected double f_26497_;

    /** setSpeedModifier */
    public void m_26517_(double speed) {
        this.f_26497_ = speed;
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return false;
    }

    /** isDone */
    public boolean m_26571_() {
        return true;
    }

    /** stop */
    public void m_26573_() {
    }
}
