/*
 * A tiered chest block that faces one of four horizontal directions and is backed by a
 * ChestBlockEntity. It faces its placer when placed, keeps its facing under rotation and
 * mirroring, and is drawn by its block entity rather than as a block model. A ticker runs on the
 * client only, a random tick makes the entity recheck who has it open, and block events are passed
 * on to the entity. On the server, right-clicking opens ChestMenu, after a ward permission check
 * for this tier when the chest has an owner.
 */
package dev.elsazo.chest;

import dev.elsazo.core.WardGuard;
import dev.elsazo.data.ChestTier;
import dev.elsazo.registry.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A personal chest block, one per tier. */
public class ChestBlock extends Block implements EntityBlock {
    /**
     * The horizontal facing, limited to north, south, east and west.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /** Block shape, slightly smaller than a full block. */
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 14, 15);

    /**
     * Fixed for each block instance and passed to the ward check when the chest is used.
     */
    private final ChestTier tier;

    public ChestBlock(ChestTier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
        // North is the default until placement picks a facing.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.@NotNull Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // The opposite of the placer's facing direction, so the front of the chest faces the
        // player.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    @NotNull
    public BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    @NotNull
    public BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror applies to the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    @NotNull
    public VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                              @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    public ChestTier getTier() {
        return tier;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    @Override
    @NotNull
    public RenderShape m_7514_(@NotNull BlockState state) {
        // Skips the normal block model so that the block entity's renderer draws the chest.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level,
                                                                  @NotNull BlockState state,
                                                                  @NotNull BlockEntityType<T> type) {
        // Returns a ticker only on the client and for the matching entity type; null means the
        // block entity does not tick on the server.
        if (level.f_46443_ && type == BlockEntityRegistry.chestBlockEntity.get()) {
            return (l, p, s, be) -> ChestBlockEntity.tick(l, p, s, (ChestBlockEntity) be);
        }
        return null;
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level,
                          @NotNull BlockPos pos, @NotNull RandomSource random) {
        // Periodic recheck of the players who have this chest open.
        if (level.m_7702_(pos) instanceof ChestBlockEntity be) {
            // Runs on the server only when the game gives this block a random tick.
            be.recheckOpeners();
        }
    }

    @Override
    public boolean m_8133_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                           int eventId, int eventParam) {
        super.m_8133_(state, level, pos, eventId, eventParam);
        BlockEntity be = level.m_7702_(pos);
        // True only if a block entity exists here and it handles the event.
        return be != null && be.m_7531_(eventId, eventParam);
    }

    @Override
    @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                     @NotNull BlockPos pos, @NotNull Player player,
                                     @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        if (level.f_46443_) {
            // The client only reports success; opening the chest and the permission check happen
            // on the server.
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof ChestBlockEntity be && player instanceof ServerPlayer sp) {
            // Chests with an owner are guarded by the ward permission check for this tier.
            if (be.getOwnerId() != null
                    && !WardGuard.canUsePermission(sp, be.getOwnerId(), tier, pos)) {
                sp.m_5661_(Component.m_237115_("message.elsazo.ward.blocked"), true);
                return InteractionResult.FAIL;
            }
            ChestMenu.openFor(sp, be, 0, false);
        }
        // Also returned when the block entity is missing or not a chest entity, so the click is
        // used up without opening anything.
        return InteractionResult.CONSUME;
    }
}
