// Stand-in for Minecraft's SoundEvent: plain, written from this mod's calls.
package net.minecraft.sounds;

public class SoundEvent {
}
