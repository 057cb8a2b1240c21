package dev.elsazo.core.camo;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import dev.elsazo.CommonConfig;
import dev.elsazo.ElsaZo;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.ZoneMath;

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
 * The disguise for a camouflaged zone: the zone's chunks as world generation
 * produces them, built on a background thread and cached on disk, one file per zone.
 */
public final class CamoTerrain {

    /**
     * Identifies one zone's disguise in memory and on disk. Two records with the same dimension
     * and core position share one entry and one file.
     */
    public record Key(ResourceKey<Level> dim, BlockPos core) { }

    /**
     * The disguise: for every chunk of the zone, the block states of its sections as
     * freshly generated. Plain block states only, saved as nbt.
     */
    public static final class Terrain {
        /**
         * Each chunk is stored under the long that generate and load put here. states() has to
         * derive its lookup key the same way, or every lookup misses.
         */
        final Map<Long, PalettedContainer<BlockState>[]> chunks = new HashMap<>();

        /**
         * Null for a chunk outside the zone's square.
         */
        @Nullable
        public PalettedContainer<BlockState>[] states(ChunkPos pos) {
            return chunks.get(pos.m_45588_());
        }

        public int chunkCount() {
            return chunks.size();
        }
    }

    /**
     * The same codec writes and reads the files. If it changes, old files fail to parse, load
     * returns null and the zone is rebuilt.
     */
    static final Codec<PalettedContainer<BlockState>> STATES_CODEC =
            PalettedContainer.m_238371_(Block.f_49791_, BlockState.f_61039_,
                    PalettedContainer.Strategy.f_188137_, Blocks.f_50016_.m_49966_());

    /** How far around the zone each generation step is run, in chunks. */
    private static final int STRUCTURE_RING = 10;
    /**
     * Every ring must be at most STRUCTURE_RING. The grid in generate only reaches that far, and a
     * wider ring would index outside it.
     */
    private static final int TERRAIN_RING = 2;
    private static final int FEATURE_RING = 1;

    /** Version of the disguise layout; a change means the files are rebuilt. */
    private static final int FORMAT = 1;

    /**
     * An entry is added only on the server thread, from the task that request schedules.
     */
    private static final Map<Key, Terrain> READY = new ConcurrentHashMap<>();
    /**
     * Marks a build that is queued or running, so a zone is never queued twice.
     */
    private static final Set<Key> PENDING = ConcurrentHashMap.newKeySet();
    /** Pending zones forgotten while their build ran; that build's result is dropped. */
    private static final Set<Key> STALE = ConcurrentHashMap.newKeySet();

    /** Builds run one at a time on a low-priority daemon thread. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EMC Camouflage terrain");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private CamoTerrain() {}

    public static Key key(CoreRecord c) {
        return new Key(c.dimension, c.pos.m_7949_());
    }

    @Nullable
    public static Terrain get(CoreRecord c) {
        return READY.get(key(c));
    }

    public static boolean ready(CoreRecord c) {
        return READY.containsKey(key(c));
    }

    /** The zones edges as a chunk range, inclusive. */
    public static int[] zoneChunks(BlockPos core) {
        // This uses the configured maximum size, not the zone's own, so one disguise covers every
        // size the zone can take. With h = 40 and core x = 100, the columns run from 60 >> 4 = 3
        // to 140 >> 4 = 8. The shift floors, so x = -5 gives -1.
        int h = ZoneMath.halfExtent(CommonConfig.maxZoneSize.get());
        return new int[] {
                (core.m_123341_() - h) >> 4, (core.m_123343_() - h) >> 4,
                (core.m_123341_() + h) >> 4, (core.m_123343_() + h) >> 4 };
    }

    /**
     * Makes sure the disguise for this zone exists - loaded from disk when the file is
     * readable, otherwise generated and saved. Loading and generating happen on the
     * worker thread; {@code done} runs on the server thread once the terrain is ready.
     */
    public static void request(MinecraftServer server, CoreRecord c, Runnable done) {
        Key k = key(c);
        ServerLevel level = server.m_129880_(c.dimension);
        // A missing dimension queues nothing and leaves no mark. The add is the claim: a second
        // caller gets false and returns.
        if (level == null || READY.containsKey(k) || !PENDING.add(k)) return;
        Path file = file(server, k);
        WORKER.execute(() -> {
            try {
                // Null covers a missing file, another layout and an unreadable file. All three
                // fall through to a fresh build.
                Terrain t = load(file);
                if (t == null) {
                    long t0 = System.currentTimeMillis();
                    int[] b = zoneChunks(k.core());
                    t = generate(level, b[0], b[1], b[2], b[3]);
                    save(file, t);
                    ElsaZo.LOGGER.info("[camouflage] built the disguise for {} in {} s ({} chunks)",
                            k, (System.currentTimeMillis() - t0) / 1000.0, t.chunkCount());
                }
                // This copy exists only because the lambda below needs an effectively final
                // variable.
                Terrain built = t;
                // READY is filled before the pending mark goes, in one server-thread task. A
                // refresh therefore never sees a zone as neither ready nor pending, so it cannot
                // queue a duplicate.
                server.execute(() -> {
                    PENDING.remove(k);
                    if (STALE.remove(k)) {
                        forget(server, k);
                        return;
                    }
                    READY.put(k, built);
                    done.run();
                });
            } catch (Throwable e) {
                // The mark is cleared so the next refresh that finds the zone not ready requests
                // it again.
                ElsaZo.LOGGER.error("[camouflage] could not build the disguise for {}", k, e);
                server.execute(() -> {
                    PENDING.remove(k);
                    STALE.remove(k);
                });
            }
        });
    }

