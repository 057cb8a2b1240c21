// Stand-in for Minecraft's ItemProperties: plain, written from this mod's calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
