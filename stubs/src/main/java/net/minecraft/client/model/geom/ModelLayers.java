// Stand-in for Minecraft's ModelLayers: plain, written from this mod's calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
