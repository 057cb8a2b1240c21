package dev.elsazo.ultima;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.client.PlayerUuidHolder;
import dev.elsazo.data.PlayerIdentity;

import java.util.UUID;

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
 * Guards Soul Chests: only the owner may break one, and while the soul is stored in it the chest is locked for
 * breaking; an admin in cleaning mode bypasses both. On the client the owner check uses the local player's UUID.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class SoulChestProtection {

    private SoulChestProtection() {
    }

    /**
     * True only when a Soul Chest has a recorded owner who is not this player. Unowned chests and
     * admins in cleaning mode always get false.
     */
    private static boolean isOwnedByOther(Player player, Level level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof SoulChestBlock.SoulChestBlockEntity be)) {
            return false;
        }
        UUID owner = be.getOwner();
        if (owner == null || CleaningMode.isCleaningActive(player)) {
            return false;
        }
        // A server player is compared by its mod identity UUID. On the client, the local player's
        // UUID from PlayerUuidHolder is used.
        if (player instanceof ServerPlayer sp) {
            return !owner.equals(PlayerIdentity.getPlayerUuid(sp));
        }
        return !PlayerUuidHolder.isCurrentPlayer(owner);
    }

    /** True while the active soul is stored in this chest, which locks it. Server side only. */
    private static boolean isOccupiedByOther(Player player, Level level, BlockPos pos) {
        // Clients cannot read the ledger, so this always returns false there. Client-side checks
        // therefore only reflect ownership.
        if (!(player instanceof ServerPlayer sp)) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof SoulChestBlock.SoulChestBlockEntity be)) {
            return false;
        }
        UUID owner = be.getOwner();
        if (owner == null || CleaningMode.isCleaningActive(player)) {
            return false;
        }
        SoulLedger ledger = SoulLedger.load(sp.f_8924_);
        // Locked only while the soul is active, its location is CHEST, and the chest owner
        // recorded for it matches this chest's owner.
        return ledger.active && ledger.where == SoulLedger.SoulLocation.CHEST && owner.equals(ledger.chestOwner);
    }

    /**
     * HIGH priority lets the cancel happen before normal-priority break handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // The block at the position is checked first, so breaking anything else costs no block
        // entity or ledger lookup.
        if (!(event.getLevel() instanceof Level level)
                || !(level.m_8055_(event.getPos()).m_60734_() instanceof SoulChestBlock)) {
            return;
        }
        Player player = event.getPlayer();
        // Ownership is tested before occupancy, so a non-owner always gets the "not yours"
        // message.
        if (isOwnedByOther(player, level, event.getPos())) {
            event.setCanceled(true);
            player.m_5661_(
                    Component.m_237115_("message.elsazo.soul_chest.not_yours").m_130940_(ChatFormatting.DARK_RED),
                    true);
        } else if (isOccupiedByOther(player, level, event.getPos())) {
            // A stored soul locks the chest, even for its owner.
            event.setCanceled(true);
            player.m_5661_(
                    Component.m_237115_("message.elsazo.soul_chest.occupied").m_130940_(ChatFormatting.DARK_PURPLE),
                    true);
        }
    }

    // Stop non-owners from starting to mine the chest.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // No block type check is needed here, because isOwnedByOther returns false for anything
        // that is not a Soul Chest entity.
        if (isOwnedByOther(event.getEntity(), event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // The event may carry no position. Then nothing is checked.
        event.getPosition().ifPresent(pos -> {
            if (isOwnedByOther(event.getEntity(), event.getEntity().m_9236_(), pos)
                    || isOccupiedByOther(event.getEntity(), event.getEntity().m_9236_(), pos)) {
                event.setCanceled(true);
            }
        });
    }
}
