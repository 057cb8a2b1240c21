/*
 * Rebuilds a player's chat line with an UltimaHall reaper banner and/or a SeasonManager title in
 * front of the name. A player with neither is left to normal chat. Otherwise the original event is
 * cancelled and the rebuilt line is sent through the server's player list instead.
 */
package dev.elsazo.stats;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.ultima.UltimaHall;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When you have something to show, your chat line shows it.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class TitleChatFormatter {

    private TitleChatFormatter() {
    }

    /**
     * LOW priority lets higher-priority handlers act on the event first, and the isCanceled check
     * then respects any cancellation they made.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Leave lines another handler already cancelled alone.
        if (event.isCanceled()) {
            return;
        }

        // Builds the banner, then the title, each followed by a space, then "<name> " and the
        // message.
        MutableComponent line = Component.m_237119_();
        boolean shown = false;
        if (UltimaHall.isReaper(player)) {
            line.m_7220_(UltimaHall.reaperBanner()).m_7220_(Component.m_237113_(" "));
            shown = true;
        }
        SeasonManager.SeasonTitle title = SeasonManager.get(player.f_8924_)
                .titleOf(PlayerIdentity.getPlayerUuid(player));
        if (title != null) {
            line.m_7220_(SeasonManager.format(title)).m_7220_(Component.m_237113_(" "));
            shown = true;
        }
        if (!shown) return;

        // Cancelling before sending keeps the default chat line from appearing beside the rebuilt
        // one.
        event.setCanceled(true);
        line.m_7220_(Component.m_237113_("<").m_130940_(ChatFormatting.WHITE))
                .m_7220_(player.m_5446_())
                .m_7220_(Component.m_237113_("> ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(event.getMessage());
        player.f_8924_.m_6846_().m_240416_(line, false);
    }
}
