// Stand-in for Minecraft's LongArrayTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

public class LongArrayTag implements Tag {
    private final long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(java.util.Collection<Long> data) { this(data.stream().mapToLong(Long::longValue).toArray()); }
    public LongArrayTag(it.unimi.dsi.fastutil.longs.LongSet data) { this(data.toLongArray()); }
    /** getAsLongArray */
    public long[] m_128851_() { return data; }
    @Override public byte m_7060_() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    /**
     * Gives text like [1, 2]; Minecraft gives SNBT like [L;1L,2L].
     */
    @Override public String m_7916_() { return java.util.Arrays.toString(data); }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
