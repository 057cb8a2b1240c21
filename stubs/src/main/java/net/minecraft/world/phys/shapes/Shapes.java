// Stand-in for Minecraft's Shapes: plain, written from this mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    /** empty */
    public static VoxelShape m_83040_() { return EMPTY; }
    /** block */
    public static VoxelShape m_83144_() { return BLOCK; }
    /** box */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) { return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))); }
    /** create(AABB) */
    public static VoxelShape m_83064_(AABB box) { return new VoxelShape(List.of(box)); }
    /** or */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        // Boxes are only concatenated, overlaps kept, unlike Minecraft's Shapes.or, which merges
        // both into one voxel shape.
        List<AABB> all = new ArrayList<>(a.m_83299_());
        all.addAll(b.m_83299_());
        return new VoxelShape(all);
    }
    /** or(first, others) */
    public static VoxelShape m_83124_(VoxelShape a, VoxelShape... others) {
        VoxelShape s = a;
        for (VoxelShape o : others) s = m_83110_(s, o);
        return s;
    }
}
