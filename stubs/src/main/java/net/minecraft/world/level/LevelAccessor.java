// Stand-in for Minecraft's LevelAccessor: real behaviour, written from this mod's calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * For noCollision, Minecraft checks block shapes and the world border, but this stub counts only
 * other entities' boxes, and the entity-only form is always true. Every chunk counts as present,
 * and particles, level events and scheduled ticks do nothing rather than showing or queuing
 * anything.
 */
public interface LevelAccessor extends BlockGetter {
    /** setBlock */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    /** removeBlock */
    boolean m_7471_(BlockPos pos, boolean moving);
    /** destroyBlock */
    default boolean m_46961_(BlockPos pos, boolean drop) { return m_7740_(pos, drop, null, 512); }
    /** destroyBlock */
    default boolean m_46953_(BlockPos pos, boolean drop, Entity by) { return m_7740_(pos, drop, by, 512); }
    /** destroyBlock */
    boolean m_7740_(BlockPos pos, boolean drop, Entity by, int limit);
    /** isClientSide */
    boolean m_5776_();
    /** getServer */
    net.minecraft.server.MinecraftServer m_7654_();
    /** getRandom */
    net.minecraft.util.RandomSource m_213780_();
    /** registryAccess */
    net.minecraft.core.RegistryAccess m_9598_();
    /** isLoaded */
    default boolean m_46749_(BlockPos pos) { return !m_151570_(pos); }
    /** hasChunk */
    default boolean m_7232_(int x, int z) { return true; }
    /** hasChunkAt */
    default boolean m_46805_(BlockPos pos) { return m_46749_(pos); }
    /** isEmptyBlock */
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    /** getHeight(types, x, z) */
    int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);
    /** getHeightmapPos */
    default BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_()); }
    /** getEntities(except, box, filter) */
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);
    /** getEntitiesOfClass */
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);
    /** getEntitiesOfClass */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    /** getEntities(except, box) */
    default List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> true); }
    /** players */
    List<? extends net.minecraft.world.entity.player.Player> m_6907_();
    /** getPlayerByUUID */
    default net.minecraft.world.entity.player.Player m_46003_(java.util.UUID id) {
        for (net.minecraft.world.entity.player.Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    /** getNearestPlayer */
    default net.minecraft.world.entity.player.Player m_45930_(Entity e, double range) { return m_5788_(e.m_20185_(), e.m_20186_(), e.m_20189_(), range, false); }
    /** getNearestPlayer */
    default net.minecraft.world.entity.player.Player m_5788_(double x, double y, double z, double range, boolean creativeToo) {
        net.minecraft.world.entity.player.Player best = null;
        double bestD = Double.MAX_VALUE;
        for (net.minecraft.world.entity.player.Player p : m_6907_()) {
            if (!creativeToo && (p.m_5833_() || p.m_7500_())) continue;
            double d = p.m_20275_(x, y, z);
            if ((range < 0 || d < range * range) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
    /** noCollision */
    default boolean m_45786_(Entity e) { return true; }
    /** playSound */
    void m_5594_(net.minecraft.world.entity.player.Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch);
    /** addParticle */
    default void m_7106_(net.minecraft.core.particles.ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    /** levelEvent */
    default void m_46796_(int type, BlockPos pos, int data) {}
    /** scheduleTick */
    default void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {}
    /** blockUpdated */
    default void m_6289_(BlockPos pos, net.minecraft.world.level.block.Block block) {}
    /** noCollision(box): the stand-in world has no collision shapes, so only other entities' boxes block */
    default boolean m_45772_(AABB box) { return m_6249_(null, box, e -> e.m_5829_()).isEmpty(); }
    /** noCollision(entity, box): as above, the entity's own box aside */
    default boolean m_45756_(Entity entity, AABB box) { return m_6249_(entity, box, e -> e.m_5829_()).isEmpty(); }
}
