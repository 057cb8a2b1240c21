// Stand-in for Minecraft's RangedAttribute: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute {
}
