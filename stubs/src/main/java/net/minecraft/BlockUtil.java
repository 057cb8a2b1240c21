// Stand-in for Minecraft's BlockUtil: plain, written from this mod's calls.
package net.minecraft;

public class BlockUtil {
    public static class FoundRectangle {
    }
}
