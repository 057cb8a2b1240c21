/*
 * Draws a blinking quit warning over the pause menu, with a line giving the stored location, but
 * only while the local player is in the mining dimension. setLocation fills static fields that
 * onRender reads on every frame. Until setLocation passes true, the line shows the
 * unknown-location text instead. The warning is drawn at double scale and the two smaller lines
 * are drawn in plain screen coordinates below it.
 */
package dev.elsazo.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dev.elsazo.mining.MiningWorld;

// Shows a blinking quit warning with the stored location while the pause menu
// is open in the mining dimension.
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class LogoutWarningOverlay {
    /**
     * Stays false until setLocation passes true, so the unknown-location text is the default.
     */
    private static boolean hasLocation;
    private static String dimensionName = "";
    private static int coordX;
    private static int coordY;
    private static int coordZ;

    private LogoutWarningOverlay() {}

    /**
     * Overwrites all five fields together; the values last across pause-menu openings until the
     * next call.
     */
    public static void setLocation(boolean hasLocation, String dimensionName, int coordX, int coordY, int coordZ) {
        LogoutWarningOverlay.hasLocation = hasLocation;
        LogoutWarningOverlay.dimensionName = dimensionName;
        LogoutWarningOverlay.coordX = coordX;
        LogoutWarningOverlay.coordY = coordY;
        LogoutWarningOverlay.coordZ = coordZ;
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The player check must come first because the dimension test on the next line
        // dereferences the player.
        if (!(event.getScreen() instanceof PauseScreen) || minecraft.f_91074_ == null) return;
        if (!minecraft.f_91074_.m_9236_().m_46472_().equals(MiningWorld.DIM)) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = event.getScreen().f_96543_;
        int screenHeight = event.getScreen().f_96544_;
        // Blink the warning between two colours.
        boolean visible = (System.currentTimeMillis() / 500) % 2 == 0;

        // The origin moves to the horizontal centre, 58 pixels above the bottom, before the 2x
        // scale, so the warning's 0,0 coordinates mean that point.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(screenWidth / 2.0F, screenHeight - 58, 0);
        graphics.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
        MutableComponent warning = Component.m_237115_("gui.elsazo.mining.logout_warn")
                .m_130940_(ChatFormatting.BOLD);
        // The colour flips every 500 ms; at 1250 ms, 1250/500 = 2 is even, so the text is red.
        graphics.m_280653_(minecraft.f_91062_, warning, 0, 0, visible ? 0xFF4040 : 0xFFD040);
        // Undoes the move and scale so the lines below use normal size and absolute positions.
        graphics.m_280168_().m_85849_();

        MutableComponent location = hasLocation
                ? Component.m_237110_("gui.elsazo.mining.logout_where",
                coordX, coordY, coordZ, dimensionName)
                : Component.m_237115_("gui.elsazo.mining.logout_where_unknown");
        // The two small lines sit 34 and 22 pixels above the bottom, 12 apart, below the scaled
        // warning.
        graphics.m_280653_(minecraft.f_91062_, location, screenWidth / 2, screenHeight - 34, 0xFFFF80);
        graphics.m_280653_(minecraft.f_91062_, Component.m_237115_("gui.elsazo.mining.logout_hint"),
                screenWidth / 2, screenHeight - 22, 0xC0C0C0);
    }
}
