// Stand-in for Minecraft's NbtUtils: plain, written from this mod's calls.
package net.minecraft.nbt;

import java.util.UUID;

public class NbtUtils {
    /** createUUID */
    public static IntArrayTag m_129226_(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** loadUUID */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** writeBlockPos */
    public static CompoundTag m_129224_(net.minecraft.core.BlockPos pos) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("X", pos.m_123341_());
        t.m_128405_("Y", pos.m_123342_());
        t.m_128405_("Z", pos.m_123343_());
        return t;
    }

    /** readBlockPos */
    public static net.minecraft.core.BlockPos m_129239_(CompoundTag t) {
        return new net.minecraft.core.BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z"));
    }
}
