// Stand-in for Minecraft's LayerDefinition: plain, written from this mod's calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
