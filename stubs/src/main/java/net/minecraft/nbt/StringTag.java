// Stand-in for Minecraft's StringTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;
    public StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }
    /** valueOf */
    public static StringTag m_129297_(String v) { return new StringTag(v); }
    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public StringTag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeUTF(data); }
    /**
     * Minecraft also escapes backslashes and may use single quotes; this stub always uses double
     * quotes and escapes only those.
     */
    @Override public String toString() { return '"' + data.replace("\"", "\\\"") + '"'; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
}
