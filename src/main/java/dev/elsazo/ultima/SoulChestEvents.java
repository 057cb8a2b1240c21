package dev.elsazo.ultima;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.data.Identity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Protecting the chest: everyone who is not the chest's owner may neither break
 * it nor begin breaking it. Players in cleaning mode are exempt.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class SoulChestEvents {
    private SoulChestEvents() { }

    /** Is this break forbidden to this player? Works on both sides — the owner
     *  is known on the client through the block entity sync. */
    private static boolean foreign(Player player, Level level, BlockPos pos) {
        // Anything but a Soul Chest, and an unowned chest, gets no protection.
        if (!(level.m_7702_(pos) instanceof SoulChestBlock.ChestEntity be) || be.owner() == null) return false;
        if (CleaningMode.isCleaningActive(player)) return false;
        if (player instanceof ServerPlayer sp) return !be.owner().equals(Identity.uuid(sp));
        // On the client the owner is compared with the local identity, so cancelling the
        // left-click matches the server's decision.
        return !dev.elsazo.client.ClientIdentity.is(be.owner());
    }

    /** A chest that currently HOLDS the Ultima may not be broken, not even by its owner. */
    private static boolean holdingUltima(Player player, Level level, BlockPos pos) {
        // This is server-only. On the client it is always false, so client-side mining is stopped
        // only for foreign chests.
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!(level.m_7702_(pos) instanceof SoulChestBlock.ChestEntity be) || be.owner() == null) return false;
        if (CleaningMode.isCleaningActive(player)) return false;
        UltimaState us = UltimaState.get(sp.f_8924_);
        // It matches by owner, not position, so while the Ultima sits in a chest, every chest
        // owned by that player is unbreakable.
        return us.exists && us.where == UltimaState.Where.CHEST && be.owner().equals(us.chestOwner);
    }

    /** Server-side break prevention. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        // This checks the block at the position, not the block entity, before any ownership test.
        if (!(level.m_8055_(event.getPos()).m_60734_() instanceof SoulChestBlock)) return;
        Player player = event.getPlayer();
        if (foreign(player, level, event.getPos())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.elsazo.soul_chest.not_yours")
                    .m_130940_(ChatFormatting.DARK_RED), true);
        } else if (holdingUltima(player, level, event.getPos())) {
            // the Ultima is stored inside
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.elsazo.soul_chest.occupied")
                    .m_130940_(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /** Cancels a left-click on a foreign chest. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (foreign(event.getEntity(), event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** A canceled break speed event keeps a protected chest from being mined at all. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // A break speed query without a position has nothing to protect.
        event.getPosition().ifPresent(pos -> {
            if (foreign(event.getEntity(), event.getEntity().m_9236_(), pos)
                    || holdingUltima(event.getEntity(), event.getEntity().m_9236_(), pos)) {
                event.setCanceled(true);
            }
        });
    }
}
