// Stand-in for Minecraft's MinecartTNT: plain, written from this mod's calls.
package net.minecraft.world.entity.vehicle;

public class MinecartTNT {
}
