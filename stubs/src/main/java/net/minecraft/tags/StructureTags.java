// Stand-in for Minecraft's StructureTags: plain, written from this mod's calls.
package net.minecraft.tags;

public class StructureTags {
}
