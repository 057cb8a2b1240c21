// Stand-in for Minecraft's SimpleContainerData: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class SimpleContainerData {
}
