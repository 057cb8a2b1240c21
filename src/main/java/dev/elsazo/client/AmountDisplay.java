package dev.elsazo.client;

import java.math.BigInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side formatting of typed amount fields.
 */
public final class AmountDisplay {

    private AmountDisplay() {}

    /**
     * The line describing a typed amount, or {@code null} when the field is
     * blank. {@code "all"} is accepted only when {@code allowAll} is set.
     */
    @Nullable
    public static Component formatAmount(String input, boolean allowAll) {
        // Null input counts as blank, the same as whitespace.
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) {
            return null;
        }
        // "all" matches in any letter case. With allowAll off it goes to parseAmount like any
        // other text, and a null result there shows the red "bad" line.
        if (allowAll && text.equalsIgnoreCase("all")) {
            return Component.m_237115_("gui.elsazo.amount.all")
                    .m_130940_(ChatFormatting.DARK_GREEN);
        }
        BigInteger value = dev.elsazo.core.AmountFormat.parseAmount(text);
        return value == null
                ? Component.m_237115_("gui.elsazo.amount.bad")
                        .m_130940_(ChatFormatting.RED)
                : Component.m_237110_("gui.elsazo.amount.is",
                        dev.elsazo.core.AmountFormat.formatAmount(value))
                        .m_130940_(ChatFormatting.DARK_GREEN);
    }

    /**
     * Renders the amount line at {@code x, y}, shortened to {@code maxWidth};
     * draws nothing when the field is blank.
     */
    public static void renderAmount(GuiGraphics g, Font font, String input,
                                    boolean allowAll, int x, int y, int maxWidth) {
        Component line = formatAmount(input, allowAll);
        if (line != null) {
            g.m_280649_(font,
                    BevelContainerScreen.ellipsize(font, line, maxWidth),
                    x, y, 0xFFFFFF, false);
        }
    }
}
