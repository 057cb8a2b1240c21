// Stand-in for Minecraft's LayerLightEventListener: plain, written from this mod's calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

/** One light layer (sky or block) of a light engine. */
public interface LayerLightEventListener {
    /** getDataLayerData */
    @Nullable
    DataLayer m_8079_(SectionPos pos);

    /** getLightValue */
    int m_7768_(BlockPos pos);

    /** checkBlock */
    void m_7174_(BlockPos pos);

    /** hasLightWork */
    boolean m_75808_();

    /** runLightUpdates */
    int m_9323_();

    /** updateSectionStatus */
    void m_6191_(SectionPos pos, boolean empty);

    /** setLightEnabled */
    void m_9335_(ChunkPos pos, boolean enabled);

    /** propagateLightSources */
    void m_142519_(ChunkPos pos);
}
