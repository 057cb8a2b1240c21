// Stand-in for Minecraft's ItemBlockRenderTypes: plain, written from this mod's calls.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
