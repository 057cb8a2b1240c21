/*
 * Placeable vault block with a horizontal facing, a slightly inset shape and an attached
 * VaultBlockEntity that draws and animates it. On the server, right-clicking hands the player to
 * StorageHandler.openChest, and replacing it with a different block unregisters the owner's chest.
 * Block events are forwarded to the block entity so clients can animate the lid. The ChestType
 * given at construction picks the ambient particles and is exposed to other code.
 */
package dev.elsazo.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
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

public class VaultBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Box in 1/16-block units: one pixel in from each side and two pixels short of full height, 14
     * by 14 by 14.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1.0, 0.0, 1.0, 15.0, 14.0, 15.0);
    private final ChestType type;

    public VaultBlock(ChestType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        // Every state starts facing north until placement sets the real facing.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public ChestType getVaultType() {
        return this.type;
    }

    @Override
    protected void m_7926_(StateDefinition.@NotNull Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // Facing is the opposite of the placer's horizontal look direction, so the front points
        // back at the player; a player looking east places a west-facing vault.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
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
    public VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter getter, @NotNull BlockPos pos,
            @NotNull CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new VaultBlockEntity(pos, state);
    }

    @Override
    @NotNull
    public RenderShape m_7514_(@NotNull BlockState state) {
        // The animated entity-block render shape leaves drawing to the block entity's renderer,
        // which lets the lid move.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state,
            @NotNull BlockEntityType<T> type) {
        // Only the client ticks, and only for the vault block entity type; that tick just advances
        // the lid animation, so the server side gets no ticker.
        if (level.f_46443_ && type == StorageRegistration.chestBlockEntity.get()) {
            return (tickLevel, pos, tickState, entity) -> ((VaultBlockEntity) entity).tick();
        }
        return null;
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
            @NotNull RandomSource source) {
        // Scheduled tick that lets the opener counter recount which players still have a menu
        // pointing at this vault.
        if (level.m_7702_(pos) instanceof VaultBlockEntity blockEntity) {
            blockEntity.recheckOpeners();
        }
    }

    @Override
    public boolean m_8133_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, int id, int value) {
        // The base call runs first; the returned value reports whether the block entity accepted
        // the event, which for id 1 drives the lid.
        super.m_8133_(state, level, pos, id, value);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity != null && blockEntity.m_7531_(id, value);
    }

    @Override
    @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult result) {
        // The client returns SUCCESS without opening anything. The server opens the vault only
        // when both a vault block entity and a server player are present, and returns CONSUME in
        // every case.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof VaultBlockEntity blockEntity && player instanceof ServerPlayer serverPlayer) {
            StorageHandler.openChest(serverPlayer, blockEntity);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull BlockState newState, boolean moved) {
        // Runs only when the block becomes a different block, so state changes of the same vault
        // are ignored, and only on the server. The owner is read here, before super removes the
        // block entity.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            if (level.m_7702_(pos) instanceof VaultBlockEntity blockEntity && blockEntity.getOwner() != null) {
                StorageHandler.unregisterChest(serverLevel, pos, blockEntity.getOwner(), this.type);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull RandomSource source) {
        boolean celestium = this.type == ChestType.CELESTIUM;
        // Particles spawn on one call in two for celestium and on one call in four otherwise.
        if (source.m_188503_(celestium ? 2 : 4) != 0) {
            return;
        }
        // Positions stay within 0.15..0.85 of the block on x and z and between 0.9 and 1.2 above
        // its base, just over the 14-pixel top.
        double x = pos.m_123341_() + 0.15 + source.m_188500_() * 0.7;
        double y = pos.m_123342_() + 0.9 + source.m_188500_() * 0.3;
        double z = pos.m_123343_() + 0.15 + source.m_188500_() * 0.7;
        level.m_7106_(celestium ? ParticleTypes.f_123771_ : ParticleTypes.f_123810_, x, y, z,
                0.0, celestium ? 0.0 : 0.01, 0.0);
        // Celestium adds, on about one in twelve of its spawns, a second particle 0.6 higher that
        // drifts downward.
        if (celestium && source.m_188503_(12) == 0) {
            level.m_7106_(ParticleTypes.f_123810_, x, y + 0.6, z, 0.0, -0.04, 0.0);
        }
    }
}
