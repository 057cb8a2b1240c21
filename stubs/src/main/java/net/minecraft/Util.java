// Stand-in for Minecraft's Util: plain, written from this mod's calls.
package net.minecraft;

public class Util {
}
