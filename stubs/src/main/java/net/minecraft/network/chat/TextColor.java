// Stand-in for Minecraft's TextColor: real behaviour, written from this mod's calls.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb, null); }
    /** fromLegacyFormat */
    public static TextColor m_131270_(net.minecraft.ChatFormatting f) { return f.m_126665_() == null ? null : new TextColor(f.m_126665_(), f.name().toLowerCase(java.util.Locale.ROOT)); }
    /** parseColor */
    public static TextColor m_131268_(String s) {
        // Bad hex digits throw NumberFormatException in this stub; Minecraft returns null instead.
        if (s.startsWith("#")) return m_131266_(Integer.parseInt(s.substring(1), 16));
        // Names match in any case here; Minecraft takes only lower-case names, giving null for
        // "RED".
        try { return m_131270_(net.minecraft.ChatFormatting.valueOf(s.toUpperCase(java.util.Locale.ROOT))); } catch (IllegalArgumentException e) { return null; }
    }
    /** getValue */
    public int m_131265_() { return value; }
    /** serialize */
    public String m_131274_() { return name != null ? name : String.format("#%06X", value); }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return m_131274_(); }
}
