// Stand-in for Minecraft's IntArrayTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

public class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public IntArrayTag(java.util.List<Integer> data) { this(data.stream().mapToInt(Integer::intValue).toArray()); }
    /** getAsIntArray */
    public int[] m_128648_() { return data; }
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    /**
     * Gives text like [1, 2]; Minecraft gives SNBT like [I;1,2].
     */
    @Override public String m_7916_() { return java.util.Arrays.toString(data); }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeInt(data.length); for (int v : data) out.writeInt(v); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
