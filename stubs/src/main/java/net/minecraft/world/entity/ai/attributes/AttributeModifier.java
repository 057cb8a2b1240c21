// Stand-in for Minecraft's AttributeModifier: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public enum Operation {
        ;
    }
}
