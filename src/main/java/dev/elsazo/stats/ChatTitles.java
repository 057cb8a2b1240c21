/*
 * Rebuilds the chat line of any player holding an Ultima or season title: it cancels the normal
 * chat event and broadcasts its own line through the server's player list, with the prefixes, the
 * display name in white angle brackets, and the original message.
 */
package dev.elsazo.stats;

import dev.elsazo.data.Identity;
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
 * Prefixes a titled player's chat line with their Ultima title first, then their
 * newest season title.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ChatTitles {
    private ChatTitles() {}

    /** Runs at LOW priority, after most other listeners. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChat(ServerChatEvent event) {
        var p = event.getPlayer();
        // If an earlier listener cancelled the message, nothing is prefixed or sent.
        if (event.isCanceled()) return;
        MutableComponent line = Component.m_237119_();
        // Records whether any prefix was added, which decides whether the normal line is replaced.
        boolean titled = false;
        if (UltimaHall.hasTitle(p)) {
            line.m_7220_(UltimaHall.mark()).m_7220_(Component.m_237113_(" "));
            titled = true;
        }
        Seasons.Title season = Seasons.get(p.f_8924_).newest(Identity.uuid(p));
        if (season != null) {
            line.m_7220_(Seasons.badge(season)).m_7220_(Component.m_237113_(" "));
            titled = true;
        }
        if (!titled) return; // untitled players keep Vanilla's line untouched
        // Cancelling keeps the message from appearing twice, once plain and once rebuilt.
        event.setCanceled(true);
        // A player with both titles sees, for example, mark, badge, then "<Name> hello".
        line.m_7220_(Component.m_237113_("<").m_130940_(ChatFormatting.WHITE))
            .m_7220_(p.m_5446_())
            .m_7220_(Component.m_237113_("> ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(event.getMessage());
        p.f_8924_.m_6846_().m_240416_(line, false);
    }
}
