package dev.elsazo.core.camo;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import dev.elsazo.ElsaZo;
import dev.elsazo.CommonConfig;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The Disguise: per camouflaged zone, the block-state palettes of the chunks around it,
 * generated through the level's {@code ChunkStatus} pipeline on a local grid of proto chunks
 * instead of the live world.
 *
 * <p>A finished Disguise is kept in memory and written to
 * {@code <world>/data/elsazo_camo/<dim>_<x>_<y>_<z>.dat}, one file per zone, so that a later
 * build reads it back instead of generating again. Builds run on one daemon thread.
 */
public final class CamoCache {

	/**
	 * Equality is by dimension and position only. The same key names the cache entry, the pending
	 * build and the cache file.
	 */
	public record CacheKey(ResourceKey<Level> dimension, BlockPos pos) {
	}

	/**
	 * The palettes map is filled only on the build thread or while reading a file. It is written
	 * to no more once the Disguise is handed to the server thread in buildAsync.
	 */
	public static final class Disguise {
		/** The block-state sections of each chunk, keyed by the packed chunk position. */
		final Map<Long, PalettedContainer<BlockState>[]> palettes = new HashMap<>();

		/**
		 * Null for any chunk outside the range the Disguise was built or read for.
		 */
		public @Nullable PalettedContainer<BlockState>[] getPalettes(ChunkPos pos) {
			return this.palettes.get(pos.m_45588_());
		}

		public int chunkCount() {
			return this.palettes.size();
		}
	}

	/** Codec for the block-state palettes stored in the cache file. */
	/*package*/ static final Codec<PalettedContainer<BlockState>> PALETTE_CODEC =
		PalettedContainer.m_238371_(Block.f_49791_, BlockState.f_61039_, PalettedContainer.Strategy.f_188137_, Blocks.f_50016_.m_49966_());

	/** Chunks of margin around the range; the first status step runs over all of them. */
	private static final int CHUNK_PADDING = 10;
	private static final int SMALL_RADIUS = 2;
	private static final int TINY_RADIUS = 1;
	private static final int EDGE_RADIUS = 1;

	private static final Map<CacheKey, Disguise> CACHES = new ConcurrentHashMap<>();

	private record StatusStep(ChunkStatus status, int radius, boolean awaitBatch) {
	}

