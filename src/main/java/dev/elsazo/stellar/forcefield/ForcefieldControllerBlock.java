/*
 * Connects the forcefield controller block to its block entity and menu. Placing it on the server
 * records the placing player as owner, and right-clicking opens the controller menu for that owner
 * or for anyone while it has no owner. The ticker is returned only on the server and drives
 * ForcefieldControllerBlockEntity.serverTick each tick. When the block is replaced by another
 * block, the controller's input slot is dropped and its saved-data entry is removed before the
 * block entity goes away.
 */
package dev.elsazo.stellar.forcefield;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.PlayerIdentity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

public class ForcefieldControllerBlock extends BaseEntityBlock {
    public ForcefieldControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * BaseEntityBlock renders as invisible by default, so returning MODEL is what makes the
     * block's baked model appear.
     */
    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new ForcefieldControllerBlockEntity(pos, state);
    }

    /**
     * A ticker exists only on the server and only for the controller's block entity type, so the
     * client never ticks controllers. The cast holds because the type was compared just before it.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state,
                                                                  @NotNull BlockEntityType<T> type) {
        return !level.f_46443_ && type == ModRegistry.CONTROLLER_BLOCK_ENTITY_TYPE.get()
                ? (lvl, pos, st, be) -> ForcefieldControllerBlockEntity.serverTick(lvl, pos, st,
                    (ForcefieldControllerBlockEntity) be)
                : null;
    }

    /** The player who places a controller becomes its owner. */
    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                        @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a server-side player placer sets an owner; a block placed by anything else stays
        // ownerless until something else assigns one.
        if (!level.f_46443_ && placer instanceof ServerPlayer player
                && level.m_7702_(pos) instanceof ForcefieldBlockEntity controller) {
            controller.setOwner(PlayerIdentity.getPlayerUuid(player));
        }
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                              @NotNull Player player, @NotNull InteractionHand hand,
                                              @NotNull BlockHitResult hit) {
        // The client just reports success so the hand swings; the server decides whether the menu
        // opens.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof ForcefieldControllerBlockEntity controller) {
            // An unowned controller opens for anyone, while an owned one opens only for the player
            // whose PlayerIdentity UUID matches the owner.
            if (controller.getOwner() != null
                    && !controller.getOwner().equals(PlayerIdentity.getPlayerUuid(serverPlayer))) {
                MessageThrottle.sendError(serverPlayer, Component.m_237115_("message.elsazo.forcefield.not_owner"));
                return InteractionResult.CONSUME;
            }
            // The position written to the buffer is the first thing createClientMenu reads back
            // when it builds the client-side menu.
            NetworkHooks.openScreen(serverPlayer, controller, buf -> buf.m_130064_(pos));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean moved) {
        // Contents are handled only when the block itself changes, so a state-only update keeps
        // the inventory. This runs before super because the super call removes the block entity.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof ForcefieldControllerBlockEntity controller) {
            controller.dropContents(level);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
