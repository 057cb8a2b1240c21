// Stand-in for Minecraft's SoundSource: plain, written from this mod's calls.
package net.minecraft.sounds;

public enum SoundSource {
    ;
}
