// Stand-in for Minecraft's FormattedCharSequence: plain, written from this mod's calls.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = () -> "";

    /** The plain text this sequence shows. */
    String text();

    /** forward */
    static FormattedCharSequence m_13714_(String text, net.minecraft.network.chat.Style style) { return () -> text; }

}
