// Stand-in for Forge's PistonEvent: plain, written from this mod's calls.
package net.minecraftforge.event.level;

public class PistonEvent {
    public static class Pre {
    }
}
