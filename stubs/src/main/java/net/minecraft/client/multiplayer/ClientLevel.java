// Stand-in for Minecraft's ClientLevel: plain, written from this mod's calls; its clock is set as the server's time packet sets it and runs on between, the day only under the rule it brings; its blocks read from the chunks the server sent.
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
    /** getBlockState: from the chunk the server sent there, where there is one */
    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.chunk.LevelChunk chunk = chunkSource.m_62227_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, false);
        return chunk != null ? chunk.m_8055_(pos) : super.m_8055_(pos);
    }
    /** setGameTime */
    public void m_104637_(long time) { gameTime = time; }
    /** setDayTime */
    public void m_104746_(long time) { dayTime = time; }
    /** The day cycle rule, as the server's time packet sets it. */
    public boolean daylight = true;
    /** tickTime: game time runs on, day time only while the day cycle rule is on */
    public void advanceTime() { gameTime++; if (daylight) dayTime++; }
    /** entitiesForRendering */
    public Iterable<net.minecraft.world.entity.Entity> m_104735_() { return allEntities(); }
}
