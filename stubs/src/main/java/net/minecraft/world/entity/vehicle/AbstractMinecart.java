// Stand-in for Minecraft's AbstractMinecart: plain, written from this mod's calls.
package net.minecraft.world.entity.vehicle;

public class AbstractMinecart {
}
