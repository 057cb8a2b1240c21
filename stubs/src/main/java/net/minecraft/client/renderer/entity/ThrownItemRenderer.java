// Stand-in for Minecraft's ThrownItemRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer {
}
