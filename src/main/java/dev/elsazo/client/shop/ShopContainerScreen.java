/*
 * Draws a shop's storage menu as a 176x176 panel with a 3x9 grid above the player's inventory and
 * hotbar, and puts two buttons in the gap between them. The slot underlays are painted by hand in
 * the background pass, with a gold rim for the shop grid and a grey rim for the player's slots.
 * Collect all reports a menu button click, and Back asks for the shop through ShopClient.
 */
package dev.elsazo.client.shop;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.shop.ShopHandler;
import dev.elsazo.shop.ShopMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/**
 * Container screen for a shop's storage: a 3x9 grid above the player's
 * inventory, with buttons to collect everything or go back to the shop.
 */
public class ShopContainerScreen extends AbstractContainerScreen<ShopMenu> {

    public ShopContainerScreen(ShopMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 176;
        this.f_97731_ = 79;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Both buttons sit at top + 76, so their 14-pixel height ends at 90, above the player rows
        // that start at 94.
        int y = this.f_97736_ + 94 - 18;
        // Sends button id 0 with the open menu's id; right-aligned with an 8-pixel margin, since
        // 176 - 74 + 66 = 168.
        this.m_142416_(Button
            .m_253074_(Component.m_237115_("gui.elsazo.shop.collect_all"), b ->
                this.f_96541_.f_91072_.m_105208_(
                    this.f_97732_.f_38840_, 0))
            .m_252987_(this.f_97735_ + this.f_97726_ - 74, y, 66, 14)
            .m_253136_());
        // Spans x 54 to 98, leaving a 4-pixel gap before Collect all at 102.
        this.m_142416_(Button
            .m_253074_(Component.m_237115_("gui.elsazo.shop.back"), b ->
                ShopClient.sendAction(ShopHandler.ShopAction.OPEN, 0, false, "", 0))
            .m_252987_(this.f_97735_ + this.f_97726_ - 122, y, 44, 14)
            .m_253136_());
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float partialTick,
                            int mouseX, int mouseY) {
        BevelContainerScreen.drawBevelFrame(
            g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        // Slot underlays: the shop grid on top, the player's inventory and
        // hotbar below.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlot(g, this.f_97735_ + 8 + col * 18,
                    this.f_97736_ + 18 + row * 18, 0xFFB08A2A);
                drawSlot(g, this.f_97735_ + 8 + col * 18,
                    this.f_97736_ + 94 + row * 18, 0xFF8B8B8B);
            }
        }
        // The hotbar sits at 94 + 58 = 152, 4 pixels below the last inventory row, which ends at
        // 130 + 18 = 148.
        for (int col = 0; col < 9; col++) {
            drawSlot(g, this.f_97735_ + 8 + col * 18,
                this.f_97736_ + 94 + 58, 0xFF8B8B8B);
        }
    }

    /**
     * Paints an 18x18 rim in the given colour, then a 16x16 dark square over it, leaving a 1-pixel
     * border around the item area at x, y.
     */
    private static void drawSlot(GuiGraphics g, int x, int y, int highlight) {
        g.m_280509_(x - 1, y - 1, x + 17, y + 17, highlight);
        g.m_280509_(x, y, x + 16, y + 16, 0xFF373737);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(this.f_96547_, this.f_96539_, 8, 6, 0x404040, false);
        g.m_280614_(this.f_96547_, this.f_169604_,
            this.f_97730_, this.f_97731_, 0x404040, false);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        this.m_280072_(g, mouseX, mouseY);
    }
}
