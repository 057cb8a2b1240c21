/*
 * Adds a gold leave button to the client's inventory and pause screens, but only when a level is
 * loaded and its dimension key maps to a boss kind through BossKind.ofRealm. Clicking it sends a
 * RealmExitPacket to the server, then closes the open screen.
 */
package dev.elsazo.client.boss;

import dev.elsazo.boss.BossKind;
import dev.elsazo.boss.RealmExitPacket;
import dev.elsazo.network.EmcNetwork;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client hooks for the realm pocket dimensions. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class RealmClient {

    private RealmClient() {}

    /**
     * False when no level is loaded, so callers need no null check of their own.
     */
    static boolean inRealm() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && BossKind.ofRealm(mc.f_91073_.m_46472_()) != null;
    }

    /** Adds a leave button to the pause and inventory screens while in a realm. */
    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        // Leaves screens alone outside a realm.
        if (!inRealm()) return;
        Screen screen = event.getScreen();
        int w = 120;
        int h = 20;
        int x;
        int y;
        // The inventory places the button 90 below its centre and the pause screen 8 from the top;
        // any other screen returns without a button.
        if (screen instanceof InventoryScreen) {
            x = screen.f_96543_ / 2 - w / 2;
            y = screen.f_96544_ / 2 + 90;
        } else if (screen instanceof PauseScreen) {
            x = screen.f_96543_ / 2 - w / 2;
            y = 8;
        } else {
            return;
        }
        // The y clamp keeps the button on screen: at height 200 the inventory's 190 becomes 200 -
        // 20 - 2 = 178.
        Button b = Button.m_253074_(
                Component.m_237115_("gui.elsazo.realm.leave").m_130940_(ChatFormatting.GOLD),
                btn -> {
                    // The packet goes out before the screen is closed with null.
                    EmcNetwork.CHANNEL.sendToServer(new RealmExitPacket());
                    // close the screen right away
                    Minecraft.m_91087_().m_91152_(null);
                }).m_252987_(x, Math.min(y, screen.f_96544_ - h - 2), w, h).m_253136_();
        b.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.realm.leave.tooltip")));
        event.addListener(b);
    }
}
