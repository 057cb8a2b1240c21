// Stand-in for Minecraft's ClientLevel: plain, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    /** getChunkSource */
    public ClientChunkCache m_7726_() { return chunkSource; }
    /** entitiesForRendering */
    public Iterable<net.minecraft.world.entity.Entity> m_104735_() { return allEntities(); }
}
