// Stand-in for Minecraft's Containers: plain, written from this mod's calls.
package net.minecraft.world;

public class Containers {
}
