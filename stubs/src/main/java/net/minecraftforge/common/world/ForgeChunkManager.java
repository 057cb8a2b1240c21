// Stand-in for Forge's ForgeChunkManager: real behaviour, written from this mod's calls.
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** Chunks a mod keeps loaded, each ticket held by a block position, kept per level in its saved data "chunks". */
public class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();

    /** Checks a mod's saved tickets when a level loads. */
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** A level's tickets of one mod, by owner position. */
    public static class TicketHelper {
        private final Map<BlockPos, LongSet> blockTickets;

        public TicketHelper(Map<BlockPos, LongSet> blockTickets) {
            this.blockTickets = blockTickets;
        }

        public Map<BlockPos, LongSet> getBlockTickets() {
            return Map.copyOf(blockTickets);
        }

        public void removeAllTickets(BlockPos owner) {
            blockTickets.remove(owner);
        }
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    /** Forces the chunk (add) or lets it go, keeping the owner's ticket in the level's saved data. */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        Tickets tickets = Tickets.of(level);
        Map<BlockPos, LongSet> mine = tickets.byMod.computeIfAbsent(modId, m -> new HashMap<>());
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        if (add) {
            mine.computeIfAbsent(owner, o -> new LongOpenHashSet()).add(chunk);
        } else if (mine.containsKey(owner) && mine.get(owner).remove(chunk) && mine.get(owner).isEmpty()) {
            mine.remove(owner);
        }
        tickets.m_77762_();
        level.m_8602_(chunkX, chunkZ, add);
        return true;
    }

    /** Once the levels are loaded: each mod's callback checks its saved tickets of the level, then the chunks of those kept are forced again. */
    public static void validateTickets(ServerLevel level) {
        Tickets tickets = Tickets.of(level);
        CALLBACKS.forEach((modId, callback) -> callback.validateTickets(level,
                new TicketHelper(tickets.byMod.computeIfAbsent(modId, m -> new HashMap<>()))));
        tickets.m_77762_();
        tickets.byMod.values().forEach(owners -> owners.values().forEach(chunks ->
                chunks.forEach((long c) -> level.m_8602_(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c), true))));
    }

    /** A level's tickets by mod and owner position (its long form), saved with the level's other saved data. */
    private static class Tickets extends SavedData {
        final Map<String, Map<BlockPos, LongSet>> byMod = new HashMap<>();

        static Tickets of(ServerLevel level) {
            return level.m_8895_().m_164861_(Tickets::load, Tickets::new, "chunks");
        }

        static Tickets load(CompoundTag tag) {
            Tickets tickets = new Tickets();
            for (String modId : tag.m_128431_()) {
                CompoundTag owners = tag.m_128469_(modId);
                Map<BlockPos, LongSet> mine = tickets.byMod.computeIfAbsent(modId, m -> new HashMap<>());
                for (String owner : owners.m_128431_()) {
                    mine.put(BlockPos.m_122022_(Long.parseLong(owner)), new LongOpenHashSet(owners.m_128467_(owner)));
                }
            }
            return tickets;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            byMod.forEach((modId, owners) -> {
                CompoundTag mine = new CompoundTag();
                owners.forEach((owner, chunks) -> mine.m_128388_(String.valueOf(owner.m_121878_()), chunks.toLongArray()));
                tag.m_128365_(modId, mine);
            });
            return tag;
        }
    }
}
