package dev.elsazo.core;

import dev.elsazo.registry.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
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

/**
 * The core block. Its block entity burns the fuel and drives the zone from the server tick, and a
 * right-click opens the core menu: the owner's view for the owner, the hijack view for anyone else.
 * Breaking and explosions are refused by the server event handlers.
 */
public class CoreBlock extends BaseEntityBlock {

    public CoreBlock(Properties props) {
        super(props);
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new CoreBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level,
                                                                   @NotNull BlockState state,
                                                                   @NotNull BlockEntityType<T> type) {
        // CoreBlockEntity.tick works on the server only.
        if (level.f_46443_ || type != BlockEntityRegistry.coreBlockEntity.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> CoreBlockEntity.tick(lvl, pos, st, (CoreBlockEntity) be);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                              @NotNull BlockPos pos, @NotNull Player player,
                                              @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof CoreBlockEntity core) {
            // The payload is read back by ShieldModuleMenu.fromBuffer on the client.
            NetworkHooks.openScreen(sp, core, buf -> ShieldModuleMenu.writeData(buf, core, sp));
        }
        return InteractionResult.CONSUME;
    }
}
