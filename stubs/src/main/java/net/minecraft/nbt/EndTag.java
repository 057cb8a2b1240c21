// Stand-in for Minecraft's EndTag: plain, written from this mod's calls.
package net.minecraft.nbt;

public class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag();
    private EndTag() {}
    @Override public byte m_7060_() { return TAG_END; }
    @Override public EndTag m_6426_() { return this; }
    @Override public String m_7916_() { return "END"; }
    @Override public void m_6434_(java.io.DataOutput out) {}
}
