// Stand-in for Minecraft's PistonBaseBlock: extends when powered and retracts when not (a sticky one pulling the block back), moving the blocks in front; otherwise plain.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.PistonEvent;

public class PistonBaseBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_52588_ = DirectionProperty.m_61546_("facing", direction -> true);
    public static final BooleanProperty EXTENDED = BooleanProperty.m_61465_("extended");

    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, BlockBehaviour.Properties properties) {
        super(properties);
        this.isSticky = sticky;
        m_49959_(m_49966_().m_61124_(f_52588_, Direction.NORTH).m_61124_(EXTENDED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52588_, EXTENDED);
    }

    /** onPlace: a piston placed checks its power */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        if (!old.m_60713_(this)) checkIfExtend(level, pos, state);
    }

    /** neighborChanged */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        checkIfExtend(level, pos, state);
    }

    /** checkIfExtend: powered from a side other than its front it extends, unpowered it retracts; the block event runs at once. */
    private void checkIfExtend(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.m_61143_(f_52588_);
        boolean powered = false;
        for (Direction d : Direction.values()) powered |= d != facing && level.hasSignal(pos.m_121945_(d), d);
        if (level.f_46443_ || powered == state.m_61143_(EXTENDED)) return;
        if (m_8133_(state, level, pos, powered ? 0 : 1, facing.m_122411_())) level.m_7731_(pos, state.m_61124_(EXTENDED, powered), 67);
    }

    /** triggerEvent (the block event a powered or unpowered piston gets): 0 extends, 1 retracts, a sticky one pulling; Forge's PistonEvent.Pre may cancel. */
    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        Direction direction = state.m_61143_(f_52588_);
        if (MinecraftForge.EVENT_BUS.post(new PistonEvent.Pre(level, pos, direction, id == 0 ? PistonEvent.PistonMoveType.EXTEND : PistonEvent.PistonMoveType.RETRACT))) return false;
        if (id == 0) return moveBlocks(level, pos, direction, true);
        if (isSticky) moveBlocks(level, pos, direction, false);
        return true;
    }

    /** moveBlocks: what breaks drops, each resolved block becomes a moving block one step on, the cells left are cleared (no head is modelled). */
    private boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, direction, extending);
        if (!resolver.m_60422_()) return false;
        Direction move = extending ? direction : direction.m_122424_();
        List<BlockPos> push = resolver.m_60436_();
        List<BlockState> moved = new ArrayList<>();
        for (BlockPos p : push) moved.add(level.m_8055_(p));
        for (BlockPos p : resolver.m_60437_()) {
            Block.m_49950_(level.m_8055_(p), level, p);
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
        }
        Set<BlockPos> left = new HashSet<>(push);
        BlockState moving = Blocks.MOVING_PISTON.m_49966_();
        for (int i = push.size() - 1; i >= 0; i--) {
            BlockPos to = push.get(i).m_121945_(move);
            left.remove(to);
            level.m_7731_(to, moving, 68);
            level.setBlockEntity(MovingPistonBlock.m_155881_(to, moving, moved.get(i), direction, extending, false));
        }
        for (BlockPos p : left) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 82);
        return true;
    }
}
