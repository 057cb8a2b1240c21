// Stand-in for Minecraft's RenderType: plain, written from this mod's calls.
package net.minecraft.client.renderer;

public class RenderType {
    public static class CompositeState {
    }
}
