// Stand-in for Minecraft's Frustum: plain, written from this mod's calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
