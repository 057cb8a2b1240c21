// Stand-in for Minecraft's PistonBaseBlock: pushes and (sticky) pulls, written from this mod's calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class PistonBaseBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_52588_ = DirectionProperty.m_61546_("facing", direction -> true);
    public static final BooleanProperty EXTENDED = BooleanProperty.m_61465_("extended");
    private final boolean sticky;

    public PistonBaseBlock(boolean sticky, BlockBehaviour.Properties properties) {
        super(properties);
        this.sticky = sticky;
        m_49959_(m_49966_().m_61124_(f_52588_, Direction.NORTH).m_61124_(EXTENDED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52588_, EXTENDED); }

    @Override public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) { update(level, pos, state); }

    @Override public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) { update(level, pos, state); }

    /** checkIfExtend: powered from a side other than its front it extends, unpowered it retracts (a sticky one pulls). */
    private void update(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.m_61143_(f_52588_);
        boolean powered = false;
        for (Direction d : Direction.values()) powered |= d != facing && level.m_8055_(pos.m_121945_(d)).m_60734_() instanceof PoweredBlock;
        if (level.f_46443_ || powered == state.m_61143_(EXTENDED)) return;
        if (powered && !moveBlocks(level, pos, facing, true)) return;
        level.m_7731_(pos, state.m_61124_(EXTENDED, powered), 3);
        if (!powered && sticky) moveBlocks(level, pos, facing, false);
    }

    /**
     * moveBlocks: extending, the line of blocks in front (at most 12, none with a block entity) moves one step
     * forward; retracting, the block two in front moves one step back. Each becomes a moving block that lands
     * on its tick.
     */
    private boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        Direction move = extending ? direction : direction.m_122424_();
        List<BlockPos> line = new ArrayList<>();
        for (BlockPos at = pos.m_5484_(direction, extending ? 1 : 2); !level.m_8055_(at).m_60795_(); at = at.m_121945_(move)) {
            if (line.size() == 12 || level.m_7702_(at) != null) return !extending;
            line.add(at);
            if (!extending) break;
        }
        for (int i = line.size() - 1; i >= 0; i--) {
            BlockPos to = line.get(i).m_121945_(move);
            BlockState moved = level.m_8055_(line.get(i));
            level.m_7731_(to, Blocks.MOVING_PISTON.m_49966_(), 68);
            level.setBlockEntity(MovingPistonBlock.m_155881_(to, Blocks.MOVING_PISTON.m_49966_(), moved, direction, extending, false));
        }
        if (!line.isEmpty()) level.m_7731_(line.get(0), Blocks.f_50016_.m_49966_(), 82);
        return true;
    }
}
