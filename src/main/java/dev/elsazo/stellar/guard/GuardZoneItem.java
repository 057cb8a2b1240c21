/*
 * A block item whose placement, on the server, is refused unless the acting player owns a core
 * record in their current dimension whose zone contains the context's position. When built as a
 * barracks item, it is also refused while the player's army still records a barracks that appears
 * to exist. Each refusal sends a message key to the player, resyncs their menu and returns FAIL;
 * otherwise the parent class handles placement.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.core.MenuSync;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;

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

 public class GuardZoneItem extends BlockItem {
        /**
         * When true, the one-barracks-per-army check runs after the zone check.
         */
        private final boolean barracks;
        /**
         * Translation key for the single tooltip line, fixed at construction.
         */
        private final String tooltipKey;

        public GuardZoneItem(Block block, boolean barracks, String tooltipKey,
                             Item.Properties props) {
            super(block, props);
            this.barracks = barracks;
            this.tooltipKey = tooltipKey;
        }

        @Override
        @NotNull
        public InteractionResult m_40576_(@NotNull BlockPlaceContext ctx) {
            // Only a ServerPlayer is checked; any other actor goes straight to the parent's
            // placement.
            if (ctx.m_43723_() instanceof ServerPlayer player) {
                CoreRecord core = EmcRegistry.get(player.f_8924_)
                        .getCore(Identity.uuid(player));
                // Rejects when the player has no core, the core's dimension differs from the
                // player's current one, or the core does not contain the context's position.
                if (core == null || !core.dimension.equals(
                        player.m_9236_().m_46472_())
                        || !core.contains(ctx.m_8083_())) {
                    player.m_5661_(Component.m_237115_(
                            "message.elsazo.barracks.outside_zone"), true);
                    // The client may already show the block; resync it.
                    MenuSync.refreshMenu(player);
                    return InteractionResult.FAIL;
                }
                if (barracks) {
                    ArmyLedger.Army army = ArmyLedger.get(player.f_8924_)
                            .find(Identity.uuid(player));
                    // A record blocks placement only when both its barracks position and its
                    // dimension are set.
                    if (army != null && army.barracks != null && army.dim != null) {
                        // If the recorded dimension resolves to no level, stillThere is true, so
                        // placement is still refused.
                        ServerLevel level = player.f_8924_
                                .m_129880_(army.dim);
                        // The recorded barracks counts unless its chunk is loaded and
                        // the block there is no longer a barracks.
                        boolean stillThere = level == null
                                || !level.m_46749_(army.barracks)
                                || level.m_8055_(army.barracks).m_60734_()
                                instanceof BarracksBlock;
                        if (stillThere) {
                            player.m_5661_(Component.m_237115_(
                                    "message.elsazo.barracks.one_per_zone"),
                                    true);
                            MenuSync.refreshMenu(player);
                            return InteractionResult.FAIL;
                        }
                        // Only the position is cleared; dim stays as recorded, and the parent's
                        // placement below decides the result.
                        army.barracks = null;   // stale record; a new barracks may be placed
                    }
                }
            }
            // Reached when the actor is not a ServerPlayer or every check has passed.
            return super.m_40576_(ctx);
        }

        @Override
        public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                            @NotNull List<Component> tooltip,
                            @NotNull TooltipFlag flag) {
            // Appends one gray line; the stack, level and flag do not affect it.
            tooltip.add(Component.m_237115_(tooltipKey)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
