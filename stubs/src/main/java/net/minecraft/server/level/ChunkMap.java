// Stand-in for Minecraft's ChunkMap: plain, written from this mod's calls.
package net.minecraft.server.level;

import java.util.List;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** The tracked entities by entity id (read through the mod's ChunkMapAccessor). */
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    /** getPlayers */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        return List.of();
    }

    /** One entity's tracking entry: which players are sent its updates. */
    class TrackedEntity {
        final Entity entity;

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /** updatePlayer: starts or stops sending this entity to one player. */
        public void updatePlayer(ServerPlayer player) {
        }
    }
}
