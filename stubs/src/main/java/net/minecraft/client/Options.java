// Stand-in for Minecraft's Options: plain, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

/** The client's settings and its vanilla key bindings (GLFW key codes). */
public class Options {
    private static KeyMapping key(String name, int keyCode) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, keyCode, "key.categories.gameplay");
    }

    /** keyAttack */
    public final KeyMapping f_92090_ = new KeyMapping("key.attack", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    /** keyUse */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** keySwapOffhand */
    public final KeyMapping f_92093_ = key("key.swapOffhand", 'F');
    /** keyDrop */
    public final KeyMapping f_92094_ = key("key.drop", 'Q');
    /** keyHotbarSlots */
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    /** hideGui */
    public boolean f_92062_;
    /** renderDebug */
    public boolean f_92063_;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) {
            f_92056_[i] = key("key.hotbar." + (i + 1), '1' + i);
        }
    }

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }
}
