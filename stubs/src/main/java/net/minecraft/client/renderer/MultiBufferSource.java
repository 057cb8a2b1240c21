// Stand-in for Minecraft's MultiBufferSource: plain, written from this mod's calls.
package net.minecraft.client.renderer;

public class MultiBufferSource {
    public static class BufferSource {
    }
}
