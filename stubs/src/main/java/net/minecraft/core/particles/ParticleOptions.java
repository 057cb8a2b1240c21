// Stand-in for Minecraft's ParticleOptions: plain, written from this mod's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
