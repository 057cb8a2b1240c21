// Stand-in for Minecraft's SoundInstance: plain, written from this mod's calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    enum Attenuation {
        NONE,
        LINEAR
    }
}
