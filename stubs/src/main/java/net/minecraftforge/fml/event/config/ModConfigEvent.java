// Stand-in for Forge's ModConfigEvent: plain, written from this mod's calls.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
    public static class Loading {
    }
    public static class Reloading {
    }
}
