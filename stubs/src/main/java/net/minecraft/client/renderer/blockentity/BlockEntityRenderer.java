// Stand-in for Minecraft's BlockEntityRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
