/*
 * Adds a leave button to the inventory and pause screens while the client is in a boss realm.
 * Clicking it sends a BossStatePacket to the server and then calls m_91152_ with null.
 */
package dev.elsazo.client.boss;

import dev.elsazo.boss.BossStatePacket;
import dev.elsazo.boss.BossType;
import dev.elsazo.network.NetworkHandler;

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

@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class RealmScreenHandler {

    private RealmScreenHandler() {}

    /**
     * True only when mc.f_91073_ is non-null and BossType.ofRealm returns a type for its m_46472_
     * value.
     */
    static boolean inRealm() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && BossType.ofRealm(mc.f_91073_.m_46472_()) != null;
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!inRealm()) return;
        Screen screen = event.getScreen();
        int width = 120;
        int height = 20;
        int x;
        int y;
        // The 120-wide button is centred, so a 400-wide screen gives x 140. The inventory places
        // it 90 below the middle and the pause screen near the top; any other screen gets no
        // button.
        if (screen instanceof InventoryScreen) {
            x = screen.f_96543_ / 2 - width / 2;
            y = screen.f_96544_ / 2 + 90;
        } else if (screen instanceof PauseScreen) {
            x = screen.f_96543_ / 2 - width / 2;
            y = 8;
        } else return;

        Button button = Button.m_253074_(
                Component.m_237115_("gui.elsazo.realm.leave").m_130940_(ChatFormatting.GOLD), b -> {
                    NetworkHandler.CHANNEL.sendToServer(new BossStatePacket());
                    Minecraft.m_91087_().m_91152_(null);
                }).m_252987_(x, Math.min(y, screen.f_96544_ - height - 2), width, height).m_253136_();
        button.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.realm.leave.tooltip")));
        event.addListener(button);
    }
}
