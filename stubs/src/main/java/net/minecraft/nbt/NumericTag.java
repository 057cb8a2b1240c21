// Stand-in for Minecraft's NumericTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** getAsLong */
    public abstract long m_7046_();
    /** getAsInt */
    public abstract int m_7047_();
    /** getAsShort */
    public short m_7053_() { return (short) m_7047_(); }
    /** getAsByte */
    public byte m_7063_() { return (byte) m_7047_(); }
    /** getAsDouble */
    public abstract double m_7061_();
    /** getAsFloat */
    public float m_7057_() { return (float) m_7061_(); }
    /** getAsNumber */
    public abstract Number m_8103_();
    @Override public String m_7916_() { return toString(); }
    @Override public String toString() { return String.valueOf(m_8103_()); }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_()); }
    @Override public int hashCode() { return m_8103_().hashCode(); }
}
