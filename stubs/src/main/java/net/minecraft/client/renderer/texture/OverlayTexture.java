// Stand-in for Minecraft's OverlayTexture: plain, written from this mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
