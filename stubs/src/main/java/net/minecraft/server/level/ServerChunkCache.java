// Stand-in for Minecraft's ServerChunkCache: every chunk counts as loaded, a chunk asked for is a view over the level's blocks; otherwise plain.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/** A server level's chunks. The stand-in world keeps blocks by position, not in chunks: every chunk counts as
 *  loaded, and a chunk asked for is a view over the level's blocks. */
public class ServerChunkCache {
    /** chunkMap */
    public final ChunkMap f_8325_;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ThreadedLevelLightEngine lightEngine;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
        this.lightEngine = new ThreadedLevelLightEngine(new net.minecraft.world.level.chunk.LightChunkGetter() {
            @Override
            public net.minecraft.world.level.chunk.LightChunk m_6196_(int x, int z) {
                return null;
            }

            @Override
            public net.minecraft.world.level.BlockGetter m_7653_() {
                return level;
            }
        });
    }

    /** getChunkNow: the chunk if it is loaded */
    @Nullable
    public LevelChunk m_7131_(int x, int z) {
        return new LevelChunk(level, new net.minecraft.world.level.ChunkPos(x, z));
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** getLightEngine */
    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** randomState */
    @Nullable
    public RandomState m_214994_() {
        return null;
    }

    /** broadcastAndSend: to the entity's watchers and, for a player, to the player */
    public void m_8394_(Entity entity, Packet<?> packet) {
        if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(packet);
        }
    }
}
