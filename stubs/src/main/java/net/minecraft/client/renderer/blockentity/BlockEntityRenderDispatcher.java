// Stand-in for Minecraft's BlockEntityRenderDispatcher: plain, written from this mod's calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
