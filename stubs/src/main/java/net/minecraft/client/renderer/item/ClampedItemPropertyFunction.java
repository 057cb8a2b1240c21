// Stand-in for Minecraft's ClampedItemPropertyFunction: plain, written from this mod's calls.
package net.minecraft.client.renderer.item;

public class ClampedItemPropertyFunction {
}
