// Stand-in for Minecraft's HumanoidArmorLayer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer {
}
