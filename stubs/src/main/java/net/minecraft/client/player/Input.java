// Stand-in for Minecraft's Input: plain, written from this mod's calls.
package net.minecraft.client.player;

public class Input {
}
