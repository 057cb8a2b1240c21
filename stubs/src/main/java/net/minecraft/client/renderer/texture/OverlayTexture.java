// Stand-in for Minecraft's OverlayTexture: plain, written from this mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY */
    public static final int f_118083_ = 655360;
}
