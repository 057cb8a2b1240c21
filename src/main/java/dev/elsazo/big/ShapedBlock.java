/*
 * Places, shapes and removes a horizontal structure spanning getWidth() by getHeight() blocks,
 * where each block stores its facing and a PART index. m_5573_ checks that every non-origin
 * position can take a part, and m_6402_ then fills those positions from the origin. getOffset and
 * getOrigin map between a part index and its position, so m_6810_, m_7417_ and m_6227_ can find
 * the whole structure from any part. getShape clips the subclass's boxes to each part, rotates
 * them to the facing and caches the result.
 */
package dev.elsazo.big;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for horizontal multi-block structures. Every placed block holds a PART value (0..width*height-1).
 * Part 0 is the origin and the only part rendered as a model; all other parts are invisible, keep
 * their own slice of the structure's shape and forward interaction to the origin.
 */
public abstract class ShapedBlock extends HorizontalDirectionalBlock {
    /**
     * PART admits only 0 to 3, so a subclass needs getWidth() * getHeight() of 4 or less for every
     * part index to be storable.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 3);

    protected ShapedBlock(BlockBehaviour.Properties properties) {
        // Push reaction BLOCK is applied for every subclass, and the default state starts facing
        // NORTH at PART 0.
        super(properties.m_60955_().m_278166_(PushReaction.BLOCK));
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(PART, 0));
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Boxes in units of 1/16 block for the unrotated (north) orientation, relative to the origin block;
     * each double[6] is minX, minY, minZ, maxX, maxY, maxZ.
     */
    protected abstract double[][] getShapes();

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{f_54117_, PART});
    }

    /** Horizontal direction along which the parts are laid out for the given facing. */
    public static Direction opposite(Direction direction) {
        return direction.m_122428_();
    }

    /**
     * Parts are laid out row by row: dx = part % width steps along opposite(direction), and dy =
     * part / width steps up. For width 2, part 3 gives dx 1 and dy 1.
     */
    public BlockPos getOffset(Direction direction, int part) {
        int dx = part % getWidth();
        int dy = part / getWidth();
        return BlockPos.f_121853_.m_5484_(opposite(direction), dx).m_6630_(dy);
    }

    /**
     * Every part of one structure must yield the same origin here, because m_6810_, m_7417_ and
     * m_6227_ depend on it.
     */
    public BlockPos getOrigin(BlockPos pos, BlockState state) {
        return pos.m_121996_(getOffset(state.m_61143_(f_54117_), state.m_61143_(PART)));
    }

    public boolean isOrigin(BlockState state) {
        return state.m_61143_(PART) == 0;
    }

    /**
     * Includes the origin itself at index 0, with the positions in part order.
     */
    public List<BlockPos> getPositions(BlockPos origin, Direction direction) {
        List<BlockPos> positions = new ArrayList<>();
        for (int i = 0; i < getWidth() * getHeight(); i++) {
            positions.add(origin.m_121955_(getOffset(direction, i)));
        }
        return positions;
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        // Facing is taken from m_8125_().m_122424_() of the context; the loop starts at 1 because
        // part 0 is the clicked position.
        Direction direction = context.m_8125_().m_122424_();
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        for (int i = 1; i < getWidth() * getHeight(); i++) {
            BlockPos other = pos.m_121955_(getOffset(direction, i));
            // Any part position that fails either check rejects the placement with null, so
            // placement goes ahead only when every part position passes.
            if (level.m_151570_(other) || !level.m_8055_(other).m_60629_(context)) {
                return null;
            }
        }
        return this.m_49966_().m_61124_(f_54117_, direction).m_61124_(PART, 0);
    }

    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the origin state writes the remaining parts, each with its own PART index and the
        // same facing.
        if (!isOrigin(state)) {
            return;
        }
        Direction direction = state.m_61143_(f_54117_);
        for (int i = 1; i < getWidth() * getHeight(); i++) {
            level.m_7731_(pos.m_121955_(getOffset(direction, i)), state.m_61124_(PART, i), 3);
        }
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean moving) {
        // Runs only when the position ends up holding something other than this block, so a state
        // change within this block leaves the structure alone.
        if (!newState.m_60713_(this)) {
            BlockPos origin = getOrigin(pos, state);
            Direction direction = state.m_61143_(f_54117_);
            for (BlockPos other : getPositions(origin, direction)) {
                BlockState otherState = level.m_8055_(other);
                // Clears a position only if it holds this block with the same facing and resolves
                // to the same origin, so an adjacent separate structure of this block is kept.
                // Positions already cleared fail the m_60713_ check if removal reaches them again.
                if (!other.equals(pos) && otherState.m_60713_(this) && otherState.m_61143_(f_54117_) == direction && getOrigin(other, otherState).equals(origin)) {
                    level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public @NotNull BlockState m_7417_(@NotNull BlockState state, @NotNull Direction direction, @NotNull BlockState neighbor, @NotNull LevelAccessor level, @NotNull BlockPos pos, @NotNull BlockPos neighborPos) {
        BlockPos origin = getOrigin(pos, state);
        // Unlike m_6810_, this only checks that the changed neighbour is one of this structure's
        // positions and is no longer this block. When both hold, this part becomes
        // Blocks.f_50016_'s default state.
        if (!neighborPos.equals(pos) && getPositions(origin, state.m_61143_(f_54117_)).contains(neighborPos) && !neighbor.m_60713_(this)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        // Only part 0 gets a model; the other parts draw nothing but still return their slice from
        // m_5940_.
        return isOrigin(state) ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return getShape(state.m_61143_(f_54117_), state.m_61143_(PART));
    }

    /**
     * Keyed by direction.m_122416_() * 16 + part. Because part stays below 16, each distinct pair
     * of m_122416_ and part gets its own entry. Cached values assume getShapes() returns the same
     * boxes on every call.
     */
    private final Map<Integer, VoxelShape> shapeCache = new java.util.concurrent.ConcurrentHashMap<>();

    /** Shape of one part: the structure's boxes clipped to that block and rotated to the facing, cached per facing and part. */
    protected VoxelShape getShape(Direction direction, int part) {
        return shapeCache.computeIfAbsent(direction.m_122416_() * 16 + part, p -> {
            int dx = part % getWidth();
            int dy = part / getWidth();
            VoxelShape shape = Shapes.m_83040_();
            for (double[] b : getShapes()) {
                // X is shifted by +16 per column and Y by -16 per row before clipping to the
                // block. A box with X -16..8 gives 0..8 for dx 0 and 0..16 for dx 1; a box with Y
                // 4..28 gives 0..12 for dy 1.
                double minX = Math.max(0.0, b[0] + 16 * dx), maxX = Math.min(16.0, b[3] + 16 * dx);
                double minY = Math.max(0.0, b[1] - 16 * dy), maxY = Math.min(16.0, b[4] - 16 * dy);
                // Z is only clipped, since dx and dy do not shift anything along Z here.
                double minZ = Math.max(0.0, b[2]), maxZ = Math.min(16.0, b[5]);
                // Boxes that miss this part clip to zero or negative size and are skipped.
                if (minX >= maxX || minY >= maxY || minZ >= maxZ) continue;
                shape = Shapes.m_83110_(shape, rotateBox(minX, minY, minZ, maxX, maxY, maxZ, direction));
            }
            // When no box reaches this part, m_83281_ holds and Shapes.m_83144_() is used instead
            // of the empty union.
            return shape.m_83281_() ? Shapes.m_83144_() : shape.m_83296_();
        });
    }

    private static VoxelShape rotateBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Direction direction) {
        // Counts quarter turns from the north frame; any other direction is left unrotated.
        int steps = switch (direction) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        // Each turn maps X to 16 minus Z and Z to the old X. For example, a north box with X 0..4
        // and Z 0..16 becomes X 0..16 and Z 0..4 after one turn, while Y is left as it is.
        for (int i = 0; i < steps; i++) {
            // 90deg clockwise around Y (north -> east), carrying x/z coordinates with the box
            double newMinX = 16.0 - maxZ, newMaxX = 16.0 - minZ;
            minZ = minX; maxZ = maxX;
            minX = newMinX; maxX = newMaxX;
        }
        return Block.m_49796_(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // Every part passes the same origin to onUse, so a subclass handles interaction once per
        // structure.
        return onUse(level, getOrigin(pos, state), player, hand);
    }

    protected abstract InteractionResult onUse(Level level, BlockPos origin, Player player, InteractionHand hand);
}
