// Stand-in for Minecraft's RenderLayerParent: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
