/*
 * Shows a centred panel with one button per Sword Art, highlighting the art the sword already
 * holds. Clicking a button sends that art's index to the server in a SwordArtPacket, then rebuilds
 * the buttons so the highlight moves. Rendering draws the panel, the title, the selected art's
 * hint text and a key hint, with the widgets on top.
 */
package dev.elsazo.client.stellar;

import dev.elsazo.client.PanelScreen;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.network.SwordArtPacket;
import dev.elsazo.stellar.SwordArts;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Sword Art picker for the Celestium blade, opened with the settings key. Two arts: Eclipse and Singularity.
 */
public class SwordArtScreen extends Screen {

    private static final int W = 260, H = 170;
    private static final int TEXT = 0x404040;
    /**
     * Array position is the index sent to the server and compared with SwordArts.artOf, so
     * reordering changes which art each button picks.
     */
    private static final String[] ARTS = {"eclipse", "singularity"};

    private int selected;
    private int left, top;

    public SwordArtScreen(ItemStack sword) {
        super(Component.m_237115_("gui.elsazo.art.title"));
        this.selected = SwordArts.artOf(sword);
    }

    @Override
    protected void m_7856_() {
        this.left = (this.f_96543_ - W) / 2;
        this.top = (this.f_96544_ - H) / 2;
        // Buttons are 120 wide on a 124 step, so art 0 spans x 8 to 128 and art 1 spans 132 to 252
        // inside the 260-wide panel.
        for (int i = 0; i < ARTS.length; i++) {
            final int idx = i;
            boolean held = i == selected;
            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.elsazo.art." + ARTS[i]).m_130940_(held ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE),
                    btn -> {
                        selected = idx;
                        EmcNetwork.CHANNEL.sendToServer(new SwordArtPacket(idx));
                        // Rebuilds the widgets so the purple highlight follows the new selection.
                        m_232761_();
                    }).m_252987_(left + 8 + i * 124, top + 22, 120, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.art." + ARTS[i] + ".hint"))).m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(left + W / 2 - 40, top + H - 28, 80, 20).m_253136_());
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        PanelScreen.drawPanel(g, left, top, W, H);
        g.m_280614_(f_96547_, f_96539_, left + 8, top + 8, TEXT, false);

        // selected indexes ARTS directly, so it must be 0 or 1.
        Component desc = Component.m_237115_("gui.elsazo.art." + ARTS[selected] + ".hint");
        PanelScreen.drawWrapped(g, f_96547_, desc, left + 8, top + 50, W - 16, 0x5A2A7A, 6);
        PanelScreen.drawWrapped(g, f_96547_, Component.m_237115_("gui.elsazo.art.key_hint"), left + 8, top + H - 52,
                W - 16, 0x707070, 2);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the picker is open.
        return false;
    }
}
