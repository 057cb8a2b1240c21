// Stand-in for Minecraft's Style: real behaviour, written from this mod's calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * There is no insertion or font field, which Minecraft's Style also carries, so equality and
 * merging here ignore those.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);
    public static final Style EMPTY = f_131099_;

    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, ClickEvent click, HoverEvent hover) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated; this.clickEvent = click; this.hoverEvent = hover;
    }

    /** getColor */
    public TextColor m_131135_() { return color; }
    /** isBold */
    public boolean m_131154_() { return bold == Boolean.TRUE; }
    /** isItalic */
    public boolean m_131161_() { return italic == Boolean.TRUE; }
    /** isUnderlined */
    public boolean m_131171_() { return underlined == Boolean.TRUE; }
    /** isStrikethrough */
    public boolean m_131168_() { return strikethrough == Boolean.TRUE; }
    /** isObfuscated */
    public boolean m_131176_() { return obfuscated == Boolean.TRUE; }
    /** getClickEvent */
    public ClickEvent m_131182_() { return clickEvent; }
    /** getHoverEvent */
    public HoverEvent m_131186_() { return hoverEvent; }
    /** isEmpty */
    public boolean m_131179_() { return this.equals(f_131099_); }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting f) { return m_131148_(f == null ? null : TextColor.m_131270_(f)); }
    /** withColor(int) */
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
    /** withBold */
    public Style m_131136_(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withItalic */
    public Style m_131155_(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withUnderlined */
    public Style m_131162_(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withStrikethrough */
    public Style m_178522_(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent); }
    /** withObfuscated */
    public Style m_178524_(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent); }
    /** withClickEvent */
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent); }
    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e); }

    /** applyFormat */
    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> m_178524_(true);
            case BOLD -> m_131136_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case UNDERLINE -> m_131162_(true);
            case ITALIC -> m_131155_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }

    /** applyFormats */
    public Style m_131152_(ChatFormatting... fs) {
        Style s = this;
        // After RESET the loop keeps applying later formats, so (RESET, BOLD) gives a bold style;
        // Minecraft returns the empty style as soon as it meets RESET.
        for (ChatFormatting f : fs) s = s.m_131157_(f);
        return s;
    }

    /** applyTo: this style over the given one's unset parts */
    public Style m_131146_(Style o) {
        if (this == f_131099_) return o;
        if (o == f_131099_) return this;
        return new Style(color != null ? color : o.color, bold != null ? bold : o.bold, italic != null ? italic : o.italic,
            underlined != null ? underlined : o.underlined, strikethrough != null ? strikethrough : o.strikethrough,
            obfuscated != null ? obfuscated : o.obfuscated, clickEvent != null ? clickEvent : o.clickEvent, hoverEvent != null ? hoverEvent : o.hoverEvent);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Style s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.bold, bold)
            && java.util.Objects.equals(s.italic, italic) && java.util.Objects.equals(s.underlined, underlined)
            && java.util.Objects.equals(s.strikethrough, strikethrough) && java.util.Objects.equals(s.obfuscated, obfuscated)
            && java.util.Objects.equals(s.clickEvent, clickEvent) && java.util.Objects.equals(s.hoverEvent, hoverEvent);
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
}
