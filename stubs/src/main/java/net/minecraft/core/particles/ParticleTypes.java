// Stand-in for Minecraft's ParticleTypes: plain, written from this mod's calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
