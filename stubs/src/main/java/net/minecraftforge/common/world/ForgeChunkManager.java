// Stand-in for Forge's ForgeChunkManager: plain, written from this mod's calls.
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Chunks a mod keeps loaded, each ticket held by a block position. */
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

    /** Forces the chunk (add) or lets it go. */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        level.m_8602_(chunkX, chunkZ, add);
        return true;
    }
}
