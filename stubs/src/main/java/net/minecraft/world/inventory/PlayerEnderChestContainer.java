// Stand-in for Minecraft's PlayerEnderChestContainer: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class PlayerEnderChestContainer {
}
