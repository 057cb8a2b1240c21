// Stand-in for Minecraft's LayerLightEventListener: plain, written from this mod's calls.
package net.minecraft.world.level.lighting;

public class LayerLightEventListener {
}
