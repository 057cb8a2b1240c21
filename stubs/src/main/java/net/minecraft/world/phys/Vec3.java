// Stand-in for Minecraft's Vec3: plain, written from this mod's calls.
package net.minecraft.world.phys;

public class Vec3 {
}
