/*
 * Defines the barracks block, which ties a placed block entity to its owner's army record. When a
 * server player places it, the block entity's owner is set and that player's Army in ArmyData gets
 * the dimension, position, Celestium flag and display name. Using it opens the block entity's menu
 * for the owner only, and replacing it with another block drops the block entity's contents.
 * Ticking runs only on the server and is handed to BarracksBlockEntity.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.data.PlayerIdentity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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

public class BarracksBlock extends BaseEntityBlock {
    /**
     * Fixed per registered block; copied to Army.celestium on placement, where it picks a capacity
     * of 100 or 20.
     */
    private final boolean celestium;

    public BarracksBlock(boolean celestium, BlockBehaviour.Properties properties) {
        super(properties);
        this.celestium = celestium;
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        // Renders through the normal block model; BaseEntityBlock otherwise defaults to an
        // invisible shape.
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new BarracksBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level,
                                                                            @NotNull BlockState state,
                                                                            @NotNull BlockEntityType<T> type) {
        // No ticker on the client or for another block entity type, so the cast below only ever
        // receives barracks entities.
        if (level.f_46443_ || type != GuardRegistry.barracksBlockEntity.get()) {
            return null;
        }
        return (lvl, worldPosition, blockState, entity) ->
                BarracksBlockEntity.tick(lvl, worldPosition, blockState, (BarracksBlockEntity) entity);
    }

    /** Claims the barracks for the placer and registers the Army. */
    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                        @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a server player placing on a server level claims the barracks; any other placer
        // leaves it unowned and the army untouched.
        if (!(placer instanceof ServerPlayer player) || !(level instanceof ServerLevel server)) return;
        if (!(level.m_7702_(pos) instanceof BarracksBlockEntity be)) return;

        be.setOwner(PlayerIdentity.getPlayerUuid(player));
        ArmyData data = ArmyData.get(server.m_7654_());
        ArmyData.Army army = data.getOrCreate(PlayerIdentity.getPlayerUuid(player));
        army.dimension = level.m_46472_();
        // Stores an immutable position so later changes to a reused mutable position cannot move
        // the recorded barracks.
        army.barracks = pos.m_7949_();
        army.celestium = celestium;
        army.ownerName = PlayerIdentity.displayName(server.m_7654_(), PlayerIdentity.getPlayerUuid(player));
        // Cap guards to this barracks' capacity.
        army.guards = Math.min(army.guards, army.capacity());
        // Marks the saved data changed so the edits above are written; the clamp just above turns,
        // for example, 60 guards into 20 for a normal barracks and leaves them at 60 for a
        // Celestium one.
        data.m_77762_();
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                              @NotNull BlockPos pos, @NotNull Player player,
                                              @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client reports success without acting; the server side does the ownership check and
        // opens the screen.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.m_7702_(pos) instanceof BarracksBlockEntity be)) {
            return InteractionResult.CONSUME;
        }
        if (!be.isOwner(serverPlayer)) {
            // The true flag shows the message on the action bar instead of in chat.
            serverPlayer.m_5661_(Component.m_237115_("message.elsazo.barracks.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // Writes the block position into the open-screen data so the client can find the same
        // block entity for its menu.
        NetworkHooks.openScreen(serverPlayer, be, buf -> buf.m_130064_(pos));
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean isMoving) {
        // Drops contents only when the block itself changes, not on a state change of the same
        // block, and before super removes the block entity.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof BarracksBlockEntity be) {
            be.dropContents(level);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
