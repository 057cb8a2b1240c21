package dev.elsazo.big;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A horizontal multiblock whose full footprint is declared in voxels (0–16) relative to the MASTER
 * cell (part 0). Every other part renders invisible, has the part's voxels relative to its own cell
 * as collision (so adjacent parts fuse into one shape), and forwards use to the master. Geometry is
 * rotated by horizontal facing automatically. Extend this, fill {@link #structureShape()}, then
 * {@link #useMaster}.
 */
public abstract class BigBlock extends HorizontalDirectionalBlock {
    /** 0 = master; otherwise {@code row*width + column}. */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 3);

    protected BigBlock(BlockBehaviour.Properties props) {
        // Pistons may not push any part, since moving one cell alone would split the footprint.
        super(props.m_60955_().m_278166_(PushReaction.BLOCK));
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(PART, 0));
    }

    /** Footprint width across the facing, in blocks. */
    public abstract int width();

    /** Footprint height, in blocks. */
    public abstract int height();

    /** Boxes in voxels relative to the MASTER cell, {@code {x1,y1,z1,x2,y2,z2}} for a NORTH face. */
    protected abstract double[][] structureShape();

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // PART only holds 0–3, so width() * height() must not exceed 4.
        b.m_61104_(f_54117_, PART);
    }

    /** Direction "across" the block for a given facing. */
    public static Direction across(Direction f) { return f.m_122428_(); }

    /** Offset of a part cell from the master, for a facing. */
    public BlockPos offset(Direction facing, int part) {
        // With width 2, part 3 gives col 1, row 1: one block across the facing and one up. Part 1
        // gives col 1, row 0.
        int col = part % width(), row = part / width();
        return BlockPos.f_121853_.m_5484_(across(facing), col).m_6630_(row);
    }

    /** The master cell of the multiblock a part belongs to. */
    public BlockPos master(BlockPos part, BlockState st) {
        BlockPos off = offset(st.m_61143_(f_54117_), st.m_61143_(PART));
        // This is the inverse of offset, so every part of one structure maps back to the same
        // master.
        return part.m_121996_(off);
    }

    public boolean isMaster(BlockState st) { return st.m_61143_(PART) == 0; }

    /** All part cells (absolute) of the multiblock whose master is at {@code master}. */
    public List<BlockPos> parts(BlockPos m, Direction facing) {
        List<BlockPos> out = new ArrayList<>();
        for (int part = 0; part < width() * height(); part++) out.add(m.m_121955_(offset(facing, part)));
        return out;
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext ctx) {
        // The facing is opposite the placer's look direction, so the front faces the placer.
        Direction facing = ctx.m_8125_().m_122424_();
        BlockPos master = ctx.m_8083_();
        Level level = ctx.m_43725_();
        // Every non-master cell must be inside the build height and replaceable; otherwise null
        // cancels the whole placement and no cell is set.
        for (int part = 1; part < width() * height(); part++) {
            BlockPos p = master.m_121955_(offset(facing, part));
            if (level.m_151570_(p) || !level.m_8055_(p).m_60629_(ctx)) return null;
        }
        return m_49966_().m_61124_(f_54117_, facing).m_61124_(PART, 0);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the master spreads the parts; a part state never places further cells.
        if (!isMaster(state)) return;
        Direction facing = state.m_61143_(f_54117_);
        // Each part keeps the master's facing and gets its own index, which master() and
        // partShape() read back.
        for (int part = 1; part < width() * height(); part++)
            level.m_7731_(pos.m_121955_(offset(facing, part)), state.m_61124_(PART, part), 3);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the cell becomes a different block; state changes within this block leave
        // the siblings alone.
        if (!newState.m_60713_(this)) {
            // Remove sibling parts that belong to this instance (matching facing + master), so
            // adjacent separate multiblocks stay intact.
            BlockPos master = master(pos, state);
            Direction facing = state.m_61143_(f_54117_);
            for (BlockPos p : parts(master, facing)) {
                BlockState s = level.m_8055_(p);
                if (!p.equals(pos) && s.m_60713_(this) && s.m_61143_(f_54117_) == facing
                        && master(p, s).equals(master))
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    /** A part turns into air when another cell of its own footprint no longer holds this block,
     *  so removing any one piece takes the rest. */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        BlockPos master = master(pos, state);
        // Only cells of this part's own footprint count, so an unrelated block next to the
        // structure leaves the part as it is.
        if (!neighborPos.equals(pos) && parts(master, state.m_61143_(f_54117_)).contains(neighborPos)
                && !neighbor.m_60713_(this))
            return Blocks.f_50016_.m_49966_();
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return isMaster(state) ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return partShape(state.m_61143_(f_54117_), state.m_61143_(PART));
    }

    /**
     * Filled lazily on the first collision query for each facing and part pair.
     */
    private final Map<Integer, VoxelShape> shapes = new ConcurrentHashMap<>();

    /** Collision for part {@code part}: the boxes that fall inside that part's own cell (voxels
     *  relative to it, 0–16), rotated by facing. A part with no boxes gets a full block. */
    protected VoxelShape partShape(Direction facing, int part) {
        // The key facing * 16 + part is unique because PART stays below 16.
        return shapes.computeIfAbsent(facing.m_122416_() * 16 + part, k -> {
            int col = part % this.width(), row = part / this.width();
            VoxelShape cube = Shapes.m_83040_();
            for (double[] r : structureShape()) {
                // Shifts boxes from master space into this part's cell and clips them to 0–16. A
                // box x −8..8 in column 1 becomes 8..24, then 8..16 after clipping.
                double x0 = Math.max(0.0, r[0] + 16 * col), x1 = Math.min(16.0, r[3] + 16 * col);
                // Rows go up, so a row's cell starts 16 voxels per row above the master. A box y
                // 0..24 in row 1 becomes −16..8, then 0..8 after clipping.
                double y0 = Math.max(0.0, r[1] - 16 * row), y1 = Math.min(16.0, r[4] - 16 * row);
                // The footprint is one block deep, so depth is only clipped, never shifted.
                double z0 = Math.max(0.0, r[2]), z1 = Math.min(16.0, r[5]);
                if (x0 >= x1 || y0 >= y1 || z0 >= z1) continue; // belongs to another part
                cube = Shapes.m_83110_(cube, rotated(x0, y0, z0, x1, y1, z1, facing));
            }
            return (cube.m_83281_() ? Shapes.m_83144_() : cube.m_83296_());
        });
    }


    /** One axis-aligned box in the part's local 0–16 space, rotated by horizontal facing. */
    private static VoxelShape rotated(double x0, double y0, double z0, double x1, double y1, double z1, Direction f) {
        // Quarter turns clockwise from NORTH; any other direction gets no turn.
        int turns = switch (f) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; };
        for (int i = 0; i < turns; i++) {
            // Rotate the horizontal (x, z) corner pair clockwise around the pivot (8, 8).
            double nx0 = 16 - z1, nx1 = 16 - z0;
            double nz0 = x0, nz1 = x1;
            // For EAST, one turn maps x 0..4, z 0..16 to x 0..16, z 0..4. Heights never change.
            x0 = nx0; x1 = nx1; z0 = nz0; z1 = nz1;
        }
        return Block.m_49796_(x0, y0, z0, x1, y1, z1);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Use on any part reaches useMaster with the master position, so subclasses handle one
        // place only.
        return useMaster(level, master(pos, state), player, hand);
    }

    /** Called when any part is used, with the position of the master (part 0). */
    protected abstract InteractionResult useMaster(Level level, BlockPos master, Player player, InteractionHand hand);
}
