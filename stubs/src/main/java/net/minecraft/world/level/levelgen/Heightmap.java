// Stand-in for Minecraft's Heightmap: the types, each with the blocks a column's height counts; otherwise plain.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** primeHeightmaps: the stand-in chunks keep no heightmaps */
    public static void m_64256_(net.minecraft.world.level.chunk.ChunkAccess chunk, java.util.Set<Types> types) {
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()),
        WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(BlockState::m_280555_),
        OCEAN_FLOOR(BlockState::m_280555_),
        MOTION_BLOCKING(s -> s.m_280555_() || !s.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.m_280555_() || !s.m_60819_().m_76178_()) && !(s.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** isOpaque: the blocks that count toward a column's height */
        public Predicate<BlockState> m_64299_() {
            return opaque;
        }
    }
}
