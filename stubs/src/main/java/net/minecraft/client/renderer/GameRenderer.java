// Stand-in for Minecraft's GameRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Draws the world; here it only holds the camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }
}
