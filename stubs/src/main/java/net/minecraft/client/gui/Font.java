// Stand-in for Minecraft's Font: plain, written from this mod's calls.
package net.minecraft.client.gui;

public class Font {
    public static class DisplayMode {
    }
}
