/*
 * Keeps two client-side tick deadlines in static fields. start with kind 0 opens a white flash
 * window that render draws, and any other kind sets the deadline isActive checks. Ticks come from
 * the level's m_46467_, or 0 with no level.
 */
package dev.elsazo.client.stellar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Timed full-screen white fade and a second activity timer. Time is measured in game ticks,
 * so both freeze together with the game time.
 */
public final class TimedOverlay {

    // Fade-in and fade-out lengths in ticks.
    private static final float FADE_IN_TICKS = 4.0f;
    private static final float FADE_OUT_TICKS = 30.0f;
    private static long effectEnd;
    private static long effectStart;
    private static long activeUntil;

    private TimedOverlay() {}

    private static long gameTick() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level, now is 0, so render draws nothing unless a deadline lies above 0.
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    public static void start(int kind, int durationTicks) {
        long now = gameTick();
        if (kind == 0) {
            effectStart = now;
            effectEnd = now + durationTicks;
        } else {
            activeUntil = now + durationTicks;
        }
    }

    public static boolean isActive() {
        return gameTick() < activeUntil;
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        long now = gameTick();
        if (now >= effectEnd) return;
        float elapsed = now - effectStart + partialTick;
        float remaining = effectEnd - now - partialTick;
        // Example: a 40-tick flash started at tick 100, drawn at 102 with partialTick 0, gives an
        // elapsed fade-in of 2/4 = 0.5 and a fade-out factor capped at 1, so alpha is 0.5.
        float alpha = Math.max(0.0f, Math.min(Math.min(1.0f, elapsed / FADE_IN_TICKS), Math.min(1.0f, remaining / FADE_OUT_TICKS)));
        // Alpha 0.5 gives 127 shifted into the top byte, over white.
        int color = ((int) (255.0f * alpha) << 24) | 0xFFFFFF;
        graphics.m_280509_(0, 0, width, height, color);
    }
}
