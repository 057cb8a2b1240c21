// Stand-in for Minecraft's ServerChunkCache: plain, written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/** A server level's chunks. The stand-in world keeps blocks by position; a chunk that getChunk loaded is
 *  handed out as the level holds it at that moment. */
public class ServerChunkCache {
    /** chunkMap */
    public final ChunkMap f_8325_ = new ChunkMap();
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ThreadedLevelLightEngine lightEngine;

    private final ServerLevel level;
    private final it.unimi.dsi.fastutil.longs.LongSet loaded = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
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
        return loaded.contains(net.minecraft.world.level.ChunkPos.m_45589_(x, z)) ? level.chunkAt(x, z) : null;
    }

    /** getChunk: loads the chunk (it stays loaded) */
    public LevelChunk getChunk(int x, int z, boolean load) {
        if (load) loaded.add(net.minecraft.world.level.ChunkPos.m_45589_(x, z));
        return m_7131_(x, z);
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
