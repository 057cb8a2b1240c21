// Stand-in for Minecraft's ItemRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
