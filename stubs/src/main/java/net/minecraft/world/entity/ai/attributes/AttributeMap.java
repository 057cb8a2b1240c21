// Stand-in for Minecraft's AttributeMap: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
}
