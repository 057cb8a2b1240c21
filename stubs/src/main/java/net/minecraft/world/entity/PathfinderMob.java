// Stand-in for Minecraft's PathfinderMob: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class PathfinderMob {
}
