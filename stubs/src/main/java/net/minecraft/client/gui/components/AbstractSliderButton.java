// Stand-in for Minecraft's AbstractSliderButton: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

public class AbstractSliderButton {
}
