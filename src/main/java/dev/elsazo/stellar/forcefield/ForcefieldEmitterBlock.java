/*
 * Block for the forcefield emitter: each placed emitter gets a ForcefieldEmitterBlockEntity, and
 * m_6402_ makes the placing ServerPlayer its owner, which in turn links the position through the
 * entity. On use, m_6227_ asks ForcefieldManager for the open directions around the emitter under
 * its owner. It then sends the player either a no-links message or a count with the direction
 * names joined by commas.
 */
package dev.elsazo.stellar.forcefield;

import java.util.List;
import java.util.stream.Collectors;

import dev.elsazo.data.PlayerIdentity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ForcefieldEmitterBlock extends BaseEntityBlock {
    public ForcefieldEmitterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        // MODEL makes the block render from its block model.
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new ForcefieldEmitterBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                        @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Ownership is set only when f_46443_ is false, the placer is a ServerPlayer and the
        // entity at pos is a ForcefieldBlockEntity; any other placer leaves the emitter without an
        // owner.
        if (!level.f_46443_ && placer instanceof ServerPlayer player
                && level.m_7702_(pos) instanceof ForcefieldBlockEntity forcefield) {
            // setOwner then calls linkToController, because the same f_46443_ check passes inside
            // it.
            forcefield.setOwner(PlayerIdentity.getPlayerUuid(player));
        }
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                              @NotNull BlockPos pos, @NotNull Player player,
                                              @NotNull InteractionHand hand,
                                              @NotNull BlockHitResult hit) {
        // With f_46443_ set the method returns SUCCESS without reading the entity.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // An unowned emitter or a non-ServerPlayer user gets no message, but the result is still
        // CONSUME.
        if (level.m_7702_(pos) instanceof ForcefieldBlockEntity forcefield
                && forcefield.getOwner() != null && player instanceof ServerPlayer sp) {
            List<Direction> open = ForcefieldManager.getOpenDirections(level, forcefield.getOwner(), pos);
            // Example: open directions NORTH and UP give the links message with count 2 and the
            // two names from m_122433_ joined by a comma and a space.
            sp.m_5661_(open.isEmpty()
                    ? Component.m_237110_("message.elsazo.forcefield.no_links",
                            20).m_130940_(ChatFormatting.GOLD)
                    : Component.m_237110_("message.elsazo.forcefield.links", open.size(),
                            open.stream().map(Direction::m_122433_)
                                    .collect(Collectors.joining(", "))).m_130940_(ChatFormatting.LIGHT_PURPLE),
                    true);
        }
        return InteractionResult.CONSUME;
    }
}
