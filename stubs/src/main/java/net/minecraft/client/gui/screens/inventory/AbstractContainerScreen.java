// Stand-in for Minecraft's AbstractContainerScreen: plain, written from this mod's calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
