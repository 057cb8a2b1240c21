// Stand-in for Minecraft's IronGolemRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class IronGolemRenderer {
}
