// Stand-in for Minecraft's InventoryScreen: plain, written from this mod's calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
