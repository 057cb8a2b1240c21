// Stand-in for Minecraft's PistonMovingBlockEntity: a moved block that lands, shaped by its neighbours, once its progress is through; otherwise plain.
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

    /**
     * tick: the block travels half a block a tick, then lands, shaped by its new neighbours. One that
     * cannot stay there (a carpet over air) is set (84: moving, known shape, no redraw) and then broken.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity blockEntity) {
        if (blockEntity.progress < 1f) {
            blockEntity.progress += 0.5f;
            return;
        }
        level.m_46747_(pos);
        if (!level.m_8055_(pos).m_60713_(net.minecraft.world.level.block.Blocks.MOVING_PISTON)) return;
        BlockState landed = blockEntity.movedState;
        for (Direction d : Direction.values()) {
            landed = landed.m_60734_().m_7417_(landed, d, level.m_8055_(pos.m_121945_(d)), level, pos, pos.m_121945_(d));
        }
        if (landed.m_60795_()) {
            level.m_7731_(pos, blockEntity.movedState, 84);
            level.m_46961_(pos, true);
        } else {
            level.m_7731_(pos, landed, 67);
        }
    }
}
