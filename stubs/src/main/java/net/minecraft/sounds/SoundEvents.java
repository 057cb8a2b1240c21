// Stand-in for Minecraft's SoundEvents: plain, written from this mod's calls.
package net.minecraft.sounds;

public class SoundEvents {
}
