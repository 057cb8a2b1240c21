/*
 * Defines a tiered block backed by a DrillerBlockEntity. It creates that entity and returns a
 * ticker that drives DrillerBlockEntity.tick only when the level flag is unset. On use it opens
 * the entity's menu. When the block is replaced by a non-stellar block, it notifies PowerZoneStore
 * and drops the entity's contents.
 */
package dev.elsazo.stellar;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import dev.elsazo.power.PowerZoneStore;
import dev.elsazo.registry.BlockEntityRegistry;

public class StellarBlock extends BaseEntityBlock {
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BASIC = 1;
    public static final int LEVEL_ADVANCED = 2;
    /**
     * Set once in the constructor without range checks; the threshold methods compare against 1
     * and 2 directly, so any tier above 2 also counts as advanced.
     */
    private final int tier;

    public StellarBlock(int tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public int getTier() {
        return this.tier;
    }

    public boolean isAtLeastBasic() {
        return this.tier >= 1;
    }

    public boolean isAtLeastAdvanced() {
        return this.tier >= 2;
    }

    @NotNull
    public RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new DrillerBlockEntity(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // A ticker is returned only when the level flag is unset and the requested type is the
        // registered driller type. The cast inside relies on that type check.
        if (!level.f_46443_ && type == BlockEntityRegistry.drillerBlockEntity.get()) {
            return (tlevel, tpos, tstate, blockEntity) -> DrillerBlockEntity.tick(tlevel, tpos, tstate, (DrillerBlockEntity) blockEntity);
        }
        return null;
    }

    @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult result) {
        // On the flagged side the click counts as handled without doing anything; the menu opens
        // only where a ServerPlayer and a driller entity are both present.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof DrillerBlockEntity dbe) {
            // The extra data is written as the position first, then a default DrillerConfig, so
            // whatever reads this buffer for the menu must read them in that order.
            NetworkHooks.openScreen(sp, dbe, buf -> {
                buf.m_130064_(pos);
                DrillerMenu.DrillerConfig.createDefault().write(buf);
            });
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState oldState, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean isMoving) {
        // Unregister this position from the power grid unless replaced by another stellar block
        if (!(newState.m_60734_() instanceof StellarBlock) && level instanceof ServerLevel server) {
            // Reached only when the new block is not a StellarBlock, so swapping one tier for
            // another leaves the PowerZoneStore record alone.
            PowerZoneStore.of(server.m_7654_()).track(level.m_46472_(), pos);
        }
        // Contents drop only when the block itself changes and the new block is not a
        // StellarBlock; state-only changes and swaps between stellar tiers do not drop items.
        if (!oldState.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof DrillerBlockEntity dbe
                && !(newState.m_60734_() instanceof StellarBlock)) {
            dbe.dropContents(level, pos);
        }
        // The superclass call comes last, so the driller entity can still be looked up and emptied
        // above.
        super.m_6810_(oldState, level, pos, newState, isMoving);
    }
}
