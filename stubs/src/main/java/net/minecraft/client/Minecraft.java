// Stand-in for Minecraft's Minecraft: plain, written from this mod's calls.
package net.minecraft.client;

public class Minecraft {
}
