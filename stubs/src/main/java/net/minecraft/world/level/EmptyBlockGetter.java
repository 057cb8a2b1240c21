// Stand-in for Minecraft's EmptyBlockGetter: plain, written from this mod's calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
