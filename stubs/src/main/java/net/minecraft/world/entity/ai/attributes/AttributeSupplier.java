// Stand-in for Minecraft's AttributeSupplier: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
