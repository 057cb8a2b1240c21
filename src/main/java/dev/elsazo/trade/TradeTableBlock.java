/*
 * Defines the trade table, a block two wide and one high. Using it on the server starts a trade at
 * its position unless the player is in a rift.
 */
package dev.elsazo.trade;

import dev.elsazo.big.ShapedBlock;
import dev.elsazo.ultima.rift.RiftManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The trade table. Using it starts or joins a trade at this table, unless the player is in a rift.
 */
public class TradeTableBlock extends ShapedBlock implements EntityBlock {

    /**
     * Six rows of six numbers each, given to ShapedBlock through getShapes; the x values reach
     * from -16 to 16.
     */
    private static final double[][] SHAPES = {
            { -16, 10, 0, 16, 14, 16 },
            { -15, 0, 1, -12, 10, 4 },
            { -15, 0, 12, -12, 10, 15 },
            { 12, 0, 1, 15, 10, 4 },
            { 12, 0, 12, 15, 10, 15 },
            { -0.5, 14, 1, 0.5, 25, 15 }
    };

    public TradeTableBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int getWidth() {
        return 2;
    }

    @Override
    public int getHeight() {
        return 1;
    }

    @Override
    protected double[][] getShapes() {
        return SHAPES;
    }

    @Override
    protected InteractionResult onUse(final Level level, final BlockPos pos, final Player player, final InteractionHand hand) {
        // The client only reports success; all trade logic runs on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // A player in a rift gets a grey action-bar notice and no trade, and the use is still
            // consumed.
            if (RiftManager.isInRift((Entity) serverPlayer)) {
                serverPlayer.m_5661_(
                        Component.m_237115_("message.elsazo.rift.no_abilities").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResult.CONSUME;
            }
            TradeManager.startTrade(serverPlayer, pos);
        }
        // Reached after a trade start, and also by any non-ServerPlayer on the server, which gets
        // no effect.
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull final BlockPos pos, @NotNull final BlockState state) {
        // Only the origin state gets a block entity, so the table has one entity holding both
        // offers.
        return isOrigin(state) ? new TradeTableBlockEntity(pos, state) : null;
    }
}
