// Stand-in for Minecraft's ParticleType: plain, written from this mod's calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    public ParticleType() {
    }
}
