// Stand-in for Minecraft's SoundManager: plain, written from this mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** play: no sound here */
    public void m_120367_(SoundInstance sound) {
    }
}
