// Stand-in for Minecraft's CubeListBuilder: plain, written from this mod's calls.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
