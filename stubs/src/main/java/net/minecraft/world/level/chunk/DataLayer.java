// Stand-in for Minecraft's DataLayer: real behaviour, written from this mod's calls.
package net.minecraft.world.level.chunk;

/** One section's light levels, a nibble (0-15) per block. */
public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    /** get */
    public int m_62560_(int x, int y, int z) {
        if (data == null) {
            return 0;
        }
        int i = index(x, y, z);
        return data[i >> 1] >> 4 * (i & 1) & 15;
    }

    /** set */
    public void m_62564_(int x, int y, int z, int value) {
        if (data == null) {
            data = new byte[2048];
        }
        int i = index(x, y, z);
        int shift = 4 * (i & 1);
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    /** copy */
    public DataLayer m_62569_() {
        return data == null ? new DataLayer() : new DataLayer(data.clone());
    }

    /** getData */
    public byte[] m_7877_() {
        if (data == null) {
            data = new byte[2048];
        }
        return data;
    }
}
