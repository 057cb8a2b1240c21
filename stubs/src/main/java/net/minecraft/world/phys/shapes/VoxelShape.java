// Stand-in for Minecraft's VoxelShape: plain, written from this mod's calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
