// Stand-in for Minecraft's WorldBorder: plain, written from this mod's calls.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double size = 5.9999968E7;
    private double centerX, centerZ;

    /** getSize */
    public double m_61959_() { return size; }
    /** setSize */
    public void m_61917_(double size) { this.size = size; }
    /** getCenterX */
    public double m_6347_() { return centerX; }
    /** getCenterZ */
    public double m_6345_() { return centerZ; }
    /** setCenter */
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; }
    /** isWithinBounds */
    public boolean m_61937_(net.minecraft.core.BlockPos pos) {
        double h = size / 2;
        return pos.m_123341_() + 1 > centerX - h && pos.m_123341_() < centerX + h && pos.m_123343_() + 1 > centerZ - h && pos.m_123343_() < centerZ + h;
    }
}
