// Stand-in for Minecraft's RenderLayer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
