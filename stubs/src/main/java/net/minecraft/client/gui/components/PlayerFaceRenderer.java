// Stand-in for Minecraft's PlayerFaceRenderer: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws a player's face from a skin; nothing is drawn here. */
public class PlayerFaceRenderer {
    /** draw */
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }
}
