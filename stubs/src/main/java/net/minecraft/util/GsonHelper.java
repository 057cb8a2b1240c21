// Stand-in for Minecraft's GsonHelper: plain, written from this mod's calls.
package net.minecraft.util;

public class GsonHelper {
}
