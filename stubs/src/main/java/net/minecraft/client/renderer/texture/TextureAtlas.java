// Stand-in for Minecraft's TextureAtlas: plain, written from this mod's calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
