// Stand-in for Minecraft's PartDefinition: plain, written from this mod's calls.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
