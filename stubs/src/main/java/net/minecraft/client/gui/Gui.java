// Stand-in for Minecraft's Gui: the action bar message, printed; otherwise plain.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component overlayMessage;

    /** setOverlayMessage */
    public void m_93063_(Component message, boolean animateColor) {
        this.overlayMessage = message;
        System.out.println("[client (action bar)] " + message.getString());
    }
}
