/*
 * Client screen for the crafting menu, built on the bevelled container screen. The constructor
 * fixes four inherited layout values, and the background pass adds a cross after the parent draws.
 */
package dev.elsazo.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

import dev.elsazo.crafting.CraftingMenu;

public class CraftingScreen extends BevelContainerScreen<CraftingMenu> {
    public CraftingScreen(CraftingMenu menu, Inventory inventory, Component component) {
        super(menu, inventory, component);
        this.f_97726_ = 204;
        this.f_97727_ = 262;
        this.f_97730_ = 22;
        this.f_97731_ = 169;
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
        super.m_7286_(guiGraphics, partialTicks, mouseX, mouseY);
        // The offsets add up to 155 across and 83 down from the inherited origin fields. Drawing
        // after the super call lays the cross over the parent's background.
        drawCross(guiGraphics, this.f_97735_ + 8 + 144 + 3, this.f_97736_ + 81 + 2);
    }
}
