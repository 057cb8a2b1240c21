// Stand-in for Minecraft's BlockRenderDispatcher: plain, written from this mod's calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
