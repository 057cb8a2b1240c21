/*
 * Lets the player pick one of two sword arts for a held stack. The constructor reads the current
 * mode from the stack. Init lays out one button per ART_NAMES entry; pressing one stores its
 * index, sends a CelestialArtPacket with that index to the server, and rebuilds the widgets so the
 * highlight moves. Render draws a bevel frame, the title, the chosen art's hint and a key hint,
 * then the widgets.
 */
package dev.elsazo.client.stellar;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.network.CelestialArtPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.stellar.CelestialArtAbilities;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class ArtSelectionScreen extends Screen implements SizedScreen {

    @Override
    public int getWidth() {
        return SCREEN_WIDTH;
    }

    @Override
    public int getHeight() {
        return SCREEN_HEIGHT;
    }

    /**
     * Panel size, also reported through getWidth and getHeight for SizedScreen.
     */
    private static final int SCREEN_WIDTH = 260;
    private static final int SCREEN_HEIGHT = 170;
    private static final int TEXT_COLOR = 0x404040;

    /**
     * Array order sets the index sent to the server (0 eclipse, 1 singularity); translation keys
     * are built as gui.elsazo.art.<name> plus .hint.
     */
    private static final String[] ART_NAMES = {"eclipse", "singularity"};

    /**
     * Used directly as an ART_NAMES index in render, so it has to stay within 0..1.
     */
    private int selectedArt;

    private int left;
    private int top;

    public ArtSelectionScreen(ItemStack stack) {
        super(Component.m_237115_("gui.elsazo.art.title"));
        this.selectedArt = CelestialArtAbilities.getArtMode(stack);
    }

    @Override
    protected void m_7856_() {
        // Recomputed on every init, so a resize centres the panel again.
        this.left = (this.f_96543_ - SCREEN_WIDTH) / 2;
        this.top = (this.f_96544_ - SCREEN_HEIGHT) / 2;
        for (int i = 0; i < ART_NAMES.length; i++) {
            // Per-iteration copy so each button's lambda captures its own index rather than the
            // loop variable.
            int index = i;
            boolean selected = i == selectedArt;
            // Buttons sit at x offsets 8 and 132, each 120 wide with a 4-pixel gap; the second
            // ends at 252, leaving an 8-pixel right margin in the 260-wide panel.
            Button button = Button.m_253074_(Component.m_237115_("gui.elsazo.art." + ART_NAMES[i])
                            .m_130940_(selected ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE),
                            btn -> {
                                selectedArt = index;
                                NetworkHandler.CHANNEL.sendToServer(new CelestialArtPacket(index));
                                // Widgets are built again after the choice, so the LIGHT_PURPLE
                                // colour follows the new selectedArt.
                                m_232761_();
                            })
                    .m_252987_(left + 8 + i * 124, top + 22, 120, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.art." + ART_NAMES[i] + ".hint")))
                    .m_253136_();
            m_142416_(button);
        }
        // Centred: 130 - 40 gives x offset 90 to 170, placed 28 pixels above the bottom edge.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), btn -> m_7379_())
                .m_252987_(left + SCREEN_WIDTH / 2 - 40, top + SCREEN_HEIGHT - 28, 80, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, left, top, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.m_280614_(f_96547_, f_96539_, left + 8, top + 8, TEXT_COLOR, false);

        // Shows the selected art's hint below the buttons, wrapped to at most 6 lines across the
        // inner width of 244.
        MutableComponent detail = Component.m_237115_("gui.elsazo.art." + ART_NAMES[selectedArt] + ".hint");
        BevelContainerScreen.drawWrappedText(graphics, f_96547_, detail,
                left + 8, top + 50, SCREEN_WIDTH - 16, 0x5A2A7A, 6);
        BevelContainerScreen.drawWrappedText(graphics, f_96547_,
                Component.m_237115_("gui.elsazo.art.key_hint"),
                left + 8, top + SCREEN_HEIGHT - 52, SCREEN_WIDTH - 16, 0x707070, 2);

        // Called last so the buttons are drawn over the frame and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
