// Stand-in for Minecraft's Font: plain, written from this mod's calls.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** width(FormattedText) */
    public int m_92852_(Component text) {
        // Always 0 here, as are the other widths; Minecraft measures the text.
        return 0;
    }

    /** width(String) */
    public int m_92895_(String text) {
        return 0;
    }

    /** plainSubstrByWidth */
    public String m_92834_(String text, int maxWidth) {
        // Returns the text whole, unlike Minecraft, which cuts it to fit maxWidth.
        return text;
    }

    /** drawInBatch */
    public int m_271703_(String text, float x, float y, int color, boolean dropShadow, org.joml.Matrix4f matrix,
                         net.minecraft.client.renderer.MultiBufferSource buffer, DisplayMode displayMode,
                         int backgroundColor, int packedLightCoords) {
        return 0;
    }

    /** drawInBatch(Component) */
    public int m_272077_(Component text, float x, float y, int color, boolean dropShadow, org.joml.Matrix4f matrix,
                         net.minecraft.client.renderer.MultiBufferSource buffer, DisplayMode displayMode,
                         int backgroundColor, int packedLightCoords) {
        return 0;
    }

    /** split */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        return List.of();
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLY_OFFSET
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) {
        return 0;
    }

    /** drawInBatch8xOutline */
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outlineColor, org.joml.Matrix4f matrix,
                          net.minecraft.client.renderer.MultiBufferSource buffer, int packedLightCoords) {
    }
}
