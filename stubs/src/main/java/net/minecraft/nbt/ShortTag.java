// Stand-in for Minecraft's ShortTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

/**
 * Text form here is the bare number, 5, where Minecraft gives 5s.
 */
public class ShortTag extends NumericTag {
    private final short data;
    public ShortTag(short data) { this.data = data; }
    /** valueOf */
    public static ShortTag m_129258_(short v) { return new ShortTag(v); }
    @Override public byte m_7060_() { return 2; }
    @Override public ShortTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeShort(data); }
}
