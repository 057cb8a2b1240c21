/*
 * When used on a block whose block entity is a barracks, the item hands the stack and the using
 * server player to BarracksBlockEntity.useCelestiumHeart; on any other block it passes. It also
 * adds five translated tooltip lines and answers true from m_5812_ for every stack.
 */
package dev.elsazo.boss;

import java.util.List;

import dev.elsazo.stellar.guard.BarracksBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Celestium heart item; used on a barracks block entity. */
public class CelestiumHeartItem extends Item {

    public CelestiumHeartItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return true;
    }

    /**
     * onItemUseFirst runs before the clicked block's own use handling, so returning PASS for
     * non-barracks blocks leaves their normal use untouched.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        if (!(level.m_7702_(context.m_8083_()) instanceof BarracksBlockEntity barracks)) {
            return InteractionResult.PASS;
        }
        // The barracks call happens only when f_46443_ is false and the user is a ServerPlayer;
        // that same flag is passed to m_19078_ to pick the result on either side.
        if (!level.f_46443_ && context.m_43723_() instanceof ServerPlayer player) {
            barracks.useCelestiumHeart(player, stack);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> list, @NotNull TooltipFlag flag) {
        list.add(Component.m_237115_("tooltip.elsazo.celestium_heart").m_130940_(ChatFormatting.LIGHT_PURPLE));
        list.add(Component.m_237115_("tooltip.elsazo.celestium_heart.pick").m_130940_(ChatFormatting.GRAY));
        list.add(Component.m_237115_("tooltip.elsazo.celestium_heart.ward").m_130940_(ChatFormatting.GOLD));
        list.add(Component.m_237115_("tooltip.elsazo.celestium_heart.multitool").m_130940_(ChatFormatting.AQUA));
        list.add(Component.m_237115_("tooltip.elsazo.celestium_heart.trinity").m_130940_(ChatFormatting.DARK_PURPLE));
    }
}
