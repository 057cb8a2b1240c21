// Stand-in for Minecraft's PistonMovingBlockEntity: a block on its way, landing after two ticks, written from this mod's calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
    private BlockState movedState;
    private Direction direction;
    private boolean extending;
    private boolean isSourcePiston;
    private float progress;

    public PistonMovingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState, BlockState movedState,
                                   Direction direction, boolean extending, boolean isSourcePiston) {
        super(type, pos, blockState);
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
        this.isSourcePiston = isSourcePiston;
    }

    /** isExtending */
    public boolean m_60387_() {
        return extending;
    }

    /** getDirection */
    public Direction m_60392_() {
        return direction;
    }

    /** isSourcePiston */
    public boolean m_60397_() {
        return isSourcePiston;
    }

    /** getMovementDirection */
    public Direction m_60399_() {
        return extending ? direction : direction.m_122424_();
    }

    /** getMovedState */
    public BlockState m_60400_() {
        return movedState;
    }

    /** tick: after two ticks the moved block lands where the moving block stands. */
    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity blockEntity) {
        blockEntity.progress += 0.5F;
        if (blockEntity.progress < 1.0F) return;
        level.m_46747_(pos);
        if (level.m_8055_(pos).m_60734_() == net.minecraft.world.level.block.Blocks.MOVING_PISTON) level.m_7731_(pos, blockEntity.movedState, 84);
    }
}
