/*
 * Keeps jail glass alive through a repeating scheduled-tick loop: placement starts it, and each
 * callback either schedules the next check or removes the block.
 */
package dev.elsazo.stellar.guard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * Glass that stays only while it belongs to a jail; it rechecks itself on a
 * scheduled tick and removes itself otherwise.
 */
public class JailGlassBlock extends AbstractGlassBlock {
    /**
     * Ticks between checks; at the standard 20 ticks per second this is five seconds.
     */
    private static final int TICK_DELAY = 100;

    public JailGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6807_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // Starts the loop only when the level flag is false; nothing else schedules the first
        // check.
        if (!level.f_46443_) level.m_186460_(pos, this, TICK_DELAY);
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource source) {
        if (GuardJail.isJailBlock(level, pos)) {
            // Each check must schedule the next one, because a scheduled tick fires only once.
            level.m_186460_(pos, this, TICK_DELAY);
        } else {
            level.m_7471_(pos, false);
        }
    }
}
