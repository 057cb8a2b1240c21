// Stand-in for Minecraft's ListTag: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) 0); }

    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public byte m_7060_() { return TAG_LIST; }
    /** getElementType */
    public int m_7264_() { return type; }

    private boolean accepts(Tag t) {
        if (t.m_7060_() == 0) return false;
        if (type == 0) { type = t.m_7060_(); return true; }
        return type == t.m_7060_();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
        return list.set(i, t);
    }
    @Override public void add(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
        list.add(i, t);
    }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = 0;
        return t;
    }

    /** getCompound */
    public CompoundTag m_128728_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList */
    public ListTag m_128744_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag(); }
    /** getShort */
    public short m_128757_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ShortTag n ? n.m_7053_() : 0; }
    /** getInt */
    public int m_128763_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntTag n ? n.m_7047_() : 0; }
    /** getIntArray */
    public int[] m_128767_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }
    /** getLongArray */
    public long[] m_177991_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; }
    /** getDouble */
    public double m_128772_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag n ? n.m_7061_() : 0.0; }
    /** getFloat */
    public float m_128775_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag n ? n.m_7057_() : 0f; }
    /** getString */
    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    /** copy */
    @Override public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    @Override public String m_7916_() { return toString(); }

    @Override public void m_6434_(java.io.DataOutput out) throws java.io.IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    /**
     * Joins each element's toString with commas, so numbers lack type suffixes; Minecraft prints
     * SNBT.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Tag t : list) { if (sb.length() > 1) sb.append(','); sb.append(t); }
        return sb.append(']').toString();
    }
}
