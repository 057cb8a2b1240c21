// Stand-in for Minecraft's LongTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

/**
 * Text form here is the bare number, 5, where Minecraft gives 5L.
 */
public class LongTag extends NumericTag {
    private final long data;
    public LongTag(long data) { this.data = data; }
    /** valueOf */
    public static LongTag m_128882_(long v) { return new LongTag(v); }
    @Override public byte m_7060_() { return 4; }
    @Override public LongTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeLong(data); }
}
