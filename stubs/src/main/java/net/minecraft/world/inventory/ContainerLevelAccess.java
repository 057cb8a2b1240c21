// Stand-in for Minecraft's ContainerLevelAccess: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
