// Stand-in for Forge's Event: plain, written from this mod's calls.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result {
        ;
    }
}
