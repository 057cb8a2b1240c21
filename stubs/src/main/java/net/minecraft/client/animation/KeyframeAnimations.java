// Stand-in for Minecraft's KeyframeAnimations: plain, written from this mod's calls.
package net.minecraft.client.animation;

public class KeyframeAnimations {
}
