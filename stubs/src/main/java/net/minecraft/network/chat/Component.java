// Stand-in for Minecraft's Component: real behaviour, written from this mod's calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** getStyle */
    Style m_7383_();
    /** getSiblings */
    List<Component> m_7360_();
    /** The text of this component alone (literal text, or the translated key with its arguments). */
    String contentsText();
    /** getContents: the key of a translatable component, else its literal text */
    default Object m_214077_() { return contentsText(); }

    /** getString */
    default String getString() {
        StringBuilder sb = new StringBuilder(contentsText());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }
    /** getString(maxLength) */
    default String m_130668_(int max) { String s = getString(); return s.length() > max ? s.substring(0, max) : s; }
    /** plainCopy */
    default MutableComponent m_6879_() { return MutableComponent.ofContents(this); }
    /** copy */
    default MutableComponent m_6881_() {
        MutableComponent c = m_6879_();
        c.m_6270_(m_7383_());
        for (Component s : m_7360_()) c.m_7220_(s);
        return c;
    }
    /** getVisualOrderText */
    default net.minecraft.util.FormattedCharSequence m_7532_() { return net.minecraft.util.FormattedCharSequence.m_13714_(getString(), m_7383_()); }
    /** toFlatList */
    default List<Component> m_240452_() { return List.of(this); }

    /** literal */
    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key, null, new Object[0]); }
    static MutableComponent translatable(String key) { return m_237115_(key); }
    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, null, args); }
    static MutableComponent translatable(String key, Object... args) { return m_237110_(key, args); }
    /** translatableWithFallback */
    static MutableComponent m_264568_(String key, String fallback) { return MutableComponent.translatable(key, fallback, new Object[0]); }
    /** translatableWithFallback with arguments */
    static MutableComponent m_264642_(String key, String fallback, Object... args) { return MutableComponent.translatable(key, fallback, args); }
    /** empty */
    static MutableComponent m_237119_() { return MutableComponent.literal(""); }
    static MutableComponent empty() { return m_237119_(); }
    /** nullToEmpty */
    static Component m_130674_(String text) { return text != null ? m_237113_(text) : m_237119_(); }

    class Serializer {
        private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

        /** toJson */
        public static String m_130703_(Component c) { return GSON.toJson(toTree(c)); }
        public static String toJson(Component c) { return m_130703_(c); }
        /** fromJson */
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            return fromTree(com.google.gson.JsonParser.parseString(json));
        }

        private static com.google.gson.JsonElement toTree(Component c) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            Object contents = c.m_214077_();
            if (c instanceof MutableComponent m && m.key() != null) {
                o.addProperty("translate", m.key());
                com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                for (Object a : m.args()) {
                    if (a instanceof Component ac) with.add(toTree(ac));
                    else with.add(String.valueOf(a));
                }
                if (!with.isEmpty()) o.add("with", with);
                if (m.fallback() != null) o.addProperty("fallback", m.fallback());
            } else {
                o.addProperty("text", String.valueOf(contents));
            }
            // Only the color and the five format flags are written; click and hover events, which
            // Minecraft's serializer keeps, are dropped.
            Style s = c.m_7383_();
            if (s.m_131135_() != null) o.addProperty("color", s.m_131135_().m_131274_());
            if (s.m_131154_()) o.addProperty("bold", true);
            if (s.m_131161_()) o.addProperty("italic", true);
            if (s.m_131171_()) o.addProperty("underlined", true);
            if (s.m_131168_()) o.addProperty("strikethrough", true);
            if (s.m_131176_()) o.addProperty("obfuscated", true);
            if (!c.m_7360_().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                for (Component x : c.m_7360_()) extra.add(toTree(x));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromTree(com.google.gson.JsonElement e) {
            if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (com.google.gson.JsonElement x : e.getAsJsonArray()) {
                    MutableComponent c = fromTree(x);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                // An empty array gives an empty component here, while Minecraft throws a
                // JsonParseException.
                return out == null ? Component.m_237119_() : out;
            }
            com.google.gson.JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new java.util.ArrayList<>();
                if (o.has("with")) for (com.google.gson.JsonElement a : o.getAsJsonArray("with")) args.add(a.isJsonPrimitive() ? a.getAsString() : fromTree(a));
                c = MutableComponent.translatable(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args.toArray());
            } else {
                // An object with neither text nor translate becomes an empty literal here, while
                // Minecraft throws a JsonParseException for it.
                c = Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            // Click and hover events in the JSON are not read back either.
            Style s = Style.f_131099_;
            if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
            c.m_6270_(s);
            if (o.has("extra")) for (com.google.gson.JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromTree(x));
            return c;
        }
    }
}
