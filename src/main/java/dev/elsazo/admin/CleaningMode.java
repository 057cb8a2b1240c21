package dev.elsazo.admin;

import dev.elsazo.ElsaZo;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.network.FlagPacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Admin cleaning mode for ops in creative mode. Switching it on and off, and every block broken
 * while it is on, is written to the action log; other ops are told when someone switches it on.
 * The mode ends when the player leaves creative, loses op or logs out.
 */
@Mod.EventBusSubscriber(modid = ElsaZo.MODID)
public final class CleaningMode {
    private CleaningMode() {}

    /**
     * Held in memory only, so after a server restart nobody is in cleaning mode.
     */
    private static final Set<UUID> cleaningPlayers = new HashSet<>();

    /** Cleaning needs both permission and creative mode. */
    private static boolean canClean(ServerPlayer player) {
        // Both conditions are checked again on every call, never cached.
        return player.m_7500_() && player.m_20310_(2);
    }

    /** Whether a player is currently cleaning.
     * Works on both sides: server (the tracked set) and client (the synced flag). */
    public static boolean isCleaningActive(Player player) {
        if (player instanceof ServerPlayer sp) {
            // Needs membership and current eligibility, so this returns false as soon as
            // eligibility is lost, even before the tick removes the player.
            return cleaningPlayers.contains(sp.m_20148_()) && canClean(sp);
        }
        // FlagPacket.serverFlag is a single static flag, so every non-server player object gets
        // the same answer.
        return player.m_9236_().f_46443_ && FlagPacket.serverFlag && player.m_7500_();
    }

    /**
     * Turn cleaning mode on, off, or (when mode == null) toggle it.
     * Returns the status message for the player.
     */
    public static Component setCleaningMode(ServerPlayer player, Boolean mode) {
        // A null mode toggles on set membership alone, not on eligibility.
        boolean on = mode != null ? mode : !cleaningPlayers.contains(player.m_20148_());

        // Only switching on is gated. Switching off is always allowed.
        if (on && !canClean(player)) {
            return Component.m_237115_("message.elsazo.cleaning.needs_creative").m_130940_(ChatFormatting.RED);
        }

        ZoneManager zm = ZoneManager.get(player.f_8924_);
        if (on) {
            // add returns false when the player is already cleaning. A repeated "on" then skips
            // the packet, log and announcement but still returns the "on" message.
            if (cleaningPlayers.add(player.m_20148_())) {
                // Tell the player's client.
                FlagPacket.send(player, true);
                zm.log("cleaning mode ON by " + player.m_36316_().getName());
                for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                    // The player who switched it on is left out of the announcement.
                    if (other != player && other.m_20310_(2)) {
                        other.m_213846_(Component.m_237110_(
                                "message.elsazo.cleaning.announce",
                                player.m_36316_().getName()).m_130940_(ChatFormatting.GOLD));
                    }
                }
            }
            return Component.m_237115_("message.elsazo.cleaning.on").m_130940_(ChatFormatting.GOLD);
        } else {
            // When the player was not cleaning, nothing is logged, but the "off" message is still
            // returned.
            if (cleaningPlayers.remove(player.m_20148_())) {
                FlagPacket.send(player, false);
                zm.log("cleaning mode OFF by " + player.m_36316_().getName());
            }
            return Component.m_237115_("message.elsazo.cleaning.off").m_130940_(ChatFormatting.GRAY);
        }
    }

    private static void disableCleaning(ServerPlayer player, String reason) {
        if (cleaningPlayers.remove(player.m_20148_())) {
            // Matched against the exact text that onLogout passes, so the two strings must stay
            // identical.
            if (!reason.equals("logged out")) {
                FlagPacket.send(player, false);
            }
            ZoneManager.get(player.f_8924_).log("cleaning mode OFF for "
                    + player.m_36316_().getName() + " (" + reason + ")");
            player.m_213846_(Component.m_237115_("message.elsazo.cleaning.off").m_130940_(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;

        // Revoke cleaning mode when ineligible.
        if (cleaningPlayers.contains(sp.m_20148_()) && !canClean(sp)) {
            // When both conditions are lost, the reason given is "left creative".
            disableCleaning(sp, sp.m_7500_() ? "no longer op" : "left creative");
        }
    }

    @SubscribeEvent
    public static void onGameMode(PlayerEvent.PlayerChangeGameModeEvent e) {
        if (e.getNewGameMode() != GameType.CREATIVE && e.getEntity() instanceof ServerPlayer sp) {
            disableCleaning(sp, "left creative");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            disableCleaning(sp, "logged out");
        }
    }

    /**
     * Runs last and skips cancelled events, so only breaks that no other listener cancelled are
     * logged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled()) return;
        if (!(e.getPlayer() instanceof ServerPlayer sp)) return;
        if (!cleaningPlayers.contains(sp.m_20148_())) return;

        ZoneManager.get(sp.f_8924_).log("cleaning: " + sp.m_36316_().getName()
                + " broke " + ForgeRegistries.BLOCKS.getKey(e.getState().m_60734_())
                + " at " + e.getPos().m_123344_()
                + " in " + sp.m_9236_().m_46472_().m_135782_());
    }
}
