// Stand-in for Minecraft's LevelRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
