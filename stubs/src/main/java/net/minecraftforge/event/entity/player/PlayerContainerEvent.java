// Stand-in for Forge's PlayerContainerEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
    public static class Close {
    }
}
