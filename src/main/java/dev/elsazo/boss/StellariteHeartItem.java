/*
 * Turns a clicked stargate block into a celestial gate on the server, moving the old block
 * entity's owner onto the new one and recording it in BossSaveData. Clicks on any other block
 * return PASS so other handling can run. With a ServerLevel and a ServerPlayer, the swap is
 * followed by stack consumption, particles, two sounds and a server-wide chat message. Both sides
 * then return m_19078_ of the level's f_46443_ flag.
 */
package dev.elsazo.boss;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Right-click a stargate to forge it into a celestial gate. The block swap
 * keeps the gate's owner.
 */
public class StellariteHeartItem extends Item {

    public StellariteHeartItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return true;
    }

    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos check = context.m_8083_();
        if (!level.m_8055_(check).m_60713_((Block) BossRegistry.stargate.get())) {
            return InteractionResult.PASS;
        }
        // On the client, or for a user that is not a ServerPlayer, the swap is skipped and only
        // the return below runs.
        if (level instanceof ServerLevel server && context.m_43723_() instanceof ServerPlayer player) {
            // Carry the previous gate's owner over to the new block.
            UUID keepOwner = level.m_7702_(check) instanceof RealmBlockEntity old
                    ? old.getOwnerId() : null;
            // The owner is read before this replacement, because afterwards the position holds the
            // new block's entity rather than the old one.
            server.m_7731_(check, BossRegistry.celestialGate.get().m_49966_(), 3);
            // setOwnerId is called even when keepOwner is null, so a stargate with no owner entity
            // becomes a forged gate with a null owner.
            if (server.m_7702_(check) instanceof RealmBlockEntity forged) {
                forged.setOwnerId(keepOwner);
            }
            // Only a gate that carried an owner is recorded in BossSaveData.
            if (keepOwner != null) {
                BossSaveData.get(server.m_7654_())
                        .track(server.m_46472_(), check, keepOwner, true);
            }
            // The stack shrinks by one unless the player's m_150110_().f_35937_ flag is set.
            if (!player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
            // Effects are centred on the middle of the block's top face: for a gate at (10, 64,
            // -3) they play from (10.5, 65.0, -2.5).
            double x = check.m_123341_() + 0.5;
            double y = check.m_123342_() + 1.0;
            double z = check.m_123343_() + 0.5;
            server.m_8767_(ParticleTypes.f_123810_, x, y, z, 80, 0.4, 0.8, 0.4, 0.15);
            server.m_8767_(ParticleTypes.f_123767_, x, y, z, 60, 0.5, 0.6, 0.5, 0.4);
            server.m_5594_(null, check, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.5F, 0.6F);
            server.m_5594_(null, check, SoundEvents.f_11860_, SoundSource.BLOCKS, 0.8F, 1.4F);
            server.m_7654_().m_6846_().m_240416_(
                    Component.m_237110_("message.elsazo.stargate.forged", new Object[]{player.m_5446_()})
                            .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.stellarite_heart").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.elsazo.stellarite_heart.use").m_130940_(ChatFormatting.GRAY));
    }
}
