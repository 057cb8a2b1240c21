// Stand-in for Minecraft's BlockGetter: plain, written from this mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);
    /** getFluidState */
    default net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    /** getLightEmission */
    default int m_7146_(BlockPos pos) { return 0; }
    /** getMinBuildHeight */
    default int m_141937_() { return -64; }
    /** getHeight */
    default int m_141928_() { return 384; }
    /** getMaxBuildHeight */
    default int m_151558_() { return m_141937_() + m_141928_(); }
    /** getMinSection */
    default int m_151560_() { return m_141937_() >> 4; }
    /** getMaxSection */
    default int m_151561_() { return (m_151558_() - 1 >> 4) + 1; }
    /** getSectionsCount */
    default int m_151559_() { return m_151561_() - m_151560_(); }
    /** getSectionIndex */
    default int m_151564_(int y) { return m_151566_(y >> 4); }
    /** getSectionIndexFromSectionY */
    default int m_151566_(int sectionY) { return sectionY - m_151560_(); }
    /** isOutsideBuildHeight */
    default boolean m_151570_(BlockPos pos) { return m_151562_(pos.m_123342_()); }
    /** isOutsideBuildHeight */
    default boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); }
    /** clip: the stand-in world has no collision shapes, so a ray misses */
    default net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext ctx) {
        net.minecraft.world.phys.Vec3 to = ctx.m_45693_(), from = ctx.m_45702_();
        net.minecraft.world.phys.Vec3 d = from.m_82546_(to);
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
    }
}
