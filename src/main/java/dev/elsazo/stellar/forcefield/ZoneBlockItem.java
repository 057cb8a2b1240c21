/*
 * Gates where zone parts may be placed. On the server, the target position must lie in a zone
 * whose owner is the placing player, and controller items are also refused once the owner's ledger
 * already records five controllers. A refusal shows an action-bar message and fails the use. An
 * accepted placement falls through to normal block placement. Tooltips gain a configured number of
 * gray lines.
 */
package dev.elsazo.stellar.forcefield;

import dev.elsazo.core.MenuSync;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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

/**
 * Placement rules for core-zone parts (emitters, controllers): only inside one of your own
 * zones, and at most five controllers per owner. Denials force a client resync.
 */
public class ZoneBlockItem extends BlockItem {

    private final boolean controller;
    private final String tooltipKey;
    private final int tooltipLines;

    public ZoneBlockItem(Block block, boolean controller, String tooltipKey, int tooltipLines, Item.Properties props) {
        super(block, props);
        this.controller = controller;
        this.tooltipKey = tooltipKey;
        this.tooltipLines = tooltipLines;
    }

    @Override
    public @NotNull InteractionResult m_40576_(@NotNull BlockPlaceContext ctx) {
        // Only server-side placements by a player are checked; on the client, or with no player,
        // placement goes straight to the normal path.
        if (ctx.m_43723_() instanceof ServerPlayer player) {
            CoreRecord hit = EmcRegistry.get(player.f_8924_)
                .zoneContaining(player.m_9236_().m_46472_(), ctx.m_8083_());
            // No zone at the position and a zone held by someone else both deny.
            if (hit == null || !hit.owner.equals(Identity.uuid(player))) {
                player.m_5661_(Component.m_237115_("message.elsazo.forcefield.outside_zone"), true);
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
            // The count comes from the owner's ledger entry, so a sixth controller is refused;
            // non-controller items skip this check.
            if (controller && ForcefieldService.controllerCount(player.f_8924_, hit.owner) >= 5) {
                player.m_5661_(Component.m_237110_(
                    "message.elsazo.forcefield.max_controllers", 5), true);
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
        }
        return super.m_40576_(ctx);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Keys run from tooltipKey.1 to tooltipKey.tooltipLines. For example, key "a" with 2 lines
        // adds "a.1" and "a.2", and zero lines adds nothing.
        for (int i = 1; i <= tooltipLines; i++) {
            tooltip.add(Component.m_237115_(tooltipKey + "." + i).m_130940_(ChatFormatting.GRAY));
        }
    }
}
