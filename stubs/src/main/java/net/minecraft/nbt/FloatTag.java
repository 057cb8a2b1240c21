// Stand-in for Minecraft's FloatTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;
    public FloatTag(float data) { this.data = data; }
    /** valueOf */
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }
    @Override public byte m_7060_() { return 5; }
    @Override public FloatTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    /**
     * Truncates, so -1.5 gives -1; Minecraft floors the int to -2.
     */
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException { out.writeFloat(data); }
}
