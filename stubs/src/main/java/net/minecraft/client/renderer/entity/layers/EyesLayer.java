// Stand-in for Minecraft's EyesLayer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity.layers;

public class EyesLayer<T, U> {
}
