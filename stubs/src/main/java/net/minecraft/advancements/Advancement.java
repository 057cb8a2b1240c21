// Stand-in for Minecraft's Advancement: plain, written from this mod's calls.
package net.minecraft.advancements;

public class Advancement {
}
