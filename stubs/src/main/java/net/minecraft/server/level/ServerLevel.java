// Stand-in for Minecraft's ServerLevel: real behaviour, written from this mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage;
    /** This level's blocks, saved with the world: each block state by its block id and properties, each block entity through its own save. */
    private final java.io.File blocksFile;
    /**
     * Each level gets its own game rules here, unlike Minecraft, where every dimension reads the
     * rules of the server's shared level data.
     */
    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    /**
     * Forced chunks are only a set here: save never writes them and no chunk ticket keeps them
     * loaded, unlike Minecraft, which stores them in the level's saved data.
     */
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /**
     * Starts fixed at 0, 64, 0 and is not written by save, where Minecraft reads the spawn from
     * the level data.
     */
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        java.io.File root = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).toFile();
        // Unlike Minecraft, which keeps the nether and the end in DIM-1 and DIM1, every dimension
        // but the overworld goes under dimensions/namespace/path here.
        java.io.File dimDir = dimension == Level.f_46428_ ? root : new java.io.File(root, "dimensions/" + dimension.m_135782_().m_135827_() + "/" + dimension.m_135782_().m_135815_());
        this.dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(new java.io.File(dimDir, "data"));
        this.blocksFile = new java.io.File(dimDir, "blocks.dat");
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public net.minecraft.core.RegistryAccess m_9598_() { return server.registryAccess(); }
    /** getLevel */
    @Override public ServerLevel m_6018_() { return this; }
    /** getChunkSource */
    public ServerChunkCache m_7726_() { return chunkSource; }
    /** getLightEngine */
    public net.minecraft.world.level.lighting.LevelLightEngine m_5518_() { return chunkSource.m_7827_(); }
    /** findNearestMapStructure: no structures are generated in the stand-in world */
    public BlockPos m_215011_(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag, BlockPos from, int radius, boolean skipKnown) { return null; }
    /** getStructureManager: no structures are generated in the stand-in world */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() { return null; }
    /** getDataStorage */
    public net.minecraft.world.level.storage.DimensionDataStorage m_8895_() { return dataStorage; }
    /** getGameRules */
    public net.minecraft.world.level.GameRules m_46469_() { return gameRules; }
    /** getSharedSpawnPos */
    public BlockPos m_220360_() { return sharedSpawn; }
    public BlockPos getSharedSpawnPos() { return sharedSpawn; }
    /** setDefaultSpawnPos */
    public void m_8733_(BlockPos pos, float angle) { sharedSpawn = pos.m_7949_(); }
    /** setDayTime */
    public void m_8615_(long time) { dayTime = time; }
    /** getSeed */
    @Override public long m_7328_() { return 0L; }

    /** getChunk(x, z) */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int x, int z) { return chunkSource.m_7131_(x, z); }
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) { return m_6325_(x, z); }
    /** getChunkAt */
    public net.minecraft.world.level.chunk.LevelChunk m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    /** setChunkForced */
    public boolean m_8602_(int x, int z, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.m_45589_(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    public boolean setChunkForced(int x, int z, boolean forced) { return m_8602_(x, z, forced); }
    /** getForcedChunks */
    public it.unimi.dsi.fastutil.longs.LongSet m_8902_() { return forcedChunks; }
    /** isPositionEntityTicking */
    public boolean m_143340_(BlockPos pos) { return m_46749_(pos); }
    /** hasNeighborSignal: a neighbouring block gives power toward pos */
    public boolean m_276867_(BlockPos pos) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) if (hasSignal(pos.m_121945_(d), d)) return true;
        return false;
    }

    // ---- entities ----
    /** getEntity(uuid) */
    public Entity m_8791_(UUID id) {
        if (id == null) return null;
        for (Entity e : allEntities()) if (id.equals(e.m_20148_())) return e;
        return null;
    }
    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return allEntities(); }
    /** getEntities(type, filter) */
    public <T extends Entity> List<? extends T> m_143280_(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e.m_6095_() == type) {
            @SuppressWarnings("unchecked") T t = (T) e;
            if (filter.test(t)) out.add(t);
        }
        return out;
    }
    /** players */
    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    public List<ServerPlayer> players() { return m_6907_(); }
    /** getRandomPlayer */
    public ServerPlayer m_8890_() { List<ServerPlayer> ps = m_6907_(); return ps.isEmpty() ? null : ps.get(f_46441_.m_188503_(ps.size())); }
    /** addFreshEntity: fires EntityJoinLevelEvent, which may cancel it */
    @Override public boolean m_7967_(Entity e) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(e, this))) return false;
        boolean added = super.m_7967_(e);
        if (added) { e.onAddedToWorld(); chunkSource.f_8325_.addEntity(e); }
        return added;
    }
    @Override public void removeEntityFromIndex(Entity e) {
        super.removeEntityFromIndex(e);
        chunkSource.f_8325_.removeEntity(e);
    }
    /** sendBlockUpdated: the change goes out through its chunk's holder to the players that see the chunk */
    @Override public void m_7260_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState old, net.minecraft.world.level.block.state.BlockState now, int flags) {
        net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(pos);
        // The packet goes out at once through a fresh holder, while Minecraft marks the block in
        // the chunk's own holder and sends the changes together on the next chunk broadcast.
        new ChunkHolder(chunk).blockChanged(chunkSource.f_8325_.m_183262_(chunk, false), new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(pos, now));
    }
    /** addNewPlayer / addDuringTeleport */
    public void m_8834_(ServerPlayer p) { m_7967_(p); }

    // ---- effects: nothing to show ----
    /** sendParticles */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    /** sendParticles(to player) */
    public <T extends net.minecraft.core.particles.ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean overrideLimiter, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }
    /** setWeatherParameters */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {}
    /** save: writes this level's saved data and its blocks */
    public void m_8643_(Object progress, boolean flush, boolean skip) {
        dataStorage.m_78151_();
        net.minecraft.nbt.ListTag states = new net.minecraft.nbt.ListTag(), entities = new net.minecraft.nbt.ListTag();
        blocks.forEach((pos, state) -> {
            net.minecraft.nbt.CompoundTag t = net.minecraft.nbt.NbtUtils.m_129202_(state);
            t.m_128365_("Pos", net.minecraft.nbt.NbtUtils.m_129224_(pos));
            states.add(t);
        });
        for (net.minecraft.world.level.block.entity.BlockEntity be : blockEntities()) entities.add(be.m_187480_());
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128365_("Blocks", states);
        tag.m_128365_("BlockEntities", entities);
        blocksFile.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(blocksFile)) { net.minecraft.nbt.NbtIo.m_128947_(tag, out); }
        catch (java.io.IOException e) { System.err.println("Could not save the blocks of " + this + ": " + e); }
    }

    /** Loads the blocks saved with the world, as its chunks load (the host calls this on start): the block states
     *  with no block updates, then each block entity, made by its block and loaded through its own load. */
    public void loadBlocks() {
        if (!blocksFile.exists()) return;
        net.minecraft.nbt.CompoundTag tag;
        try (java.io.InputStream in = new java.io.FileInputStream(blocksFile)) { tag = net.minecraft.nbt.NbtIo.m_128939_(in); }
        catch (java.io.IOException e) { System.err.println("Could not load the blocks of " + this + ": " + e); return; }
        for (net.minecraft.nbt.Tag t : tag.m_128437_("Blocks", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            net.minecraft.world.level.block.state.BlockState state = net.minecraft.nbt.NbtUtils.readBlockState((net.minecraft.nbt.CompoundTag) t);
            if (!state.m_60795_()) blocks.put(net.minecraft.nbt.NbtUtils.m_129239_(((net.minecraft.nbt.CompoundTag) t).m_128469_("Pos")), state);
        }
        List<net.minecraft.world.level.block.entity.BlockEntity> loaded = new ArrayList<>();
        for (net.minecraft.nbt.Tag t : tag.m_128437_("BlockEntities", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            net.minecraft.nbt.CompoundTag c = (net.minecraft.nbt.CompoundTag) t;
            BlockPos pos = new BlockPos(c.m_128451_("x"), c.m_128451_("y"), c.m_128451_("z"));
            net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
            net.minecraft.world.level.block.entity.BlockEntity be = state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb ? eb.m_142194_(pos, state) : null;
            if (be == null) continue;
            be.m_142466_(c);
            m_151523_(be);
            loaded.add(be);
        }
        loaded.forEach(net.minecraft.world.level.block.entity.BlockEntity::onLoad);
    }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
    /**
     * Unlike Minecraft's tick, no weather, scheduled or random block ticks, raids or chunk ticking
     * happen here.
     */
    public void m_8793_(java.util.function.BooleanSupplier haveTime) {
        // tick: advances the clock (the day only under doDaylightCycle), ticks each entity that is not
        // removed, and each block entity whose block gives a ticker.
        gameTime++;
        if (gameRules.m_46207_(net.minecraft.world.level.GameRules.f_46140_)) dayTime++;
        for (Entity e : allEntities()) if (!e.m_213877_() && e.m_9236_() == this) e.m_8119_();
        chunkSource.f_8325_.tick();
        for (net.minecraft.world.level.block.entity.BlockEntity be : new ArrayList<>(blockEntities())) {
            if (be.m_58901_()) continue;
            net.minecraft.world.level.block.state.BlockState state = be.m_58900_();
            if (state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb) {
                @SuppressWarnings("unchecked")
                net.minecraft.world.level.block.entity.BlockEntityTicker<net.minecraft.world.level.block.entity.BlockEntity> ticker =
                    (net.minecraft.world.level.block.entity.BlockEntityTicker<net.minecraft.world.level.block.entity.BlockEntity>) eb.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<net.minecraft.world.level.block.entity.BlockEntity>) be.m_58903_());
                if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
            }
        }
    }
}
