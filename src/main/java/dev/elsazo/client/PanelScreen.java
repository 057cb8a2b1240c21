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
 * Base for the mod's container screens: a procedurally drawn panel with a bevelled
 * gold frame, slot wells taken from the vanilla chest sheet, and shared text helpers.
 */
public abstract class PanelScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    /** The vanilla 9×6 chest sheet, used for the slot wells. */
    protected static final ResourceLocation TEX =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    /** Label ink. */
    protected static final int TEXT = 0x404040;

    private static final int C = 8;

    protected PanelScreen(T menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    // The plate: a dark edge, a bevelled gold frame, a dark inner band and a
    // vertically graded paper face.
    private static final int FILL = 0xFFC6C6C6;
    private static final int RIM = 0xFF2C1A0E;         // dark edge
    private static final int GOLD_HI = 0xFFF2D98A;     // bevel highlight (light top / left)
    private static final int GOLD = 0xFFD9B45A;        // bevel face
    private static final int GOLD_LO = 0xFF8A6A2A;     // bevel shadow (dark bottom / right)
    private static final int INNER = 0xFF5A3D22;       // the dark band that gives depth
    private static final int PAPER_TOP = 0xFFEDE4CE;
    private static final int PAPER_BOTTOM = 0xFFD6CAAE;

    /** The plate; the caller draws slot wells and labels over it. */
    public static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        // Offset 3 px and drawn first, so the plate covers all of it except a strip on the right
        // and bottom.
        g.m_280509_(x + 3, y + 3, x + w + 3, y + h + 3, 0x44000000); // soft shadow
        g.m_280509_(x, y, x + w, y + h, RIM);   // dark edge
        // Each later rect paints over the earlier ones: edge at 0 px, highlight at 1, face at 2,
        // dark band at 3, paper from 4 px in.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, GOLD_HI);   // bevel: light top / left
        g.m_280509_(x + 1, y + 1, x + 2, y + h - 1, GOLD_HI);
        // The shadow lines come after the highlights, so they win at the top-right and bottom-left
        // corners.
        g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, GOLD_LO); // ... shadow bottom /
        g.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, GOLD_LO); // right
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 3, GOLD);      // bevel face
        g.m_280509_(x + 2, y + 2, x + 3, y + h - 2, GOLD);
        g.m_280509_(x + 2, y + h - 3, x + w - 2, y + h - 2, GOLD);
        g.m_280509_(x + w - 3, y + 2, x + w - 2, y + h - 2, GOLD);
        g.m_280509_(x + 3, y + 3, x + w - 3, y + h - 3, INNER); // inner band
        g.m_280024_(x + 4, y + 4, x + w - 4, y + h - 4, PAPER_TOP, PAPER_BOTTOM); // the paper, lighter at the top
        // A small gold stud in each corner.
        for (int[] c : new int[][]{{x + 1, y + 1}, {x + w - 4, y + 1},
                {x + 1, y + h - 4}, {x + w - 4, y + h - 4}}) {
            g.m_280509_(c[0], c[1], c[0] + 3, c[1] + 3, GOLD_LO);
            g.m_280509_(c[0], c[1], c[0] + 2, c[1] + 2, GOLD_HI);
        }
    }

    /** Ellipsizes {@code text} to fit {@code width}, keeping its style. */
    public static FormattedCharSequence fit(Font font, Component text, int width) {
        // Text that already fits is returned unchanged.
        if (font.m_92852_(text) <= width) {
            return text.m_7532_();
        }
        // The cut is made on the plain string, so any mixed styling inside the text becomes the
        // single style applied here.
        String cut = font.m_92834_(text.getString(),
                Math.max(0, width - font.m_92895_("..."))) + "...";
        return Component.m_237113_(cut).m_130948_(text.m_7383_()).m_7532_();
    }

    /**
     * A number as grouped digits below a million; from a million up, scaled down to at
     * most two decimals with an M/B/T/Q suffix, e.g. "30.4B". Non-numeric input is
     * returned unchanged.
     */
    public static String shortNum(String v) {
        BigInteger n;
        try {
            n = new BigInteger(v);
        } catch (NumberFormatException e) {
            return v;
        }
        // Below a million the digits are grouped with commas, e.g. 999999 gives "999,999".
        if (n.abs().compareTo(BigInteger.valueOf(1_000_000)) < 0) {
            return String.format(Locale.ROOT, "%,d", n);
        }
        String[] unit = {"M", "B", "T", "Q"};
        BigDecimal d = new BigDecimal(n);
        BigDecimal step = BigDecimal.valueOf(1000);
        // Dividing by a power of ten always terminates, so BigDecimal.divide without a scale
        // cannot throw.
        d = d.divide(BigDecimal.valueOf(1_000_000)); // -> millions
        int u = 0;
        // Stops at Q, so 10^21 prints as "1000Q".
        while (u < unit.length - 1 && d.abs().compareTo(step) >= 0) {
            d = d.divide(step);
            u++;
        }
        // Rounding goes toward zero, e.g. -1,999,999 gives "-1.99M". toPlainString keeps
        // 10,000,000 as "10M" rather than "1E+1M".
        return d.setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + unit[u];
    }

    /** Word-wrapped text, 10 px per line, at most {@code maxLines}; returns the height drawn. */
    public static int drawWrapped(GuiGraphics g, Font font, Component text, int x, int y, int width,
                                   int color, int maxLines) {
        // Lines past maxLines are dropped without an ellipsis. A maxLines of 0 or less draws
        // nothing and returns 0.
        List<FormattedCharSequence> lines = font.m_92923_(text, width);
        int n = Math.min(lines.size(), maxLines);
        for (int i = 0; i < n; i++) {
            g.m_280649_(font, lines.get(i), x, y + i * 10, color, false);
        }
        return n * 10;
    }

    // ------------------------------------------------------------ slot well

    private static final int RIGHT_U = 168;
    private static final int BOTTOM_V = 214;

    /** A slot well from the chest sheet, framing the 16×16 slot at (x, y). */
    protected static void drawSlot(GuiGraphics g, int x, int y) {
        // The 18×18 well at (7, 17) on the sheet, placed 1 px up and left so its border rings the
        // slot.
        g.m_280218_(TEX, x - 1, y - 1, 7, 17, 18, 18);
    }

    /** A grey east-pointing arrow between two slots. */
    protected static void drawArrow(GuiGraphics g, int x, int y) {
        // Column i of the head spans y + i to y + 14 - i, so it tapers from 14 px to 2 px. The
        // whole arrow is 21 px wide.
        g.m_280509_(x, y + 5, x + 14, y + 9, 0xFF8B8B8B);            // shaft
        for (int i = 0; i < 7; i++) {                                  // arrowhead
            g.m_280509_(x + 14 + i, y + i, x + 15 + i, y + 14 - i, 0xFF8B8B8B);
        }
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        drawPanel(g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot.f_40221_ >= 0) { // slots with a negative y get no well
                drawSlot(g, this.f_97735_ + slot.f_40220_, this.f_97736_ + slot.f_40221_);
            }
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Order matters: the call before super paints under the screen and the call after paints
        // over it.
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }
}
