// Stand-in for Forge's ChunkEvent: plain, written from this mod's calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    public ChunkEvent(ChunkAccess chunk, net.minecraft.world.level.LevelAccessor level) { super(level); this.chunk = chunk; }

    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, net.minecraft.world.level.LevelAccessor level, boolean newChunk) { super(chunk, level); this.newChunk = newChunk; }

        public boolean isNewChunk() { return newChunk; }
    }

    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, net.minecraft.world.level.LevelAccessor level) { super(chunk, level); }
    }
}
