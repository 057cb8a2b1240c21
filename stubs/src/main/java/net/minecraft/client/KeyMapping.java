// Stand-in for Minecraft's KeyMapping: plain, written from this mod's calls.
package net.minecraft.client;

public class KeyMapping {
}
