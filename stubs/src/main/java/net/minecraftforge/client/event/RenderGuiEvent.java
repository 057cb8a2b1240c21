// Stand-in for Forge's RenderGuiEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

public class RenderGuiEvent extends Event {
    public static class Post extends RenderGuiEvent {
        private final GuiGraphics guiGraphics;
        private final float partialTick;

        /**
         * Takes no window, unlike Forge's event, which also carries the game window.
         */
        public Post(GuiGraphics guiGraphics, float partialTick) {
            this.guiGraphics = guiGraphics;
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public float getPartialTick() {
            return partialTick;
        }
    }
}
