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
 * If a mod screen doesn't fit the window at the current GUI scale, the scale
 * is lowered until it fits (down to scale 1), and restored once the screen
 * closes.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class ScreenSizeHandler {

    private static final int PADDING = 4;
    private static Screen resizedScreen;

    private ScreenSizeHandler() {}

    /** Required (width, height) with padding, or null when the screen is not
     *  a mod screen with a known size. */
    private static int[] getRequiredSize(Screen screen) {
        // Only screens whose classes are under dev.elsazo. are ever rescaled.
        if (!screen.getClass().getName().startsWith("dev.elsazo.")) {
            return null;
        }
        if (screen instanceof SizedScreen sized) {
            return new int[]{sized.getWidth() + PADDING, sized.getHeight() + PADDING};
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            return new int[]{container.getXSize() + PADDING, container.getYSize() + PADDING};
        }
        return null;
    }

    private static void resizeWindow(Screen screen) {
        int[] required = getRequiredSize(screen);
        if (required == null) return;
        // A screen that already fits leaves the scale untouched.
        if (screen.f_96543_ >= required[0] && screen.f_96544_ >= required[1]) return;

        Window window = Minecraft.m_91087_().m_91268_();
        int originalScale = (int) window.m_85449_();
        int scale = originalScale;
        // Example: a 1280×720 window at scale 4 is 320×180. A 250 px requirement steps to scale 3
        // (240, too small) and then scale 2 (360), which fits.
        while (scale > 1
                && (Math.floor((double) window.m_85442_() / scale) < required[1]
                || Math.floor((double) window.m_85441_() / scale) < required[0])) {
            scale--;
        }
        // If nothing lower helps, for example at scale 1 already, the scale is unchanged and
        // nothing is remembered.
        if (scale >= originalScale) return;

        window.m_85378_(scale);
        // The screen takes the new GUI size before its init continues.
        screen.f_96543_ = window.m_85445_();
        screen.f_96544_ = window.m_85446_();
        // Remembered so the tick can restore the scale once another screen, or none, is current.
        resizedScreen = screen;
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Pre event) {
        resizeWindow(event.getScreen());
    }

    /** Rechecks the size and re-initialises the screen. */
    public static void refreshScreen(Screen screen) {
        resizeWindow(screen);
        screen.m_6575_(Minecraft.m_91087_(), screen.f_96543_, screen.f_96544_);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Checked once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END || resizedScreen == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ == resizedScreen) return;
        // The mod screen is closed - back to the original window scale.
        resizedScreen = null;
        mc.m_5741_();
    }
}
