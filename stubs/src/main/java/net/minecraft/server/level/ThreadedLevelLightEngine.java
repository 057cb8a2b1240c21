// Stand-in for Minecraft's ThreadedLevelLightEngine: plain, written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server's light engine. */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LightChunkGetter chunks) {
        super(chunks, true, true);
    }
}
