// Stand-in for Minecraft's SectionPos: real behaviour, written from this mod's calls.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section of the world, by section coordinates. */
public class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    protected SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** of */
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** of(ChunkPos, y) */
    public static SectionPos m_123196_(ChunkPos pos, int y) {
        return new SectionPos(pos.f_45578_, y, pos.f_45579_);
    }

    /** of(BlockPos) */
    public static SectionPos m_123199_(BlockPos pos) {
        return new SectionPos(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_()));
    }

    /** blockToSectionCoord */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** sectionRelativePos: the block's place inside its section, packed as x << 8 | z << 4 | y */
    public static short m_123218_(BlockPos pos) {
        return (short) ((pos.m_123341_() & 15) << 8 | (pos.m_123343_() & 15) << 4 | pos.m_123342_() & 15);
    }

    /** x */
    public int m_123170_() {
        return x;
    }

    /** y */
    public int m_123206_() {
        return y;
    }

    /** z */
    public int m_123222_() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionPos s && s.x == x && s.y == y && s.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