	/** Zones currently being built. */
	private static final Set<CacheKey> PENDING = ConcurrentHashMap.newKeySet();
	/** Pending zones invalidated while their build ran; that build's result is dropped. */
	private static final Set<CacheKey> STALE = ConcurrentHashMap.newKeySet();
	/**
	 * One thread, so builds run one at a time in submission order. As a daemon at minimum priority
	 * it never holds up JVM exit.
	 */
	private static final ExecutorService BUILD_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "EMC Camouflage terrain");
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	});

	private CamoCache() {
	}

	/**
	 * Every lookup goes through this, so the cache map, the pending set and the file name always
	 * agree on a zone's key.
	 */
	public static CacheKey keyFor(ZoneState zone) {
		return new CacheKey(zone.dimension, zone.pos.m_7949_());
	}

	public static @Nullable Disguise getDisguise(ZoneState zone) {
		return CACHES.get(keyFor(zone));
	}

	public static boolean hasDisguise(ZoneState zone) {
		return CACHES.containsKey(keyFor(zone));
	}

	/**
	 * The chunk range (min x, min z, max x, max z) covering the largest configured zone size
	 * around {@code pos}.
	 */
	public static int[] chunkRange(BlockPos pos) {
		// The range uses the largest configured zone size, not this zone's, so it depends on the
		// position alone. The shift floors for negatives too: x = -5 with radius 40 gives (-45 >>
		// 4) = -3 and (35 >> 4) = 2.
		int radius = ZoneGeometry.halfRange(CommonConfig.maxZoneSize.get());
		return new int[] {
			(pos.m_123341_() - radius) >> 4,
			(pos.m_123343_() - radius) >> 4,
			(pos.m_123341_() + radius) >> 4,
			(pos.m_123343_() + radius) >> 4
		};
	}

	/**
	 * Reads or builds the zone's Disguise on the build thread, then stores it and calls
	 * {@code afterBuild} on the server thread. Does nothing when the level is missing or the
	 * Disguise is already cached or being built.
	 */
	public static void buildAsync(MinecraftServer server, ZoneState zone, Runnable afterBuild) {
		CacheKey key = keyFor(zone);
		ServerLevel level = server.m_129880_(zone.dimension);
		// PENDING.add is checked last, so a key is marked only when the level exists and nothing
		// is cached. A repeat call while a build runs returns here.
		if (level == null || CACHES.containsKey(key) || !PENDING.add(key)) {
			return;
		}
		Path file = CamoCache.cacheFile(server, key);
		BUILD_EXECUTOR.execute(() -> {
			try {
				// A readable file wins over generating anew.
				Disguise built = CamoCache.readCache(file);
				if (built == null) {
					long started = System.currentTimeMillis();
					int[] range = CamoCache.chunkRange(key.pos());
					built = CamoCache.buildDisguise(level, range[0], range[1], range[2], range[3]);
					// If writing fails, the catch below drops the built Disguise, so the next view
					// check builds again.
					CamoCache.writeCache(file, built);
					ElsaZo.LOGGER.info("[camouflage] built the disguise for {} in {} s ({} chunks)",
						key, (System.currentTimeMillis() - started) / 1000.0, built.chunkCount());
				}
				final Disguise result = built;
				// Storing and unmarking happen in one server-thread task, so no server-thread
				// check sees the key as neither cached nor pending.
				server.execute(() -> {
					PENDING.remove(key);
					if (STALE.remove(key)) {
						CamoCache.invalidate(server, key);
						return;
					}
					CACHES.put(key, result);
					afterBuild.run();
				});
			} catch (Throwable throwable) {
				ElsaZo.LOGGER.error("[camouflage] could not build the disguise for {}", key, throwable);
				// Unmarking lets the next view check start the build again.
				server.execute(() -> {
					PENDING.remove(key);
					STALE.remove(key);
				});
			}
		});
	}

	/**
	 * Forgets the in-memory Disguise and deletes its file.
	 */
	public static void invalidate(MinecraftServer server, CacheKey key) {
		CACHES.remove(key);
		if (PENDING.contains(key)) {
			STALE.add(key);
		}
		/* The next buildAsync rebuilds and rewrites the file instead of reading this one. */
		try {
			Files.deleteIfExists(CamoCache.cacheFile(server, key));
		} catch (IOException exception) {
			ElsaZo.LOGGER.warn("[camouflage] could not delete {}", CamoCache.cacheFile(server, key), exception);
		}
	}

	/*package*/ static void store(CacheKey key, Disguise disguise) {
		CACHES.put(key, disguise);
	}

	/*package*/ static void evict(CacheKey key) {
		CACHES.remove(key);
	}

	public static void clearAll() {
		CACHES.clear();
		PENDING.clear();
		STALE.clear();
	}

	/**
	 * Runs the chunk-generation pipeline over a local {@link ChunkGrid} of proto chunks, not
	 * the live world, and keeps each chunk's block sections for the given range.
	 */
	public static Disguise buildDisguise(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
		ServerChunkCache chunkSource = level.m_7726_();
		ChunkGenerator generator = chunkSource.m_8481_();
		StructureTemplateManager structureManager = level.m_215082_();
		ThreadedLevelLightEngine lightEngine = chunkSource.m_7827_();

		Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
		// The grid is the range widened by CHUNK_PADDING on each side. A range of 0..4 gives a
		// grid of -10..14, 25 × 25 = 625 proto chunks.
		ChunkGrid grid = new ChunkGrid(
			minX - CHUNK_PADDING, minZ - CHUNK_PADDING, maxX + CHUNK_PADDING, maxZ + CHUNK_PADDING);
		for (int cz = grid.minZ; cz <= grid.maxZ; cz++) {
			for (int cx = grid.minX; cx <= grid.maxX; cx++) {
				grid.setChunk(cx, cz,
					new ProtoChunk(new ChunkPos(cx, cz), UpgradeData.f_63320_, level, biomes, null));
			}
		}

		// Completes at once with the chunk it is given, so the status steps only ever see chunks
		// of the grid.
		Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> noCache =
			chunk -> CompletableFuture.completedFuture(Either.left(chunk));
		ExecutorService background = Util.m_183991_();

		// Order matters: each status needs its neighbours already through the previous one. The
		// first step covers the whole grid, and later steps cover narrower rings around the range.
		for (StatusStep step : List.of(
				new StatusStep(ChunkStatus.f_62315_, CHUNK_PADDING, true),
				new StatusStep(ChunkStatus.f_62316_, SMALL_RADIUS, true),
				new StatusStep(ChunkStatus.f_62317_, SMALL_RADIUS, true),
				new StatusStep(ChunkStatus.f_62318_, SMALL_RADIUS, true),
				new StatusStep(ChunkStatus.f_62319_, SMALL_RADIUS, true),
				new StatusStep(ChunkStatus.f_62320_, SMALL_RADIUS, true),
				new StatusStep(ChunkStatus.f_62322_, TINY_RADIUS, false)
			)) {
			List<CompletableFuture<?>> steps = new ArrayList<>();
			for (int cz = minZ - step.radius(); cz <= maxZ + step.radius(); cz++) {
				for (int cx = minX - step.radius(); cx <= maxX + step.radius(); cx++) {
					// The neighbourhood is clamped to the grid, so chunks near the grid edge get a
					// smaller square.
					CompletableFuture<?> future = step.status().m_280308_(background, level, generator, structureManager,
						lightEngine, noCache, grid.getNearbyChunks(cx, cz, step.status().m_62488_()));
					// The last step joins each chunk before starting the next, so they finish one
					// by one in row order. The other steps submit the whole batch and wait below.
					if (step.awaitBatch()) {
						steps.add(future);
					} else {
						future.join();
					}
				}
			}
			CompletableFuture.allOf(steps.toArray(new CompletableFuture[0])).join(); // each status waits for the whole batch
		}

		// Only the requested range is kept and the padding is dropped. In the example above, 25 of
		// the 625 chunks are kept.
		Disguise disguise = new Disguise();
		for (int cz = minZ; cz <= maxZ; cz++) {
			for (int cx = minX; cx <= maxX; cx++) {
				LevelChunkSection[] sections = grid.getChunk(cx, cz).m_7103_();
				@SuppressWarnings("unchecked")
				PalettedContainer<BlockState>[] copies = new PalettedContainer[sections.length];
				for (int index = 0; index < sections.length; index++) {
					copies[index] = sections[index].m_63019_();
				}
				disguise.palettes.put(ChunkPos.m_45589_(cx, cz), copies);
			}
		}
		return disguise;
	}

	// ---- the Disguise's file: one per zone ----

	/**
	 * <world>/data/elsazo_camo/<dimension>_<x>_<y>_<z>.dat — the position is part of the
	 * name.
	 */
	/*package*/ static Path cacheFile(MinecraftServer server, CacheKey key) {
		String name = key.dimension().m_135782_().toString().replace(':', '_').replace('/', '_')
			+ "_" + key.pos().m_123341_() + "_" + key.pos().m_123342_() + "_" + key.pos().m_123343_()
			+ ".dat";
		return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("elsazo_camo").resolve(name);
	}

	/*package*/ static void writeCache(Path file, Disguise disguise) throws IOException {
		CompoundTag root = new CompoundTag();
		// readCache rejects any other format, so a change to the layout needs a new number in both
		// places.
		root.m_128405_("Format", 1);
		ListTag chunkList = new ListTag();
		for (Map.Entry<Long, PalettedContainer<BlockState>[]> entry : disguise.palettes.entrySet()) {
			CompoundTag chunkTag = new CompoundTag();
			chunkTag.m_128356_("Pos", entry.getKey());
			ListTag sectionList = new ListTag();
			for (PalettedContainer<BlockState> section : entry.getValue()) {
				// The error consumer is empty, so encode errors only surface as the exception
				// thrown here.
				sectionList.add(PALETTE_CODEC.encodeStart(NbtOps.f_128958_, section).getOrThrow(false, error -> {
				}));
			}
			chunkTag.m_128365_("Sections", sectionList);
			chunkList.add(chunkTag);
		}
		root.m_128365_("Chunks", chunkList);
		// The directory is created on the first write.
		Files.createDirectories(file.getParent());
		NbtIo.m_128944_(root, file.toFile());
	}

	/**
	 * The stored build, or {@code null} when there is none, its format differs or it cannot
	 * be read.
	 */
	/*package*/ static @Nullable Disguise readCache(Path file) {
		// A missing file is the normal case before the first build, so it is not logged.
		if (!Files.exists(file)) {
			return null;
		}
		try {
			CompoundTag root = NbtIo.m_128937_(file.toFile());
			if (root.m_128451_("Format") != 1) {
				return null;
			}
			Disguise disguise = new Disguise();
			for (Tag chunkRaw : root.m_128437_("Chunks", 10)) { // 10 = compound
				CompoundTag chunkTag = (CompoundTag) chunkRaw;
				ListTag sectionList = chunkTag.m_128437_("Sections", 10);
				@SuppressWarnings("unchecked")
				PalettedContainer<BlockState>[] sections = new PalettedContainer[sectionList.size()];
				for (int index = 0; index < sectionList.size(); index++) {
					// One bad section throws to the catch below, so a partly read Disguise is
					// never returned.
					sections[index] = PALETTE_CODEC.parse(NbtOps.f_128958_, sectionList.get(index)).getOrThrow(false, error -> {
					});
				}
				disguise.palettes.put(chunkTag.m_128454_("Pos"), sections);
			}
			return disguise;
		} catch (Exception exception) {
			/* A wrong or truncated file must not block the build — it is made anew. */
			ElsaZo.LOGGER.warn("[camouflage] {} unreadable - it will be built again", file, exception);
			return null;
		}
	}

	/**
	 * A rectangular grid of {@link ProtoChunk}s that the generation steps run over.
	 */
	private static final class ChunkGrid {
		final int minX;
		final int minZ;
		final int maxX;
		final int maxZ;
		final int width;
		final ProtoChunk[] chunks;

		/**
		 * Row-major storage: index = (z - minZ) * width + (x - minX). In a -10..14 grid, width is
		 * 25 and chunk (0, 0) sits at 10 * 25 + 10 = 260.
		 */
		ChunkGrid(int minX, int minZ, int maxX, int maxZ) {
			this.minX = minX;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxZ = maxZ;
			this.width = maxX - minX + 1;
			this.chunks = new ProtoChunk[this.width * (maxZ - minZ + 1)];
		}

		void setChunk(int x, int z, ProtoChunk chunk) {
			this.chunks[(z - this.minZ) * this.width + (x - this.minX)] = chunk;
		}

		ProtoChunk getChunk(int x, int z) {
			return this.chunks[(z - this.minZ) * this.width + (x - this.minX)];
		}

		/**
		 * The (2r+1)² square centered on (x, z) as {@code ChunkAccess}es, row-major; the radius
		 * is clamped so the square stays inside the grid.
		 */
		List<ChunkAccess> getNearbyChunks(int x, int z, int radius) {
			// Clamping shrinks the square evenly instead of shifting it. At x = minX + 1 with
			// radius 8, r becomes 1 and 9 chunks are returned.
			int r = Math.max(0, Math.min(radius, Math.min(Math.min(x - this.minX, this.maxX - x),
				Math.min(z - this.minZ, this.maxZ - z))));
			List<ChunkAccess> nearby = new ArrayList<>((2 * r + 1) * (2 * r + 1));
			for (int dz = -r; dz <= r; dz++) {
				for (int dx = -r; dx <= r; dx++) {
					nearby.add(this.getChunk(x + dx, z + dz));
				}
			}
			return nearby;
		}
	}
}
