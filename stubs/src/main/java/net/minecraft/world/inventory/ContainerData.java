// Stand-in for Minecraft's ContainerData: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public interface ContainerData {
}
