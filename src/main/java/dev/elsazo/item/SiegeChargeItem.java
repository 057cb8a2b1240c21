/*
 * Places a siege charge block only after the server finds a target ward in reach of the clicked
 * position that is neither under no-raid protection nor under a newbie shield. Each rejection
 * refreshes the player's menu and returns FAIL before any placement, and the missing-ward and
 * newbie cases also send a message. After a placement whose result passes m_19077_(), it ends the
 * attacker's own newbie shield, arms the new SiegeBlockEntity, plays a sound, starts a cooldown
 * and announces the fuse length in seconds.
 */
package dev.elsazo.item;

import dev.elsazo.CommonConfig;
import dev.elsazo.core.CoreActions;
import dev.elsazo.core.MenuSync;
import dev.elsazo.core.NewbieShields;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The raid item. Placing one within reach of a target ward arms a siege charge. */
public class SiegeChargeItem extends BlockItem {

    /**
     * Applied to the player's cooldowns only after a successful placement, so rejected attempts
     * cost nothing.
     */
    public static final int SIEGE_COOLDOWN_TICKS = 60; // 3 s armed-cooldown

    public SiegeChargeItem(Block block, Item.Properties props) {
        super(block, props);
    }

    @Override
    @NotNull
    public InteractionResult m_40576_(@NotNull BlockPlaceContext ctx) {
        // Clients skip every check and defer to normal block placement; the server makes the
        // decision.
        if (!(ctx.m_43723_() instanceof ServerPlayer player)) {
            return super.m_40576_(ctx);
        }
        BlockPos pos = ctx.m_8083_();
        ResourceKey<Level> dim = player.m_9236_().m_46472_();

        // Resolve the target ward in reach of the clicked position.
        ZoneState ward = WardGuard.findSiegeTarget(player.f_8924_, dim,
                pos.m_123341_() + 0.5, pos.m_123343_() + 0.5,
                PlayerIdentity.getPlayerUuid(player));
        // The failure message includes the configured siegeChargeRange value.
        if (ward == null) {
            player.m_5661_(Component.m_237110_("message.elsazo.siege.no_target_place",
                            CommonConfig.siegeChargeRange.get()), true);
            MenuSync.refreshMenu(player);
            return InteractionResult.FAIL;
        }
        // Sieges are blocked while the defender is under no-raid protection.
        if (dev.elsazo.guild.GuildManager.checkNoRaid(player, ward.ownerId)) {
            MenuSync.refreshMenu(player);
            return InteractionResult.FAIL;
        }
        long now = ZoneManager.get(player.f_8924_).now();
        // Newbie immunity: a shielded ward can't be sieged.
        if (NewbieShields.isNewbieProtecting(ward, now)) {
            // The remaining shield time is newbieUntil minus now, in ZoneManager's time units,
            // formatted for display.
            player.m_5661_(Component.m_237110_("message.elsazo.siege.new_player",
                            CoreActions.formatDuration(ward.newbieUntil - now)), true);
            MenuSync.refreshMenu(player);
            return InteractionResult.FAIL;
        }

        // All checks run before this call, so a rejected charge never places a block.
        InteractionResult result = super.m_40576_(ctx);
        if (result.m_19077_()) {
            // Raiding ends the attacker's own newbie shield.
            NewbieShields.endNewbieEarly(player.f_8924_, PlayerIdentity.getPlayerUuid(player));
            // The block entity is read back from the clicked position after placement; if it is
            // not a SiegeBlockEntity, the charge stays unarmed.
            BlockEntity be = player.m_9236_().m_7702_(ctx.m_8083_());
            if (be instanceof SiegeBlockEntity ste) {
                ste.arm(player);
            }
            player.m_9236_().m_5594_(null, ctx.m_8083_(), SoundEvents.f_12512_,
                    SoundSource.BLOCKS, 1.5f, 0.7f);
            player.m_36335_().m_41524_(this, SIEGE_COOLDOWN_TICKS);
            // Seconds are the fuse ticks divided by 20 with integer division, so a 110-tick fuse
            // is announced as 5.
            player.m_5661_(Component.m_237110_("message.elsazo.siege.armed",
                            CommonConfig.siegeChargeFuseTicks.get() / 20)
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        return result;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.siege_charge").m_130940_(ChatFormatting.GRAY));
    }
}