    /** Throws the disguise away - its file too, so a rebuild cannot find a stale copy. */
    public static void forget(MinecraftServer server, Key k) {
        READY.remove(k);
        if (PENDING.contains(k)) {
            STALE.add(k);
        }
        try {
            Files.deleteIfExists(file(server, k));
        } catch (IOException e) {
            ElsaZo.LOGGER.warn("[camouflage] could not delete {}", file(server, k), e);
        }
    }

    static void putReady(Key k, Terrain t) {
        READY.put(k, t);
    }

    /** Forgets the in-memory disguise; the file is left alone. */
    static void drop(Key k) {
        READY.remove(k);
    }

    /** Throws every in-memory disguise and pending build mark away. */
    public static void clearMemory() {
        READY.clear();
        PENDING.clear();
        STALE.clear();
    }

    /**
     * Builds the disguise for the chunk square from {@code x0..x1} by {@code z0..z1}
     * by running the level's own generator over fresh proto chunks, status by status,
     * on a ring of chunks around the square, and keeping the sections of the square.
     */
    public static Terrain generate(ServerLevel level, int x0, int z0, int x1, int z1) {
        ServerChunkCache source = level.m_7726_();
        ChunkGenerator generator = source.m_8481_();
        StructureTemplateManager templates = level.m_215082_();
        ThreadedLevelLightEngine light = source.m_7827_();
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);

        // The grid gets the widest ring, so every chunk a step visits lies inside it.
        int border = STRUCTURE_RING;
        Grid grid = new Grid(x0 - border, z0 - border, x1 + border, z1 + border);
        for (int z = grid.z0; z <= grid.z1; z++) {
            for (int x = grid.x0; x <= grid.x1; x++) {
                // Fresh proto chunks are used, not the level's loaded chunks, so the result is the
                // terrain as generated.
                grid.put(x, z, new ProtoChunk(new ChunkPos(x, z), UpgradeData.f_63320_, level, biomes, null));
            }
        }
        // Any chunk the statuses ask to load is handed back at once as it is.
        Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> full =
                c -> CompletableFuture.completedFuture(Either.left(c));
        ExecutorService exec = Util.m_183991_();

        // Each status is run on the square plus its ring; parallel steps run all chunks
        // at once, the others one chunk after another.
        record Step(ChunkStatus status, int ring, boolean parallel) { }
        // Order matters: each status builds on the ones before it over the chunk and its
        // neighbours. Structure starts are placed over the widest ring, so ones begun outside the
        // square can still reach into it. The last step runs one chunk at a time, so no two runs
        // work on a shared neighbour at once.
        List<Step> steps = List.of(
                new Step(ChunkStatus.f_62315_, STRUCTURE_RING, true),
                new Step(ChunkStatus.f_62316_, TERRAIN_RING, true),
                new Step(ChunkStatus.f_62317_, TERRAIN_RING, true),
                new Step(ChunkStatus.f_62318_, TERRAIN_RING, true),
                new Step(ChunkStatus.f_62319_, TERRAIN_RING, true),
                new Step(ChunkStatus.f_62320_, TERRAIN_RING, true),
                new Step(ChunkStatus.f_62322_, FEATURE_RING, false));

        for (Step step : steps) {
            List<CompletableFuture<?>> running = new ArrayList<>();
            // With a square from 3 to 8 and ring 2, x runs from 1 to 10.
            for (int z = z0 - step.ring(); z <= z1 + step.ring(); z++) {
                for (int x = x0 - step.ring(); x <= x1 + step.ring(); x++) {
                    // Near the grid's edge around() shrinks the neighbourhood, so outer ring
                    // chunks see fewer neighbours.
                    CompletableFuture<?> f = step.status().m_280308_(exec, level, generator,
                            templates, light, full, grid.around(x, z, step.status().m_62488_()));
                    if (step.parallel()) running.add(f); else f.join();
                }
            }
            // For a one-at-a-time step the list is empty and this completes at once. A failed
            // chunk rethrows here, and the whole build ends in request's catch.
            CompletableFuture.allOf(running.toArray(new CompletableFuture[0])).join();
        }

