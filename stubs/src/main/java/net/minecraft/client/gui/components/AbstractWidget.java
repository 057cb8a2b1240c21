// Stand-in for Minecraft's AbstractWidget: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private int x, y, width, height;
    private Component message;
    /**
     * Only stored; nothing here shows it on hover as Minecraft does.
     */
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }
    /** getMessage */
    public Component m_6035_() { return message; }
    /** setMessage */
    public void m_93666_(Component message) { this.message = message; }
    /** isFocused */
    public boolean m_93696_() { return focused; }
    /** setFocused */
    public void m_93692_(boolean focused) { this.focused = focused; }
    /** getX */
    public int m_252754_() { return x; }
    /** getY */
    public int m_252907_() { return y; }
    /** getHeight */
    public int m_93694_() { return height; }
    /** setPosition */
    public void m_264152_(int x, int y) { this.x = x; this.y = y; }
    /** isMouseOver */
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
    /** keyPressed */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }
    /** charTyped */
    public boolean m_5534_(char codePoint, int modifiers) { return false; }
}
