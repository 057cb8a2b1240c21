// Stand-in for Minecraft's Keyframe: plain, written from this mod's calls.
package net.minecraft.client.animation;

public class Keyframe {
}
