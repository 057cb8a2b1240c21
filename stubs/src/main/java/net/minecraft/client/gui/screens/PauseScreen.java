// Stand-in for Minecraft's PauseScreen: plain, written from this mod's calls.
package net.minecraft.client.gui.screens;

public class PauseScreen {
}
