// Stand-in for Minecraft's ClientLevel: plain, written from this mod's calls; its clock is set as the server's time packet sets it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ResourceKey<Level> dimension, ClientPacketListener connection) {
        super(dimension, true);
        this.connection = connection;
    }

    /** getRecipeManager: the connection's, which holds what the server sent */
    @Override
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return connection.m_105141_(); }
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    /** getChunkSource */
    public ClientChunkCache m_7726_() { return chunkSource; }
    /** setGameTime */
    public void m_104637_(long time) { gameTime = time; }
    /** setDayTime */
    public void m_104746_(long time) { dayTime = time; }
    /** entitiesForRendering */
    public Iterable<net.minecraft.world.entity.Entity> m_104735_() { return allEntities(); }
}
