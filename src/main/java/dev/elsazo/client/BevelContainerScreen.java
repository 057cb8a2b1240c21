/*
 * Supplies a base for container screens, plus static drawing and text helpers that other screens
 * call directly, as RaidLogScreen does with ellipsize. The background pass draws drawBevelFrame
 * over the area given by f_97735_, f_97736_, f_97726_ and f_97727_. It then draws
 * drawSlotHighlight under each slot of the menu whose f_40221_ is not negative. The render
 * override places the superclass render between m_280273_ and m_280072_. The static helpers read
 * no fields besides constants and work only from their arguments.
 */
package dev.elsazo.client;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * Base container screen that draws a bevelled panel behind the menu and a
 * texture-backed frame behind every visible slot.
 */
public abstract class BevelContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected static final ResourceLocation CONTAINER_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    protected static final int TEXT_COLOR = 0x404040;
    private static final int PANEL_PADDING = 8;
    private static final int PANEL_WIDTH = 168;
    private static final int PANEL_HEIGHT = 214;

    private static final int BEVEL_LIGHT_GREY = 0xFFC6C6C6;
    private static final int BEVEL_DARK_FRAME = 0xFF2C1A0E;
    private static final int BEVEL_HIGHLIGHT = 0xFFF2D98A;
    private static final int BEVEL_RIM = 0xFFD9B45A;
    private static final int BEVEL_SHADOW_DARK = 0xFF8A6A2A;
    private static final int BEVEL_INNER_SHADOW = 0xFF5A3D22;
    private static final int BEVEL_FILL_TOP = 0xFFEDE4CE;
    private static final int BEVEL_FILL_BOTTOM = 0xFFD6CAAE;

    protected BevelContainerScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Paints in layers, and each call overwrites the earlier ones where they overlap. The order
     * is: the shadow offset by 3, the full dark outline, highlight bands on the top and left at
     * inset 1, shadow bands on the bottom and right at inset 1, a rim ring at inset 2, an inner
     * shadow at inset 3, and the two-colour fill at inset 4. For width 20 the side bands land at
     * x+1 and x+18, the rim at x+2 and x+17, and columns x and x+19 stay in the dark frame colour.
     */
    public static void drawBevelFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        // Drop shadow
        graphics.m_280509_(x + 3, y + 3, x + width + 3, y + height + 3, 0x44000000);
        graphics.m_280509_(x, y, x + width, y + height, BEVEL_DARK_FRAME);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, BEVEL_HIGHLIGHT);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + height - 1, BEVEL_HIGHLIGHT);
        graphics.m_280509_(x + 1, y + height - 2, x + width - 1, y + height - 1, BEVEL_SHADOW_DARK);
        graphics.m_280509_(x + width - 2, y + 1, x + width - 1, y + height - 1, BEVEL_SHADOW_DARK);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, BEVEL_RIM);
        graphics.m_280509_(x + 2, y + 2, x + 3, y + height - 2, BEVEL_RIM);
        graphics.m_280509_(x + 2, y + height - 3, x + width - 2, y + height - 2, BEVEL_RIM);
        graphics.m_280509_(x + width - 3, y + 2, x + width - 2, y + height - 2, BEVEL_RIM);
        graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, BEVEL_INNER_SHADOW);
        graphics.m_280024_(x + 4, y + 4, x + width - 4, y + height - 4, BEVEL_FILL_TOP, BEVEL_FILL_BOTTOM);
        // Corner studs
        for (int[] corner : new int[][]{{x + 1, y + 1}, {x + width - 4, y + 1}, {x + 1, y + height - 4},
                {x + width - 4, y + height - 4}}) {
            graphics.m_280509_(corner[0], corner[1], corner[0] + 3, corner[1] + 3, BEVEL_SHADOW_DARK);
            graphics.m_280509_(corner[0], corner[1], corner[0] + 2, corner[1] + 2, BEVEL_HIGHLIGHT);
        }
    }

    /**
     * Returns the text as is when font.m_92852_ of it is within maxWidth. Otherwise the plain
     * string goes through font.m_92834_ with a budget of maxWidth less the width of "...", floored
     * at 0. The result then gets "..." appended and text.m_7383_ reapplied. With maxWidth 100 and
     * a suffix width of 9, the budget is 91.
     */
    public static FormattedCharSequence ellipsize(Font font, Component text, int maxWidth) {
        if (font.m_92852_(text) <= maxWidth) {
            return text.m_7532_();
        }
        int suffixWidth = font.m_92895_("...");
        String trimmed = font.m_92834_(text.getString(), Math.max(0, maxWidth - suffixWidth));
        return Component.m_237113_(trimmed + "...").m_130948_(text.m_7383_()).m_7532_();
    }

    /// Abbreviates large integers with M/B/T/Q suffixes; non-numeric input is returned unchanged.
    public static String abbreviateNumber(String plainInteger) {
        final BigInteger value;
        try {
            value = new BigInteger(plainInteger);
        } catch (NumberFormatException e) {
            return plainInteger;
        }
        // Magnitudes below one million are grouped with commas under Locale.ROOT, so 999999
        // becomes 999,999 and -5000 becomes -5,000.
        if (value.abs().compareTo(BigInteger.valueOf(1_000_000L)) < 0) {
            return String.format(Locale.ROOT, "%,d", value);
        }
        String[] suffixes = {"M", "B", "T", "Q"};
        BigDecimal number = new BigDecimal(value);
        BigDecimal base = BigDecimal.valueOf(1_000L);
        int suffixIndex = 0;
        // Dividing by powers of ten always terminates, so BigDecimal.divide never meets an endless
        // quotient here. The value starts in millions, and each further division by 1000 moves one
        // suffix on, stopping at Q even if the value is still 1000 or more. For example,
        // 2500000000 gives 2.5 at index 1, so "2.5B", while 10^18 ends as "1000Q".
        number = number.divide(BigDecimal.valueOf(1_000_000L));
        while (suffixIndex < suffixes.length - 1 && number.abs().compareTo(base) >= 0) {
            number = number.divide(base);
            suffixIndex++;
        }
        // Two decimals are kept by truncating toward zero, so 1234567 gives 1.23M and -1239999
        // gives -1.23M. Stripping zeros turns 1.00 into 1, and toPlainString keeps a stripped 1000
        // from printing as 1E+3.
        return number.setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString() +
                suffixes[suffixIndex];
    }

    /**
     * Draws at most rows of the lines font.m_92923_ returns for wrapWidth, 10 units apart from
     * top. It returns the height used, so callers can stack more text below: five wrapped lines
     * with rows 3 draw three and return 30.
     */
    public static int drawWrappedText(GuiGraphics graphics, Font font, Component component,
                                      int left, int top, int wrapWidth, int color, int rows) {
        List<FormattedCharSequence> lines = font.m_92923_(component, wrapWidth);
        int shown = Math.min(lines.size(), rows);
        for (int row = 0; row < shown; row++) {
            graphics.m_280649_(font, lines.get(row), left, top + row * 10, color, false);
        }
        return shown * 10;
    }

    /**
     * The 18 by 18 texture region is placed one unit up and left of the given point, so it extends
     * one unit beyond the position on those sides.
     */
    protected static void drawSlotHighlight(GuiGraphics graphics, int slotLeft, int slotTop) {
        graphics.m_280218_(CONTAINER_TEXTURE, slotLeft - 1, slotTop - 1, 7, 17, 18, 18);
    }

    /**
     * Draws a 14-wide, 4-tall bar at y+5, then seven one-unit columns from x+14 whose span shrinks
     * by two per step. The first column runs from y to y+14 and the last from y+6 to y+8, forming
     * a tapered head on the right.
     */
    protected static void drawCross(GuiGraphics graphics, int x, int y) {
        int colour = 0xFF8B8B8B;
        graphics.m_280509_(x, y + 5, x + 14, y + 9, colour);
        for (int offset = 0; offset < 7; offset++) {
            graphics.m_280509_(x + 14 + offset, y + offset, x + 15 + offset, y + 14 - offset, colour);
        }
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The frame goes first so the slot backgrounds sit on top of it.
        drawBevelFrame(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        for (Slot slot : this.f_97732_.f_38839_) {
            // Slots with a negative f_40221_ are skipped; the others are offset from the same
            // origin as the frame.
            if (slot.f_40221_ >= 0) {
                drawSlotHighlight(graphics, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
            }
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // m_280273_ runs before the superclass render and m_280072_ after it, so their output lies
        // under and over the superclass output respectively.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
