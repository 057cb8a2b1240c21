/*
 * Gates placement of a field block item. For a server-side player it refuses placement unless the
 * target position lies in a zone owned by that player and, for capped items, the owner holds fewer
 * than five controllers; otherwise it hands the context to BlockItem. It also appends a run of
 * numbered gray tooltip lines below the inherited tooltip.
 */
package dev.elsazo.stellar.forcefield;

import dev.elsazo.core.MenuSync;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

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

/** Block item that refuses placement outside the owner's zone or past the cap. */
public class ForcefieldBlockItem extends BlockItem {
    /**
     * When true, placement is capped at five, counted by ForcefieldManager.getBlockCount from the
     * saved controller list rather than from the live block registry.
     */
    private final boolean limited;
    private final String tooltipKey;
    /**
     * Number of numbered tooltip lines to append; zero or a negative value adds none.
     */
    private final int tooltipLines;

    public ForcefieldBlockItem(Block block, boolean limited, String tooltipKey, int tooltipLines, Item.Properties properties) {
        super(block, properties);
        this.limited = limited;
        this.tooltipKey = tooltipKey;
        this.tooltipLines = tooltipLines;
    }

    @Override
    public @NotNull InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
        // Only server players are checked; any other placer, or none, falls straight through to
        // the superclass.
        if (context.m_43723_() instanceof ServerPlayer player) {
            ZoneState zone = ZoneManager.get(player.f_8924_)
                    .getZoneAt(player.m_9236_().m_46472_(), context.m_8083_());
            // A null zone and a zone owned by someone else both fail, and each refusal calls
            // MenuSync.refreshMenu before returning FAIL.
            if (zone == null || !zone.ownerId.equals(PlayerIdentity.getPlayerUuid(player))) {
                player.m_5661_(Component.m_237115_("message.elsazo.forcefield.outside_zone"), true);
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
            // The owner is the player at this point, so the cap counts the player's own
            // controllers: with five recorded, a sixth is refused.
            if (limited && ForcefieldManager.getBlockCount(player.f_8924_, zone.ownerId) >= 5) {
                player.m_5661_(Component.m_237110_("message.elsazo.forcefield.max_controllers", new Object[]{5}), true);
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
        }
        return super.m_40576_(context);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Keys run from tooltipKey.1 to tooltipKey.N, so key "x" with 2 lines gives "x.1" and
        // "x.2".
        for (int line = 1; line <= tooltipLines; line++) {
            tooltip.add(Component.m_237115_(tooltipKey + "." + line).m_130940_(ChatFormatting.GRAY));
        }
    }
}
