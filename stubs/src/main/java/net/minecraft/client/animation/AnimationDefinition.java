// Stand-in for Minecraft's AnimationDefinition: plain, written from this mod's calls.
package net.minecraft.client.animation;

public class AnimationDefinition {
    public static class Builder {
    }
}
