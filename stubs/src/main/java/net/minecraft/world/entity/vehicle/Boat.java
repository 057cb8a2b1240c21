// Stand-in for Minecraft's Boat: plain, written from this mod's calls.
package net.minecraft.world.entity.vehicle;

public class Boat {
}
