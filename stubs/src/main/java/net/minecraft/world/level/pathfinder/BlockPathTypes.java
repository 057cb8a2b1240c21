// Stand-in for Minecraft's BlockPathTypes: plain, written from this mod's calls.
package net.minecraft.world.level.pathfinder;

public class BlockPathTypes {
}
