// Stand-in for Minecraft's Inventory: plain, written from this mod's calls.
package net.minecraft.world.entity.player;

public class Inventory {
}
