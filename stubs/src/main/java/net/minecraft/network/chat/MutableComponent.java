// Stand-in for Minecraft's MutableComponent: real behaviour, written from this mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    static MutableComponent literal(String text) { return new MutableComponent(text == null ? "null" : text, null, null, null); }

    static MutableComponent translatable(String key, String fallback, Object[] args) { return new MutableComponent(null, key, fallback, args); }

    static MutableComponent ofContents(Component c) {
        if (c instanceof MutableComponent m) return new MutableComponent(m.text, m.key, m.fallback, m.args);
        return literal(c.contentsText());
    }

    /** The translation key, or null for literal text. */
    public String key() { return key; }
    public String fallback() { return fallback; }
    public Object[] args() { return args; }

    /** getContents: a translatable one's are its TranslatableContents */
    @Override public Object m_214077_() { return key != null ? new net.minecraft.network.chat.contents.TranslatableContents(key) : text; }

    @Override public String contentsText() {
        if (key == null) return text;
        net.minecraft.locale.Language lang = net.minecraft.locale.Language.m_128107_();
        String pattern = fallback != null ? lang.m_118919_(key, fallback) : lang.m_6834_(key);
        if (args.length == 0) return pattern;
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '%' && i + 1 < pattern.length()) {
                char n = pattern.charAt(i + 1);
                if (n == '%') { sb.append('%'); i++; continue; }
                if (n == 's') { sb.append(arg(next++)); i++; continue; }
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                    sb.append(arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                    continue;
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private String arg(int i) {
        // An argument index out of range gives an empty string here, while Minecraft then shows
        // the whole pattern unformatted.
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    /** setStyle */
    public MutableComponent m_6270_(Style style) { this.style = style; return this; }
    /** append */
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    /** append(String) */
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }
    public MutableComponent append(Component c) { return m_7220_(c); }
    public MutableComponent append(String s) { return m_130946_(s); }
    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    /** withStyle(Style) */
    public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }
    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(net.minecraft.ChatFormatting... f) { return m_6270_(style.m_131152_(f)); }
    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(net.minecraft.ChatFormatting f) { return m_6270_(style.m_131157_(f)); }
    public MutableComponent withStyle(net.minecraft.ChatFormatting f) { return m_130940_(f); }
    /** withColor(int) */
    public MutableComponent m_306658_(int rgb) { return m_6270_(style.m_178520_(rgb)); }

    /**
     * Returns the plain text, while Minecraft's toString gives a debug form such as literal{text}.
     */
    @Override public String toString() { return getString(); }
    /**
     * The fallback is not compared here, so two translatable components that differ only in
     * fallback are equal, unlike in Minecraft.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.text, text) && java.util.Objects.equals(m.key, key)
            && java.util.Arrays.equals(m.args, args) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(text, key, style, siblings); }
}
