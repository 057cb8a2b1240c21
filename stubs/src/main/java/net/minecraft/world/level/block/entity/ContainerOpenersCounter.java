// Stand-in for Minecraft's ContainerOpenersCounter: real behaviour, written from this mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Counts the players who have a container open and reports the first open and last close. */
public abstract class ContainerOpenersCounter {
    private int openCount;

    /** onOpen */
    protected abstract void m_142292_(Level level, BlockPos pos, BlockState state);

    /** onClose */
    protected abstract void m_142289_(Level level, BlockPos pos, BlockState state);

    /** openerCountChanged */
    protected abstract void m_142148_(Level level, BlockPos pos, BlockState state, int previous, int current);

    /** isOwnContainer */
    protected abstract boolean m_142718_(Player player);

    /** incrementOpeners */
    public void m_155452_(Player player, Level level, BlockPos pos, BlockState state) {
        int previous = openCount++;
        if (previous == 0) m_142292_(level, pos, state);
        m_142148_(level, pos, state, previous, openCount);
    }

    /** decrementOpeners */
    public void m_155468_(Player player, Level level, BlockPos pos, BlockState state) {
        if (openCount == 0) return;
        int previous = openCount--;
        if (openCount == 0) m_142289_(level, pos, state);
        m_142148_(level, pos, state, previous, openCount);
    }

    /** recheckOpeners: counts the players near the container whose open menu is this one. */
    public void m_155476_(Level level, BlockPos pos, BlockState state) {
        int count = 0;
        for (Player player : level.m_6907_()) {
            if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 25.0
                    && m_142718_(player)) count++;
        }
        int previous = openCount;
        if (previous == count) return;
        openCount = count;
        if (count > 0 && previous == 0) m_142292_(level, pos, state);
        else if (count == 0) m_142289_(level, pos, state);
        m_142148_(level, pos, state, previous, count);
    }

    /** getOpenerCount */
    public int m_155450_() {
        return openCount;
    }
}
