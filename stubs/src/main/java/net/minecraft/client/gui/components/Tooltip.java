// Stand-in for Minecraft's Tooltip: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
