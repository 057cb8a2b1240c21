// Stand-in for Forge's ExplosionEvent: plain, written from this mod's calls.
package net.minecraftforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
    public static class Start {
    }
}
