// Stand-in for Minecraft's KeyMapping: the key's down state, its clicks counted and consumed, its name; otherwise plain.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** matches(keysym, scancode) */
    public boolean m_90832_(int keysym, int scancode) {
        return keysym == keyCode;
    }

    /** isDown */
    public boolean m_90857_() {
        return down;
    }

    /** setDown: as the host's keyboard input sets it; a press also counts one click. */
    public void m_7249_(boolean down) {
        if (down && !this.down) clicks++;
        this.down = down;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** getTranslatedKeyMessage: the key's name, as GLFW names letter and digit keys */
    public Component m_90863_() {
        boolean printable = (keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= '0' && keyCode <= '9');
        return Component.m_237113_(printable ? String.valueOf((char) keyCode) : "key." + keyCode);
    }
}
