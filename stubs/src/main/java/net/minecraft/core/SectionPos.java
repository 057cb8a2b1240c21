// Stand-in for Minecraft's SectionPos: plain, written from this mod's calls.
package net.minecraft.core;

public class SectionPos {
}
