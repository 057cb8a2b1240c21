/*
 * Checks placement of a bounty board when a server player places it, and lets every other placer
 * through. The spot must lie inside the player's own zone in that zone's dimension and within
 * EDGE_DISTANCE blocks of the zone's border. Any earlier board spot must be loaded and no longer
 * hold a board. Each rejection shows a translated message, refreshes the menu and returns FAIL.
 * Otherwise the stale spot is dropped and the parent placement runs.
 */
package dev.elsazo.bounty;

import dev.elsazo.core.MenuSync;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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

public class BountyBoardItem extends BlockItem {
    /**
     * Largest allowed gap, in blocks, between the board and the zone border.
     */
    public static final int EDGE_DISTANCE = 3;

    public BountyBoardItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public @NotNull InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
        if (context.m_43723_() instanceof ServerPlayer player) {
            BlockPos pos = context.m_8083_();
            ZoneState zone = ZoneManager.get(player.f_8924_)
                .getZone(PlayerIdentity.getPlayerUuid(player));
            if (zone == null || !zone.dimension.equals(player.m_9236_().m_46472_())
                    || !zone.isWithinZone(pos)) return rejectWith(player, "message.elsazo.bounty.outside_zone");
            // Boards may only be placed near the border of the owner's zone
            int distance = ZoneGeometry.halfRange(zone.zoneSize) - Math.max(
                Math.abs(pos.m_123341_() - zone.pos.m_123341_()), Math.abs(pos.m_123343_() - zone.pos.m_123343_()));
            if (distance > EDGE_DISTANCE) return rejectWith(player, "message.elsazo.bounty.not_edge");
            BountyData data = BountyData.get(player.f_8924_);
            BountyData.BountySpot spot = data.spotOf(PlayerIdentity.getPlayerUuid(player));
            if (spot != null) {
                ServerLevel oldLevel = player.f_8924_.m_129880_(spot.dimension());
                // The old spot only counts as free when it is loaded and no longer holds a board
                boolean occupied = !(oldLevel != null && oldLevel.m_46749_(spot.pos())
                    && !(oldLevel.m_8055_(spot.pos()).m_60734_() instanceof BountyBoardBlock));
                if (occupied) return rejectWith(player, "message.elsazo.bounty.one_board");
                // Dropping the stale spot lets the new board register its own when placed.
                data.spots.remove(PlayerIdentity.getPlayerUuid(player));
            }
        }
        return super.m_40576_(context);
    }

    /**
     * Shared rejection path for all three checks; FAIL stops the parent placement from running.
     */
    private static InteractionResult rejectWith(ServerPlayer player, String key) {
        player.m_5661_(net.minecraft.network.chat.Component.m_237115_(key), true);
        MenuSync.refreshMenu(player);
        return InteractionResult.FAIL;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.bounty_board").m_130940_(ChatFormatting.GRAY));
    }
}
