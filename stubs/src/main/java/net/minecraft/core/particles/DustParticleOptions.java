// Stand-in for Minecraft's DustParticleOptions: plain, written from this mod's calls.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
