// Stand-in for Forge's ChunkEvent: plain, written from this mod's calls.
package net.minecraftforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
}
