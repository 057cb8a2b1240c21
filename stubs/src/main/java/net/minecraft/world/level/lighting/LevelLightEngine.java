// Stand-in for Minecraft's LevelLightEngine: plain, written from this mod's calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** A level's light. The stand-in world keeps no light: every layer reads dark and empty. */
public class LevelLightEngine {
    private final BlockGetter level;

    /**
     * Both flags are ignored, and every layer listener below reads no data and light 0 and drops
     * updates, unlike Minecraft's engine, which tracks real block and sky light.
     */
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.level = chunks.m_7653_();
    }

    /** getMinLightSection */
    public int m_164447_() {
        return level.m_151560_() - 1;
    }

    /** getMaxLightSection */
    public int m_164448_() {
        return level.m_151561_() + 1;
    }

    /** getLayerListener */
    public LayerLightEventListener m_75814_(LightLayer layer) {
        return new LayerLightEventListener() {
            @Override
            public DataLayer m_8079_(SectionPos pos) {
                return null;
            }

            @Override
            public int m_7768_(BlockPos pos) {
                return 0;
            }

            @Override
            public void m_7174_(BlockPos pos) {
            }

            @Override
            public boolean m_75808_() {
                return false;
            }

            @Override
            public int m_9323_() {
                return 0;
            }

            @Override
            public void m_6191_(SectionPos pos, boolean empty) {
            }

            @Override
            public void m_9335_(ChunkPos pos, boolean enabled) {
            }

            @Override
            public void m_142519_(ChunkPos pos) {
            }
        };
    }
}
