/*
 * Adds to ProjectE's transmutation screen after it renders, but only while ClientLearnState
 * reports that learning is blocked. It crosses out the learn slot in red, centers a line under the
 * panel naming the reason, and shows a tooltip while the mouse is over the slot. The reason comes
 * from ClientLearnState.reasonKey, with the blocked title used when that key is empty.
 */
package dev.elsazo.client;

import dev.elsazo.projecte.ClientLearnState;

import java.util.List;
import java.util.Optional;

import moze_intel.projecte.gameObjs.gui.GUITransmutation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When learning is blocked, crosses out the learn slot in ProjectE's transmutation GUI and
 * shows why learning is blocked.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class TabletOverlay {

    private static final int CONSUME_X = 107, CONSUME_Y = 97;  // the learn slot
    /**
     * Opaque red in ARGB, used for the slashes and the text.
     */
    private static final int RED = 0xFFE03030;

    private TabletOverlay() {
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof GUITransmutation screen)) {
            return;
        }
        if (ClientLearnState.canLearn) {
            return; // ordinary transmutation GUI, no gating
        }
        GuiGraphics g = event.getGuiGraphics();
        int x = screen.getGuiLeft() + CONSUME_X;
        int y = screen.getGuiTop() + CONSUME_Y;

        // Cross the learn slot out with diagonal slashes.
        g.m_280168_().m_85836_();
        // Raises z by 300 so the slashes cover any item drawn in the slot.
        g.m_280168_().m_252880_(0, 0, 300);
        // Each step fills a 2×2 square one pixel further along the diagonal, so each slash spans
        // 18 pixels, from x to x+17.
        for (int i = 0; i < 16; i++) {
            g.m_280509_(x + i, y + i, x + i + 2, y + i + 2, RED); // "\"
            g.m_280509_(x + 15 - i, y + i, x + 17 - i, y + i + 2, RED); // "/"
        }

        // Why learning is blocked.
        Component reason = Component.m_237115_(ClientLearnState.reasonKey.isEmpty()
                ? "gui.elsazo.learn.blocked_title" : ClientLearnState.reasonKey);
        // The line reads "title: reason". When reasonKey is empty, the title appears twice.
        Component line = Component.m_237115_("gui.elsazo.learn.blocked_title").m_130946_(": ").m_7220_(reason);
        // Centers the line on the panel: an xSize of 176 and a text width of 100 give guiLeft +
        // 38.
        int lx = screen.getGuiLeft() + (screen.getXSize() - screen.getMinecraft().f_91062_.m_92852_(line)) / 2;
        // Placed 4 pixels below the panel's bottom edge.
        g.m_280430_(screen.getMinecraft().f_91062_, line, lx, screen.getGuiTop() + screen.getYSize() + 4, RED);

        int mx = event.getMouseX(), my = event.getMouseY();
        // The hover area is the same 18×18 square that the slashes cover.
        if (mx >= x && mx < x + 18 && my >= y && my < y + 18) {
            g.m_280677_(screen.getMinecraft().f_91062_,
                    List.of(Component.m_237115_("gui.elsazo.learn.blocked_title"), reason), Optional.empty(), mx, my);
        }
        // Undoes the z shift, which also applied to the text and tooltip.
        g.m_280168_().m_85849_();
    }
}
