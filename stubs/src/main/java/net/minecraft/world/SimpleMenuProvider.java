// Stand-in for Minecraft's SimpleMenuProvider: plain, written from this mod's calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
