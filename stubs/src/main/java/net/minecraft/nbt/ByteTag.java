// Stand-in for Minecraft's ByteTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

/**
 * Text form here is the bare number, 5, where Minecraft gives 5b.
 */
public class ByteTag extends NumericTag {
    private final byte data;
    public ByteTag(byte data) { this.data = data; }
    /** valueOf */
    public static ByteTag m_128266_(byte v) { return new ByteTag(v); }
    @Override public byte m_7060_() { return 1; }
    @Override public ByteTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeByte(data); }
}
