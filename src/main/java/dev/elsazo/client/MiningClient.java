/*
 * Holds the mine exit position last passed to set, and draws a flashing logout warning over the
 * pause menu only while the local player is in the mining dimension. set fills the static fields
 * that onRender reads each frame. Until set is called with inside true, the menu shows the
 * unknown-position message instead of coordinates.
 */
package dev.elsazo.client;

import dev.elsazo.mining.MiningWorld;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the mine's exit: the position the server sent us, and the logout
 * warning drawn over the pause menu while we are in the mining dimension.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class MiningClient {
    private MiningClient() {}

    private static boolean known;
    private static String dim = "";
    private static int x, y, z;

    public static void set(boolean inside, String dimName, int bx, int by, int bz) {
        known = inside;
        dim = dimName;
        x = bx;
        y = by;
        z = bz;
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Any other screen, no player, or any other dimension leaves the pause menu untouched.
        if (!(event.getScreen() instanceof PauseScreen) || mc.f_91074_ == null
                || !mc.f_91074_.m_9236_().m_46472_().equals(MiningWorld.DIM)) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = event.getScreen().f_96543_;
        int h = event.getScreen().f_96544_;
        // Toggles every 500 ms, swapping the headline between red and amber.
        boolean flash = System.currentTimeMillis() / 500 % 2 == 0;

        g.m_280168_().m_85836_();
        // Translating to the centre before the 2x scale lets the headline be drawn centred at 0,0
        // without its offset being doubled.
        g.m_280168_().m_252880_(w / 2f, h - 58, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        Component big = Component.m_237115_("gui.elsazo.mining.logout_warn").m_130940_(ChatFormatting.BOLD);
        g.m_280653_(mc.f_91062_, big, 0, 0, flash ? 0xFF4040 : 0xFFD040);
        g.m_280168_().m_85849_();

        Component where = known
                ? Component.m_237110_("gui.elsazo.mining.logout_where", x, y, z, dim)
                : Component.m_237115_("gui.elsazo.mining.logout_where_unknown");
        g.m_280653_(mc.f_91062_, where, w / 2, h - 34, 0xFFFF80);
        g.m_280653_(mc.f_91062_, Component.m_237115_("gui.elsazo.mining.logout_hint"), w / 2, h - 22, 0xC0C0C0);
    }
}
