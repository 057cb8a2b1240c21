// Stand-in for Minecraft's SimpleSoundInstance: plain, written from this mod's calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
