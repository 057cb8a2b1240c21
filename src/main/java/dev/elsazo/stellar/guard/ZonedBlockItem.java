/*
 * Wraps vanilla block placement in server-side checks: ZoneManager finds the player's zone by
 * PlayerIdentity's UUID, and zoned items also check the army's recorded barracks. Each refusal
 * shows a translated message, calls MenuSync.refreshMenu and returns FAIL. A context whose player
 * is not a ServerPlayer skips every check and goes straight to the superclass.
 */
package dev.elsazo.stellar.guard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import dev.elsazo.core.MenuSync;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

/**
 * Block item that can only be placed inside the player's own zone. When zoned, only
 * one barracks is allowed; a recorded barracks whose block is gone is forgotten.
 */
public class ZonedBlockItem extends BlockItem {
    /**
     * Only gates the one-barracks check; the zone check runs for every instance.
     */
    private final boolean zoned;
    private final String tooltipKey;

    public ZonedBlockItem(Block block, boolean zoned, String tooltipKey, Item.Properties properties) {
        super(block, properties);
        this.zoned = zoned;
        this.tooltipKey = tooltipKey;
    }

    @Override
    @NotNull
    public InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
        if (context.m_43723_() instanceof ServerPlayer player) {
            ZoneState zone = ZoneManager.get(player.f_8924_).getZone(PlayerIdentity.getPlayerUuid(player));
            // Refuses when the player has no zone, is in a dimension other than the zone's, or
            // targets a position outside the zone.
            if (zone == null || !zone.dimension.equals(player.m_9236_().m_46472_()) || !zone.isWithinZone(context.m_8083_())) {
                player.m_5661_(Component.m_237115_("message.elsazo.barracks.outside_zone"), true);
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
            if (zoned) {
                ArmyData.Army army = ArmyData.get(player.f_8924_).find(PlayerIdentity.getPlayerUuid(player));
                // A record missing its barracks position or its dimension does not block
                // placement.
                if (army != null && army.barracks != null && army.dimension != null) {
                    ServerLevel level = player.f_8924_.m_129880_(army.dimension);
                    // The record is dropped only when the level exists, m_46749_ holds for the
                    // position and the block there is not a BarracksBlock. A missing level or a
                    // false m_46749_ keeps the record and refuses the placement.
                    if ((level != null && level.m_46749_(army.barracks))
                            && !(level.m_8055_(army.barracks).m_60734_() instanceof BarracksBlock)) {
                        // Cleared before the superclass runs, so it stays cleared even if that
                        // placement then fails; nothing here records the new barracks.
                        army.barracks = null;
                    } else {
                        player.m_5661_(Component.m_237115_("message.elsazo.barracks.one_per_zone"), true);
                        MenuSync.refreshMenu(player);
                        return InteractionResult.FAIL;
                    }
                }
            }
        }
        return super.m_40576_(context);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> list, @NotNull TooltipFlag flag) {
        // Adds only one grey line for the key and does not call the superclass method.
        list.add(Component.m_237115_(tooltipKey).m_130940_(ChatFormatting.GRAY));
    }
}
