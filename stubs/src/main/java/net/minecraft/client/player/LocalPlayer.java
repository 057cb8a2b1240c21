// Stand-in for Minecraft's LocalPlayer: plain, written from this mod's calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
