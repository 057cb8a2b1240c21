/*
 * Places a block that owns a SiegeBlockEntity and, on the server only, supplies a ticker that
 * passes each tick to SiegeBlockEntity.tickSiege. The client, and any block entity type other than
 * the registered siege charge type, get no ticker.
 */
package dev.elsazo.item;

import dev.elsazo.registry.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The placed Siege Charge: holds a {@link SiegeBlockEntity}, whose fuse ticks on the server. */
public class ChargeBlock extends Block implements EntityBlock {

    public ChargeBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Each call builds a new entity for the given position and state; the block itself keeps
        // no per-placement state.
        return new SiegeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state,
                                                                  @NotNull BlockEntityType<T> type) {
        // Only the server counts the fuse down.
        if (level.f_46443_ || type != BlockEntityRegistry.siegeChargeBlockEntity.get()) {
            return null;
        }
        // The unchecked cast depends on the type check above, so only the registered siege charge
        // type ever reaches this ticker.
        return (lvl, pos, st, be) -> SiegeBlockEntity.tickSiege(lvl, pos, (SiegeBlockEntity) be);
    }
}
