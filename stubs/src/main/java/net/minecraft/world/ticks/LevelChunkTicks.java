// Stand-in for Minecraft's LevelChunkTicks: plain, written from this mod's calls.
package net.minecraft.world.ticks;

/** A chunk's scheduled ticks; nothing is scheduled in the stand-in world. */
public class LevelChunkTicks<T> {
    public LevelChunkTicks() {
    }
}
