// Stand-in for Minecraft's GuiGraphics: plain, written from this mod's calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
