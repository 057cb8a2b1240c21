// Stand-in for Minecraft's ByteArrayTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

public class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    /** getAsByteArray */
    public byte[] m_128227_() { return data; }
    @Override public byte m_7060_() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    /**
     * Gives text like [1, 2]; Minecraft gives SNBT like [B;1B,2B].
     */
    @Override public String m_7916_() { return java.util.Arrays.toString(data); }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeInt(data.length); out.write(data); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
