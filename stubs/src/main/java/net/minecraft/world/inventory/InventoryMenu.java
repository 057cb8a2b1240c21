// Stand-in for Minecraft's InventoryMenu: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
