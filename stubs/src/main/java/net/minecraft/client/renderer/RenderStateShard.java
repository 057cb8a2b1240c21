// Stand-in for Minecraft's RenderStateShard: plain, written from this mod's calls.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class LineStateShard {
    }
    public static class TextureStateShard {
    }
}
