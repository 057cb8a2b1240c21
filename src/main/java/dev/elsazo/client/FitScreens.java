package dev.elsazo.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When one of the mod's container screens would not fit vertically at the current GUI scale,
 * steps the scale DOWN until the panel fits — purely client-side. Never raises the scale.
 * Vanilla screens are untouched.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class FitScreens {

    /** Extra room below the panel. */
    private static final int MARGIN = 4;
    /** The screen whose scale we last forced — restored the moment it stops being open, so the
     *  shrink only lasts while that screen is on screen. */
    private static Screen fitted;

    private FitScreens() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Pre event) {
        Screen s = event.getScreen();
        // Acts only on container screens whose class is in the mod's package.
        if (!(s instanceof AbstractContainerScreen<?> menu)
                || !s.getClass().getName().startsWith("dev.elsazo.")) return;
        int need = menu.getYSize() + MARGIN;
        if (s.f_96544_ >= need) return; // already fits at the current scale
        Window w = Minecraft.m_91087_().m_91268_();
        int current = (int) w.m_85449_();
        int scale = current;
        while (scale > 1 && Math.floor((double) w.m_85442_() / scale) < need) scale--;
        // Returns only when no lower scale was tried, which means the current scale is already 1.
        if (scale >= current) return; // can't make it fit (window too small) — leave it
        w.m_85378_(scale); // recomputes the scaled window size
        // The screen is resized in the Pre phase so that its init lays out widgets at the new
        // size.
        s.f_96543_ = w.m_85445_();
        s.f_96544_ = w.m_85446_();
        fitted = s;
    }

    /** Once the fitted screen is no longer open, restores the configured GUI scale. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || fitted == null) return;
        // Compares by identity, so a fresh instance of the same screen triggers the restore.
        if (Minecraft.m_91087_().f_91080_ != fitted) {
            fitted = null;
            Minecraft.m_91087_().m_5741_(); // recomputes the scale from the player's settings
        }
    }
}
