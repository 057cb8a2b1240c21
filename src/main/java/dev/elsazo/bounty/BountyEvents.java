/*
 * Hooks bounty logic into server events. Each server tick end advances bounties. A player death
 * hands the bounty to a killer taken from the damage source or, failing that, from m_21232_.
 * Break, left-click and break-speed events are cancelled when isProtected finds the board owned by
 * someone else. isProtected resolves any board cell to its origin cell, where the block entity
 * lives, and lets owners, unowned boards and cleaning mode through.
 */
package dev.elsazo.bounty;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.client.PlayerUuidHolder;
import dev.elsazo.data.PlayerIdentity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class BountyEvents {
    private BountyEvents() { }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) BountyManager.tickBounties(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority plus the cancel check means a death another handler cancelled pays no
        // bounty.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer victim)) return;
        ServerPlayer killer = null;
        // killer stays null when neither source is a server player, and collectBounty still
        // receives that null.
        if (event.getSource().m_7639_() instanceof ServerPlayer directKiller) killer = directKiller;
        else if (victim.m_21232_() instanceof ServerPlayer credited) killer = credited;
        BountyManager.collectBounty(victim.f_8924_, victim, killer);
    }

    // True when the player may not break the board at pos because someone else owns it
    private static boolean isProtected(Player player, Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // For a non-board block pos is used as is, the entity check below fails, and the result is
        // false.
        BlockPos anchor = state.m_60734_() instanceof BountyBoardBlock board ? board.getOrigin(pos, state) : pos;
        if (!(level.m_7702_(anchor) instanceof BountyBoardBlock.BountyBoardBlockEntity board)) return false;
        if (board.getOwner() == null || CleaningMode.isCleaningActive(player)) return false;
        // The server compares against PlayerIdentity's id and the client asks PlayerUuidHolder, so
        // client-side left clicks and break speed follow the same ownership rule.
        return player instanceof ServerPlayer serverPlayer
            ? !board.getOwner().equals(PlayerIdentity.getPlayerUuid(serverPlayer))
            : !PlayerUuidHolder.isCurrentPlayer(board.getOwner());
    }

    /**
     * HIGH priority cancels before normal-priority handlers see the break; the message reuses the
     * barracks not_owner key.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level)
                || !isProtected(event.getPlayer(), level, event.getPos())) return;
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_(Component.m_237115_("message.elsazo.barracks.not_owner"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (isProtected(event.getEntity(), event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Events without a position are ignored; cancelling stops mining progress on a protected
        // board.
        event.getPosition().ifPresent(pos -> {
            if (isProtected(event.getEntity(), event.getEntity().m_9236_(), pos)) event.setCanceled(true);
        });
    }
}
