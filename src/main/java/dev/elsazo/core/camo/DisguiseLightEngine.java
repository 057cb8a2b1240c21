package dev.elsazo.core.camo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fixed light layers for one disguised chunk.
 *
 * <p>Sky light runs straight down each column, reduced by the opacity of the disguised
 * blocks. Block light is a copy of the level's block light for the chunk, cleared in the
 * columns flagged in {@code transport}.
 */
final class DisguiseLightEngine extends LevelLightEngine {

	private final Map<Integer, DataLayer> skyLayers = new HashMap<>();
	private final Map<Integer, DataLayer> blockLayers = new HashMap<>();

	/**
	 * @param sections  the chunk's disguised block-state sections, bottom to top
	 * @param transport per column ({@code z * 16 + x}), whether its block light is cleared
	 */
	DisguiseLightEngine(ServerLevel level, ChunkPos pos, LevelChunkSection[] sections, boolean[] transport) {
		// The getter provides no chunks, so all light comes from the layers filled below.
		super(new LightChunkGetter() {
			@Override
			public @Nullable LightChunk m_6196_(int x, int z) {
				return null; // no chunk is provided
			}

			@Override
			public @NotNull BlockGetter m_7653_() {
				return level;
			}
		}, false, false);

		int minSection = this.m_164447_();
		int maxSection = this.m_164448_();
		int sectionYOffset = level.m_151560_();
		LayerLightEventListener overworldBlock = level.m_5518_().m_75814_(LightLayer.BLOCK);

		for (int sy = minSection; sy < maxSection; sy++) {
			this.skyLayers.put(sy, new DataLayer());
			// Block light starts as a copy of the level's.
			DataLayer base = overworldBlock.m_8079_(SectionPos.m_123196_(pos, sy));
			// Where the level has no block-light layer for the section, a fresh layer is used
			// instead.
			this.blockLayers.put(sy, base == null ? new DataLayer() : base.m_62569_());
		}

		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				// Light runs down the column through all sections in turn, so what leaves one
				// section enters the next.
				int light = 15; // full sky light above the top section
				for (int sy = maxSection - 1; sy >= minSection; sy--) {
					// Section y minus the level's offset gives the index into sections. A section
					// outside the array passes light on unchanged.
					int sectionIndex = sy - sectionYOffset;
					LevelChunkSection section = sectionIndex >= 0 && sectionIndex < sections.length ? sections[sectionIndex] : null;
					DataLayer skyLayer = this.skyLayers.get(sy);
					for (int y = 15; y >= 0; y--) {
						if (section != null) {
							// Opacity is taken from the state alone, with no world around it.
							int opacity = section.m_62982_(x, y, z).m_60739_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
							// A stack of opacity-1 blocks takes 15 down to 14, then 13. Opacity of
							// 15 or more blocks all light.
							light = opacity >= 15 ? 0 : Math.max(0, light - opacity);
						}
						skyLayer.m_62564_(x, y, z, light);
						// A flagged column loses its block light at every height.
						if (transport[z * 16 + x]) {
							this.blockLayers.get(sy).m_62564_(x, y, z, 0);
						}
					}
				}
			}
		}
	}

	@Override
	public @NotNull LayerLightEventListener m_75814_(@NotNull LightLayer layer) {
		// Any layer other than SKY is served the block layers.
		Map<Integer, DataLayer> layers = layer == LightLayer.SKY ? this.skyLayers : this.blockLayers;
		return new LayerLightEventListener() {
			@Override
			public @Nullable DataLayer m_8079_(@NotNull SectionPos pos) {
				return layers.get(pos.m_123206_());
			}

			@Override
			public int m_7768_(@NotNull BlockPos pos) {
				// Sections outside the maps read as 0. The & 15 gives local coordinates for
				// negative positions too.
				DataLayer dataLayer = layers.get(SectionPos.m_123171_(pos.m_123342_()));
				return dataLayer == null ? 0 : dataLayer.m_62560_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
			}

			// The layers are fixed after construction, so updates are ignored.
			@Override
			public void m_7174_(@NotNull BlockPos pos) {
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
			public void m_6191_(@NotNull SectionPos pos, boolean notify) {
			}

			@Override
			public void m_9335_(@NotNull ChunkPos pos, boolean notify) {
			}

			@Override
			public void m_142519_(@NotNull ChunkPos pos) {
			}
		};
	}
}
