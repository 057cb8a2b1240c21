/*
 * Trade screen with the player's offer grid on the left and the other party's grid on the right.
 * m_181908_ updates the accept button every tick: it is active only once the menu is finalized,
 * and its text shows whether side A has confirmed. The background draws a framed panel, the slot
 * grids and two confirmation bars coloured by isConfirmedA and isConfirmedB. The labels show the
 * other party's name or a waiting text, plus a status line chosen from the two confirmation flags.
 */
package dev.elsazo.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/**
 * Two-column trade screen: own offer on the left, the other player's on
 * the right, the accept button between them.
 */
public class TradeScreen extends AbstractContainerScreen<dev.elsazo.trade.TradeMenu> {

    /**
     * Assigned in m_7856_ and read every tick in m_181908_, so init must run before the first
     * tick.
     */
    private Button acceptButton;

    /** Replaces the menu's label for the other party when set. */
    private static String overrideText;

    public TradeScreen(dev.elsazo.trade.TradeMenu menu,
                       Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 194;
        this.f_97731_ = 101;
        overrideText = null;
    }

    public static void setOverrideText(String text) {
        overrideText = text;
    }

    private String getStatusText() {
        // The override is only read once the menu is finalized, because m_280003_ shows the
        // waiting text before that.
        return overrideText != null ? overrideText : f_97732_.getLabel();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        acceptButton = Button.m_253074_(
                Component.m_237115_("gui.elsazo.trade.accept"),
                b -> f_96541_.f_91072_.m_105208_(
                        f_97732_.f_38840_, 0))
                .m_252987_(f_97735_ + 64, f_97736_ + 34, 48, 20)
                .m_253136_();
        acceptButton.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("gui.elsazo.trade.accept.hint")));
        m_142416_(acceptButton);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The button stays inactive until the menu is finalized.
        acceptButton.f_93623_ = f_97732_.isFinalized();
        acceptButton.m_93666_(Component.m_237115_(f_97732_.isConfirmedA()
                ? "gui.elsazo.trade.accepted" : "gui.elsazo.trade.accept")
                .m_130940_(f_97732_.isConfirmedA()
                        ? ChatFormatting.GREEN : ChatFormatting.WHITE));
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        // The panel is filled first and then outlined with four one-pixel lines.
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, 0xF0181420);
        g.m_280509_(x, y, x + f_97726_, y + 1, 0xFF9FD8FF);
        g.m_280509_(x, y + f_97727_ - 1, x + f_97726_, y + f_97727_, 0xFF9FD8FF);
        g.m_280509_(x, y, x + 1, y + f_97727_, 0xFF9FD8FF);
        g.m_280509_(x + f_97726_ - 1, y, x + f_97726_, y + f_97727_, 0xFF9FD8FF);

        // Offer areas: two 3x3 grids.
        for (int col : new int[]{8, 116}) {
            drawSlots(g, x + col, y + 18, 3, 3);
        }
        // Player inventory and hotbar.
        drawSlots(g, x + 8, y + 112, 9, 3);
        drawSlots(g, x + 8, y + 112 + 58, 9, 1);

        // Confirmation bars under each offer, tinted by state.
        g.m_280509_(x + 8, y + 74, x + 8 + 54, y + 77,
                f_97732_.isConfirmedA() ? 0xFF4CAF50 : 0xFF503040);
        g.m_280509_(x + 116, y + 74, x + 116 + 54, y + 77,
                f_97732_.isConfirmedB() ? 0xFF4CAF50 : 0xFF503040);
    }

    private static void drawSlots(GuiGraphics g, int x, int y, int cols, int rows) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int sx = x + c * 18 - 1, sy = y + r * 18 - 1;
                g.m_280509_(sx, sy, sx + 18, sy + 18, 0xFF2A2433);
                g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF120E18);
            }
        }
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mx, int my) {
        g.m_280614_(this.f_96547_,
                Component.m_237115_("gui.elsazo.trade.you"),
                8, 6, 0xD0E8FF, false);
        // Before the menu is finalized the right-hand label shows the waiting text in a dimmer
        // colour.
        String other = f_97732_.isFinalized() ? getStatusText()
                : Component.m_237115_("gui.elsazo.trade.waiting").getString();
        // The other party's label is cut to 60 pixels so it fits above the right grid.
        g.m_280649_(this.f_96547_,
                BevelContainerScreen.ellipsize(this.f_96547_,
                        Component.m_237113_(other), 60),
                116, 6, f_97732_.isFinalized() ? 0xD0E8FF : 0x807890,
                false);
        // Status line describing who has accepted.
        Component status;
        // The order of checks matters: "not finalized" comes first, "both confirmed" before either
        // single flag, and "no one" is the fallback.
        if (!f_97732_.isFinalized()) {
            status = Component.m_237115_("gui.elsazo.trade.status.alone");
        } else if (f_97732_.isConfirmedA() && f_97732_.isConfirmedB()) {
            status = Component.m_237115_("gui.elsazo.trade.status.done");
        } else if (f_97732_.isConfirmedB()) {
            status = Component.m_237115_("gui.elsazo.trade.status.they");
        } else if (f_97732_.isConfirmedA()) {
            status = Component.m_237115_("gui.elsazo.trade.status.you");
        } else {
            status = Component.m_237115_("gui.elsazo.trade.status.none");
        }
        // The wrap width is the panel width minus 16, so 176 - 16 gives 160 pixels.
        BevelContainerScreen.drawWrappedText(g, this.f_96547_,
                status, 8, 79, f_97726_ - 16, 0xA8A0B8, 2);
        g.m_280614_(this.f_96547_, this.f_169604_,
                this.f_97730_, this.f_97731_, 0x9090A0, false);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
    }

    public static boolean isTradeScreenOpen() {
        // This only checks the type of the screen that is currently open, so it returns false for
        // any other screen or none.
        return Minecraft.m_91087_().f_91080_ instanceof TradeScreen;
    }
}
