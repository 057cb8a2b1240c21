// Stand-in for Minecraft's BlockGetter: the build height, a block's fluid, and clip walking the blocks along the ray; otherwise plain.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Build heights are fixed at -64 to 320 and light emission is 0 here; Minecraft takes heights from
 * the level and light from the block state.
 */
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
    /** clip: walks the blocks the ray passes through, from its start; the first with a collision shape (a full cube) is hit, else it misses */
    default net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext ctx) {
        // The context's block and fluid modes are ignored, and fluids are never hit. Any cell with
        // a non-empty collision shape counts as hit where the ray enters the cell, whereas
        // Minecraft clips against the block's actual shape.
        net.minecraft.world.phys.Vec3 to = ctx.m_45693_(), from = ctx.m_45702_();
        net.minecraft.world.phys.Vec3 d = from.m_82546_(to);
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, v = {-d.f_82479_, -d.f_82480_, -d.f_82481_};
        int[] at = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            at[i] = (int) Math.floor(o[i]);
            step[i] = v[i] > 0 ? 1 : -1;
            delta[i] = v[i] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(v[i]);
            next[i] = v[i] == 0 ? Double.POSITIVE_INFINITY : (v[i] > 0 ? at[i] + 1 - o[i] : o[i] - at[i]) * delta[i];
        }
        double t = 0;
        net.minecraft.core.Direction face = net.minecraft.core.Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_);
        while (true) {
            BlockPos pos = new BlockPos(at[0], at[1], at[2]);
            if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) {
                return new net.minecraft.world.phys.BlockHitResult(from.m_82520_(v[0] * t, v[1] * t, v[2] * t), face, pos, false);
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[axis];
            if (t > 1) break;
            at[axis] += step[axis];
            next[axis] += delta[axis];
            face = net.minecraft.core.Direction.m_122372_(axis == 0 ? -step[0] : 0, axis == 1 ? -step[1] : 0, axis == 2 ? -step[2] : 0);
        }
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
    }
}
