// Stand-in for Minecraft's GuiGraphics: plain, written from this mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    /** blit */
    public void m_280218_(ResourceLocation atlas, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
    }

    /** drawString */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        // Draws nothing and returns 0; Minecraft draws the text and returns the x where it ends.
        return 0;
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    /** drawString */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return 0;
    }

    /** renderTooltip */
    public void m_280677_(Font font, java.util.List<? extends Component> lines,
                          java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> visualTooltipComponent,
                          int mouseX, int mouseY) {
    }

    /** drawString(String) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return 0;
    }

    /** renderItem */
    public void m_280480_(net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    /** renderTooltip(lines of text) */
    public void m_280245_(Font font, java.util.List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

    /** guiWidth */
    public int m_280182_() {
        // Always 0 here, and so is guiHeight; Minecraft gives the scaled window size.
        return 0;
    }

    /** guiHeight */
    public int m_280206_() {
        return 0;
    }

    /** drawString */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return 0;
    }

    /** renderItemDecorations */
    public void m_280370_(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations(with count text) */
    public void m_280302_(Font font, net.minecraft.world.item.ItemStack stack, int x, int y, String text) {
    }

    /** renderTooltip(item) */
    public void m_280153_(Font font, net.minecraft.world.item.ItemStack stack, int mouseX, int mouseY) {
    }

    /** renderComponentTooltip */
    public void m_280666_(Font font, java.util.List<Component> lines, int mouseX, int mouseY) {
    }
}
