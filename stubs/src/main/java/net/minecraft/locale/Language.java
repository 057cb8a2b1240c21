// Stand-in for Minecraft's Language: plain, written from this mod's calls.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The lang table Component text is looked up in; the host fills it from the mod's en_us.json. */
public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = new ConcurrentHashMap<>(table); }

    /** getInstance */
    public static Language m_128107_() { return instance; }
    /** inject */
    public static void m_128114_(Language language) { instance = language; }

    /** getOrDefault */
    public String m_6834_(String key) { return table.getOrDefault(key, key); }
    /** getOrDefault(key, fallback) */
    public String m_118919_(String key, String fallback) { return table.getOrDefault(key, fallback); }
    /** has */
    public boolean m_6722_(String key) { return table.containsKey(key); }
}
