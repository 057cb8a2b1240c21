// Stand-in for Minecraft's VoxelShape: plain, written from this mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape as a list of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    /** toAabbs */
    public List<AABB> m_83299_() { return boxes; }
    /** isEmpty */
    public boolean m_83281_() { return boxes.isEmpty(); }
    /** bounds */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB x : boxes) b = b.m_82367_(x);
        return b;
    }
    /** move */
    public VoxelShape m_83216_(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList()); }
    /** optimize */
    public VoxelShape m_83296_() { return this; }
    /** min(axis) */
    public double m_83288_(net.minecraft.core.Direction.Axis a) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : m_83215_().m_82340_(a); }
    /** max(axis) */
    public double m_83297_(net.minecraft.core.Direction.Axis a) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : m_83215_().m_82374_(a); }
}
