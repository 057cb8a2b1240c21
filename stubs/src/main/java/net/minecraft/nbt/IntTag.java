// Stand-in for Minecraft's IntTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;
    public IntTag(int data) { this.data = data; }
    /** valueOf */
    public static IntTag m_128679_(int v) { return new IntTag(v); }
    @Override public byte m_7060_() { return 3; }
    @Override public IntTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeInt(data); }
}
