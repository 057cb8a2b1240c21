// Stand-in for Minecraft's AABB: plain, written from this mod's calls.
package net.minecraft.world.phys;

public class AABB {
}
