// Stand-in for Minecraft's Slot: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class Slot {
}
