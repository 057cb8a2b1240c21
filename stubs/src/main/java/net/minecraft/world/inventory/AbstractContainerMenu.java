// Stand-in for Minecraft's AbstractContainerMenu: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
