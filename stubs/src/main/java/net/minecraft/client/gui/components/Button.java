// Stand-in for Minecraft's Button: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

public class Button {
}
