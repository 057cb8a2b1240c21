/*
 * Sets the super crafting panel's size and label position, then draws an arrow over the background
 * drawn by PanelScreen.
 */
package dev.elsazo.client;

import dev.elsazo.crafting.SuperCraftingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class SuperCraftingScreen extends PanelScreen<SuperCraftingMenu> {

    public SuperCraftingScreen(SuperCraftingMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The panel width adds up to 204 pixels.
        this.f_97726_ = 12 + 130 + 4 + 56 + 2;
        this.f_97727_ = 262;
        this.f_97730_ = 22;
        // Puts the inventory label 93 pixels above the panel's bottom, at y 169.
        this.f_97731_ = f_97727_ - 93;
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(g, partialTick, mouseX, mouseY);
        // Drawn after the background, so it sits on top, at offset (155, 83).
        drawArrow(g, f_97735_ + 8 + 144 + 3, f_97736_ + 81 + 2);
    }
}
