// Stand-in for Minecraft's ChunkMap: real behaviour, written from this mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/** A level's view of its players: which chunks each player sees and is sent, and which players each entity is sent to. */
public class ChunkMap {
    private final ServerLevel level;
    /** The tracked entities by entity id (read through the mod's ChunkMapAccessor). */
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    private int viewDistance() {
        return level.m_7654_().m_6846_().m_11312_();
    }

    /** getPlayers: the players of this level whose view reaches the chunk (with boundaryOnly, those at its edge) */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            int distance = distance(player.m_146902_(), pos.f_45578_, pos.f_45579_);
            if (boundaryOnly ? distance == viewDistance() : distance <= viewDistance()) out.add(player);
        }
        return out;
    }

    private static int distance(ChunkPos at, int x, int z) {
        return Math.max(Math.abs(at.f_45578_ - x), Math.abs(at.f_45579_ - z));
    }

    /** move: the player is sent the chunks that came into its view since it stood in chunk was (with null, all in view),
     *  and is checked against every entity */
    private void move(ServerPlayer player, @Nullable ChunkPos was) {
        ChunkPos at = player.m_146902_();
        int d = viewDistance();
        for (int x = at.f_45578_ - d; x <= at.f_45578_ + d; x++) for (int z = at.f_45579_ - d; z <= at.f_45579_ + d; z++)
            if (was == null || distance(was, x, z) > d) playerLoadedChunk(player, level.m_7726_().m_7131_(x, z));
        for (TrackedEntity other : entityMap.values()) other.updatePlayer(player);
    }

    /** playerLoadedChunk: a chunk coming into the player's view is sent to it (the mod's camouflage mixin hooks here) */
    private void playerLoadedChunk(ServerPlayer player, LevelChunk chunk) {
        player.trackChunk(chunk.m_7697_(), new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
    }

    /** addEntity: the entity is tracked and sent to the players in range; a player is sent the chunks in view and the entities in range */
    void addEntity(Entity entity) {
        if (entityMap.containsKey(entity.m_19879_())) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity.m_19879_(), tracked);
        tracked.updatePlayers();
        if (entity instanceof ServerPlayer player) move(player, null);
    }

    /** removeEntity: its watchers are told it is gone, and a player leaving stops watching the others */
    void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) for (TrackedEntity other : entityMap.values()) other.seenBy.remove(player);
        TrackedEntity tracked = entityMap.remove(entity.m_19879_());
        if (tracked != null) for (ServerPlayer player : tracked.seenBy) player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
    }

    /** tick: an entity that moved into another section is checked against the players again, and a player that did
     *  is sent the chunks new in its view and checked against every entity */
    void tick() {
        for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) {
            SectionPos now = SectionPos.m_123199_(tracked.entity.m_20183_());
            if (now.equals(tracked.lastSection)) continue;
            ChunkPos was = new ChunkPos(tracked.lastSection.m_123170_(), tracked.lastSection.m_123222_());
            tracked.lastSection = now;
            tracked.updatePlayers();
            if (tracked.entity instanceof ServerPlayer player) move(player, was);
        }
    }

    /** One entity's tracking entry: which players are sent its updates. */
    class TrackedEntity {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new HashSet<>();
        SectionPos lastSection;

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.lastSection = SectionPos.m_123199_(entity.m_20183_());
        }

        void updatePlayers() {
            for (ServerPlayer player : level.m_6907_()) updatePlayer(player);
        }

        /** updatePlayer: starts or stops sending this entity to one player, as it is in range and shown to them. */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            double range = (viewDistance() - 1) * 16, dx = player.m_20185_() - entity.m_20185_(), dz = player.m_20189_() - entity.m_20189_();
            if (dx * dx + dz * dz <= range * range && entity.m_6459_(player)) {
                if (seenBy.add(player)) player.f_8906_.m_9829_(new ClientboundAddEntityPacket(entity));
            } else if (seenBy.remove(player)) {
                player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
            }
        }
    }
}
