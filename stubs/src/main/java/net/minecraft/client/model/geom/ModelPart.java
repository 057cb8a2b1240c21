// Stand-in for Minecraft's ModelPart: plain, written from this mod's calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
