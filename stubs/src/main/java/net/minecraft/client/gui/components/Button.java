// Stand-in for Minecraft's Button: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Extends AbstractWidget directly here; Minecraft's Button extends AbstractButton.
 */
public class Button extends AbstractWidget {
    public interface OnPress {
        void m_93750_(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** onPress */
    public void m_5691_() { onPress.m_93750_(this); }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        /** tooltip */
        public Builder m_257505_(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        /** build */
        public Button m_253136_() {
            // Builds without a narration supplier, which Minecraft's Builder passes as a default.
            Button button = new Button(x, y, width, height, message, onPress);
            button.m_257544_(tooltip);
            return button;
        }
    }
}
