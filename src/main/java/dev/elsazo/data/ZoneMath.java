package dev.elsazo.data;

import net.minecraft.core.BlockPos;

/**
 * Pure geometry for the zone, which is always a square centred on its Core.
 */
public final class ZoneMath {
    private ZoneMath() {}

    /** Half the side length, rounded down. */
    public static int halfExtent(int size) {
        // Integer division: size 4 and size 5 both give 2, so an even size spans size+1 blocks (4
        // spans 5).
        return size / 2;
    }

    /**
     * How far {@code pos} sits inside the square: the Chebyshev distance to the
     * nearest wall. Zero on the last block, negative just outside.
     */
    public static int fromEdge(BlockPos centre, int size, BlockPos pos) {
        // Example: centre x 0 with size 10 gives half 5. Then x=5 gives 0, x=6 gives -1, and (3,
        // -4) gives 1.
        return halfExtent(size) - Math.max(
            Math.abs(pos.m_123341_() - centre.m_123341_()),
            Math.abs(pos.m_123343_() - centre.m_123343_()));
    }

    /** Whether {@code pos} lies inside a square of side {@code size} centred on
     *  {@code centre}. */
    public static boolean contains(BlockPos centre, int size, BlockPos pos) {
        int half = halfExtent(size);
        return Math.abs(pos.m_123341_() - centre.m_123341_()) <= half
            && Math.abs(pos.m_123343_() - centre.m_123343_()) <= half;
    }

    /** {@link #contains} for a continuous position, tested on the block it floors to. */
    public static boolean contains(BlockPos centre, int size, double x, double z) {
        int half = halfExtent(size);
        // Flooring sends -0.2 to block -1, where a plain cast would give 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        
        return Math.abs(bx - centre.m_123341_()) <= half
            && Math.abs(bz - centre.m_123343_()) <= half;
    }

    /** Whether a square of {@code aSize} at {@code aCentre} and one of {@code bSize}
     *  at {@code bCentre} come within {@code gap} blocks of each other. */
    public static boolean overlaps(BlockPos aCentre, int aSize, BlockPos bCentre, int bSize, int gap) {
        int a = halfExtent(aSize);
        int b = halfExtent(bSize);
        // The gap is added once between the two squares. Halves 32 and 64 with gap 16 give a reach
        // of 112.
        int reach = a + b + gap;
        
        // Being exactly at reach on both axes still counts as overlapping.
        boolean xInRange = Math.abs(aCentre.m_123341_() - bCentre.m_123341_()) <= reach;
        boolean zInRange = Math.abs(aCentre.m_123343_() - bCentre.m_123343_()) <= reach;
        return xInRange && zInRange;
    }
}
