package dev.elsazo.client.stellar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** Client-side state for the sword's effects: the whiteout countdown and ESP window. */
public final class ClientSwordFx {

    private static long whiteUntil;
    private static long whiteStart;
    private static long espUntil;

    private ClientSwordFx() {}

    private static long now() {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded every effect reads time 0.
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    /** Starts an effect: kind 0 is the whiteout, any other kind the ESP window. */
    public static void receive(int kind, int ticks) {
        // A new effect of the same kind restarts its window instead of extending it.
        long now = now();
        if (kind == 0) {
            whiteStart = now;
            whiteUntil = now + ticks;
        } else {
            espUntil = now + ticks;
        }
    }

    public static boolean espActive() {
        return now() < espUntil;
    }

    /** Fade the screen to white and back — 4 ticks in, 30 ticks out before the end. */
    public static void renderWhiteout(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        long now = now();
        if (now >= whiteUntil) return;
        // Two ticks after the start `in` is 0.5. Fifteen ticks before the end `out` is 0.5. Alpha
        // takes the smaller of the two, here 127.
        float in = Math.min(1f, (now - whiteStart + partialTick) / 4f);
        float out = Math.min(1f, (whiteUntil - now - partialTick) / 30f);
        int a = (int) (255f * Math.max(0f, Math.min(in, out)));
        // Alpha goes in the top byte over opaque-white colour bits.
        g.m_280509_(0, 0, width, height, (a << 24) | 0xFFFFFF);
    }
}
