// Stand-in for Minecraft's Level: real behaviour, written from this mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A stand-in world: block states and block entities by position, entities by id. */
public class Level implements LevelAccessor {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation("the_end"));
    public static final ResourceKey<Level> OVERWORLD = f_46428_;

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final net.minecraft.util.RandomSource f_46441_ = net.minecraft.util.RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    /** kept column by column (x, z, then y), so a column's top is found without a look at the others */
    protected final java.util.concurrent.ConcurrentNavigableMap<BlockPos, BlockState> blocks = new java.util.concurrent.ConcurrentSkipListMap<>(
            java.util.Comparator.comparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123343_).thenComparingInt(BlockPos::m_123342_));
    /** How many times each chunk's blocks have changed (a chunk view reads its sections again after a change). */
    public final Map<net.minecraft.world.level.ChunkPos, Integer> changes = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final net.minecraft.world.damagesource.DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.damageSources = new net.minecraft.world.damagesource.DamageSources();
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean m_5776_() { return f_46443_; }
    public boolean isClientSide() { return f_46443_; }
    @Override public net.minecraft.server.MinecraftServer m_7654_() { return null; }
    @Override public net.minecraft.util.RandomSource m_213780_() { return f_46441_; }
    /**
     * registryAccess gives null in this stub, unlike Minecraft, where a level always returns its
     * registries.
     */
    @Override public net.minecraft.core.RegistryAccess m_9598_() { return null; }
    /** getChunk(x, z): the stand-in world keeps no chunks on a plain level */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int x, int z) { return null; }
    /** getChunk(x, z), under the name the mod's map camouflage mixin redirects */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) { return m_6325_(x, z); }
    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources; }
    /** getGameTime */
    public long m_46467_() { return gameTime; }
    /** getDayTime */
    public long m_46468_() { return dayTime; }
    /** getTimeOfDay: the sun's angle as a fraction of a day, 0 at noon, as the overworld computes it */
    public float m_46942_(float partialTick) { double d = net.minecraft.util.Mth.m_14185_(dayTime / 24000.0 - 0.25); double e = 0.5 - Math.cos(d * Math.PI) / 2.0; return (float) (d * 2.0 + e) / 3.0F; }
    /** isDay */
    public boolean m_46461_() { long t = dayTime % 24000L; return t < 12300L || t > 23850L; }
    /** isNight */
    public boolean m_46462_() { return !m_46461_(); }

    // ---- blocks ----
    private static BlockState air() { return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(); }

    /**
     * Any position with no stored state, even one outside the build height, reads as plain air
     * here, whereas Minecraft gives void air outside the build height.
     */
    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : air();
    }
    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }

    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** setBlock */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, UPDATE_ALL); }

    /**
     * Unlike Minecraft, this stub updates no light or heightmap and does none of the neighbour
     * shape updates that flag 16 suppresses. It also ignores flags 4 and 64, passing moving as
     * false whatever flag 64 says, and it runs onRemove and onPlace on the client side too.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos) || state == null) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(pos); else blocks.put(pos, state);
        changes.merge(new net.minecraft.world.level.ChunkPos(pos), 1, Integer::sum);
        // the old block's onRemove (a block entity block drops its block entity there), then the new one's block entity and onPlace
        old.m_60734_().m_6810_(old, this, pos, state, false);
        BlockEntity be = blockEntities.get(pos);
        if (be != null) be.m_155250_(state);
        else if (state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb) {
            be = eb.m_142194_(pos, state);
            if (be != null) { be.m_142339_(this); blockEntities.put(pos, be); be.onLoad(); }
        }
        state.m_60734_().m_6807_(state, this, pos, old, false);
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        if ((flags & UPDATE_NEIGHBORS) != 0) m_46672_(pos, state.m_60734_());
        return true;
    }

    /** setBlockEntity, under the name the mod's piston mixin redirects */
    public void setBlockEntity(BlockEntity be) { m_151523_(be); }

    /** setBlockEntity */
    public void m_151523_(BlockEntity be) {
        BlockPos pos = be.m_58899_().m_7949_();
        be.m_142339_(this);
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.m_7651_();
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    /**
     * Unlike Minecraft, the block is always replaced by air, so a waterlogged block leaves no
     * water, and moving is ignored where Minecraft would add flag 64.
     */
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, air(), UPDATE_ALL); }

    /**
     * Unlike Minecraft, no break-particle level event is played, the limit is ignored, and the
     * block becomes air rather than the fluid it held.
     */
    @Override public boolean m_7740_(BlockPos pos, boolean drop, Entity by, int limit) {
        BlockState s = m_8055_(pos);
        if (s.m_60795_()) return false;
        if (drop && this instanceof net.minecraft.server.level.ServerLevel sl) {
            for (net.minecraft.world.item.ItemStack st : net.minecraft.world.level.block.Block.m_49869_(s, sl, pos, m_7702_(pos))) net.minecraft.world.level.block.Block.m_49840_(this, pos, st);
        }
        return m_7731_(pos, air(), UPDATE_ALL);
    }

    /** sendBlockUpdated */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}
    /** blockEvent */
    public void m_7696_(BlockPos pos, net.minecraft.world.level.block.Block block, int a, int b) {}
    /** hasSignal: the block at pos gives redstone power toward dir */
    public boolean hasSignal(BlockPos pos, net.minecraft.core.Direction dir) {
        // Only the block's own weak signal counts here; Minecraft also counts power conducted into
        // a redstone-conducting block from its neighbours.
        BlockState state = m_8055_(pos);
        return state.m_60734_().m_6378_(state, this, pos, dir) > 0;
    }

    /** updateNeighborsAt: each block next to pos hears of the change */
    public void m_46672_(BlockPos pos, net.minecraft.world.level.block.Block block) {
        // Neighbours hear the change in Direction order (down, up, north, south, west, east)
        // rather than Minecraft's west, east, down, up, north, south. They hear it at once, not
        // through Minecraft's queued neighbour updater.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            m_8055_(n).m_60734_().m_6861_(m_8055_(n), this, n, block, pos, false);
        }
    }
    /** blockEntityChanged */
    public void m_151543_(BlockPos pos) {}

    /** All block entities of this level (the stand-in server ticks them). */
    public java.util.Collection<BlockEntity> blockEntities() { return blockEntities.values(); }

    /** getHeight: one above the column's highest block that the type counts, or the bottom */
    @Override public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.headMap(new BlockPos(x, Integer.MAX_VALUE, z), true).descendingMap().entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() != x || p.m_123343_() != z) break;
            if (type.m_64299_().test(e.getValue())) return p.m_123342_() + 1;
        }
        return m_141937_();
    }

    // ---- entities ----
    /** addFreshEntity */
    public boolean m_7967_(Entity e) {
        // Unlike Minecraft, this always succeeds and posts no join event: an entity with the same
        // id replaces the earlier one, and a removed entity is still added.
        e.setLevel(this);
        entities.put(e.m_19879_(), e);
        return true;
    }

    /** Drops an entity from this level's index (called when it is removed or leaves). */
    public void removeEntityFromIndex(Entity e) {
        if (entities.remove(e.m_19879_(), e)) {
            e.onRemovedFromWorld();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(e, this));
        }
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) { return entities.get(id); }

    /** All entities in this level. */
    public Iterable<Entity> allEntities() { return new ArrayList<>(entities.values()); }

    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }

    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // ---- effects: nothing to show here ----
    @Override public void m_5594_(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    /** playSound */
    public void m_6263_(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    /** playSound(entity) */
    public void m_6269_(Player except, Entity at, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    /** playLocalSound */
    public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public long getGameTime() { return m_46467_(); }
    public long getDayTime() { return m_46468_(); }
    public void playSound(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { m_6263_(except, x, y, z, sound, source, volume, pitch); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return m_46597_(pos, state); }
    public BlockEntity getBlockEntity(BlockPos pos) { return m_7702_(pos); }
    public BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) { return m_5452_(type, pos); }
    public int getMaxBuildHeight() { return m_151558_(); }
    public int getMinBuildHeight() { return m_141937_(); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return m_6249_(except, box, filter); }
    public boolean addFreshEntity(Entity e) { return m_7967_(e); }
    /** getRecipeManager */
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return m_7654_() == null ? null : m_7654_().m_129894_(); }
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    /** getWorldBorder */
    public net.minecraft.world.level.border.WorldBorder m_6857_() { return worldBorder; }
    /** dimensionType: the nether has a ceiling and no sky light */
    public net.minecraft.world.level.dimension.DimensionType m_6042_() { return new net.minecraft.world.level.dimension.DimensionType(m_46472_() != f_46429_, m_46472_() == f_46429_); }
    /** getCurrentDifficultyAt */
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) { return new net.minecraft.world.DifficultyInstance(2.0f); }
    /** addFreshEntityWithPassengers */
    public void m_47205_(Entity e) { m_7967_(e); for (Entity p : e.m_20197_()) m_7967_(p); }
}
