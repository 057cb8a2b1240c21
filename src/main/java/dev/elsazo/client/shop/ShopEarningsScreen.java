/*
 * Draws the earnings container as a 176 x 176 panel. It has three gold-rimmed rows of nine slots
 * at the top and the player's three inventory rows plus hotbar below, all on an 18 px grid
 * starting 8 px in. Two buttons sit on the inventory label line: Collect All passes
 * f_97732_.f_38840_ and button id 0 to m_105208_, and Back sends OPEN through ShopClient.send.
 * m_88315_ draws m_280273_, then super, then m_280072_.
 */
package dev.elsazo.client.shop;

import dev.elsazo.client.PanelScreen;
import dev.elsazo.shop.ShopEarningsMenu;
import dev.elsazo.shop.ShopService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/** Shop earnings chest, drawn like a small chest over the player inventory. Collect All runs a
 *  container button click on the menu; Back reopens the owner page. */
public class ShopEarningsScreen extends AbstractContainerScreen<ShopEarningsMenu> {
    public ShopEarningsScreen(ShopEarningsMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = 176;
        f_97727_ = 176;
        // m_280003_ reads f_97731_ as the y of the second label, 15 px above the inventory slots
        // at 94.
        f_97731_ = 79;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Buttons on the inventory label line, right-aligned.
        int by = f_97736_ + 94 - 18;
        // Collect All is placed at left + 102 to left + 168, and Back at left + 54 to left + 98,
        // leaving a 4 px gap between them.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.collect_all"), b ->
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0))
                .m_252987_(f_97735_ + f_97726_ - 74, by, 66, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.shop.back"), b ->
                ShopClient.send(ShopService.Action.OPEN, 0, false, "", 0))
                .m_252987_(f_97735_ + f_97726_ - 122, by, 44, 14).m_253136_());
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float pt, int mx, int my) {
        PanelScreen.drawPanel(g, f_97735_, f_97736_, f_97726_, f_97727_);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) {
                // Earnings rows sit at y + 18, 36 and 54, and inventory rows at y + 94, 112 and
                // 130.
                slot(g, f_97735_ + 8 + c * 18, f_97736_ + 18 + r * 18, 0xFFB08A2A);   // earnings rows
                slot(g, f_97735_ + 8 + c * 18, f_97736_ + 94 + r * 18, 0xFF8B8B8B);   // inventory
            }
        // The hotbar is at y + 152, 4 px below the last inventory row, which ends at y + 148.
        for (int c = 0; c < 9; c++) // hotbar
            slot(g, f_97735_ + 8 + c * 18, f_97736_ + 94 + 58, 0xFF8B8B8B);
    }

    /**
     * Fills an 18 x 18 rim square, then a 16 x 16 dark square inside it, leaving a 1 px rim
     * visible.
     */
    private static void slot(GuiGraphics g, int x, int y, int rim) {
        g.m_280509_(x - 1, y - 1, x + 17, y + 17, rim);
        g.m_280509_(x, y, x + 16, y + 16, 0xFF373737);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mx, int my) {
        g.m_280614_(f_96547_, f_96539_, 8, 6, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
    }
}
