// Stand-in for Minecraft's ContainerHelper: plain, written from this mod's calls.
package net.minecraft.world;

public class ContainerHelper {
}
