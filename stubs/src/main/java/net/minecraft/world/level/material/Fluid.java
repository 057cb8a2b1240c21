// Stand-in for Minecraft's Fluid: plain, written from this mod's calls.
package net.minecraft.world.level.material;

public class Fluid {
}
