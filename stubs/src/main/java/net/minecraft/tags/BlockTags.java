// Stand-in for Minecraft's BlockTags: plain, written from this mod's calls.
package net.minecraft.tags;

public class BlockTags {
}
