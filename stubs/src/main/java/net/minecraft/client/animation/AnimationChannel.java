// Stand-in for Minecraft's AnimationChannel: plain, written from this mod's calls.
package net.minecraft.client.animation;

public class AnimationChannel {
    public static class Interpolations {
    }
    public static class Targets {
    }
}
