// Stand-in for Minecraft's Mth: plain, written from this mod's calls.
package net.minecraft.util;

public class Mth {
}
