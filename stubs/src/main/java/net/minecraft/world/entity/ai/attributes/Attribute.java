// Stand-in for Minecraft's Attribute: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
