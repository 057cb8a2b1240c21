// Stand-in for Minecraft's PartPose: plain, written from this mod's calls.
package net.minecraft.client.model.geom;

public class PartPose {
}
