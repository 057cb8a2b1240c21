/*
 * Backpack container screen with a 176 by 210 panel. It draws its own bevel frame and slot
 * backgrounds, and it can add a take button. That button appears only when the menu reports an
 * ultima at init, and clicking it sends button id 0 for this menu's container id.
 */
package dev.elsazo.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class BackpackScreen extends AbstractContainerScreen<dev.elsazo.backpack.BackpackMenu> {
    public BackpackScreen(dev.elsazo.backpack.BackpackMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 210;
        // m_280003_ reads this value as the y of the inventory label.
        this.f_97731_ = 117;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The take button only appears when the menu holds an ultima.
        if (f_97732_.hasUltima()) {
            Button take = Button.m_253074_(
                            Component.m_237115_("gui.elsazo.backpack.take_ultima")
                                    .m_130940_(ChatFormatting.DARK_PURPLE),
                            b -> f_96541_.f_91072_.m_105208_(
                                    f_97732_.f_38840_, 0))
                    .m_252987_(f_97735_ + 100, f_97736_ + 96 - 1, 68, 18)
                    .m_253136_();
            take.m_257544_(Tooltip.m_257550_(
                    Component.m_237115_("gui.elsazo.backpack.ultima_hint")));
            m_142416_(take);
        }
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        BevelContainerScreen.drawBevelFrame(g, x, y, f_97726_, f_97727_);

        // The grids are a 9 by 4 backpack area and a 5-slot row, then the player inventory at +128
        // and the hotbar 58 pixels below it (+186).
        drawSlots(g, x + 8, y + 18, 9, 4);
        drawSlots(g, x + 8, y + 96, 5, 1);

        drawSlots(g, x + 8, y + 128, 9, 3);
        drawSlots(g, x + 8, y + 128 + 58, 9, 1);
    }

    private static void drawSlots(GuiGraphics g, int x, int y, int cols, int rows) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Each cell starts one pixel up and to the left so the 18-pixel frame surrounds a
                // 16-pixel item.
                int sx = x + c * 18 - 1, sy = y + r * 18 - 1;
                g.m_280509_(sx, sy, sx + 18, sy + 18, 0xFF8B7B5E);
                g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF3A3024);
            }
        }
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mx, int my) {
        g.m_280614_(this.f_96547_, this.f_96539_, 8, 6, 0x404040, false);
        g.m_280614_(this.f_96547_, this.f_169604_,
                this.f_97730_, this.f_97731_, 0x404040, false);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mx, int my, float pt) {
        // The background dim is drawn first and the tooltips last, so tooltips appear above the
        // slots.
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
    }
}
