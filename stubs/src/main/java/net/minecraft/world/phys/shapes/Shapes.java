// Stand-in for Minecraft's Shapes: plain, written from this mod's calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
