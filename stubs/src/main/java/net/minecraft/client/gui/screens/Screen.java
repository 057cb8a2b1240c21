// Stand-in for Minecraft's Screen: plain, written from this mod's calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
