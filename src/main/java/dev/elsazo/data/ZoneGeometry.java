package dev.elsazo.data;

import net.minecraft.core.BlockPos;

public final class ZoneGeometry {
    private ZoneGeometry() {
    }

    /** Половина размера зоны. */
    public static int halfRange(int zoneSize) {
        // Integer division: sizes 32 and 33 both give 16, so both zones span 33 blocks per axis.
        return zoneSize / 2;
    }

    /**
     * Сколько блоков до границы зоны по X/Z (наибольшее из отклонений).
     * 0 — на краю, отрицательное — снаружи.
     */
    public static int remainingRange(BlockPos zone, int zoneSize, BlockPos pos) {
        // Example: size 33, center x=0 z=0, pos x=10 z=-12 gives 16 - 12 = 4.
        return halfRange(zoneSize)
            - Math.max(Math.abs(pos.m_123341_() - zone.m_123341_()), Math.abs(pos.m_123343_() - zone.m_123343_()));
    }

    /** Лежит ли позиция внутри зоны с центром в [zone] (только X и Z). */
    public static boolean isInRange(BlockPos zone, int zoneSize, BlockPos pos) {
        int range = halfRange(zoneSize);
        return Math.abs(pos.m_123341_() - zone.m_123341_()) <= range
            && Math.abs(pos.m_123343_() - zone.m_123343_()) <= range;
    }

    /** То же для дробных координат, округлённых вниз до блока. */
    public static boolean isInRangeAt(BlockPos zone, int zoneSize, double x, double z) {
        int range = halfRange(zoneSize);
        // Math.floor, not a cast, so x = -0.5 lands in block -1 rather than 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        return Math.abs(bx - zone.m_123341_()) <= range
            && Math.abs(bz - zone.m_123343_()) <= range;
    }

    /**
     * Перекрываются ли зоны с центрами [center1] и [center2]: расстояние по X и Z не больше
     * суммы половин размеров плюс [margin].
     */
    public static boolean overlaps(BlockPos center1, int zoneSize1, BlockPos center2, int zoneSize2, int margin) {
        // Example: sizes 33 and 21 with margin 5 give 16 + 10 + 5 = 31 blocks per axis.
        int threshold = halfRange(zoneSize1) + halfRange(zoneSize2) + margin;
        boolean closeX = Math.abs(center1.m_123341_() - center2.m_123341_()) <= threshold;
        boolean closeZ = Math.abs(center1.m_123343_() - center2.m_123343_()) <= threshold;
        return closeX && closeZ;
    }
}
