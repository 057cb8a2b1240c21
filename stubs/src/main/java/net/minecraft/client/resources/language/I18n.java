// Stand-in for Minecraft's I18n: plain, written from this mod's calls.
package net.minecraft.client.resources.language;

public class I18n {
    /** get: the translated text, with %s arguments filled in */
    public static String m_118938_(String key, Object... args) { return net.minecraft.network.chat.Component.m_237110_(key, args).getString(); }
    /** exists */
    public static boolean m_118936_(String key) { return net.minecraft.locale.Language.m_128107_().m_6722_(key); }
}
