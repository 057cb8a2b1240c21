/*
 * Client-side hook that runs after any screen renders, but acts only on the ProjectE transmutation
 * screen while ProjectEState.enabled is false. In that case it draws a red cross over one slot at
 * a fixed offset and a centred line of red text below the GUI. When the mouse is over the slot, it
 * also shows a two-line tooltip. All of this is drawn inside one pushed pose that is lifted in
 * depth.
 */
package dev.elsazo.client;

import java.util.List;
import java.util.Optional;

import moze_intel.projecte.gameObjs.gui.GUITransmutation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dev.elsazo.projecte.ProjectEState;

@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class LearnBlockedOverlay {
    private static final int OFFSET_X = 107;
    private static final int OFFSET_Y = 97;
    private static final int BORDER_COLOR = 0xFFE03030;

    private LearnBlockedOverlay() {}

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof GUITransmutation screen)) return;
        // Returning here when learning is enabled means the overlay appears only while learning is
        // blocked.
        if (ProjectEState.enabled) return;

        GuiGraphics graphics = event.getGuiGraphics();

        // Red X cross over the slot
        int slotX = screen.getGuiLeft() + OFFSET_X;
        int slotY = screen.getGuiTop() + OFFSET_Y;
        // This push must be matched by the pop at the end of the method. The tooltip branch in
        // between leaves the stack depth unchanged.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 300);
        // Each pass fills two 2x2 squares, one on each diagonal. For example, i=0 fills x 0..2 on
        // the left and x 15..17 on the right, so together the passes draw an X about 17 pixels
        // wide.
        for (int i = 0; i < 16; i++) {
            graphics.m_280509_(slotX + i, slotY + i, slotX + i + 2, slotY + i + 2, BORDER_COLOR);
            graphics.m_280509_(slotX + 15 - i, slotY + i, slotX + 15 - i + 2, slotY + i + 2, BORDER_COLOR);
        }

        // Title under the GUI
        MutableComponent title = Component.m_237115_("gui.elsazo.learn.blocked_title");
        // The message is used as a translation key. When the message is empty, the title key
        // stands in so the text is never blank.
        MutableComponent msg = Component.m_237115_(ProjectEState.message.isEmpty() ? "gui.elsazo.learn.blocked_title" : ProjectEState.message);
        MutableComponent full = Component.m_237115_("gui.elsazo.learn.blocked_title").m_130946_(": ").m_7220_(msg);
        int textWidth = screen.getMinecraft().f_91062_.m_92852_(full);
        // The text is centred under the GUI: with a GUI width of 176 and a text width of 100, tx =
        // left + 38, placed 4 pixels below the bottom edge.
        int tx = screen.getGuiLeft() + (screen.getXSize() - textWidth) / 2;
        int ty = screen.getGuiTop() + screen.getYSize() + 4;
        graphics.m_280430_(screen.getMinecraft().f_91062_, full, tx, ty, BORDER_COLOR);

        // Tooltip on hover over the slot
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // The hover area is an 18x18 box starting at the cross's corner.
        if (mx >= slotX && mx < slotX + 18 && my >= slotY && my < slotY + 18) {
            graphics.m_280677_(screen.getMinecraft().f_91062_,
                    List.of(title, msg),
                    Optional.empty(), mx, my);
        }

        graphics.m_280168_().m_85849_();
    }
}
