// Stand-in for Minecraft's EntityRenderDispatcher: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
