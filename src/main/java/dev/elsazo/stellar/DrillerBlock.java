/*
 * Defines a machine block with three tiers, each of which creates a DrillerBlockEntity and ticks
 * it on the server through DrillerBlockEntity.serverTick. Using the block on the server opens the
 * entity's menu and sends the block position followed by the config-derived DrillerMenu.Numbers.
 * When the block is replaced by something that is not a driller, its zone claim is released
 * through ZoneLimits and the entity's contents are dropped before the superclass cleans up.
 */
package dev.elsazo.stellar;

import dev.elsazo.power.ZoneLimits;
import dev.elsazo.registry.ModBlockEntities;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Driller block in stellarite, celestium and astral tiers. */
public class DrillerBlock extends BaseEntityBlock {

    /**
     * The tiers are ordered integers, so the tier checks below can compare with >= instead of
     * testing equality.
     */
    public static final int STELLARITE = 0;
    public static final int CELESTIUM = 1;
    public static final int ASTRAL = 2;

    private final int tier;

    public DrillerBlock(int tier, Properties props) {
        super(props);
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    /**
     * An astral driller (2) counts as both celestium and astral, and a stellarite one (0) counts
     * as neither.
     */
    public boolean isCelestium() {
        return tier >= CELESTIUM;
    }

    public boolean isAstral() {
        return tier >= ASTRAL;
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new DrillerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level,
                                                                   @NotNull BlockState state,
                                                                   @NotNull BlockEntityType<T> type) {
        // No ticker is given on the client or for any other block entity type.
        if (level.f_46443_ || type != ModBlockEntities.DRILLER.get()) {
            return null;
        }
        // The cast holds because the type was checked against DRILLER above.
        return (lvl, pos, st, be) -> DrillerBlockEntity.serverTick(lvl, pos, st, (DrillerBlockEntity) be);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                              @NotNull BlockPos pos, @NotNull Player player,
                                              @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client only reports success; the menu itself is opened by the server branch.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp
                && level.m_7702_(pos) instanceof DrillerBlockEntity be) {
            // The position is written first, then the numbers, so whatever reads this buffer must
            // read them in that order.
            NetworkHooks.openScreen(sp, be, buf -> {
                buf.m_130064_(pos);
                DrillerMenu.Numbers.fromConfig().write(buf);
            });
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean moved) {
        // Release the zone claim once the block is replaced by something that is not a driller.
        if (!(newState.m_60734_() instanceof DrillerBlock)
                && level instanceof ServerLevel lvl) {
            // Replacing one driller with another, for example on a tier change, keeps the zone
            // claim.
            ZoneLimits.get(lvl.m_7654_()).forget(level.m_46472_(), pos);
        }
        // Contents are dropped only when the block really changes and the new block is not a
        // driller.
        if (!state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof DrillerBlockEntity be
                && !(newState.m_60734_() instanceof DrillerBlock)) {
            // Drop the contents only when the driller is really removed.
            be.dropContents(level, pos);
        }
        // The superclass call comes last, so the block entity can still be reached while its
        // contents are dropped.
        super.m_6810_(state, level, pos, newState, moved);
    }
}