        // Keep only the square's own chunks.
        Terrain t = new Terrain();
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                // Ring chunks served only as neighbours and are dropped here.
                LevelChunkSection[] secs = grid.get(x, z).m_7103_();
                @SuppressWarnings("unchecked")
                PalettedContainer<BlockState>[] states = new PalettedContainer[secs.length];
                for (int i = 0; i < secs.length; i++) states[i] = secs[i].m_63019_();
                // This key must match the one states() looks up.
                t.chunks.put(ChunkPos.m_45589_(x, z), states);
            }
        }
        return t;
    }

    /** Holds the proto chunks of the build by coordinate; {@code around} shrinks the
     *  requested square so it never reaches past the grid's edge. */
    private static final class Grid {
        final int x0, z0, x1, z1, w;
        final ProtoChunk[] chunks;
        Grid(int x0, int z0, int x1, int z1) {
            this.x0 = x0; this.z0 = z0; this.x1 = x1; this.z1 = z1;
            this.w = x1 - x0 + 1;
            this.chunks = new ProtoChunk[w * (z1 - z0 + 1)];
        }
        void put(int x, int z, ProtoChunk c) {
            // Row by row. With x0 = -7, z0 = -9 and w = 26: chunk (-7,-9) is index 0, (-6,-9) is 1
            // and (-7,-8) is 26.
            chunks[(z - z0) * w + (x - x0)] = c;
        }
        ProtoChunk get(int x, int z) {
            return chunks[(z - z0) * w + (x - x0)];
        }
        List<ChunkAccess> around(int x, int z, int range) {
            // The radius is cut to the distance to the nearest grid edge and never falls below 0.
            // A chunk at x0 + 1 asking for 8 gets r = 1, a 3 by 3 list.
            int r = Math.max(0, Math.min(range, Math.min(
                    Math.min(x - x0, x1 - x), Math.min(z - z0, z1 - z))));
            // The list holds rows of increasing z, each with increasing x. The centre chunk sits
            // at index r * (2r + 1) + r.
            List<ChunkAccess> out = new ArrayList<>((2 * r + 1) * (2 * r + 1));
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++)
                    out.add(get(x + dx, z + dz));
            return out;
        }
    }

    // --- files ----------------------------------------------------------------

    static Path file(MinecraftServer server, Key k) {
        // One file per zone, named after its dimension and core position.
        String name = k.dim().m_135782_().toString().replace(':', '_').replace('/', '_')
                + "_" + k.core().m_123341_() + "_" + k.core().m_123342_() + "_" + k.core().m_123343_() + ".dat";
        // ':' and '/' are replaced so a dimension id cannot form subfolders. The y keeps two cores
        // at the same x and z apart. CamoTracker.onStarted deletes any other file in this folder.
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve("elsazo_camo").resolve(name);
    }

    static void save(Path file, Terrain t) throws IOException {
        CompoundTag root = new CompoundTag();
        // The layout number goes first, so load can reject other layouts before parsing anything.
        root.m_128405_("Format", FORMAT);
        ListTag list = new ListTag();
        for (var e : t.chunks.entrySet()) {
            CompoundTag c = new CompoundTag();
            // The map key is stored as it is, so load restores the identical key.
            c.m_128356_("Pos", e.getKey());
            ListTag secs = new ListTag();
            // An encode error throws out of save and into request's catch, and no file is written.
            for (var s : e.getValue()) secs.add(STATES_CODEC.encodeStart(NbtOps.f_128958_, s)
                    .getOrThrow(false, err -> {}));
            c.m_128365_("Sections", secs);
            list.add(c);
        }
        root.m_128365_("Chunks", list);
        // The folder does not exist until the first disguise of a world is saved.
        Files.createDirectories(file.getParent());
        NbtIo.m_128944_(root, file.toFile());
    }

    @Nullable
    static Terrain load(Path file) {
        // A missing file is the normal first case, so it is not logged.
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.m_128937_(file.toFile());
            if (root.m_128451_("Format") != FORMAT) return null; // an older layout - rebuild
            Terrain t = new Terrain();
            for (Tag t0 : root.m_128437_("Chunks", 10)) {
                CompoundTag c = (CompoundTag) t0;
                ListTag secs = c.m_128437_("Sections", 10);
                @SuppressWarnings("unchecked")
                PalettedContainer<BlockState>[] states = new PalettedContainer[secs.size()];
                for (int i = 0; i < secs.size(); i++)
                    states[i] = STATES_CODEC.parse(NbtOps.f_128958_, secs.get(i))
                            .getOrThrow(false, err -> {});
                t.chunks.put(c.m_128454_("Pos"), states);
            }
            return t;
        } catch (Exception e) {
            // A corrupt or truncated file is simply rebuilt rather than trusted.
            ElsaZo.LOGGER.warn("[camouflage] {} unreadable - it will be built again", file, e);
            return null;
        }
    }
}
