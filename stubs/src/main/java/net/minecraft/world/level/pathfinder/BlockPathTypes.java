// Stand-in for Minecraft's BlockPathTypes: plain, written from this mod's calls.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    WATER,
    DOOR_WOOD_CLOSED,
    DOOR_IRON_CLOSED
}
