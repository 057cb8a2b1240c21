// Stand-in for Minecraft's KeyMapping: plain, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;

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
        return false;
    }

    /** consumeClick */
    public boolean m_90859_() {
        return false;
    }

    /** getTranslatedKeyMessage: the key's name, as GLFW names letter and digit keys */
    public Component m_90863_() {
        boolean printable = (keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= '0' && keyCode <= '9');
        return Component.m_237113_(printable ? String.valueOf((char) keyCode) : "key." + keyCode);
    }
}
