// Stand-in for Minecraft's ItemTags: plain, written from this mod's calls.
package net.minecraft.tags;

public class ItemTags {
}
