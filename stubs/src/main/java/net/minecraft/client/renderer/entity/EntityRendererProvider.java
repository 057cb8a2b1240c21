// Stand-in for Minecraft's EntityRendererProvider: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}
