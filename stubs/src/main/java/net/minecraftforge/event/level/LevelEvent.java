// Stand-in for Forge's LevelEvent: plain, written from this mod's calls.
package net.minecraftforge.event.level;

public class LevelEvent {
    public static class Unload {
    }
}
