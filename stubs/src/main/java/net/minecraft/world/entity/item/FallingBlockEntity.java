// Stand-in for Minecraft's FallingBlockEntity: falls and lands as its block, written from this mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block falling as an entity. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** fall: the block at pos becomes a falling entity */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(null, level);
        entity.blockState = state;
        entity.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    /** tick: falls under gravity; on the first solid block below, it lands there as its block. A removed one does nothing. */
    @Override public void m_8119_() {
        if (m_213877_()) return;
        double vy = m_20184_().f_82480_ - 0.04;
        BlockPos at = m_20183_();
        int to = (int) Math.floor(m_20186_() + vy);
        while (at.m_123342_() > to && m_9236_().m_8055_(at.m_7495_()).m_60795_()) at = at.m_7495_();
        if (!m_9236_().m_8055_(at.m_7495_()).m_60795_()) {
            m_9236_().m_7731_(at, blockState, 3);
            m_146870_();
        } else if (at.m_123342_() < m_9236_().m_141937_()) {
            m_146870_();
        } else {
            m_6034_(m_20185_(), m_20186_() + vy, m_20189_());
            m_20256_(new net.minecraft.world.phys.Vec3(0, vy, 0));
        }
    }
}
